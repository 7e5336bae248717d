/*
 * Converts between an object graph and XML text through a DOM. toString builds a Document by
 * recursive calls to write and then serializes it indented. from parses the text and rebuilds
 * values by recursive calls to read. Both sides use fieldsOf and the same naming rules, so a field
 * renamed by XMLNodeName is found under that name when reading. Writing keeps an identity map of
 * the objects on the current descent to catch cycles, and reading lets a class attribute pick the
 * concrete type. suppressXMLDeclaration and setElementName affect only toString.
 */
package ca.pelvirex.xml.io;

import ca.pelvirex.java.annotations.xml.XMLIgnore;
import ca.pelvirex.java.annotations.xml.XMLNodeName;
import ca.pelvirex.java.annotations.xml.XMLNodeType;
import ca.pelvirex.java.mapping.MapTo.XMLMapTo;
import ca.pelvirex.java.proxy.Proxy;
import ca.pelvirex.java.reflect.ReflectionCache;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Writes an object's fields as XML, and reads such XML back into an object of a class. Fields are
 * read and written directly, never through the object's methods: a simple value is a child
 * element (an attribute with @XMLNodeType("attribute")), an object a child element with its class
 * and fields, a collection or array a child element holding one "item" element per entry, a map
 * one "entry" element per key. @XMLIgnore fields are left out, @XMLNodeName renames a field, an
 * object met again inside itself is written as a reference, and a lazy proxy's content that is
 * not loaded yet is left out.
 */
public class ClassTransformer {

	/**
	 * This is null when the transformer is built from a class, and toString then writes an empty
	 * root element.
	 */
	private Object object;
	/**
	 * This names the root element by default and is the type from reads the root as.
	 */
	private Class<?> forClass;
	private boolean declaration = true;
	/**
	 * When set, this replaces nameOf(forClass) as the root element's name.
	 */
	private String elementName;

	public ClassTransformer(Object object) {
		this.object = object;
		// A proxy's class is walked up to its first superclass that is not a Proxy, so the root is
		// named after that class.
		this.forClass = object == null ? Object.class : resolve(object.getClass());
	}

	public ClassTransformer(Class<? extends Object> forClass) {
		this.forClass = forClass;
	}

	public void suppressXMLDeclaration() {
		declaration = false;
	}

	public void setElementName(String elementName) {
		this.elementName = elementName;
	}

	/** Writes the XML to the stream, which stays open. */
	public void to(OutputStream out) throws IOException {
		// The text is encoded as UTF-8 and ends with a newline. A failure inside toString comes
		// out as IllegalStateException, not IOException.
		out.write(toString().getBytes(StandardCharsets.UTF_8));
		out.write('\n');
	}

	@Override
	public String toString() {
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			String name = elementName != null ? elementName : nameOf(forClass);
			// A fresh identity map for each call holds only the objects on the current path of the
			// recursion, so cycles are found by identity rather than equals.
			doc.appendChild(write(doc, name, object, new IdentityHashMap<Object, Boolean>()));
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.INDENT, "yes");
			// This sets two spaces per nesting level for the serializer's indentation.
			t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
			t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, declaration ? "no" : "yes");
			StringWriter result = new StringWriter();
			t.transform(new DOMSource(doc), new StreamResult(result));
			// trim removes the surrounding whitespace of the serialized text; the stream form adds
			// its own newline afterwards.
			return result.toString().trim();
		} catch (Exception e) {
			throw new IllegalStateException("Cannot write " + forClass.getName() + " as XML", e);
		}
	}

	/** Reads an object of the class from the XML. */
	public Object from(String xml) throws IOException {
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
			// The root is read against forClass, but a class attribute on the root element takes
			// precedence.
			return read(doc.getDocumentElement(), forClass);
		} catch (IOException e) {
			// An IOException passes through as it is; parser and reflection failures are wrapped
			// with the class name.
			throw e;
		} catch (Exception e) {
			throw new IOException("Cannot read " + forClass.getName() + " from XML", e);
		}
	}

	private static Class<?> resolve(Class<?> c) {
		// A generated class that extends Foo and implements Proxy resolves to Foo. The loop stops
		// at a class with no superclass.
		while (Proxy.class.isAssignableFrom(c) && c.getSuperclass() != null) {
			c = c.getSuperclass();
		}
		return c;
	}

	private static String nameOf(Class<?> c) {
		XMLMapTo mapTo = c.getAnnotation(XMLMapTo.class);
		// Without XMLMapTo the simple name is used, with brackets replaced, so String[] gives
		// String-array.
		return mapTo != null ? mapTo.value() : c.getSimpleName().replace("[]", "-array");
	}

	private static boolean isSimple(Class<?> c) {
		// Values of these types are written as a single text node and read back by parse.
		return c.isPrimitive() || c.isEnum() || c == String.class || c == Boolean.class || c == Character.class
				|| Number.class.isAssignableFrom(c) || c == Class.class || c == URL.class || c == File.class || Date.class.isAssignableFrom(c);
	}

	private static String text(Object value) {
		// Classes are written by their full name so that Class.forName can read them back; every
		// other value goes through String.valueOf.
		return value instanceof Class ? ((Class<?>) value).getName() : String.valueOf(value);
	}

	/** The fields written: those of the class and its superclasses outside the JDK. */
	private static List<Field> fieldsOf(Class<?> c) {
		List<Field> result = new ArrayList<Field>();
		// The walk stops at the first class in a java. package, so a subclass of a JDK type writes
		// only the fields it declares. A subclass's fields come before those of its superclasses.
		for (; c != null && !c.getName().startsWith("java."); c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				int mod = f.getModifiers();
				if (!Modifier.isStatic(mod) && !Modifier.isTransient(mod) && !f.isSynthetic() && !f.isAnnotationPresent(XMLIgnore.class)) {
					// This lets private fields be read and set directly.
					f.setAccessible(true);
					result.add(f);
				}
			}
		}
		return result;
	}

	private Element write(Document doc, String name, Object value, Map<Object, Boolean> path) throws IllegalAccessException {
		Element e = doc.createElement(name);
		if (value == null) {
			// A null value gives an empty element with no class attribute. This applies to a null
			// root, array or collection item, or map value, because null fields are skipped.
			return e;
		}
		Class<?> c = resolve(value.getClass());
		// JDK objects other than collections and maps (a stream, say) are written as their text
		if (isSimple(c) || (c.getName().startsWith("java.") && !(value instanceof Collection) && !(value instanceof Map))) {
			e.setTextContent(text(value));
			return e;
		}
		// An object already on the current path is a cycle. Only its class name is written, in a
		// ref attribute.
		if (path.containsKey(value)) {
			e.setAttribute("ref", c.getName());
			return e;
		}
		e.setAttribute("class", c.getName());
		// The class attribute is still written, so reading builds an instance of that class
		// without the unloaded content.
		if (value instanceof Proxy && !((Proxy) value).getCallbackHandler().isLoaded()) {
			// content not loaded yet is left out rather than loaded for the XML
			return e;
		}
		// The object is marked only while its children are written and removed at the end. An
		// object shared by two siblings is therefore written in full both times, and only a true
		// cycle becomes a ref.
		path.put(value, true);
		// A byte array is written as one Base64 text rather than one item per byte.
		if (value instanceof byte[]) {
			e.setTextContent(Base64.getEncoder().encodeToString((byte[]) value));
		} else if (c.isArray()) {
			for (int i = 0; i < Array.getLength(value); i++) {
				e.appendChild(write(doc, "item", Array.get(value, i), path));
			}
		} else {
			// Entries are written first and the object's own fields after them. For a JDK
			// collection or map, fieldsOf yields no fields.
			if (value instanceof Collection) {
				for (Object item : (Collection<?>) value) {
					e.appendChild(write(doc, "item", item, path));
				}
			} else if (value instanceof Map) {
				for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
					Element item = write(doc, "entry", entry.getValue(), path);
					// Keys are stored as text, so a map read back has String keys.
					item.setAttribute("key", text(entry.getKey()));
					e.appendChild(item);
				}
			}
			for (Field f : fieldsOf(c)) {
				Object fieldValue = f.get(value);
				// A null field writes nothing, so reading leaves that field as the constructor set
				// it.
				if (fieldValue == null) {
					continue;
				}
				String fieldName = f.isAnnotationPresent(XMLNodeName.class) ? f.getAnnotation(XMLNodeName.class).value() : f.getName();
				XMLNodeType nodeType = f.getAnnotation(XMLNodeType.class);
				// The attribute form is used only for simple values. Any other value becomes a
				// child element even when its field is marked attribute.
				if (nodeType != null && nodeType.value().equals("attribute") && isSimple(resolve(fieldValue.getClass()))) {
					e.setAttribute(fieldName, text(fieldValue));
				} else {
					e.appendChild(write(doc, fieldName, fieldValue, path));
				}
			}
		}
		// The listener gets the finished element before the caller attaches it.
		if (value instanceof TransformationListener) {
			((TransformationListener) value).onToXML(e);
		}
		path.remove(value);
		return e;
	}

	private Object read(Element e, Class<?> type) throws Exception {
		// A reference reads as null, so the cyclic link is not rebuilt.
		if (e.hasAttribute("ref")) {
			return null;
		}
		if (e.hasAttribute("class")) {
			// The written class overrides the declared type, so a field declared as a supertype is
			// read as the subclass that was written.
			type = Class.forName(e.getAttribute("class"));
		}
		if (isSimple(type)) {
			return parse(e.getTextContent(), type);
		}
		if (type == byte[].class) {
			return Base64.getDecoder().decode(e.getTextContent().trim());
		}
		List<Element> children = children(e);
		if (type.isArray()) {
			// Each item is read as the array's component type unless the item carries its own
			// class attribute.
			Object result = Array.newInstance(type.getComponentType(), children.size());
			for (int i = 0; i < children.size(); i++) {
				Array.set(result, i, read(children.get(i), type.getComponentType()));
			}
			return result;
		}
		Object result = ReflectionCache.getCache(type).construct(true);
		if (result instanceof Collection) {
			@SuppressWarnings("unchecked")
			Collection<Object> coll = (Collection<Object>) result;
			// The collection is cleared so that anything its constructor added does not mix with
			// the items read.
			coll.clear();
			for (Element child : children) {
				coll.add(read(child, Object.class));
			}
			return result;
		}
		if (result instanceof Map) {
			@SuppressWarnings("unchecked")
			Map<Object, Object> map = (Map<Object, Object>) result;
			map.clear();
			for (Element child : children) {
				// Keys come back as the key attribute's text.
				map.put(child.getAttribute("key"), read(child, Object.class));
			}
			return result;
		}
		// A field is set from an attribute of its name first and then from each child element of
		// that name, so the last matching child wins.
		for (Field f : fieldsOf(type)) {
			String fieldName = f.isAnnotationPresent(XMLNodeName.class) ? f.getAnnotation(XMLNodeName.class).value() : f.getName();
			if (e.hasAttribute(fieldName)) {
				f.set(result, parse(e.getAttribute(fieldName), f.getType()));
			}
			for (Element child : children) {
				if (child.getTagName().equals(fieldName)) {
					f.set(result, read(child, f.getType()));
				}
			}
		}
		if (result instanceof TransformationListener) {
			// The listener may return a replacement object; a null return keeps the object that
			// was read.
			Object replacement = ((TransformationListener) result).onFromXML(e);
			if (replacement != null) {
				result = replacement;
			}
		}
		return result;
	}

	/**
	 * Only element nodes count, so the whitespace text left by indentation is skipped.
	 */
	private static List<Element> children(Element e) {
		List<Element> result = new ArrayList<Element>();
		NodeList nodes = e.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
				result.add((Element) nodes.item(i));
			}
		}
		return result;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Object parse(String s, Class<?> type) throws Exception {
		// Object gets the raw text because no narrower type is known.
		if (type == String.class || type == Object.class) {
			return s;
		}
		if (type == Class.class) {
			return Class.forName(s);
		}
		if (type == URL.class) {
			return new URL(s);
		}
		if (type == File.class) {
			return new File(s);
		}
		if (type.isEnum()) {
			return Enum.valueOf((Class<Enum>) type, s);
		}
		if (type == char.class || type == Character.class) {
			// Only the first character is kept, and empty text throws
			// StringIndexOutOfBoundsException.
			return s.charAt(0);
		}
		if (type == Date.class) {
			// Only Date itself takes this branch. A subclass such as java.sql.Timestamp falls
			// through to its own static valueOf(String).
			return new Date(Date.parse(s));
		}
		if (type.isPrimitive()) {
			// Boxing one element of a new array of length one turns a primitive into its wrapper:
			// int.class gives Integer.class, whose valueOf(String) then does the parsing.
			type = Array.get(Array.newInstance(type, 1), 0).getClass();
		}
		// Any remaining type needs a public static valueOf(String). Boolean text other than true,
		// in any letter case, gives false.
		return type.getMethod("valueOf", String.class).invoke(null, s);
	}
}
