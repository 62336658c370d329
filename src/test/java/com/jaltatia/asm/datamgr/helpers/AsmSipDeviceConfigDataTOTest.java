/*
 * Parses the config-data transfer object from XML with and without a namespace declaration and XML
 * prologue. It checks that toXMLString output in both modes parses back to an equal object, and
 * that empty or null input gives the same value as the no-argument constructor.
 */
package com.jaltatia.asm.datamgr.helpers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class AsmSipDeviceConfigDataTOTest {

    @Test
    void readsWithAndWithoutNamespaceAndWritesBack() throws Exception {
        // body leaves out the opening root tag, so each call can put either a bare or a namespaced
        // root in front of it; both must parse to the same version and two parameters.
        String body = "<version>2.0</version><parameter><name>a</name><value>1</value></parameter>"
                + "<parameter><name>b</name><value>2</value></parameter></ConfigData>";
        // First call of the class: fromXMLString must work before any constructor has run.
        AsmSipDeviceConfigDataTO plain = AsmSipDeviceConfigDataTO.fromXMLString("<ConfigData>" + body);
        AsmSipDeviceConfigDataTO expected = new AsmSipDeviceConfigDataTO("2.0",
                Arrays.asList(new Parameter("a", "1"), new Parameter("b", "2")));
        assertEquals(expected, plain);
        assertEquals(expected, AsmSipDeviceConfigDataTO.fromXMLString(
                "<?xml version=\"1.0\"?><ConfigData xmlns=\"http://xml.jaltatia.com/endpointAPI\">" + body));
        String xml = expected.toXMLString(false);
        assertEquals(expected, AsmSipDeviceConfigDataTO.fromXMLString(xml));
        assertEquals(expected, AsmSipDeviceConfigDataTO.fromXMLString(expected.toXMLString(true)));

        AsmSipDeviceConfigDataTO empty = new AsmSipDeviceConfigDataTO();
        assertEquals(empty, AsmSipDeviceConfigDataTO.fromXMLString(""));
        assertEquals(empty, AsmSipDeviceConfigDataTO.fromXMLString(null));
        assertEquals("", empty.getVersion());
    }
}
