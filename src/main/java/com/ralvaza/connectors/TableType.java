/*
 * Distinguishes tables from views, each with an upper-case type string that getType returns.
 */
package com.ralvaza.connectors;

/**
 * Specifies the table type
 */
public enum TableType {
	Table("TABLE"),
	View("VIEW");

	private final String m_tableType;

	TableType(final String tableType) {
		m_tableType = tableType;
	}

	public String getType() { return m_tableType; }
}
