package com.ralvaza.jdbclib

import java.util.logging.{Level, Logger}

import scalaz.zio.Task

object Logging {
  private val logger = Logger.getLogger("com.ralvaza.connectors")

  // One record for the lines of one event; a line left empty (an absent setting) is dropped.
  def info(lines: List[String]): Task[Unit] = Task(logger.info(lines.filter(_.nonEmpty).mkString("\n")))

  def debug(message: String): Task[Unit] = Task(logger.log(Level.FINE, message))
}

object LoggingUtils {
  /** The map as text, with the value of each secret key shown as "***". */
  def logsafePropertiesMap(map: Map[String, String]): String =
    map.map { case (k, v) => k -> (if (ConnectionParameters.isSecret(k)) "***" else v) }.toString
}
