/*
 * Enumerates comparison operators, each carrying a fixed integer code from 0 to 6 that getOp
 * returns.
 */
package com.ralvaza.connectors;

public enum ComparisonOperator {
	EqualTo(0),
	NotEqualTo(1),
	GreaterThan(2),
	GreaterThanOrEqualTo(3),
	LessThan(4),
	LessThanOrEqualTo(5),
	NotAnOperator(6);

	private final int m_op;

	ComparisonOperator(final int op) {
		m_op = op;
	}

	public int getOp() {
		return m_op;
	}
}
