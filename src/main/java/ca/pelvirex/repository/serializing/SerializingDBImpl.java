package ca.pelvirex.repository.serializing;

import ca.pelvirex.java.collection.ArraySubList;
import ca.pelvirex.java.collection.SubList;
import ca.pelvirex.repository.ObjectRepositoryError;
import ca.pelvirex.repository.ObjectRepositoryException;
import ca.pelvirex.repository.query.FieldSpecification;
import ca.pelvirex.repository.query.FieldSpecificationItem;
import ca.pelvirex.repository.query.QueryContext;
import ca.pelvirex.repository.util.PersistentList;
import ca.pelvirex.repository.util.PersistentObject;
import ca.pelvirex.repository.util.PersistentObjectImpl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Category;

/**
 * Keeps every object in memory as a map of class name to (key to object). The whole map is written
 * to one file with Java serialization.
 */
public class SerializingDBImpl implements SerializingDB {
  
  private static Category log = Category.getInstance(SerializingDBImpl.class.getName());
  
  /**
   * Static, so keys are unique across all instances in one JVM. Reading a file moves the counter
   * past the highest key stored in it, so keys go on "1", "2" and so on from run to run.
   */
  private static long currKey = 0;
  
  //This is the delay beetween each call to flush()
  public static final int DEFAULT_FLUSH_DELAY = 30;
  
  //filename which backs up the objects stored on the database 
  private String fileName = null;
  
  // HashMap(K,V) K = Classname (String, V = HashMap (K,V) K = instance key, V = instance
  private Map<String, Map<Object,Object>> extentByClassName = 
    new HashMap<String, Map<Object,Object>>();
  
  // time to flush file;
  private Flusher scheduledFlusher = null;
  
  private int flushDelay = DEFAULT_FLUSH_DELAY;

  public SerializingDBImpl(String fileName) throws ObjectRepositoryException {
    try {
      // Create the canonical path and access the file.
      this.fileName = new File(fileName).getCanonicalPath();
      File file = new File(fileName);
      if (!file.exists()) {
        // A missing file is created at once by writing the current, empty map.
        flush();
      } else if(!file.isFile()) {
        throw new ObjectRepositoryException("The given filename is not a file: " + fileName);
      } else {
        reReadFile();
      }
    } catch (IOException ioe) {
      throw new ObjectRepositoryException(//$NON-NLS-1$
        "IOException accessing file: " + //$NON-NLS-1$
        fileName, ioe);
    }
  }
  
  /**
   * Ensure that all data got to the file;
   */
  protected void finalize() throws Throwable {
    this.flush();
    super.finalize();
  }

  public synchronized void reReadFile() throws ObjectRepositoryException {
    try {
      if(log.isDebugEnabled()) {
        log.debug("Reading objects to memory from file: " + fileName);
      }
      FileInputStream in = new FileInputStream(fileName);
      ObjectInputStream oin = new ObjectInputStream(in);
      // The map is replaced entirely by what was read, once it was read. A null read becomes an
      // empty map, and a failed one keeps the map as it was, so later lookups never see a null map.
      Map<String, Map<Object,Object>> read = (Map<String, Map<Object,Object>>) oin.readObject();
      in.close();
      extentByClassName = read != null ? read : new HashMap<String, Map<Object,Object>>();
      for(Map<Object,Object> extent : extentByClassName.values()) {
        for(Object key : extent.keySet()) {
          currKey = Math.max(currKey, Long.parseLong("" + key));
        }
      }
      if(log.isInfoEnabled()) {
        dumpStats();
      }
    } catch (IOException ioe) {
      throw new ObjectRepositoryException(//$NON-NLS-1$
        "IOException reading serializing file: " + //$NON-NLS-1$
        fileName, 
        ioe);
    } catch (ClassNotFoundException cnfe) {
      throw new ObjectRepositoryException(//$NON-NLS-1$
      "ClassNotFoundException reading serializing file... " + //$NON-NLS-1$
      "you may want to delete the file if it has been corrupted: " + //$NON-NLS-1$
      fileName, 
      cnfe);
    }
  }

  public synchronized void flush() throws ObjectRepositoryException {
    /*
     * If a flusher thread is available, then simply interrupt it and let it know that there are objects.
     */
    if(scheduledFlusher != null && scheduledFlusher.isWaiting()) {
      scheduledFlusher.interrupt();
      if(log.isDebugEnabled()) {
        log.debug("Interrupting flusher");
      }
      return;
    }
    try {
      if(log.isDebugEnabled()) {
        log.debug("Flushing memory to: " + fileName);
      }
      // Otherwise the whole map is rewritten synchronously, truncating the old file. Clearing the
      // flusher lets the next change schedule a new one.
      FileOutputStream ostream = new FileOutputStream(fileName, false);
      ObjectOutputStream oout = new ObjectOutputStream(ostream);
      oout.writeObject(extentByClassName);
      oout.flush();
      ostream.close();
      scheduledFlusher = null;
    } catch (IOException ioe) {
      throw new ObjectRepositoryException(//$NON-NLS-1$
      "IOException reading serializing file: " + //$NON-NLS-1$
      fileName, 
      ioe);
    }
  }
  
  public void setFlushDelay(int delayInSeconds) {
    this.flushDelay = delayInSeconds;
  }
  
  // TODO Schedule a flush some more robust way.
  private void scheduleFlush() {
    // At most one live flusher exists, so changes made within the delay share one delayed write.
    if(scheduledFlusher == null || !scheduledFlusher.isAlive()) {
      scheduledFlusher = new Flusher(this, flushDelay);
      scheduledFlusher.start();
    }
  }

  public String getFileName() {
    return fileName;
  }

  public synchronized void remove(PersistentObject obj) throws ObjectRepositoryException {
    String className = obj.getClass().getName();
    Map<Object,Object> extent = extentByClassName.get(className);
    if(extent != null) {
      extent.remove(obj.getKey());
      if(extent.isEmpty()) {
        // Empty extents are dropped so they are not kept in the file or in the stats.
        extentByClassName.remove(className);
      }
      this.scheduleFlush();
    } //If !=null
  }

  private synchronized String newKey() {
    return "" + ++currKey; //$NON-NLS-1$
  }

  public synchronized void add(PersistentObject obj) throws ObjectRepositoryException {
    log.debug("Storing object: " + obj);
    String className = obj.getClass().getName();
    Map<Object,Object> extent = extentByClassName.get(className);
    if(extent == null) {
      extent = new HashMap<Object,Object>();
      extentByClassName.put(className, extent);
      log.debug("Created new extent for: " + className);
    } 
    // Only PersistentObjectImpl can be given a key here. Any other keyless implementation fails
    // with ClassCastException.
    if(obj.getKey() == null) {
      ((PersistentObjectImpl)obj).setKey(newKey());
    }
    // An object with the same key replaces the earlier one.
    extent.put(obj.getKey(), obj);
    log.debug("Stored object: " + obj);
    this.scheduleFlush();
  }

  /**
   * Supports only queries whose items are all FieldSpecifications on "key", with param i paired to
   * item i. If there are several, the last key wins. A key lookup may add null when nothing
   * matches. No key means paging over the whole class.
   */
  public synchronized PersistentList executeQuery(QueryContext context, PersistentList result) throws ObjectRepositoryError {
    Object objKey = null;
    Class classToQuery = context.getClassToQuery();
    Object currObj = null;
    FieldSpecification currFQ = null;
    FieldSpecificationItem[] items = 
      context.getQuery().getItems();
    Object[] params = context.getParameters();
    
    /*
     * The only thing I can figure out how to grab are the getObjectWithKey() kind of queries
     */
    for(int i = 0; i < items.length; i++) {
      currObj = items[i];
      if(!(currObj instanceof FieldSpecification)) {
        throw new ObjectRepositoryError("Query is too complex for this SerailizingObjectRepository... see documentation for details."); //$NON-NLS-1$
      }
      currFQ = (FieldSpecification)currObj;
      if(currFQ.getFieldMapping().getName().equals("key")) { //$NON-NLS-1$
        objKey = params[i];
      } else {
        throw new ObjectRepositoryError("Query is too complex for this SerailizingObjectRepository... see documentation for details."); //$NON-NLS-1$
      }
    }
    if(objKey != null) {
      result.add(getObjectWithKey(classToQuery, objKey));
    } else {
      result.addAll(getObjectsOfClass(classToQuery, context.getStartIndex(), context.getSpanning()));
    } //if
    return result;
  }

  private PersistentObject getObjectWithKey(Class toQuery, Object objKey) {
    PersistentObject result = null;
    Map extent = extentByClassName.get(toQuery.getName());
    if(extent != null) {
      result = (PersistentObject)extent.get(objKey);
    }
    if(log.isDebugEnabled()) {
      if(result != null) {
        log.debug("Found an object with the given key: " + result); //$NON-NLS-1$
      } else {
        log.debug("Could not find any object of the given class with the given key: " + //$NON-NLS-1$
          toQuery.getName() + 
          ", " + //$NON-NLS-1$
          objKey); 
      }
    }
    return result;
  }

  private SubList getObjectsOfClass(Class toQuery, int startingFrom, int spanning) {
    ArraySubList list = new ArraySubList();
    
    Map extent = extentByClassName.get(toQuery.getName());
    if(extent != null) {
      int count = 0;
      Set keys = extent.keySet();
      // The superset size is the total count in the extent, whatever the window.
      list.setSupersetSize(keys.size());
      Object currKey;
      int currPos = 0;
      for(Iterator i = keys.iterator(); i.hasNext() ;) {
        log.debug("count: " + count + " spanning: " + spanning + " currPos: " + currPos + " startingFrom: " + startingFrom);
        // Spanning -1 means no limit. With start 2 and spanning 3, positions 2, 3 and 4 are taken.
        // Order follows HashMap key iteration.
        if(count >= spanning && spanning != -1) break;
        currKey = i.next();
        if(currPos >= startingFrom) {
          list.add(extent.get(currKey));
          count++;
        }
        currPos++;
      }
    } else {
      log.debug("Could not find extent");
    }
    if(log.isDebugEnabled()) {
      if(list.size() > 0) {
        log.debug("Found " + //$NON-NLS-1$
          list.size() + 
          " object of class: " + //$NON-NLS-1$
          toQuery.getName());
      } else {
        log.debug("Could not find any object of the given class: " + toQuery.getName() + "\n"); //$NON-NLS-1$ //$NON-NLS-2$
        dumpStats();
      }
    }
    return list;
  }

  private void dumpStats() {
    String message = "Stored classes: \n"; //$NON-NLS-1$
    Set keys = extentByClassName.keySet();
    if(keys.size() != 0) {
      Iterator i = keys.iterator();
      Object currKey;
      while(i.hasNext()) {
        currKey = i.next();
        message+= "  " + currKey + " (" + extentByClassName.get(currKey).keySet().size() + ")"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        if(i.hasNext()) {
          message+= "\n"; //$NON-NLS-1$
        }
      }
    } else { 
      message+= "  none."; //$NON-NLS-1$
    }
    log.info(message);
  }

  /*
   * We can have a timed flush daemon here to avoid exessive IO
   */
  class Flusher extends Thread {
    
    SerializingDB db;
    int delayInSeconds;
    boolean waiting = false;

    Flusher(SerializingDB db, int delayInSeconds) {
      this.db = db;
      this.delayInSeconds = delayInSeconds;
    }
    
    public boolean isWaiting() {
      return waiting;
    }
    
    public void run() {
      try {
        // An interrupt only ends the sleep early. A flush follows either way.
        sleep(delayInSeconds * 1000);
      } catch (InterruptedException e) {
      }
      waiting = false;
      try {
        // Runs after the sleep, so isWaiting() is false and flush() writes the file.
        db.flush();
      } catch (ObjectRepositoryException ore) {
        log.error("ObjectRepositoryException while performing delayed flush", ore);
      }
    }
  }
}
