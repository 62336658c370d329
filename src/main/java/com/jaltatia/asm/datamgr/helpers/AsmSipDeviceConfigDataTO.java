/*
 * Maps a ConfigData XML document to and from a version string plus a list of parameter elements
 * using JAXB field binding. fromXMLString runs the text through a SAX parser with external
 * entities and external DTD loading switched off. A filter then puts every element into one fixed
 * namespace before the events reach a JAXB unmarshaller handler. toXMLString marshals the object
 * back out as an XML fragment. A static JAXB context is rebuilt by each constructor and by every
 * fromXMLString call.
 */
package com.jaltatia.asm.datamgr.helpers;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.common.logging.client.Logger;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.UnmarshallerHandler;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLFilter;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * ASM Sip Device ConfigData Transfer Object
 */
@XmlRootElement(name="ConfigData")
@XmlAccessorType(XmlAccessType.FIELD)
final public class AsmSipDeviceConfigDataTO implements Serializable {

    private static final long serialVersionUID = -7885557865781995763L;
    private static final Logger log = AsmLogger.getLogger(AsmSipDeviceConfigDataTO.class);

    /**
     * Has no annotation, so under field access it is still bound, as an element named version.
     */
    private String version;

    /**
     * Each list entry becomes its own repeated parameter element, with no wrapper element around
     * them.
     */
    @XmlElement(name="parameter")
    private List<Parameter> parameters;

    /**
     * Shared by all instances and set again by every constructor and by fromXMLString, which reads
     * it to build its unmarshaller.
     */
    private static JAXBContext jaxbContext = null;

    /**
     * Rewrites the namespace URI on both start and end events so that paired tags stay consistent;
     * the unmarshaller then sees every element in the same namespace, whatever the input declares.
     */
    private static class NamespaceFilter extends XMLFilterImpl {
        private static final String NAMESPACE = "http://xml.jaltatia.com/endpointAPI";

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            super.endElement(NAMESPACE, localName, qName);
        }
        @Override
        public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
            super.startElement(NAMESPACE, localName, qName, atts);
        }
    }

    /**
     * Null or empty input yields a new empty object with version "" and an empty list, not null.
     * Parser setup, reader and parse failures are logged and return null, while JAXB context or
     * unmarshaller failures are thrown.
     */
    public static AsmSipDeviceConfigDataTO fromXMLString(String deviceConfig) throws JAXBException {
        String fcn_name = "fromXMLString";
        if(deviceConfig == null || deviceConfig.isEmpty())
            return new AsmSipDeviceConfigDataTO();
        // Replaces the shared context before it is read on the next line.
        initJaxbContext();
        Unmarshaller unmarshaler = jaxbContext.createUnmarshaller();
        UnmarshallerHandler unmarshallerHandler =
                unmarshaler.getUnmarshallerHandler();

        SAXParserFactory spf = SAXParserFactory.newInstance();
        SAXParser sp = null;
        try {
            // Keep external entities and external DTDs out of the parse
            spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            sp = spf.newSAXParser();
        } catch(ParserConfigurationException | SAXException e) {
            log.error(fcn_name + ": newSAXParser threw exception", e);
            return null;
        }

        XMLReader xr = null;
        try {
            xr = sp.getXMLReader();
        } catch(SAXException e) {
            log.error(fcn_name + ": getXMLReader threw exception", e);
            return null;
        }
        // The reader is set as the filter's parent, so filter.parse drives the reader and passes
        // each rewritten event on to the unmarshaller handler.
        XMLFilter filter = new NamespaceFilter();
        filter.setParent(xr);
        filter.setContentHandler(unmarshallerHandler);

        StringReader sr = new StringReader(deviceConfig);
        InputSource is = new InputSource(sr);

        try {
            filter.parse(is);
        } catch(IOException | SAXException e) {
            log.error(fcn_name + ": filter.parse threw exception", e);
            return null;
        }

        // The cast holds only when the parsed root element binds to this class.
        return (AsmSipDeviceConfigDataTO) unmarshallerHandler.getResult();
    }

    /**
     * Builds its own context on each call instead of using the shared static one.
     */
    public String toXMLString(Boolean formatOutput) throws JAXBException {
        JAXBContext context = JAXBContext.newInstance(AsmSipDeviceConfigDataTO.class);
        Marshaller marshaler = context.createMarshaller();
        // Fragment mode leaves out the XML declaration, so the result can be embedded in a larger
        // document.
        marshaler.setProperty("jaxb.fragment", true);
        marshaler.setProperty("jaxb.formatted.output", formatOutput);

        StringWriter sw = new StringWriter();
        marshaler.marshal(this, sw);
        return sw.toString();
    }

    /**
     * Stores the caller's list reference directly, so later changes to that list show up in this
     * object.
     */
    public AsmSipDeviceConfigDataTO(String version, List<Parameter> parameters) throws JAXBException {
        initJaxbContext();
        this.version = version;
        this.parameters = parameters;
    }

    public AsmSipDeviceConfigDataTO() throws JAXBException {
        initJaxbContext();
        this.version = "";
        this.parameters = new ArrayList<Parameter>();
    }

    /**
     * Overwrites the static field on every call without any locking.
     */
    private static void initJaxbContext() throws JAXBException {
        jaxbContext = JAXBContext.newInstance(AsmSipDeviceConfigDataTO.class);
    }

    public String getVersion() {
        return version;
    }
    public void setVersion(String version) {
        this.version = version;
    }
    public List<Parameter> getParameters() {
        return parameters;
    }
    public void setParameters(List<Parameter>paramMap) {
        this.parameters = paramMap;
    }
    /**
     * Scans in list order and returns the first match. When no name matches, it returns a new
     * Parameter rather than null.
     */
    public Parameter getParameter(String name) {
        Parameter retParm = new Parameter();
        ListIterator<Parameter> it = this.parameters.listIterator();
        while(it.hasNext()) {
            Parameter currParm = it.next();

            if(currParm.getName().equals(name)) {
                retParm = currParm;
                break;
            }
        }
        return retParm;
    }
    /**
     * A later entry with the same name replaces an earlier one. For example, with [a(1), a(2)]
     * this map holds a(2), while getParameter("a") returns a(1).
     */
    public Map<String, Parameter> getParametersAsMap() {
        Map<String, Parameter> retMap = new HashMap<String, Parameter>();
        ListIterator<Parameter> it = this.parameters.listIterator();
        while(it.hasNext()) {
            Parameter currParm = it.next();

            String key = currParm.getName();
            retMap.put(key,currParm);
        }
        return retMap;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Combines the same two fields that equals compares, so equal objects always get equal
        // hashes.
        result = prime * result + ((parameters == null) ? 0 : parameters.hashCode());
        result = prime * result + ((version == null) ? 0 : version.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        // Because the class is final, this instanceof test cannot accept a subclass and break
        // symmetry.
        if (!(obj instanceof AsmSipDeviceConfigDataTO))
            return false;
        AsmSipDeviceConfigDataTO other = (AsmSipDeviceConfigDataTO) obj;
        if (parameters == null) {
            if (other.parameters != null)
                return false;
        } else if (!parameters.equals(other.parameters))
            return false;
        if (version == null) {
            if (other.version != null)
                return false;
        } else if (!version.equals(other.version))
            return false;
        return true;
    }

    @Override
    public String toString() {
        return "AsmSipDeviceConfigDataTO [version=" + version + ", parameters=" + parameters + "]";
    }

}
