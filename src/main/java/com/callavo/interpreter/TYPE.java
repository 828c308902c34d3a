/*
 * Tags naming the kind of value a DataTypeFlag holds.
 */
package com.callavo.interpreter;

public enum TYPE {

    INT,
    FLOAT,
    LONG,
    DOUBLE,
    BOOLEAN,
    STRING,
    ADDRESS,
    CHAR;
}
