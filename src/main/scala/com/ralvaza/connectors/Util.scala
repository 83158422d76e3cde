package com.ralvaza.connectors

import net.snowflake.client.jdbc.SnowflakeSQLException

import scala.util.matching.Regex

object Util {
  def appendDatabaseName(connectionString: String, database: String): String = {
    // Avoids a doubled "&" when the string already ends with one, e.g. "jdbc:x?a=1" with "sales"
    // gives "jdbc:x?a=1&db=sales".
    val amp = if (connectionString.trim.endsWith("&")) "" else "&"
    // Case-insensitive, and only the first db= is replaced; quoteReplacement keeps "$" in the name
    // literal.
    if (connectionString.toLowerCase.contains("db=")) {
      "(?i)db=[\\w\\s$@#%^*\\[\\]\\_\\-\\.'!]+".r.replaceFirstIn(connectionString, Regex.quoteReplacement(s"db=$database"))
    } else {
      s"$connectionString${amp}db=$database"
    }
  }

  def captureOOMException[A](expression: => A): A = {
    try {
      expression
    } catch {
      // The driver reports heap exhaustion as a SnowflakeSQLException that holds the
      // OutOfMemoryError's text; every other driver error passes through.
      case exception: SnowflakeSQLException if String.valueOf(exception.getMessage).contains("OutOfMemoryError") =>
        throw new OutOfMemoryError("Snowflake Driver - Out Of Memory")
      case e: Exception =>
        throw e
    }
  }
}
