/*
 * Adapts the Connector interface to Snowflake by handing each call to JDBCLib or
 * SnowflakeImplementation and running the resulting effect synchronously with unsafeRun. Creating
 * an instance registers the JDBC driver and loads the description JSON once. That value is then
 * shared by connection opening, row counting, schema lookup and reader creation. Collections
 * returned by the library are Scala collections and are converted to Java ones before they are
 * returned.
 */
package com.ralvaza.connectors

import java.util

import com.ralvaza.jdbclib.Effect.unsafeRun
import com.ralvaza.jdbclib.Configuration
import com.ralvaza.jdbclib.DriverLoading.registerDriver
import com.ralvaza.jdbclib.JDBCLib
import com.ralvaza.jdbclib.SchemaUtil

import scala.collection.JavaConverters._

class Snowflake extends Connector {

  import SnowflakeImplementation._

  //region [ Connector Startup code ]
  val startupIO = (for {
    // Registration comes first in the for-comprehension, so the driver is registered before the
    // description JSON is read.
    _               <- registerDriver(driverClassName)
    descriptionJson <- Configuration.readDescriptionJson()
  } yield descriptionJson)

  /**
   * Runs when the connector is constructed, so a failure to register the driver or read the
   * configuration makes construction throw. descriptionJson is read only here.
   */
  val descriptionJson = unsafeRun(startupIO)

  //endregion

  override def openConnection(properties: util.Map[String, String]): DatabaseConnection = {
   unsafeRun(
     SnowflakeImplementation.openConnection(properties, descriptionJson)
   )
  }

  override def closeConnection(connection: DatabaseConnection): Unit = {
    unsafeRun(
      JDBCLib.closeConnection(toGenericJDBCConnection(connection))
    )
  }

  override def getNumberOfRows(properties: util.Map[String, String], query: Query): java.lang.Long = {
    unsafeRun(for {
      rows <- SnowflakeImplementation.getNumberOfRows(properties, query, descriptionJson)
    } yield rows)
  }

  /**
   * asJava converts the Scala result into a Java list for the Connector API.
   */
  override def getDbList(connection: DatabaseConnection): util.List[String] = unsafeRun {
    for { x <- JDBCLib.getDbList(toGenericJDBCConnection(connection)) } yield x.asJava
  }

  override def getAllTableSchema(connection: DatabaseConnection, databaseName: String): util.List[TableSchema] = unsafeRun {
    for {x <- JDBCLib.getAllTableSchema(toGenericJDBCConnection(connection), databaseName)} yield x.asJava
  }

  override def getTableSchema(connection: DatabaseConnection,
                              database: String,
                              schemaName: String,
                              tableName: String,
                              fetchRelations: java.lang.Boolean): TableSchema = {
    // The database name is taken from the connection's own state and is used both in the column
    // parameters and in the schema call.
    val databaseName = JDBCLib.getGenericJDBCConnection(toGenericJDBCConnection(connection)).databaseName
    val columnsParameters = SchemaUtil.ColumnsParameters(
      databaseName = databaseName,
      schemaName = schemaName,
      tableName = tableName,
      columnNames = null)
    unsafeRun(
      JDBCLib.getTableSchema(
        toGenericJDBCConnection(connection),
        databaseName,
        schemaName,
        tableName,
        None,
        fetchRelations = fetchRelations,
        descriptionJson,
        Some(columnsParameters),
        Some(getProviderConfig)
      )
    )
  }

  override def createDataReader(connection: DatabaseConnection, query: Query):ConnectorDataReader = unsafeRun {
      // Wrapping the reader makes heap-exhaustion errors that the driver raises from next and
      // getValues reach the caller as OutOfMemoryError.
      JDBCLib.createDataReader(toGenericJDBCConnection(connection), query, getProviderConfig, descriptionJson)
        .map(OutOfMemoryNotifierReader.createOutOfMemoryNotifierReader)
  }

  override def getDetails(connection: DatabaseConnection): util.Map[String, String] = unsafeRun {
    for {x <- JDBCLib.getDetails(toGenericJDBCConnection(connection)) } yield x.asJava
  }
}
