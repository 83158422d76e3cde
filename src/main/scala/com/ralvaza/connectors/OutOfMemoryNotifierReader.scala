package com.ralvaza.connectors

import com.ralvaza.connectors.Util.captureOOMException

object OutOfMemoryNotifierReader {
  /**
   * Every SnowflakeSQLException raised by next or getValues reaches the caller as an
   * OutOfMemoryError.
   */
  def createOutOfMemoryNotifierReader(originalReader: ConnectorDataReader): ConnectorDataReader = {
    new ConnectorDataReader {
      def next: Boolean = captureOOMException{originalReader.next}
      def getValues: Array[Object] = captureOOMException{originalReader.getValues}
    }
  }
}
