package ca.pelvirex.xml.mapping;

import ca.pelvirex.java.mapping.MappingsImpl;
import ca.pelvirex.java.mapping.MappingsManager;

/**
 * The mappings by which objects are written as XML: each field under its own name.
 */
public class XMLMappings extends MappingsImpl {

	public static XMLMappings getInstance() {
		return (XMLMappings) MappingsManager.getMappings(XMLMappings.class);
	}
}
