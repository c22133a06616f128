/*
 * A plain list of constants with no behaviour; BaseActivityTest pairs each one with a field of the
 * matching Java type.
 */
package com.zenbeno.androidcore.annotation;

/**
 * The type a HABundle or HAInstanceState field is read from and written to a Bundle as; JSON types
 * travel as strings.
 */
public enum BundleType {
	BUNDLE, BOOLEAN, BOOLEAN_ARRAY, BYTE, BYTE_ARRAY, CHAR, CHAR_ARRAY, DOUBLE, DOUBLE_ARRAY,
	FLOAT, FLOAT_ARRAY, INT, INT_ARRAY, LONG, LONG_ARRAY, SHORT, SHOR_ARRAY, STRING,
	STRING_ARRAY, JSONOBJECT, JSONARRAY
}
