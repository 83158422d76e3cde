/*
 * Opens Snowflake JDBC connections from a properties map plus a connector description, and counts
 * the rows of a query. openConnection builds the connection string (encoded database, UI and
 * description parameters), requires a warehouse parameter, registers the driver, optionally loads
 * a private key for key-pair auth, then connects and wraps the JDBC connection with its parsed
 * parameters in a SnowflakeConnection. The public getNumberOfRows opens its own connection, wraps
 * the built query in a COUNT(*) and closes the connection. Passwords, passphrases and keys are
 * masked before anything is logged.
 */
package com.ralvaza.connectors

import com.ralvaza.connectors.Util.appendDatabaseName
import java.nio.file.Paths
import java.security.PrivateKey
import java.security.InvalidKeyException
import java.sql.{Connection => SQLConnection}
import java.util.Properties

import com.ralvaza.jdbclib.Configuration.{ProviderSpecificConfig, QuerySettings}
import com.ralvaza.jdbclib._
import scalaz.zio._
import scalaz.zio.interop.catz._

import scala.util.Try
import Encryption.readPrivateKey
import com.ralvaza.jdbclib.ConnectionParameters.{extendConnectionString, extractConnectionParameters, obfuscateConnectionString}

import java.net.URLEncoder

object SnowflakeImplementation {
  val driverClassName: String = "net.snowflake.client.jdbc.SnowflakeDriver"

  /**
   * State carried inside a DatabaseConnection; toGenericJDBCConnection unwraps its
   * genericJDBCConnection for the shared JDBC helpers.
   */
  case class SnowflakeConnection(genericJDBCConnection: GenericJDBCConnection
                                 , connectionParameters: Map[String, String]
                                 , keyPairAuth: Option[KeyPairAuth]
                                )

  case class KeyPairAuth(privateKey: PrivateKey, account: String)

  /**
   * Templates with @ placeholders that buildSql hands to SQLQueryBuilder; identifiers are wrapped
   * in double quotes, and the table name is qualified as database, schema and table.
   */
  def getProviderConfig: ProviderSpecificConfig = ProviderSpecificConfig(
    driverClassName
    , QuerySettings(
      "\"@column\""
      , "\"@database\".\"@schema\".\"@table\""
      , "limit @rows"
      , "select @columns from @table @whereClause @limitClause"
      , "select * from (@sql) AS s @whereClause @limitClause"
      , "yyyy-MM-dd HH:mm:ss.SSS"
    )
  )

  def openConnection(properties: java.util.Map[String, String]
                     , descriptionJson: ConnectorDescriptionJson)
  : Task[DatabaseConnection] = {
    val connectionString = ConnectionString.getConnectionString(properties, driverClassName)
    // The "userName" key wins over "user"; with neither, an empty user name is sent.
    val userName = properties.getOrDefault("userName", properties.getOrDefault("user", ""))
    val password = properties.getOrDefault("password", "")
    val databaseName = properties.getOrDefault("Database", "")
    val encodedDatabaseName = databaseName match {
      // A database name containing "&" is URL-encoded in the connection string only, so it is not
      // split on the default "&" parameter delimiter there.
      case dbName if dbName.contains("&") =>
        URLEncoder.encode(dbName, "UTF-8")
      case name => name
    }
    // Any value other than a case-insensitive true or false, including a missing one, turns
    // key-pair auth off.
    val useKeyPairAuth = parseBool(properties.getOrDefault("useKeyPairAuth", ""))
    val privateKey = properties.getOrDefault("privateKey", "")
    val passphrase = properties.getOrDefault("passphrase", "")
    val account = properties.getOrDefault("account", "")
    // A missing QueryTimeout gives Some(0), while a non-numeric one such as "abc" gives None.
    val queryTimeout = Try(properties.getOrDefault("QueryTimeout", "0").toInt).toOption
    val connectionStringWithDb = appendDatabaseName(connectionString, encodedDatabaseName)
    val connectionStringExtended = extendConnectionString(
      connectionStringWithDb,
      properties,
      descriptionJson.connectionStringParameters,
      descriptionJson.connectionParametersDelimiter.getOrElse("&")
    )
    // The case-insensitive match needs at least one character after "=", so "warehouse=" alone
    // fails. This Task only runs when sequenced below, after the request has been logged.
    val ensureWarehouseExists = {
      if ("""(?i)warehouse=.+""".r.findFirstIn(
        connectionStringExtended.result).isDefined) Task()
      else Task.fail(new Exception("Connection parameter 'warehouse' is not specified."))
    }

    val performLoginIO = for {
      _ <- Logging.info(
        List(
          "Open connection request with the following parameters:",
          s"Connection string: ${obfuscateConnectionString(connectionStringExtended.result, "&")}",
          s"User name: $userName",
          "Password: ******",
          s"Use key pair auth: $useKeyPairAuth",
          s"Path to private key: $privateKey",
          s"Account: $account",
          queryTimeout.map(t => s"Query timeout: $t second(s)").getOrElse("")
        )
      )
      _ <- Logging.debug(
        s"Connection parameters from the connection string: " +
          LoggingUtils.logsafePropertiesMap(connectionStringExtended.baseConnectionParameters)
      )
      _ <- Logging.debug(
        s"Connection parameters from the UI (additional parameters section): " +
          LoggingUtils.logsafePropertiesMap(connectionStringExtended.uiConnectionParameters)
      )
      _ <- Logging.debug(
        s"Connection parameters from the description.json: " +
          LoggingUtils.logsafePropertiesMap(connectionStringExtended.descriptionConnectionParameters)
      )
      // The warehouse check comes before driver registration and key loading, so a missing
      // warehouse fails without reading any key file.
      _ <- ensureWarehouseExists
      _ <- DriverLoading.registerDriver(driverClassName)
      maybeKeyPairAuth <- getKeyPairAuth(useKeyPairAuth, account, privateKey, passphrase)
      connectionProperties = getConnectionProperties(
        userName,
        password,
        maybeKeyPairAuth,
        descriptionJson.connectionProperties
      )
      _ <- Logging.debug(s"Connection properties: " + logSafeProperties(connectionProperties))
    } yield {
      // getConnection runs inside the yield, so a JDBC error fails the returned Task. The empty
      // strings fill fields this connector does not use.
      val genericJDBCConnection = new GenericJDBCConnection(
        java.sql.DriverManager.getConnection(
          connectionStringExtended.result,
          connectionProperties
        ),
        connectionStringExtended.result,
        "",
        driverClassName,
        databaseName,
        "",
        "",
        queryTimeout
      )
      new DatabaseConnection(
        SnowflakeConnection(
          genericJDBCConnection
          , extractConnectionParameters(connectionStringExtended.result, descriptionJson.connectionParametersDelimiter.getOrElse("&"))
          , maybeKeyPairAuth
        )
      )
    }
    // An InvalidKeyException, raised while decrypting the private key, becomes a message about the
    // passphrase; every other error passes through unchanged.
    performLoginIO
      .either
      .flatMap {
        case Right(connection) => Task.succeed(connection)
        case Left(e: InvalidKeyException) => Task.fail(new Exception("Cannot decrypt the private key," +
          " please verify your passphrase"))
        case Left(e: Throwable) => Task.fail(e)
      }
  }

  def getNumberOfRows(
                       properties: java.util.Map[String, String],    // connection properties
                       query: Query,
                       descriptionJson: ConnectorDescriptionJson): Task[Long] = {
    for {
      dbConnection <- openConnection(properties, descriptionJson)
      connection = toGenericJDBCConnection(dbConnection)
      // A failed count still closes the connection.
      numberOfRows <- getNumberOfRows(connection, query).onError(_ => JDBCLib.closeConnection(connection).either)
      _ <- JDBCLib.closeConnection(connection)
    } yield numberOfRows
  }

  /**
   * If the state is absent or is not a SnowflakeConnection, the get or the cast throws, and Try
   * hands back the original connection.
   */
  def toGenericJDBCConnection(connection: DatabaseConnection): DatabaseConnection = Try {
    new DatabaseConnection(connection.getState.get.asInstanceOf[SnowflakeConnection].genericJDBCConnection)}
    .getOrElse(connection)

  private def parseBool(str: String): Boolean = {
    Try(str.toBoolean).toOption.getOrElse(false)
  }

  private def getConnectionProperties(
                                       userName: String
                                       , password: String
                                       , maybeKeyPairAuth: Option[KeyPairAuth]
                                       , connectionPropertiesFromDescription: Option[Map[String, String]]
                                     ): Properties = {
    val props: Properties = new Properties()
    // The password is always set, even when it is empty or key-pair auth is in use.
    props.put("user", userName)
    props.put("password", password)
    // The account and the decoded PrivateKey object are added only when key-pair auth is on.
    maybeKeyPairAuth.foreach { keyPairAuth =>
      props.put("account", keyPairAuth.account)
      props.put("privateKey", keyPairAuth.privateKey)
    }
    // number of prefetch threads: available processors, capped at 4
    val numPrefetchThreads = math.min(java.lang.Runtime.getRuntime.availableProcessors, 4)
    props.put("CLIENT_PREFETCH_THREADS", numPrefetchThreads.toString)
    // Description properties go in last, so they override user, password and
    // CLIENT_PREFETCH_THREADS.
    connectionPropertiesFromDescription.foreach(_.foreach { case (k, v) => props.put(k, v) })
    props
  }

  private def getPrivateKey(pathToPrivateKey: String, passphrase: String): Task[PrivateKey] = {
    // Wrapping Paths.get in Task turns an invalid path into a failed Task instead of a thrown
    // exception.
    Task(Paths.get(pathToPrivateKey))
      .flatMap(p => readPrivateKey(p, passphrase))
  }

  private def getKeyPairAuth(useKeyPairAuth: Boolean, accountName: String, pathToPrivateKey: String, passphrase: String)
  : Task[Option[KeyPairAuth]] = {
    if (useKeyPairAuth)
      getPrivateKey(pathToPrivateKey, passphrase).map(k => Some(KeyPairAuth(k, accountName)))
    else Task(None)
  }

  private def getNumberOfRows(connection: DatabaseConnection, query: Query): Task[Long] = {
    Task {
      val sqlConnection: SQLConnection = JDBCLib.getSqlConnection(connection)
      val statement = sqlConnection.prepareStatement(buildCountSql(connection, query))
      // The count statement runs with no timeout and ignores the configured QueryTimeout.
      statement.setQueryTimeout(0)
      SQLQueryBuilder.bindWhereValue(statement, query)
      val res = statement.executeQuery()
      // A result with no row counts as 0.
      if (res.next()) {
        res.getLong(1)
      } else {
        0
      }
    }
  }

  private def buildSql(connection: DatabaseConnection, query: Query):String = {
    SQLQueryBuilder.build(query,
      JDBCLib.getGenericJDBCConnection(connection).databaseName,
      getProviderConfig.querySettings)
  }

  private def buildCountSql(connection: DatabaseConnection, query: Query): String = {
    // For example, "select a from t" becomes SELECT COUNT(*) FROM (select a from t) AS tablequery.
    s"SELECT COUNT(*) FROM (${buildSql(connection, query)}) AS tablequery"
  }

  /**
   * Properties.toString gives "{k=v, k2=v2}"; the braces are stripped and the pairs are split on
   * commas. The three secret keys are then set to *** whether or not they were present.
   */
  def logSafeProperties (props: Properties): String = {
    (extractConnectionParameters(props.toString.replace("{", "").replace("}", ""), ",") ++
      Map("password" -> "***", "passphrase" -> "***", "privateKey" -> "***")).toString
  }
}
