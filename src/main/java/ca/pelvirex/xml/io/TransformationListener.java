package ca.pelvirex.xml.io;

import org.w3c.dom.Element;

/**
 * An object told when it is written to or read from XML.
 */
public interface TransformationListener {

	/** Called after the object was read from the element; a non-null result replaces it. */
	Object onFromXML(Element from);

	/** Called after the object was written to the element. */
	void onToXML(Element to);
}
