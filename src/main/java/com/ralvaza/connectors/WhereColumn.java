/*
 * Immutable single-column filter made of a column name, a ComparisonOperator and an expected
 * value. The value is held in one of four typed Optional slots: text, whole number, decimal bytes
 * or timestamp. Query carries at most one of these as its optional filter.
 */
package com.ralvaza.connectors;

import java.nio.ByteBuffer;
import java.util.Optional;

/**
 * Where Column
 */
public class WhereColumn {
    private final String m_columnName;
    private final ComparisonOperator m_operator;
    /**
     * The constructor accepts any mix of present and empty value slots, and equals compares all
     * four, so the same value placed in a different slot gives an unequal filter.
     */
    private final Optional<String> m_expectedValueString;
    private final Optional<Long> m_expectedValueLong;
    /**
     * ByteBuffer equality and hash code depend only on the bytes between position and limit, so
     * reading from this buffer changes how the filter compares and hashes.
     */
    private final Optional<ByteBuffer> m_expectedValueDecimal;
    private final Optional<Long> m_expectedValueTimeStamp;

    public WhereColumn(
            final String columnName,
            final ComparisonOperator operator,
            final Optional<String> expectedValueString,
            final Optional<Long> expectedValueLong,
            final Optional<ByteBuffer> expectedValueDecimal,
            final Optional<Long> expectedValueTimeStamp) {
        m_columnName = columnName;
        m_operator = operator;
        m_expectedValueString = expectedValueString;
        m_expectedValueLong = expectedValueLong;
        m_expectedValueDecimal = expectedValueDecimal;
        m_expectedValueTimeStamp = expectedValueTimeStamp;
    }

    public String getColumnName() {
        return m_columnName;
    }

    public ComparisonOperator getOperator() {
        return m_operator;
    }

    public Optional<String> getExpectedValueString() {
        return m_expectedValueString;
    }

    public Optional<Long> getExpectedValueLong() {
        return m_expectedValueLong;
    }

    public Optional<ByteBuffer> getExpectedValueDecimal() {
        return m_expectedValueDecimal;
    }

    public Optional<Long> getExpectedValueTimeStamp() {
        return m_expectedValueTimeStamp;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final WhereColumn that = (WhereColumn) o;

        if (!m_columnName.equals(that.m_columnName)) return false;
        if (!m_operator.equals(that.m_operator)) return false;
        if (!m_expectedValueString.equals(that.m_expectedValueString)) return false;
        if (!m_expectedValueLong.equals(that.m_expectedValueLong)) return false;
        if (!m_expectedValueDecimal.equals(that.m_expectedValueDecimal)) return false;
        return m_expectedValueTimeStamp.equals(that.m_expectedValueTimeStamp);
    }

    /**
     * Combines all six fields in the same order as equals, using multiplier 31, so equal filters
     * share a hash code.
     */
    @Override
    public int hashCode() {
        int result = m_columnName.hashCode();
        result = 31 * result + m_operator.hashCode();
        result = 31 * result + m_expectedValueString.hashCode();
        result = 31 * result + m_expectedValueLong.hashCode();
        result = 31 * result + m_expectedValueDecimal.hashCode();
        result = 31 * result + m_expectedValueTimeStamp.hashCode();
        return result;
    }
}
