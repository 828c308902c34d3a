package com.callavo.interpreter;

/**
 * A value on the stack or in memory: Integer for INT, Float FLOAT, Long LONG and ADDRESS, Double
 * DOUBLE, Boolean BOOLEAN, String STRING and Character CHAR.
 */
public class Data extends DataTypeFlag {

    private final Object value;

    public Data(TYPE type, Object value) {
        super(type);
        this.value = value;
    }

    public Object get() {
        return value;
    }

    @Override
    public String stringValue() {
        return String.valueOf(value);
    }
}
