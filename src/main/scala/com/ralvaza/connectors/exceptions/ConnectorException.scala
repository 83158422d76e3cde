package com.ralvaza.connectors.exceptions

/**
 * The one checked failure every Connector method declares; the cause keeps the original error.
 */
class ConnectorException(message: String, cause: Throwable) extends Exception(message, cause)
