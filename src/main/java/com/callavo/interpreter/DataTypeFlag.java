/*
 * Abstract value carrying a TYPE tag fixed at construction; subclasses render the value through
 * stringValue.
 */
package com.callavo.interpreter;

public abstract class DataTypeFlag {

    private TYPE cellType;

    public DataTypeFlag(TYPE type) {
        cellType = type;
    }

    public TYPE getCellType() {
        return cellType;
    }

    public abstract String stringValue();
}
