package com.ralvaza.jdbclib

import com.ralvaza.connectors.exceptions.ConnectorException
import scalaz.zio.internal.PlatformLive
import scalaz.zio.{DefaultRuntime, Exit, Task}

object Effect {
  // One runtime for every connector instance: its thread pools are costly to build.
  // Failures are not printed: each one reaches the host as an exception instead.
  private lazy val runtime = new DefaultRuntime {
    override val Platform = PlatformLive.Default.withReportFailure(_ => ())
  }

  /**
   * Runs the Task to its end. A failure or a defect reaches the host as the ConnectorException
   * that the interface declares, with the message of the underlying error and that error as cause.
   */
  def unsafeRun[A](task: Task[A]): A = runtime.unsafeRunSync(task) match {
    case Exit.Success(value) => value
    case Exit.Failure(cause) =>
      val error = cause.squash
      throw new ConnectorException(error.getMessage, error)
  }
}
