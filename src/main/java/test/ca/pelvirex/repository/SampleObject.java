/*
 * A test fixture that holds many kinds of field for repository mapping: a string, primitives, a
 * URL, a Class, a stream, a byte array, abstract and interface-typed objects, lists and a map,
 * several of them annotated. Both constructors give every collection and object-typed field a
 * starting value. The named constructor also sets the name and loads the stream and bytes from
 * files. Children form a tree: addChild(String) builds a child whose parent is this object and
 * adds it once. Name lookups scan a list in insertion order and throw NoSuchObjectException when
 * nothing matches.
 */
package test.ca.pelvirex.repository;

import ca.pelvirex.java.annotations.AddMethod;
import ca.pelvirex.java.annotations.Dependent;
import ca.pelvirex.java.annotations.GetMethod;
import ca.pelvirex.java.annotations.JoinedFrom;
import ca.pelvirex.java.annotations.Required;
import ca.pelvirex.java.annotations.SetMethod;
import ca.pelvirex.java.annotations.StringLength;
import ca.pelvirex.java.annotations.xml.XMLIgnore;
import ca.pelvirex.java.util.IOUtil;
import ca.pelvirex.java.util.TextUtil;
import ca.pelvirex.repository.NoSuchObjectException;
import ca.pelvirex.repository.ObjectRepositoryException;
import ca.pelvirex.repository.util.PersistentObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SampleObject {

  @StringLength(128) private String name;
  private final String description = "sample persist object";
  private final int value = 4;
  private final long longValue = 24;
  private final boolean handlesBooleans = true;
  /**
   * The annotations name getAURL and _setAURL as this field's accessors, and both of those print a
   * line to stdout each time they run.
   */
  @GetMethod("getAURL")
  @SetMethod("_setAURL")
  private URL aURL;
  /**
   * Final, and set to SampleObject.class by both constructors.
   */
  private final Class aClass;
  /**
   * inStream and bytes are set only by the name-taking constructor. The protected constructor
   * leaves them null, and so does a failed file read.
   */
  private InputStream inStream;
  @StringLength(4000) private byte[] bytes;

  /**
   * Starts as a FirstItem in both constructors and is replaced only by setAbstractField, which
   * takes any value including null.
   */
  @Required private AbstractItem singleAbsField;
  private InterfaceObject interfaceObj;

  private final List<String> strings;
  @Required private final List<Integer> ints;
  @AddMethod("doAddURL")
  private final List<URL> urls;
  private final List<SampleObject> children;
  
  /**
   * Set only by the two-argument constructor. Objects built any other way have a null parent.
   */
  @JoinedFrom("children")
  @XMLIgnore
  private SampleObject parent;
	private final List<ForeignObject> foreign;
  
	private final Map<String,ForeignObject> foreignByName;

  // For testing abstract items.
	private final List<AbstractItem> absItems;
	
  // For testing interface items.
  @Dependent
	private final List<InterfaceObject> interfaceItems;

  /**
   * Builds the same field contents as the named constructor, but name, inStream, bytes and parent
   * stay null.
   */
  protected SampleObject() {
		try {
			// If the URL cannot be built, the exception is ignored and aURL stays null.
			aURL = new URL("http://sample.example");
		} catch (MalformedURLException mue) {
		}
		aClass = SampleObject.class;
    singleAbsField = new FirstItem("set directly to SampleObject.singleAbsField");
    interfaceObj = new ImplObject("set directly to SampleObject.interfaceField");
    strings = new ArrayList<String>();
    ints = new ArrayList<Integer>();
    urls = new ArrayList<URL>();
    children = new ArrayList<SampleObject>();
		foreign = new ArrayList<ForeignObject>();
		foreignByName = new HashMap<String,ForeignObject>();
		absItems = new ArrayList<AbstractItem>();
		absItems.add(new FirstItem("added as SampleObject.absItems[0]"));
		absItems.add(new SecondItem("added as SampleObject.absItems[1]"));
		interfaceItems = new ArrayList<InterfaceObject>();
		// leaving for testing interface item mappings.
		interfaceItems.add(new ImplObject("implval1"));
		interfaceItems.add(new AnotherImplObject("implval2"));
  }

  public SampleObject(String name) {
		try {
			aURL = new URL("http://sample.example");
		} catch (MalformedURLException mue) {
		}
		aClass = SampleObject.class;
    singleAbsField = new FirstItem("set directly to SampleObject.singleAbsField");
    interfaceObj = new ImplObject("set directly to SampleObject.interfaceField");
    strings = new ArrayList<String>();
    ints = new ArrayList<Integer>();
    urls = new ArrayList<URL>();
    children = new ArrayList<SampleObject>();
		foreign = new ArrayList<ForeignObject>();
		foreignByName = new HashMap<String,ForeignObject>();
		absItems = new ArrayList<AbstractItem>();
		absItems.add(new FirstItem("added as SampleObject.absItems[0]"));
		absItems.add(new SecondItem("added as SampleObject.absItems[1]"));
		interfaceItems = new ArrayList<InterfaceObject>();
		// leaving for testing interface item mappings.
		interfaceItems.add(new ImplObject("implval1"));
		interfaceItems.add(new AnotherImplObject("implval2"));
    this.name = name;
    
    // Open input stream
    try {
      // Both paths are relative to the process working directory. If langs.list is missing, the
      // exception skips the langs.csv read too, so inStream and bytes both stay null.
      inStream = new FileInputStream(new File("var/test/langs.list"));
      String tStr = IOUtil.readFromFile(new File("var/test/langs.csv"));
      // getBytes() encodes with the platform default charset.
      bytes = tStr.getBytes();
    } catch (IOException ioe) {
      ioe.printStackTrace();
    }
    
  }
  
  /**
   * Sets the parent but does not add this object to the parent's children. addChild(String) does
   * that step.
   */
  public SampleObject(String name, SampleObject parent) {
    this(name);
    this.parent = parent;
  }
  
  /* Things to test... 
   * - field types:
   *     primative:
   *       String
   *       int
   *       boolean
   *     coreFieldTypes:
   *       java.net.URL
   *     array types:
   *       byte[] (deferred: inputStream)
   *       List<[coreType]> (Set<String>?)
   *     persistentObject type
   *   - should be serializable
   *   - should allow sub-objects to be saved
   */
  public void addString(String aString) {
    strings.add(aString);
  }

  /**
   * Returns the internal list itself, so changes made by callers change this object; the other
   * list getters behave the same way.
   */
  public List<String> getStrings() {
    return strings;
  }

  public void addInteger(int anInt) {
    ints.add(anInt);
  }

  public List<Integer> getInts() {
    return ints;
  }

  public AbstractItem getAbstractItem() {
    return singleAbsField;
  }
  
  public void setName(String name) {
    this.name = name;
  }

  public InterfaceObject getInterfaceObj() {
    return interfaceObj;
  }

  public List<SampleObject> getChildren() {
    return children;
  }
 
  public List<AbstractItem> getAbstractItems() {
  	return absItems;
  }

  public List<InterfaceObject> getInterfaceItems() {
  	return interfaceItems;
  }

  public void setAbstractField(AbstractItem item) {
  	singleAbsField = item;
  }
  
  public void setInterfaceField(InterfaceObject obj) {
  	interfaceObj = obj;
  }

  public String getName() {
    return name;
  }
  
  public SampleObject getParent() throws ObjectRepositoryException {
    return parent;
  }
  
  /**
   * Creates the child with this object as parent, then the private addChild appends it.
   */
  public SampleObject addChild(String name) {
    return addChild(new SampleObject(name, this));
  }

  /**
   * Removes the first equal element if there is one. It returns the argument either way and leaves
   * the child's parent field pointing here.
   */
  public SampleObject removeChild(SampleObject child) {
    children.remove(child);
    return child;
  }

  /**
   * contains() relies on equals, so a duplicate is skipped only when it compares equal to an
   * element already present.
   */
  private SampleObject addChild(SampleObject object) {
    if(!children.contains(object))
      children.add(object);
    return object;
  }
  
  /**
   * Always appends a new ForeignObject, so two entries may share one name; getForiegnByName then
   * returns the first.
   */
  public ForeignObject addForeign(String name) {
  	ForeignObject obj = new ForeignObject(name);
  	foreign.add(obj);
  	return obj;
  }
  
  public List<ForeignObject> getForiegn() {
  	return foreign;
  }

  public String toString() {
    return toString(0);
  }

  /**
   * Builds a multi-line summary with each line prefixed by indent spaces. With indent 2 the header
   * lines start with "  " and each child line reads "    childName (key)". A section for children
   * or foreign objects appears only when that list is non-empty.
   */
  public String toString(int indent) {
    String indentStr = TextUtil.repeat(" ", indent);
    String childStr = "";
    Iterator<SampleObject> childIt = children.iterator();
    while(childIt.hasNext()) {
      SampleObject curr = childIt.next();
      Object key = null;
      // The runtime object may be a subclass implementing PersistentObject. Otherwise the key
      // prints as "null".
      if(curr instanceof PersistentObject)
        key = ((PersistentObject)curr).getKey();
      childStr += indentStr + "  " + curr.name + " ("+key+")\n";
    }
    String foriegnStr = "";
    Iterator<ForeignObject> foreignIt = foreign.iterator();
    while(foreignIt.hasNext()) {
      ForeignObject curr = foreignIt.next();
      Object key = null;
      if(curr instanceof PersistentObject)
        key = ((PersistentObject)curr).getKey();
      foriegnStr += indentStr + "  " + curr.name + " ("+key+")\n";
    }
    // super.toString() is Object's class-name-and-hash form. The children block ends with an extra
    // blank line.
    return indentStr + super.toString() +"\n"+
      indentStr + " name: "+name + "\n"+
      indentStr + " value: "+value + "\n"+
      indentStr + " longValue: "+longValue + "\n"+
      indentStr + " handlesBoolean: "+handlesBooleans + "\n"+
      ( children.size() > 0 ? indentStr + " children:\n"+childStr+"\n":"")+
      ( foreign.size() > 0 ? indentStr + " foriegn:\n"+foriegnStr:"");
  }
  
  /**
   * Returns the first child whose name equals the argument, in insertion order. A child with a
   * null name causes a NullPointerException here.
   */
  public SampleObject getChildByName(String name) throws NoSuchObjectException {
    Iterator<SampleObject> it = children.iterator();
    SampleObject curr = null;
    while(it.hasNext()) {
      curr = it.next();
      if(curr.name.equals(name))
        return curr;
    }
    
    throw new NoSuchObjectException("No child with name: "+name);
  }
  
  /**
   * Same linear first-match scan as getChildByName, over the foreign list.
   */
  public ForeignObject getForiegnByName(String foreignName) throws NoSuchObjectException {
    Iterator<ForeignObject> it = foreign.iterator();
    ForeignObject curr = null;
    while(it.hasNext()) {
      curr = it.next();
      if(curr.name.equals(foreignName))
        return curr;
    }
    
    throw new NoSuchObjectException("No foreign with name: "+foreignName);
  }
  
  // Add and Get methods for URLs
  public void addURL(URL url) {
  	urls.add(url);
  }
  
  // An "add" method to test the @AddMethod support
  protected void doAddURL(URL url) {
  	System.out.println("Added a url during population: "+url);
  	urls.add(url);
  }
  
  // A "set" method to test the @SetMethod support
  protected void _setAURL(URL url) {
  	System.out.println("Set aURL: "+url);
  	aURL = url;
  }
  
  // A "get" method to test the @GetMethod support
  public URL getAURL() {
  	System.out.println("Got aURL: "+aURL);
  	return aURL;
  }
  
  public List<URL> getURLs() {
  	return urls;
  }
  
}
