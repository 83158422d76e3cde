package com.ralvaza.connectors;

/**
 * Abstract class for object-oriented JDBC based connectors.
 */
public abstract class JDBCConnector implements Connector {
    /**
     * Loads the driver class so the driver is registered before any connection is opened; an
     * unknown name fails construction.
     */
    public JDBCConnector(final String driverClassName) throws ClassNotFoundException {
        Class.forName(driverClassName);
    }
}
