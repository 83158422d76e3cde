/*
 * Runs the connector from the command line the way a host would. It prints the details, the
 * databases, the tables, the columns of one table, a row count and the first rows.
 */
package com.ralvaza.connectors

import java.util.Optional

import com.ralvaza.connectors.exceptions.ConnectorException

import scala.collection.JavaConverters._

/**
 * Plays the host's part: creates the connector, opens a connection and walks one table.
 * Arguments: key=value connection parameters, then a schema, a table and a row count.
 */
object ExampleHost {
  def main(args: Array[String]): Unit = {
    // Arguments holding '=' are parameters; the rest must be exactly schema, table and row count,
    // or the match fails.
    val (parameters, Array(schema, table, rowCount)) = args.partition(_.contains("="))
    // Each parameter splits at its first '=', so values may hold '='.
    val properties = parameters.map { p => val (k, v) = p.splitAt(p.indexOf('=')); k -> v.drop(1) }.toMap.asJava
    try {
      val connector = new Snowflake()
      val connection = connector.openConnection(properties)
      try {
        println(s"Details: ${connector.getDetails(connection)}")
        println(s"Databases: ${connector.getDbList(connection).asScala.mkString(", ")}")
        println(s"Tables in $schema: ${connector.getAllTableSchema(connection, schema).asScala.map(_.getTableName).mkString(", ")}")
        val tableSchema = connector.getTableSchema(connection, properties.get("Database"), schema, table, false)
        println(s"Columns of $table (${tableSchema.getTableType}):")
        tableSchema.getColumns.asScala.foreach(c => println(s"  ${c.getOrdinal} ${c.getName} ${c.getSqlDbtype}"))
        // Every column of the table, with no SQL expression and no filter.
        def query(limit: Optional[Integer]) = new Query(schema, table, tableSchema.getColumns, limit, Optional.empty(), Optional.empty())
        // getNumberOfRows takes the properties rather than the open connection.
        println(s"Rows: ${connector.getNumberOfRows(properties, query(Optional.empty()))}")
        println(s"First $rowCount rows:")
        val reader = connector.createDataReader(connection, query(Optional.of(rowCount.toInt)))
        while (reader.next()) println(reader.getValues.mkString("  ", " | ", ""))
      } finally connector.closeConnection(connection)
    } catch {
      // Only ConnectorException is caught: its message is printed and the process exits with
      // status 1.
      case e: ConnectorException =>
        System.err.println(e.getMessage)
        sys.exit(1)
    }
  }
}
