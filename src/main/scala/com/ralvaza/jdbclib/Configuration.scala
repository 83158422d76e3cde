package com.ralvaza.jdbclib

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.scala.DefaultScalaModule
import scalaz.zio.Task

/** The parts of description.json that the connector reads; each may be left out of the file. */
case class ConnectorDescriptionJson(connectionStringParameters: Option[Map[String, String]],
                                    connectionParametersDelimiter: Option[String],
                                    connectionProperties: Option[Map[String, String]])

object Configuration {

  /**
   * SQL templates of one provider. The @-names are filled by SQLQueryBuilder: @column in
   * column; @database, @schema and @table in table; @rows in limit; @columns, @table, @whereClause
   * and @limitClause in select; @sql, @whereClause and @limitClause in sqlSelect.
   */
  case class QuerySettings(column: String,
                           table: String,
                           limit: String,
                           select: String,
                           sqlSelect: String,
                           timestampFormat: String)

  case class ProviderSpecificConfig(driverClassName: String, querySettings: QuerySettings)

  private val mapper = new ObjectMapper().registerModule(DefaultScalaModule)

  // Read from the classpath, so the file ships inside the connector's jar.
  def readDescriptionJson(): Task[ConnectorDescriptionJson] = Task {
    mapper.readValue(getClass.getResource("/description.json"), classOf[ConnectorDescriptionJson])
  }
}
