/*
 * Opens connections through the Snowflake class against the test database. It checks driver
 * registration, the masking of the password in the log, that the warehouse check comes first, and
 * sign-in with a key pair.
 */
package com.ralvaza.connectors

import java.nio.file.Paths
import java.sql.DriverManager
import java.util.logging.{Handler, LogRecord, Logger}

import com.ralvaza.connectors.SnowflakeImplementation.SnowflakeConnection
import com.ralvaza.connectors.exceptions.ConnectorException
import org.junit.Assert._
import org.junit.Test

import scala.collection.JavaConverters._

class ConnectionTest {

  /**
   * Building the connector alone registers the driver and reads description.json.
   */
  @Test def startRegistersTheDriverAndReadsTheDescription(): Unit = {
    val connector = new Snowflake()
    assertEquals(Some("&"), connector.descriptionJson.connectionParametersDelimiter)
    assertTrue(DriverManager.getDrivers.asScala.exists(_.getClass.getName == SnowflakeImplementation.driverClassName))
  }

  @Test def opensAndClosesWithThePasswordHiddenInTheLog(): Unit = {
    val logged = new StringBuilder
    val handler = new Handler {
      def publish(record: LogRecord): Unit = logged.append(record.getMessage)
      def flush(): Unit = ()
      def close(): Unit = ()
    }
    // Held here: LogManager keeps loggers only weakly.
    val logger = Logger.getLogger("com.ralvaza.connectors")
    // The handler joins the logger the connector writes to, so every message of openConnection is
    // captured.
    logger.addHandler(handler)
    val connector = new Snowflake()
    // The password travels inside the connection string, so the log has to hide it there.
    val connection = try connector.openConnection(StandIn.properties(
      "connectionString" -> s"${StandIn.url}?warehouse=demo&password=sales_pass"))
    finally logger.removeHandler(handler)

    val state = connection.getState.get.asInstanceOf[SnowflakeConnection]
    assertTrue(state.genericJDBCConnection.connection.createStatement().executeQuery("select 1").next())
    assertTrue(logged.toString, logged.toString.contains("password=***"))
    assertFalse(logged.toString.contains("sales_pass"))
    connector.closeConnection(connection)
    // closeConnection closes the very JDBC connection held in the state.
    assertTrue(state.genericJDBCConnection.connection.isClosed)
  }

  /**
   * No warehouse is given in the string or in additionalParameters, so openConnection must refuse
   * before anything else.
   */
  @Test def failsWithoutWarehouseBeforeAnyConnectionOrKeyRead(): Unit = {
    // Port 1 and a missing key file would fail otherwise, were they ever tried.
    val e = assertThrows(classOf[ConnectorException], () => new Snowflake().openConnection(StandIn.properties(
      "connectionString" -> "jdbc:postgresql://127.0.0.1:1/sales", "useKeyPairAuth" -> "true",
      "privateKey" -> "/missing.p8")))
    assertEquals("Connection parameter 'warehouse' is not specified.", e.getMessage)
  }

  @Test def keyPairAuthDecryptsTheKeyOrRejectsTheWrongPassphrase(): Unit = {
    val key = Paths.get(getClass.getResource("/rsa_key.p8").toURI).toString
    // The warehouse arrives only through additionalParameters, which the state's
    // connectionParameters must show.
    def properties(passphrase: String) = StandIn.properties("connectionString" -> s"${StandIn.url}?sslmode=disable",
      "additionalParameters" -> "warehouse=demo", "useKeyPairAuth" -> "true", "privateKey" -> key,
      "passphrase" -> passphrase, "account" -> "demo")
    val connector = new Snowflake()
    // The resource key decrypts with the passphrase "secret" into an RSA key.
    val connection = connector.openConnection(properties("secret"))
    val state = connection.getState.get.asInstanceOf[SnowflakeConnection]
    assertEquals("RSA", state.keyPairAuth.get.privateKey.getAlgorithm)
    assertEquals("demo", state.connectionParameters("warehouse"))
    connector.closeConnection(connection)

    // A wrong passphrase ends as a ConnectorException with this message, not as a raw key error.
    val e = assertThrows(classOf[ConnectorException], () => connector.openConnection(properties("wrong")))
    assertEquals("Cannot decrypt the private key, please verify your passphrase", e.getMessage)
  }
}
