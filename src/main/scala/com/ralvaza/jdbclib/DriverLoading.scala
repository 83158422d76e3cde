package com.ralvaza.jdbclib

import scalaz.zio.Task

object DriverLoading {
  // Loading the class runs its static initialiser, which registers it with DriverManager.
  def registerDriver(className: String): Task[Unit] = Task(Class.forName(className)).unit
}
