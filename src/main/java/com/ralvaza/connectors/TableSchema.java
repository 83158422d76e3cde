/*
 * Immutable description of one table or view: its catalog, schema, name, type, ordered columns, an
 * optional accumulated column name and optional relations. Connector.getTableSchema and
 * getAllTableSchema return these. Equals compares every field and relies on ColumnSchema and
 * TableRelation equality for the nested lists.
 */
package com.ralvaza.connectors;

import java.util.List;
import java.util.Optional;

/**
 * Table Schema
 */
public class TableSchema {
    private final String m_catalog;
    private final String m_schemaName;
    private final String m_tableName;
    private final TableType m_tableType;
    private final List<ColumnSchema> m_columns;
    private final Optional<String> m_accumulatedColumnName;
    /**
     * An empty Optional and a present empty list are different states: equals treats
     * Optional.empty() and Optional.of(emptyList) as unequal.
     */
    private final Optional<List<TableRelation>> m_relations;

    public TableSchema(
            final String catalog,
            final String schemaName,
            final String tableName,
            final TableType tableType,
            final List<ColumnSchema> columns,
            final Optional<String> accumulatedColumnName,
            final Optional<List<TableRelation>> relations) {
        m_catalog = catalog;
        m_schemaName = schemaName;
        m_tableName = tableName;
        m_tableType = tableType;
        // The column list is stored as passed, so any later change the caller makes to it shows
        // through getColumns and changes equality.
        m_columns = columns;
        m_accumulatedColumnName = accumulatedColumnName;
        m_relations = relations;
    }

    public String getCatalog() {
        return m_catalog;
    }

    public String getSchemaName() {
        return m_schemaName;
    }

    public String getTableName() {
        return m_tableName;
    }

    public TableType getTableType() {
        return m_tableType;
    }

    public List<ColumnSchema> getColumns() {
        return m_columns;
    }

    public Optional<String> getAccumulatedColumnName() {
        return m_accumulatedColumnName;
    }

    public Optional<List<TableRelation>> getRelations() {
        return m_relations;
    }

    /**
     * Checks the fields in declaration order and stops at the first mismatch. A null in any field
     * throws NullPointerException.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final TableSchema that = (TableSchema) o;

        if (!m_catalog.equals(that.m_catalog)) return false;
        if (!m_schemaName.equals(that.m_schemaName)) return false;
        if (!m_tableName.equals(that.m_tableName)) return false;
        if (!m_tableType.equals(that.m_tableType)) return false;
        if (!m_columns.equals(that.m_columns)) return false;
        if (!m_accumulatedColumnName.equals(that.m_accumulatedColumnName)) return false;
        return m_relations.equals(that.m_relations);
    }

    /**
     * Uses the same fields in the same order as equals, with multiplier 31, so two equal schemas
     * always hash alike.
     */
    @Override
    public int hashCode() {
        int result = m_catalog.hashCode();
        result = 31 * result + m_schemaName.hashCode();
        result = 31 * result + m_tableName.hashCode();
        result = 31 * result + m_tableType.hashCode();
        result = 31 * result + m_columns.hashCode();
        result = 31 * result + m_accumulatedColumnName.hashCode();
        result = 31 * result + m_relations.hashCode();
        return result;
    }
}
