package com.ralvaza.connectors;

import com.ralvaza.connectors.exceptions.ConnectorException;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Java Connector Interface
 */
public interface Connector {
    /**
     * Opens a connection to external data source.
     *
     * @param connectionParameters The connection parameter in a "key - value" (string, string) map.
     * @return New connection object or sub-class
     * @throws ConnectorException
     */
    DatabaseConnection openConnection(final Map<String, String> connectionParameters) throws ConnectorException;

    /**
     * Close the connection opened by the openConnection method
     *
     * @param connection Connection object
     * @throws ConnectorException
     */
    void closeConnection(final DatabaseConnection connection) throws ConnectorException;

    /**
     * Get the number of rows in the table from database
     *
     * @param connectionParameters The connection parameter in a "key - value" (string, string) map.
     * @param query      The query object containing information about the expected data from the
     *                   data source
     * @return The number of rows in the table
     * @throws ConnectorException
     */
    default Long getNumberOfRows(final Map<String, String> connectionParameters, final Query query) throws ConnectorException {
        // Default reports zero rows rather than failing, so callers cannot tell an empty table
        // from an unimplemented count.
        return 0L;
    }

    /**
     * Get database list from data source.
     *
     * @param connection Connection object
     * @return List<String> list of database string
     * @throws ConnectorException
     */
    List<String> getDbList(final DatabaseConnection connection) throws ConnectorException;

    /**
     * Get details from data source
     *
     * @param connection Connection object
     * @return The details of the data source
     * @throws ConnectorException
     */
    default Map<String, String> getDetails(final DatabaseConnection connection) throws ConnectorException {
        // Default returns an empty immutable map; callers must not add entries to it.
        return Collections.emptyMap();
    }

    /**
     * Get table schema information from data source.
     *
     * @param connection Connection object
     * @param database Database of interest
     * @param schema Database schema of interest
     * @param tableName Table of interest
     * @param includeRelationships True would retrieve TableRelation information, False would not retrieve TableRelation information
     * @return The table information of the table
     * @throws ConnectorException
     */
    TableSchema getTableSchema(final DatabaseConnection connection, final String database, final String schema, final String tableName, final Boolean includeRelationships) throws ConnectorException;

    /**
     * Get all the tables schema information from a data source.
     *
     * @param connection Connection object
     * @param schemaName Database schema of interest
     * @return The table information of all the tables
     * @throws ConnectorException
     */
    List<TableSchema> getAllTableSchema(final DatabaseConnection connection, final String schemaName) throws ConnectorException;

    /**
     * Creates a connector data reader for reading data from a connected data source.
     *
     * @param connection Connection object
     * @param query      The query object containing information about the expected data from the
     *                   data source
     * @return The data reader for the query
     * @throws ConnectorException
     */
    ConnectorDataReader createDataReader(final DatabaseConnection connection, final Query query) throws ConnectorException;
}
