package com.ralvaza.jdbclib

import java.util.regex.Pattern

import scala.collection.immutable.ListMap
import scala.util.matching.Regex

object ConnectionParameters {

  /**
   * The full connection string, and the three sources it was built from, kept for the log.
   */
  case class ExtendedConnectionString(result: String,
                                      baseConnectionParameters: Map[String, String],
                                      uiConnectionParameters: Map[String, String],
                                      descriptionConnectionParameters: Map[String, String])

  // The host's "additional parameters" field arrives under this key, as key=value pairs.
  private val additionalParametersKey = "additionalParameters"

  private val secretKeys = Set("password", "passphrase", "privatekey")

  def isSecret(key: String): Boolean = secretKeys.contains(key.trim.toLowerCase)

  /**
   * The key=value pairs of a text split on the delimiter, in their order, each split at its first
   * "=" and trimmed; pieces without "=" are left out. Of a JDBC URL only the part after its first
   * "?" holds parameters.
   */
  def extractConnectionParameters(text: String, delimiter: String): Map[String, String] = {
    val parameters =
      if (text.trim.startsWith("jdbc:")) text.indexOf('?') match {
        case -1 => ""
        case i => text.substring(i + 1)
      } else text
    ListMap(parameters.split(Pattern.quote(delimiter)).toSeq.collect {
      case piece if piece.contains("=") =>
        val (key, value) = piece.splitAt(piece.indexOf('='))
        key.trim -> value.drop(1).trim
    }: _*)
  }

  /**
   * Appends the UI parameters, then the description's, whose key (in any letter case) the string
   * does not hold yet: the string wins over the UI, the UI over the description.
   */
  def extendConnectionString(connectionString: String,
                             properties: java.util.Map[String, String],
                             descriptionParameters: Option[Map[String, String]],
                             delimiter: String): ExtendedConnectionString = {
    val base = extractConnectionParameters(connectionString, delimiter)
    val ui = extractConnectionParameters(properties.getOrDefault(additionalParametersKey, ""), delimiter)
    val description = descriptionParameters.getOrElse(Map.empty)
    val (result, _) = (ui.toSeq ++ description.toSeq).foldLeft((connectionString, base.keySet.map(_.toLowerCase))) {
      case ((text, held), (key, value)) if !held.contains(key.toLowerCase) =>
        // No doubled delimiter when the string already ends with one.
        val separator = if (text.trim.endsWith(delimiter)) "" else delimiter
        (s"$text$separator$key=$value", held + key.toLowerCase)
      case (unchanged, _) => unchanged
    }
    ExtendedConnectionString(result, base, ui, description)
  }

  /** The text with the value of each secret parameter shown as "***", for the log. */
  def obfuscateConnectionString(text: String, delimiter: String): String = {
    val d = Pattern.quote(delimiter)
    s"(?i)((?:^|$d|\\?)\\s*(?:${secretKeys.mkString("|")})\\s*=)(?:(?!$d).)*".r
      .replaceAllIn(text, m => Regex.quoteReplacement(m.group(1) + "***"))
  }
}
