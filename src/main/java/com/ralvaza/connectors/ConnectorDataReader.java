package com.ralvaza.connectors;

/**
 * Connector is responsible for creating a connector data reader for reading data from a connected data source.
 */
public interface ConnectorDataReader {
    /**
     * Advances the reader to the next row.
     *
     * @return true if the reader moved to a row, false otherwise
     */
    boolean next();

    /**
     * The values of the current row in the source.
     *
     * @return array of objects containing the values read from the connected data source
     */
    Object[] getValues();
}
