/**
 * Helpers. Their JAXB mapping is in the endpoint API namespace, the one that
 * AsmSipDeviceConfigDataTO's NamespaceFilter puts every element into.
 */
@XmlSchema(namespace = "http://xml.jaltatia.com/endpointAPI", elementFormDefault = XmlNsForm.QUALIFIED)
package com.jaltatia.asm.datamgr.helpers;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
