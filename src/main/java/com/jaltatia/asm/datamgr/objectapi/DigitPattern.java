package com.jaltatia.asm.datamgr.objectapi;

/**
 * A dial pattern: the leading digits, and the inclusive min..max count of dialed digits it
 * holds for.
 */
public class DigitPattern {

    private final String digits;
    private final short min;
    private final short max;

    public DigitPattern(String digits, short min, short max) {
        this.digits = digits;
        this.min = min;
        this.max = max;
    }

    public String getDigits() {
        return digits;
    }

    public short getMin() {
        return min;
    }

    public short getMax() {
        return max;
    }
}
