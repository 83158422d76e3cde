/*
 * Checks how connection strings are split into parameters, how they are extended from the UI and
 * description sources in order of precedence, and how secret values are masked for the log.
 */
package com.ralvaza.connectors

import java.util.Properties

import com.ralvaza.jdbclib.ConnectionParameters._
import com.ralvaza.jdbclib.LoggingUtils
import org.junit.Assert._
import org.junit.Test

import scala.collection.JavaConverters._

class ConnectionParametersTest {

  @Test def extractsTrimmedPairsOfTheUrlQueryOrOfPlainText(): Unit = {
    // "flag" has no '=' and is dropped; "db=a=b" splits at its first '=' only.
    assertEquals(Map("warehouse" -> "demo", "db" -> "a=b"),
      extractConnectionParameters("jdbc:x://h/?warehouse=demo&flag&db=a=b", "&"))
    // A JDBC URL with no '?' holds no parameters.
    assertEquals(Map.empty, extractConnectionParameters("jdbc:x://h/sales", "&"))
    assertEquals(Map("user" -> "u", "password" -> "p"), extractConnectionParameters("user=u, password = p", ","))
  }

  @Test def extendsTheStringWithUiThenDescriptionParameters(): Unit = {
    // The UI's "warehouse" is skipped because the string already holds "Warehouse", and the
    // description's "ROLE" loses to the UI's "role".
    val extended = extendConnectionString("jdbc:x://h/?Warehouse=base&",
      Map("additionalParameters" -> "warehouse=ui&role=ui").asJava,
      Some(Map("ROLE" -> "description", "application" -> "description")), "&")
    // The trailing '&' of the string is reused, so no delimiter is doubled.
    assertEquals("jdbc:x://h/?Warehouse=base&role=ui&application=description", extended.result)
    assertEquals(Map("Warehouse" -> "base"), extended.baseConnectionParameters)
    assertEquals(Map("warehouse" -> "ui", "role" -> "ui"), extended.uiConnectionParameters)
    assertEquals(Map.empty, extendConnectionString("jdbc:x://h/?a=1", new java.util.HashMap(), None, "&")
      .descriptionConnectionParameters)
  }

  @Test def hidesSecretsInAnyLetterCase(): Unit = {
    assertEquals("jdbc:x://h/?PASSWORD=***&warehouse=w&passphrase=***",
      obfuscateConnectionString("jdbc:x://h/?PASSWORD=p1&warehouse=w&passphrase=p2", "&"))
    // Key matching ignores letter case, so "PrivateKey" is masked too.
    assertEquals("Map(user -> u, PrivateKey -> ***)",
      LoggingUtils.logsafePropertiesMap(Map("user" -> "u", "PrivateKey" -> "k")))
    val props = new Properties()
    props.put("user", "u")
    props.put("password", "p")
    val logged = SnowflakeImplementation.logSafeProperties(props)
    assertTrue(logged, logged.contains("user -> u") && logged.contains("password -> ***") && !logged.contains("-> p"))
  }
}
