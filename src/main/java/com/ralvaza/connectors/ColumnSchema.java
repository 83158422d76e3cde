/*
 * Immutable description of one table column: its name, ordinal position, type and the optional
 * size, precision and scale, set once in the constructor and read back through getters. Query and
 * TableSchema hold lists of these, and their own equals and hashCode delegate to the ones here, so
 * two columns match only when all six fields match.
 */
package com.ralvaza.connectors;

import java.util.Optional;

public class ColumnSchema {
    // The type of the column
    private final SqlDbType m_sqlDbtype;
    private final String m_name;
    private final Integer m_ordinal;
    /**
     * An empty Optional means the value is not set, and Optional.empty() equals another empty
     * Optional, so two columns that both lack a size still compare equal.
     */
    private final Optional<Integer> m_size;
    private final Optional<Integer> m_precision;
    private final Optional<Integer> m_scale;

    /**
     * Arguments come in the order name, ordinal, type, size, precision, scale, which differs from
     * the field declaration order. None is checked, so a null here makes equals and hashCode throw
     * NullPointerException later.
     */
    public ColumnSchema(
            final String name,
            final Integer ordinal,
            final SqlDbType sqlDbtype,
            final Optional<Integer> size,
            final Optional<Integer> precision,
            final Optional<Integer> scale) {
        m_name = name;
        m_ordinal = ordinal;
        m_sqlDbtype = sqlDbtype;
        m_size = size;
        m_precision = precision;
        m_scale = scale;
    }

    public SqlDbType getSqlDbtype() {
        return m_sqlDbtype;
    }

    public String getName() {
        return m_name;
    }

    public Integer getOrdinal() {
        return m_ordinal;
    }

    // This is the number of bytes that a column needs for storage.
    public Optional<Integer> getSize() {
        return m_size;
    }

    // Precision is the number of digits in a number.
    public Optional<Integer> getPrecision() {
        return m_precision;
    }

    // Scale is the number of digits to the right of the decimal point in a number.
    public Optional<Integer> getScale() {
        return m_scale;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final ColumnSchema that = (ColumnSchema) o;

        if (!m_name.equals(that.m_name)) return false;
        if (!m_ordinal.equals(that.m_ordinal)) return false;
        if (!m_sqlDbtype.equals(that.m_sqlDbtype)) return false;
        if (!m_size.equals(that.m_size)) return false;
        if (!m_precision.equals(that.m_precision)) return false;
        return m_scale.equals(that.m_scale);
    }

    @Override
    public int hashCode() {
        int result = m_name.hashCode();
        result = 31 * result + m_ordinal.hashCode();
        result = 31 * result + m_sqlDbtype.hashCode();
        result = 31 * result + m_size.hashCode();
        result = 31 * result + m_precision.hashCode();
        result = 31 * result + m_scale.hashCode();
        return result;
    }
}
