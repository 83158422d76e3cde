/*
 * Tests the schema-reading methods of the Snowflake connector against the seeded "sales" database,
 * mostly through StandIn.withConnection, which opens one connection, passes the connector and
 * connection to the test body and closes the connection afterwards. The tests cover listing
 * databases, reading driver details, listing a whole schema, describing one table with and without
 * its relations, and the JDBC type mapping in SchemaUtil.sqlDbType, which needs no connection.
 */
package com.ralvaza.connectors

import java.sql.Types
import java.util.Optional

import com.ralvaza.jdbclib.SchemaUtil.sqlDbType
import org.junit.Assert._
import org.junit.Test

import scala.collection.JavaConverters._

class SchemaTest {

  /**
   * Only membership is checked, so other databases on the server don't fail the test, and the full
   * list is the failure message.
   */
  @Test def listsTheServersDatabases(): Unit = StandIn.withConnection { (connector, connection) =>
    val databases = connector.getDbList(connection).asScala
    assertTrue(databases.toString, databases.contains("sales") && databases.contains("postgres"))
  }

  /**
   * Version strings vary by server and driver, so they are only required to be non-empty.
   */
  @Test def givesTheSourceDetails(): Unit = StandIn.withConnection { (connector, connection) =>
    val details = connector.getDetails(connection).asScala
    assertEquals("PostgreSQL", details("DatabaseProductName"))
    assertEquals("PostgreSQL JDBC Driver", details("DriverName"))
    assertTrue(details("DatabaseProductVersion").nonEmpty && details("DriverVersion").nonEmpty)
  }

  @Test def listsEveryTableAndViewOfTheSchema(): Unit = StandIn.withConnection { (connector, connection) =>
    // Keying by table name makes the set check ignore order, and column names must come back in
    // their declared order.
    val tables = connector.getAllTableSchema(connection, "public").asScala.map(t => t.getTableName -> t).toMap
    assertEquals(Set("customers", "orders", "customer_totals"), tables.keySet)
    assertEquals(TableType.View, tables("customer_totals").getTableType)
    assertEquals(List("id", "name", "city", "active"), tables("customers").getColumns.asScala.map(_.getName))
  }

  @Test def describesOneTable(): Unit = StandIn.withConnection { (connector, connection) =>
    // With the flag false, the result must equal the expected TableSchema in full, including its
    // two empty trailing optionals and each column's position, size, precision and scale.
    val table = connector.getTableSchema(connection, "sales", "public", "orders", false)
    val expected = new TableSchema("sales", "public", "orders", TableType.Table, List(
      new ColumnSchema("id", 1, SqlDbType.BigInt, Optional.empty(), Optional.of(19), Optional.of(0)),
      new ColumnSchema("customer_id", 2, SqlDbType.Int, Optional.empty(), Optional.of(10), Optional.of(0)),
      new ColumnSchema("amount", 3, SqlDbType.Decimal, Optional.empty(), Optional.of(10), Optional.of(2)),
      new ColumnSchema("ordered_at", 4, SqlDbType.DateTime2, Optional.empty(), Optional.empty(), Optional.empty()),
      new ColumnSchema("note", 5, SqlDbType.VarChar, Optional.of(Integer.MAX_VALUE), Optional.empty(), Optional.empty())
    ).asJava, Optional.empty(), Optional.empty())
    assertEquals(expected, table)
    assertEquals(TableType.View, connector.getTableSchema(connection, "sales", "public", "customer_totals", false).getTableType)
    // With the flag true, relations hold the one foreign key from orders.customer_id to
    // customers.id.
    assertEquals(Optional.of(List(new TableRelation("orders_customer_id_fkey", "public", "customers", List("id").asJava,
      Optional.of("public"), "orders", List("customer_id").asJava)).asJava),
      connector.getTableSchema(connection, "sales", "public", "orders", true).getRelations)
    // The "&" is encoded in the connection string only; the schema names the database as given.
    val ampersand = connector.openConnection(StandIn.properties("Database" -> "sales&co"))
    // This connection is opened outside withConnection, so the finally block closes it even when
    // the assertion fails.
    try assertEquals("sales&co", connector.getTableSchema(ampersand, "sales&co", "public", "orders", false).getCatalog)
    finally connector.closeConnection(ampersand)
  }

  /**
   * Several JDBC codes fold into one type: BIT and BOOLEAN give Bit, FLOAT and DOUBLE give Float,
   * and both VARCHAR and LONGVARCHAR give VarChar.
   */
  @Test def mapsEachJdbcTypeGroup(): Unit = {
    val mapping = Map(
      Types.BIGINT -> SqlDbType.BigInt, Types.INTEGER -> SqlDbType.Int, Types.SMALLINT -> SqlDbType.SmallInt,
      Types.TINYINT -> SqlDbType.TinyInt, Types.BIT -> SqlDbType.Bit, Types.BOOLEAN -> SqlDbType.Bit,
      Types.CHAR -> SqlDbType.Char, Types.NCHAR -> SqlDbType.NChar, Types.VARCHAR -> SqlDbType.VarChar,
      Types.LONGVARCHAR -> SqlDbType.VarChar, Types.NVARCHAR -> SqlDbType.NVarChar, Types.CLOB -> SqlDbType.Text,
      Types.DECIMAL -> SqlDbType.Decimal, Types.NUMERIC -> SqlDbType.Decimal, Types.REAL -> SqlDbType.Real,
      Types.FLOAT -> SqlDbType.Float, Types.DOUBLE -> SqlDbType.Float, Types.DATE -> SqlDbType.Date,
      Types.TIME -> SqlDbType.Time, Types.TIMESTAMP -> SqlDbType.DateTime2,
      Types.TIMESTAMP_WITH_TIMEZONE -> SqlDbType.DateTimeOffset, Types.BINARY -> SqlDbType.Binary,
      Types.VARBINARY -> SqlDbType.VarBinary, Types.LONGVARBINARY -> SqlDbType.VarBinary,
      Types.BLOB -> SqlDbType.Image, Types.ARRAY -> SqlDbType.Variant)
    // The message carries the numeric type code, so a failure shows which mapping broke.
    mapping.foreach { case (code, expected) => assertEquals(s"type $code", expected, sqlDbType(code)) }
  }
}
