package com.ralvaza.connectors;

/**
 * Connector category
 */
public enum ConnectorCategory {
    /**
     * File based connectors.
     */
    File("File"),

    /**
     * Database based connectors.
     */
    Database("Database"),

    /**
     * API or web service based connectors.
     */
    WebService("WebService");

    /**
     * Text label kept separately so renaming a constant does not change the string callers read
     * through getCategory.
     */
    private final String m_category;

    ConnectorCategory(final String category) {
        m_category = category;
    }

    public String getCategory() { return m_category; }
}
