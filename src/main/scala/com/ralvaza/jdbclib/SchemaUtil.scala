/*
 * Maps JDBC type codes to the host's SqlDbType and says which of those types are numbers.
 */
package com.ralvaza.jdbclib

import java.sql.Types

import com.ralvaza.connectors.SqlDbType

object SchemaUtil {

  /** Scopes a column lookup; columnNames null means every column. */
  case class ColumnsParameters(databaseName: String,
                               schemaName: String,
                               tableName: String,
                               columnNames: Seq[String])

  /** The SqlDbType of a java.sql.Types code. */
  def sqlDbType(jdbcType: Int): SqlDbType = jdbcType match {
    case Types.BIGINT => SqlDbType.BigInt
    case Types.INTEGER => SqlDbType.Int
    case Types.SMALLINT => SqlDbType.SmallInt
    case Types.TINYINT => SqlDbType.TinyInt
    // JDBC BIT and BOOLEAN both become Bit.
    case Types.BIT | Types.BOOLEAN => SqlDbType.Bit
    case Types.CHAR => SqlDbType.Char
    case Types.NCHAR => SqlDbType.NChar
    case Types.VARCHAR | Types.LONGVARCHAR => SqlDbType.VarChar
    case Types.NVARCHAR => SqlDbType.NVarChar
    case Types.CLOB => SqlDbType.Text
    case Types.DECIMAL | Types.NUMERIC => SqlDbType.Decimal
    case Types.REAL => SqlDbType.Real
    // FLOAT and DOUBLE both become Float; only REAL maps to Real.
    case Types.FLOAT | Types.DOUBLE => SqlDbType.Float
    case Types.DATE => SqlDbType.Date
    case Types.TIME => SqlDbType.Time
    // A TIMESTAMP without a zone maps to DateTime2, while one with a zone maps to DateTimeOffset
    // on the next line.
    case Types.TIMESTAMP => SqlDbType.DateTime2
    case Types.TIMESTAMP_WITH_TIMEZONE => SqlDbType.DateTimeOffset
    case Types.BINARY => SqlDbType.Binary
    case Types.VARBINARY | Types.LONGVARBINARY => SqlDbType.VarBinary
    case Types.BLOB => SqlDbType.Image
    // Every other code, such as Types.ARRAY or Types.OTHER, falls back to Variant.
    case _ => SqlDbType.Variant
  }

  /**
   * Bit, character, date, time and binary types are left out, so their columns get no precision or
   * scale in JDBCLib.
   */
  private val numericTypes = Set(SqlDbType.BigInt, SqlDbType.Int, SqlDbType.SmallInt, SqlDbType.TinyInt,
    SqlDbType.Decimal, SqlDbType.Real, SqlDbType.Float)

  /** Precision and scale mean something for numbers only. */
  def isNumeric(sqlDbType: SqlDbType): Boolean = numericTypes.contains(sqlDbType)
}
