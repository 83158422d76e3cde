package com.ralvaza.connectors

import com.ralvaza.connectors.Util.captureOOMException

object OutOfMemoryNotifierReader {
  /**
   * A SnowflakeSQLException raised by next or getValues for heap exhaustion reaches the caller as
   * an OutOfMemoryError.
   */
  def createOutOfMemoryNotifierReader(originalReader: ConnectorDataReader): ConnectorDataReader = {
    new ConnectorDataReader {
      def next: Boolean = captureOOMException{originalReader.next}
      def getValues: Array[Object] = captureOOMException{originalReader.getValues}
    }
  }
}
