package com.ralvaza.jdbclib

import java.math.{BigInteger, BigDecimal => JBigDecimal}
import java.nio.ByteBuffer
import java.sql.{PreparedStatement, Timestamp}

import com.ralvaza.connectors.{ComparisonOperator, Query, WhereColumn}
import com.ralvaza.jdbclib.Configuration.QuerySettings

import scala.collection.JavaConverters._

object SQLQueryBuilder {

  private val operators = Map(
    ComparisonOperator.EqualTo -> "=",
    ComparisonOperator.NotEqualTo -> "<>",
    ComparisonOperator.GreaterThan -> ">",
    ComparisonOperator.GreaterThanOrEqualTo -> ">=",
    ComparisonOperator.LessThan -> "<",
    ComparisonOperator.LessThanOrEqualTo -> "<=")

  private def opt[A](optional: java.util.Optional[A]): Option[A] =
    if (optional.isPresent) Some(optional.get) else None

  // NotAnOperator, like no WhereColumn at all, filters nothing.
  private def filter(query: Query): Option[WhereColumn] =
    opt(query.getWhereColumn).filter(w => operators.contains(w.getOperator))

  /**
   * Fills the templates of querySettings for the query. The filter's value is left as the one
   * parameter "?", for bindWhereValue.
   */
  def build(query: Query, databaseName: String, settings: QuerySettings): String = {
    def column(name: String) = settings.column.replace("@column", name)
    val whereClause = filter(query).map(w => s"where ${column(w.getColumnName)} ${operators(w.getOperator)} ?").getOrElse("")
    val limitClause = opt(query.getNumberOfRows).map(n => settings.limit.replace("@rows", n.toString)).getOrElse("")
    // The query's own parts go in last, so that text in them is never taken for a template name.
    def clauses(template: String) = template.replace("@whereClause", whereClause).replace("@limitClause", limitClause)
    opt(query.getSqlExpression) match {
      case Some(sql) => clauses(settings.sqlSelect).replace("@sql", sql)
      case None =>
        val columns = query.getColumns.asScala.map(c => column(c.getName))
        val table = settings.table.replace("@database", databaseName).replace("@schema", query.getSchema)
          .replace("@table", query.getTable)
        clauses(settings.select).replace("@table", table)
          .replace("@columns", if (columns.isEmpty) "*" else columns.mkString(", "))
    }
  }

  /** Binds the filter's value, if the query has one, to the parameter that build left for it. */
  def bindWhereValue(statement: PreparedStatement, query: Query): Unit =
    filter(query).foreach(w => statement.setObject(1, whereValue(w, query)))

  /**
   * Whichever expected value is present: a decimal holds its unscaled value as big-endian
   * two's-complement bytes, scaled as the query's column of that name (0 when it has none); a
   * timestamp is in epoch milliseconds.
   */
  def whereValue(where: WhereColumn, query: Query): AnyRef = {
    def scale = query.getColumns.asScala.find(_.getName == where.getColumnName)
      .flatMap(c => opt(c.getScale)).map(_.intValue).getOrElse(0)
    def decimal(buffer: ByteBuffer) = {
      val bytes = new Array[Byte](buffer.remaining)
      buffer.duplicate().get(bytes)
      new JBigDecimal(new BigInteger(bytes), scale)
    }
    (opt(where.getExpectedValueString): Option[AnyRef])
      .orElse(opt(where.getExpectedValueLong))
      .orElse(opt(where.getExpectedValueDecimal).map(decimal))
      .orElse(opt(where.getExpectedValueTimeStamp).map(t => new Timestamp(t)))
      .orNull
  }
}
