package com.ralvaza.connectors;

/**
 * Connector Description
 */
public class ConnectorDescription {
    /**
     * Plain value holder with no equals or hashCode, so two descriptions compare by identity only.
     */
    private final String m_provider;
    private final String m_displayName;
    private final String m_version;
    /**
     * Boxed Boolean, so null is accepted here and would throw when unboxed by a caller expecting a
     * boolean.
     */
    private final Boolean m_isAccumulativeSupported;
    private final Boolean m_isRelationalSupported;
    private final ConnectorCategory m_connectorCategory;

    /**
     * Basic constructor of a connector information.
     * @param provider             The provider of the connector (data source name)
     * @param displayName          The display name of the connector
     * @param version              The version of the connector
     * @param isAccumulativeSupported Accumulative property between updates
     * @param isRelationalSupported   Whether relations are supported
     * @param connectorCategory    Can be Database/WebService/File
     */
    public ConnectorDescription(
            final String provider,
            final String displayName,
            final String version,
            final Boolean isAccumulativeSupported,
            final Boolean isRelationalSupported,
            final ConnectorCategory connectorCategory) {
        m_provider = provider;
        m_displayName = displayName;
        m_version = version;
        m_isAccumulativeSupported = isAccumulativeSupported;
        m_isRelationalSupported = isRelationalSupported;
        m_connectorCategory = connectorCategory;
    }

    public String getProvider() {
        return m_provider;
    }

    public String getDisplayName() {
        return m_displayName;
    }

    public String getVersion() {
        return m_version;
    }

    public Boolean isAccumulativeSupported() {
        return m_isAccumulativeSupported;
    }

    public Boolean isRelationalSupported() {
        return m_isRelationalSupported;
    }

    public ConnectorCategory getCategory() {
        return m_connectorCategory;
    }
}
