/*
 * Immutable request for data: which schema, table and columns to read, plus an optional row limit,
 * optional SQL text and an optional single-column filter. Connector.createDataReader and
 * getNumberOfRows receive it, and the getters return the stored objects unchanged, including the
 * column list the caller passed in.
 */
package com.ralvaza.connectors;

import java.util.List;
import java.util.Optional;

/**
 * Query
 */
public class Query {
    private final String m_schema;
    private final String m_table;
    private final List<ColumnSchema> m_columns;
    private final Optional<Integer> m_numberOfRows;
    private final Optional<String> m_sqlExpression;
    private final Optional<WhereColumn> m_whereColumn;

    public Query(
            final String schema,
            final String table,
            final List<ColumnSchema> columns,
            final Optional<Integer> numberOfRows,
            final Optional<String> sqlExpression,
            final Optional<WhereColumn> whereColumn) {
        m_schema = schema;
        m_table = table;
        // The list is stored as passed, so any later change the caller makes to it shows through
        // getColumns and alters the results of equals and hashCode.
        m_columns = columns;
        m_numberOfRows = numberOfRows;
        m_sqlExpression = sqlExpression;
        m_whereColumn = whereColumn;
    }

    public String getSchema() {
        return m_schema;
    }

    public String getTable() {
        return m_table;
    }

    public List<ColumnSchema> getColumns() {
        return m_columns;
    }

    //use for SQL connector
    public Optional<String> getSqlExpression() {
        return m_sqlExpression;
    }

    //use for NoSQL connector
    public Optional<WhereColumn> getWhereColumn() {
        return m_whereColumn;
    }

    /**
     * Use:
     * For SQL connector  - limit was not specified in the sql expression
     * For NoSQL connector - batch size
     * */
    public Optional<Integer> getNumberOfRows() {
        return m_numberOfRows;
    }

    /**
     * Two queries are equal only when all six fields are equal. The column lists compare element
     * by element, in order, through ColumnSchema.equals, and a null in any field throws
     * NullPointerException.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final Query query = (Query) o;

        if (!m_schema.equals(query.m_schema)) return false;
        if (!m_table.equals(query.m_table)) return false;
        if (!m_columns.equals(query.m_columns)) return false;
        if (!m_numberOfRows.equals(query.m_numberOfRows)) return false;
        if (!m_sqlExpression.equals(query.m_sqlExpression)) return false;
        return m_whereColumn.equals(query.m_whereColumn);
    }

    /**
     * Mixes the same six fields in the same order as equals, using multiplier 31, so equal queries
     * always get equal hash codes.
     */
    @Override
    public int hashCode() {
        int result = m_schema.hashCode();
        result = 31 * result + m_table.hashCode();
        result = 31 * result + m_columns.hashCode();
        result = 31 * result + m_numberOfRows.hashCode();
        result = 31 * result + m_sqlExpression.hashCode();
        result = 31 * result + m_whereColumn.hashCode();
        return result;
    }
}
