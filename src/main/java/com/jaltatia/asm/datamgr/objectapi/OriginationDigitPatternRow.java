/*
 * A serializable handle for an origination pattern row that holds only its id, which alone decides
 * ordering, equality and hash.
 */
package com.jaltatia.asm.datamgr.objectapi;

import java.io.Serializable;

/**
 * A row of an origination pattern set, known by its id; rows order and compare by id.
 */
public class OriginationDigitPatternRow implements Comparable<OriginationDigitPatternRow>, Serializable {

    private static final long serialVersionUID = 1L;

    private final long id;

    public OriginationDigitPatternRow(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    public int compareTo(OriginationDigitPatternRow other) {
        // Long.compare rather than subtraction, which could overflow for ids far apart, such as
        // Long.MIN_VALUE against 1.
        return Long.compare(id, other.id);
    }

    @Override
    public boolean equals(Object obj) {
        // instanceof makes a null argument unequal.
        return (obj instanceof OriginationDigitPatternRow) && ((OriginationDigitPatternRow) obj).id == id;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }

    @Override
    public String toString() {
        return "OriginationDigitPatternRow[id=" + id + "]";
    }
}
