/*
 * XML variant of DiscoveryConverter; it only narrows the mapper to an XmlMapper, so its input is
 * read as XML.
 */
package org.ralmemex.cloud.rule.discovery.converter;

import com.fasterxml.jackson.dataformat.xml.XmlMapper;

public class XmlDiscoveryConverter<T> extends DiscoveryConverter<T> {

    public XmlDiscoveryConverter(XmlMapper objectMapper, Class<T> ruleClass) {
        super(objectMapper, ruleClass);
    }

}
