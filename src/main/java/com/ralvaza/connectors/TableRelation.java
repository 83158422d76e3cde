/*
 * Immutable record of one foreign-key relation between a parent table and a child table, naming
 * the key and the columns on each side. TableSchema may carry a list of these. Equality and
 * hashing cover all seven fields, so two relations match only when every name, schema and column
 * list is the same.
 */
package com.ralvaza.connectors;

import java.util.List;
import java.util.Optional;

/**
 * Table Relation
 */
public class TableRelation {
    private final String m_fkName;
    private final String m_parentSchema;
    private final String m_parentTable;
    private final List<String> m_parentColumns;
    /**
     * Only the child schema is optional. The parent schema is a plain String and must be non-null
     * for equals and hashCode to work.
     */
    private final Optional<String> m_childSchema;
    private final String m_childTable;
    private final List<String> m_childColumns;

    public TableRelation(
            final String fkName,
            final String parentSchema,
            final String parentTable,
            final List<String> parentColumns,
            final Optional<String> childSchema,
            final String childTable,
            final List<String> childColumns) {
        m_fkName = fkName;
        m_parentSchema = parentSchema;
        m_parentTable = parentTable;
        // Both column lists are kept as the objects passed in, and equals compares them in order,
        // so the same columns listed in a different order make two relations unequal.
        m_parentColumns = parentColumns;
        m_childSchema = childSchema;
        m_childTable = childTable;
        m_childColumns = childColumns;
    }

    public String getFkName() {
        return m_fkName;
    }

    public String getParentSchema() {
        return m_parentSchema;
    }

    public String getParentTable() {
        return m_parentTable;
    }

    public List<String> getParentColumns() {
        return m_parentColumns;
    }

    public Optional<String> getChildSchema() {
        return m_childSchema;
    }

    public String getChildTable() {
        return m_childTable;
    }

    public List<String> getChildColumns() {
        return m_childColumns;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final TableRelation that = (TableRelation) o;

        if (!m_fkName.equals(that.m_fkName)) return false;
        if (!m_parentSchema.equals(that.m_parentSchema)) return false;
        if (!m_parentTable.equals(that.m_parentTable)) return false;
        if (!m_parentColumns.equals(that.m_parentColumns)) return false;
        if (!m_childSchema.equals(that.m_childSchema)) return false;
        if (!m_childTable.equals(that.m_childTable)) return false;
        return m_childColumns.equals(that.m_childColumns);
    }

    /**
     * Combines the fields in the same order as equals, using multiplier 31, so equal relations
     * share a hash code. An absent child schema contributes Optional.empty().hashCode(), which is
     * 0.
     */
    @Override
    public int hashCode() {
        int result = m_fkName.hashCode();
        result = 31 * result + m_parentSchema.hashCode();
        result = 31 * result + m_parentTable.hashCode();
        result = 31 * result + m_parentColumns.hashCode();
        result = 31 * result + m_childSchema.hashCode();
        result = 31 * result + m_childTable.hashCode();
        result = 31 * result + m_childColumns.hashCode();
        return result;
    }
}
