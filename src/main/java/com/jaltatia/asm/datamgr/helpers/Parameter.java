/*
 * A name/value pair that JAXB maps through its private fields, as the field access type directs,
 * and that can also be Java-serialized. Equality and hash code both cover exactly the name and the
 * value.
 */
package com.jaltatia.asm.datamgr.helpers;

import java.io.Serializable;
import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * One named value of a device's config data: the parameter element of AsmSipDeviceConfigDataTO.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Parameter implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String value;

    /**
     * JAXB needs this no-argument constructor to unmarshal; name and value stay null until the
     * unmarshaller fills them.
     */
    public Parameter() {
    }

    public Parameter(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof Parameter))
            return false;
        Parameter other = (Parameter) obj;
        // Objects.equals counts two nulls as equal, so two empty Parameters are equal, and
        // Objects.hash at hashCode gives them the same hash too.
        return Objects.equals(name, other.name) && Objects.equals(value, other.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, value);
    }

    @Override
    public String toString() {
        return "Parameter [name=" + name + ", value=" + value + "]";
    }
}
