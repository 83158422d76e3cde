/*
 * Reads rows of the orders table through the connector and checks the SQL and bound values that
 * SQLQueryBuilder makes for each shape of Query. The helpers put a value into the WhereColumn slot
 * of its kind, encode decimals as bytes and build orders queries, and read drains a reader into
 * lists. The tests cover column choice, row limits, every operator, each kind of filter value, SQL
 * expressions, row counting on a separate connection and the reader's out-of-memory wrapping.
 */
package com.ralvaza.connectors

import java.math.{BigInteger, BigDecimal => JBigDecimal}
import java.nio.ByteBuffer
import java.sql.{DriverManager, Timestamp}
import java.util.Optional

import com.ralvaza.connectors.ComparisonOperator._
import com.ralvaza.connectors.exceptions.ConnectorException
import com.ralvaza.jdbclib.SQLQueryBuilder
import net.snowflake.client.jdbc.SnowflakeSQLException
import org.junit.Assert._
import org.junit.Test

import scala.collection.JavaConverters._

class RowsTest {
  // The value goes in the WhereColumn slot of its kind; a Timestamp stands for epoch milliseconds.
  private def where(column: String, operator: ComparisonOperator, value: Any) = new WhereColumn(column, operator,
    Optional.ofNullable(value match { case s: String => s; case _ => null }),
    Optional.ofNullable(value match { case l: Long => Long.box(l); case _ => null }),
    Optional.ofNullable(value match { case b: ByteBuffer => b; case _ => null }),
    Optional.ofNullable(value match { case t: Timestamp => Long.box(t.getTime); case _ => null }))

  /**
   * The unscaled value as big-endian two's-complement bytes, the form whereValue turns back into a
   * decimal: 1250 with scale 2 reads as 12.50.
   */
  private def decimal(unscaled: Long) = ByteBuffer.wrap(BigInteger.valueOf(unscaled).toByteArray)

  private def column(name: String, scale: Int = 0) =
    // Only the scale matters here, because whereValue reads it to scale a decimal filter value.
    new ColumnSchema(name, 1, SqlDbType.Decimal, Optional.empty(), Optional.empty(), Optional.of(scale))

  private def orders(columns: Seq[String], rows: Option[Int] = None, sql: Option[String] = None,
                     filter: Option[WhereColumn] = None) =
    // "amount" gets scale 2 and every other column scale 0, so a decimal filter on amount reads
    // its bytes in hundredths.
    new Query("public", "orders", columns.map(c => column(c, if (c == "amount") 2 else 0)).asJava,
      Optional.ofNullable(rows.map(Int.box).orNull), Optional.ofNullable(sql.orNull), Optional.ofNullable(filter.orNull))

  private def read(connector: Snowflake, connection: DatabaseConnection, query: Query): List[List[AnyRef]] = {
    val reader = connector.createDataReader(connection, query)
    // Reads until next returns false, which also closes the statement.
    Iterator.continually(reader).takeWhile(_.next()).map(_.getValues.toList).toList
  }

  @Test def readsTheChosenColumnsUpToTheRowLimit(): Unit = StandIn.withConnection { (connector, connection) =>
    // The limit of 2 stops at the second row, whose null note comes back as null.
    assertEquals(List(List(10L, "first"), List(11L, null)),
      read(connector, connection, orders(Seq("id", "note"), rows = Some(2))))
  }

  @Test def readsOnlyTheRowsTheFilterMatches(): Unit = StandIn.withConnection { (connector, connection) =>
    def ids(filter: WhereColumn) = read(connector, connection, orders(Seq("id", "amount"), filter = Some(filter))).map(_.head)
    assertEquals(List(12L), ids(where("note", EqualTo, "small")))
    assertEquals(List(12L, 13L), ids(where("id", GreaterThan, 11L)))
    // 1250 at amount's scale 2 is 12.50, which ids 10 and 12 match.
    assertEquals(List(10L, 12L), ids(where("amount", LessThanOrEqualTo, decimal(1250))))
    // The Timestamp travels as epoch milliseconds and is bound back as a Timestamp.
    assertEquals(List(12L, 13L), ids(where("ordered_at", GreaterThanOrEqualTo, Timestamp.valueOf("2024-03-15 08:15:00"))))
    // NotAnOperator sets no filter, so every row comes back.
    assertEquals(List(10L, 11L, 12L, 13L), ids(where("id", NotAnOperator, 11L)))
  }

  @Test def readsTheRowsOfAnSqlExpression(): Unit = StandIn.withConnection { (connector, connection) =>
    val sql = "select c.name, sum(o.amount) as total from orders o join customers c on c.id = o.customer_id " +
      "group by c.name order by c.name"
    // "total" is not among the query's columns, so the decimal 200 keeps scale 0, and both sums,
    // 112.49 and 5.25, pass.
    assertEquals(List(List("Ada", new JBigDecimal("112.49")), List("Grace", new JBigDecimal("5.25"))),
      read(connector, connection, orders(Nil, sql = Some(sql), filter = Some(where("total", LessThan, decimal(200))))))
  }

  @Test def countsTheRowsOnItsOwnConnection(): Unit = {
    val connector = new Snowflake()
    // Four rows in all, two of them with an id above 11.
    assertEquals(4L, connector.getNumberOfRows(StandIn.properties(), orders(Seq("id"))).longValue)
    assertEquals(2L, connector.getNumberOfRows(StandIn.properties(), orders(Nil, filter = Some(where("id", GreaterThan, 11L)))).longValue)
    // A failing count still closes its connection; the server lists it until then.
    val tagged = StandIn.properties("connectionString" -> s"${StandIn.url}?warehouse=demo&ApplicationName=failed_count")
    assertThrows(classOf[ConnectorException], () => connector.getNumberOfRows(tagged, orders(Nil, sql = Some("select nope"))))
    val server = DriverManager.getConnection(StandIn.url, "sales_user", "sales_pass")
    def open = { val r = server.createStatement().executeQuery(
      "select count(*) from pg_stat_activity where application_name = 'failed_count'"); r.next(); r.getInt(1) }
    // Polls up to 50 times, 100 ms apart, for the count to reach 0, and otherwise checks the last
    // count.
    try assertEquals(0, Iterator.continually { Thread.sleep(100); open }.take(50).find(_ == 0).getOrElse(open))
    finally server.close()
  }

  @Test def onlyTheDriversHeapErrorsReachTheHostAsOutOfMemory(): Unit = {
    def reader(message: String) = OutOfMemoryNotifierReader.createOutOfMemoryNotifierReader(new ConnectorDataReader {
      def next(): Boolean = throw new SnowflakeSQLException(message)
      def getValues(): Array[Object] = throw new SnowflakeSQLException(message)
    })
    // Only a driver error whose message names the heap becomes an OutOfMemoryError, from next and
    // getValues alike.
    val heap = reader("java.lang.OutOfMemoryError: Java heap space")
    assertThrows(classOf[OutOfMemoryError], () => heap.next())
    assertThrows(classOf[OutOfMemoryError], () => heap.getValues)
    assertThrows(classOf[SnowflakeSQLException], () => reader("SQL compilation error").next())
  }

  @Test def buildsTheSqlOfEachQueryShape(): Unit = {
    val settings = SnowflakeImplementation.getProviderConfig.querySettings
    def build(query: Query) = SQLQueryBuilder.build(query, "sales", settings)
    // The double space is where the empty where clause sits in the select template.
    assertEquals("select \"id\", \"note\" from \"sales\".\"public\".\"orders\"  limit 5",
      build(orders(Seq("id", "note"), rows = Some(5))))
    assertEquals("select * from \"sales\".\"public\".\"orders\"  ", build(orders(Nil)))
    // An SQL expression is wrapped as a subquery, and the filter and the limit apply to its
    // result.
    assertEquals("select * from (select 1 as id) AS s where \"id\" = ? limit 1",
      build(orders(Nil, rows = Some(1), sql = Some("select 1 as id"), filter = Some(where("id", EqualTo, 1L)))))
    Seq(NotEqualTo -> "<>", GreaterThan -> ">", GreaterThanOrEqualTo -> ">=", LessThan -> "<", LessThanOrEqualTo -> "<=")
      .foreach { case (operator, sql) =>
        assertEquals(s"""select * from "sales"."public"."orders" where "id" $sql ? """,
          build(orders(Nil, filter = Some(where("id", operator, 1L)))))
      }
    // NotAnOperator builds the same SQL as no filter at all.
    assertEquals(build(orders(Nil)), build(orders(Nil, filter = Some(where("id", NotAnOperator, 1L)))))
  }

  @Test def bindsEachKindOfValue(): Unit = {
    def value(filter: WhereColumn) = SQLQueryBuilder.whereValue(filter, orders(Seq("id", "amount")))
    assertEquals("small", value(where("note", EqualTo, "small")))
    assertEquals(11L, value(where("id", EqualTo, 11L)))
    assertEquals(new JBigDecimal("-12.50"), value(where("amount", EqualTo, decimal(-1250))))
    // "other" is not a query column, so scale 0 applies and -1250 stays whole.
    assertEquals(new JBigDecimal("-1250"), value(where("other", EqualTo, decimal(-1250))))
    val time = Timestamp.valueOf("2024-03-15 08:15:00")
    assertEquals(time, value(where("ordered_at", EqualTo, time)))
  }
}
