/*
 * Reads catalogs, product details, tables and columns through the JDBC metadata of an open
 * connection, and streams the rows of a Query. Every method takes the host's DatabaseConnection,
 * whose state must hold the GenericJDBCConnection the connector opened, and the helpers at the top
 * unwrap it. Metadata result sets go through rows, which reads every row and then closes the set.
 * getAllTableSchema lists the table names first and then calls getTableSchema once per table.
 * createDataReader leaves SQL building and value binding to SQLQueryBuilder, and the reader it
 * returns closes its statement itself.
 */
package com.ralvaza.jdbclib

import java.sql.{Connection, ResultSet}
import java.util.Optional

import com.ralvaza.connectors._
import com.ralvaza.jdbclib.Configuration.ProviderSpecificConfig
import com.ralvaza.jdbclib.SchemaUtil.ColumnsParameters
import scalaz.zio.Task

import scala.collection.JavaConverters._

object JDBCLib {

  def getGenericJDBCConnection(connection: DatabaseConnection): GenericJDBCConnection =
    // Assumes the state is present and is a GenericJDBCConnection; any other state fails the cast.
    connection.getState.get.asInstanceOf[GenericJDBCConnection]

  def getSqlConnection(connection: DatabaseConnection): Connection =
    getGenericJDBCConnection(connection).connection

  def closeConnection(connection: DatabaseConnection): Task[Unit] = Task(getSqlConnection(connection).close())

  // Each row of a metadata result set, read by f; the set is closed when done.
  private def rows[A](resultSet: ResultSet)(f: ResultSet => A): List[A] =
    // Each step advances the cursor, and f reads the row it now stands on. toList forces every
    // read before finally closes the set, because a lazy result would be read after the close.
    try Iterator.continually(resultSet).takeWhile(_.next()).map(f).toList
    finally resultSet.close()

  def getDbList(connection: DatabaseConnection): Task[List[String]] = Task {
    rows(getSqlConnection(connection).getMetaData.getCatalogs)(_.getString("TABLE_CAT"))
  }

  def getDetails(connection: DatabaseConnection): Task[Map[String, String]] = Task {
    val metaData = getSqlConnection(connection).getMetaData
    Map(
      "DatabaseProductName" -> metaData.getDatabaseProductName,
      "DatabaseProductVersion" -> metaData.getDatabaseProductVersion,
      "DriverName" -> metaData.getDriverName,
      "DriverVersion" -> metaData.getDriverVersion)
  }

  /** Every table and view of the schema, in the connected database. */
  def getAllTableSchema(connection: DatabaseConnection, schemaName: String): Task[List[TableSchema]] = {
    // The database comes from the connection's state, not from the caller.
    val databaseName = getGenericJDBCConnection(connection).databaseName
    for {
      // The "%" pattern takes every table name of the schema, limited to tables and views.
      tableNames <- Task(rows(getSqlConnection(connection).getMetaData
        .getTables(databaseName, schemaName, "%", Array("TABLE", "VIEW")))(_.getString("TABLE_NAME")))
      // One metadata lookup per table, in list order, without foreign keys.
      tables <- Task.foreach(tableNames)(tableName =>
        getTableSchema(connection, databaseName, schemaName, tableName, None, fetchRelations = false,
          null, None, None))
    } yield tables
  }

  /**
   * The table's type and columns, in ordinal order, as the metadata reports them within the
   * ColumnsParameters' scope. Relations, the table's foreign keys, are fetched only when asked for.
   */
  def getTableSchema(connection: DatabaseConnection,
                     databaseName: String,
                     schemaName: String,
                     tableName: String,
                     sql: Option[String],
                     fetchRelations: Boolean,
                     descriptionJson: ConnectorDescriptionJson,
                     columnsParameters: Option[ColumnsParameters],
                     providerConfig: Option[ProviderSpecificConfig]): Task[TableSchema] = Task {
    val metaData = getSqlConnection(connection).getMetaData
    // With no scope given, the table named by the arguments is read with every column.
    val scope = columnsParameters.getOrElse(ColumnsParameters(databaseName, schemaName, tableName, null))
    // A name pattern may match other tables ("_" is a wildcard), so the exact name is looked for.
    val tableType = rows(metaData.getTables(databaseName, schemaName, tableName, null))(r =>
      (r.getString("TABLE_NAME"), r.getString("TABLE_TYPE")))
      .collectFirst { case (`tableName`, "VIEW") => TableType.View }.getOrElse(TableType.Table)
    // getInt gives 0 for SQL NULL, so wasNull tells an absent size from a real 0.
    def int(r: ResultSet, name: String): Optional[Integer] = {
      val value = r.getInt(name)
      if (r.wasNull) Optional.empty() else Optional.of(value)
    }
    val columns = rows(metaData.getColumns(scope.databaseName, scope.schemaName, scope.tableName, "%")) { r =>
      val sqlDbType = SchemaUtil.sqlDbType(r.getInt("DATA_TYPE"))
      // Size and digits are kept only for numeric types, so a VARCHAR(40) column gets no
      // precision, only its octet length.
      val numeric = SchemaUtil.isNumeric(sqlDbType)
      (r.getString("TABLE_NAME"), new ColumnSchema(
        r.getString("COLUMN_NAME"),
        r.getInt("ORDINAL_POSITION"),
        sqlDbType,
        int(r, "CHAR_OCTET_LENGTH"),
        if (numeric) int(r, "COLUMN_SIZE") else Optional.empty[Integer](),
        if (numeric) int(r, "DECIMAL_DIGITS") else Optional.empty[Integer]()))
    }.collect { case (scope.tableName, column)
      // The column pattern can bring in rows of other tables, so the exact table name is required
      // first, then the scope's column list if one is set.
      if scope.columnNames == null || scope.columnNames.contains(column.getName) => column
    }.sortBy(_.getOrdinal.intValue)
    // Each foreign key's column pairs, in key order.
    def relations = rows(metaData.getImportedKeys(databaseName, schemaName, tableName))(r =>
      ((r.getString("FK_NAME"), r.getString("PKTABLE_SCHEM"), r.getString("PKTABLE_NAME"), r.getString("FKTABLE_SCHEM"),
        r.getString("FKTABLE_NAME")), (r.getInt("KEY_SEQ"), r.getString("PKCOLUMN_NAME"), r.getString("FKCOLUMN_NAME"))))
      .groupBy(_._1).toList.sortBy(_._1._1).map { case ((fkName, parentSchema, parentTable, childSchema, childTable), keys) =>
        // Pairs sort by KEY_SEQ so that the parent and child column lists line up: rows with
        // KEY_SEQ 2 then 1 come out as 1, 2.
        val pairs = keys.map(_._2).sortBy(_._1)
        new TableRelation(fkName, parentSchema, parentTable, pairs.map(_._2).asJava, Optional.ofNullable(childSchema),
          childTable, pairs.map(_._3).asJava)
      }.asJava
    // relations is a def, so the foreign keys are queried only when fetchRelations is true.
    new TableSchema(databaseName, schemaName, tableName, tableType, columns.asJava, Optional.empty(),
      if (fetchRelations) Optional.of(relations) else Optional.empty())
  }

  /**
   * Runs the query's SQL with its filter bound; the reader walks the rows once and closes the
   * statement after the last.
   */
  def createDataReader(connection: DatabaseConnection,
                       query: Query,
                       providerConfig: ProviderSpecificConfig,
                       descriptionJson: ConnectorDescriptionJson): Task[ConnectorDataReader] = Task {
    val generic = getGenericJDBCConnection(connection)
    val statement = generic.connection.prepareStatement(
      SQLQueryBuilder.build(query, generic.databaseName, providerConfig.querySettings))
    // Binding comes after prepare and before execute; a query without an active filter binds
    // nothing.
    SQLQueryBuilder.bindWhereValue(statement, query)
    // None sets no timeout; Some(0) sets 0, which JDBC takes as no limit.
    generic.queryTimeout.foreach(statement.setQueryTimeout)
    val resultSet = statement.executeQuery()
    val width = resultSet.getMetaData.getColumnCount
    new ConnectorDataReader {
      override def next(): Boolean = {
        val moved = resultSet.next()
        // Running past the last row closes the statement, and with it the result set, so a later
        // call meets a closed result set.
        if (!moved) statement.close()
        moved
      }
      // JDBC columns count from 1, so this reads columns 1 to width of the current row.
      override def getValues(): Array[Object] = (1 to width).map(resultSet.getObject).toArray
    }
  }
}
