/*
 * Picks the connection string from properties, using the connectionString entry if present, else
 * Server, falling back to jdbc:unknown:.
 */
package com.ralvaza.connectors

import java.util

object ConnectionString {
  def getConnectionString(properties: util.Map[String, String], driverClassName: String): String = {
    if(properties.containsKey("connectionString")) {
      properties.getOrDefault("connectionString", "jdbc:unknown:")
    }
    else {
      properties.getOrDefault("Server", "jdbc:unknown:")
    }
  }
}
