/*
 * Lists column data types, each with an integer code, and normalize folds them into a smaller set
 * of categories.
 */
package com.ralvaza.connectors;

/**
 * Specifies SQL Server specific data type of a field, property, for use in a SqlParameter.
 */
public enum SqlDbType {
	BigInt(0),
	Binary(1),
	Bit(2),
	Char(3),
	DateTime(4),
	Decimal(5),
	Float(6),
	Image(7),
	Int(8),
	Money(9),
	NChar(10),
	NText(11),
	NVarChar(12),
	Real(13),
	UniqueIdentifier(14),
	SmallDateTime(15),
	SmallInt(16),
	SmallMoney(17),
	Text(18),
	Timestamp(19),
	TinyInt(20),
	VarBinary(21),
	VarChar(22),
	Variant(23),
	/**
	 * The codes skip 24 and 26 to 28, so from Xml onward getSqlDbType differs from ordinal(). For
	 * example, Xml has ordinal 24 but code 25.
	 */
	Xml(25),
	Udt(29),
	Structured(30),
	Date(31),
	Time(32),
	DateTime2(33),
	DateTimeOffset(34),
	Empty(35);

	private final int m_type;

	SqlDbType(final int type) {
		m_type = type;
	}

	public int getSqlDbType() { return m_type; }

	/**
	 * Character-like types become Text, money types become Decimal, and date and time types become
	 * Timestamp. The integer and floating types map to themselves, and a null argument throws
	 * NullPointerException from the switch.
	 */
	public static SqlDbType normalize(final SqlDbType t) {
		switch (t) {
			case Bit:
			case Char:
			case NChar:
			case NText:
			case NVarChar:
			case Text:
			case UniqueIdentifier:
			case Xml:
			case VarChar:
			case Variant:
				return Text;

			case Empty:
				return Empty;

			case SmallInt:
				return SmallInt;

			case TinyInt:
				return TinyInt;

			case Int:
				return Int;

			case BigInt:
				return BigInt;

			case Real:
				return Real;

			case Float:
				return Float;

			case Money:
			case Decimal:
			case SmallMoney:
				return Decimal;

			case SmallDateTime:
			case Time:
			case Date:
			case DateTime:
			case DateTime2:
			case DateTimeOffset:
			case Timestamp:
				return Timestamp;
			// Binary, Image, VarBinary, Udt and Structured reach this branch and become Variant,
			// while Variant itself maps to Text above.
			default:
				return Variant;
		}
	}
}
