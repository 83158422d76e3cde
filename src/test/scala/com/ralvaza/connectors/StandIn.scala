/*
 * Holds the connection settings for the seeded database and a loan helper that opens a connection,
 * runs a test body and always closes it.
 */
package com.ralvaza.connectors

import scala.collection.JavaConverters._

/** The connection parameters of the PostgreSQL stand-in that stubs/postgres-standin.sh seeds. */
object StandIn {
  val url = "jdbc:postgresql://127.0.0.1:5432/sales"

  /**
   * Entries in extra replace defaults with the same key, so "Database" -> "sales&co" overrides
   * "sales".
   */
  def properties(extra: (String, String)*): java.util.Map[String, String] =
    (Map("connectionString" -> s"$url?warehouse=demo", "Database" -> "sales", "user" -> "sales_user",
      "password" -> "sales_pass") ++ extra).asJava

  def withConnection[A](f: (Snowflake, DatabaseConnection) => A): A = {
    val connector = new Snowflake()
    val connection = connector.openConnection(properties())
    try f(connector, connection) finally connector.closeConnection(connection)
  }
}
