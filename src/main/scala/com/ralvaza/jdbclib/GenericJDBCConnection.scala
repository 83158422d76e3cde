package com.ralvaza.jdbclib

import java.sql.Connection

/**
 * An open JDBC connection with what it was opened with; the state of a connector's
 * DatabaseConnection. A queryTimeout of None or Some(0) sets no limit.
 */
class GenericJDBCConnection(val connection: Connection,
                            val connectionString: String,
                            val userName: String,
                            val driverClassName: String,
                            val databaseName: String,
                            val schemaName: String,
                            val catalogName: String,
                            val queryTimeout: Option[Int])
