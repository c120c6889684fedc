package com.velraria.bepatient.bepatientdevice.entities;

/**
 * Class representing one acquired value: a key from Utils.UnitType, the number and its unit
 * (the unit may be null).
 */
public class Value {
    private String key;
    private double value;
    private String unit;

    public Value(String key, double value, String unit) {
        this.key = key;
        this.value = value;
        this.unit = unit;
    }

    /**
     * Stable text for this value; it enters the activity id hash.
     */
    public String getValueId() {
        return key + value + (unit == null ? "" : unit);
    }

    public String getKey() {
        return key;
    }

    public double getValue() {
        return value;
    }

    public String getUnit() {
        return unit;
    }
}
