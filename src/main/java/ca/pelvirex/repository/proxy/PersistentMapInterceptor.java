/*
 * Records the changes made through a proxied collection field of a holder object and later writes
 * them to the database as link changes. The add, addAll, remove, removeAll and clear handlers note
 * each change in the added or removed buffers and then pass the call on to the real collection
 * through invokeSuper, so isDirty can report pending work. fetch reloads the collection from join
 * keys for a window of positions and remembers that window. update drains both buffers through
 * takeAdded and takeRemoved, then links added elements either through a join column on the
 * element's table or through a row in a join table. It then unlinks removed elements, commits, and
 * updates every element; the holder must already have a key.
 */
package ca.pelvirex.repository.proxy;

import ca.pelvirex.java.annotations.xml.XMLNodeType;
import ca.pelvirex.java.collection.SubList;
import ca.pelvirex.java.log.LogManager;
import ca.pelvirex.java.proxy.CustomInterceptor;
import ca.pelvirex.java.proxy.Proxy;
import ca.pelvirex.repository.ObjectRepositoryError;
import ca.pelvirex.repository.ObjectRepositoryException;
import ca.pelvirex.repository.Transaction;
import ca.pelvirex.repository.jdbc.JDBCTransaction;
import ca.pelvirex.repository.mapping.JSQLClassMapping;
import ca.pelvirex.repository.mapping.JSQLFieldMapping;
import ca.pelvirex.repository.mapping.JSQLQuery;
import ca.pelvirex.repository.mapping.KeyLoader;
import ca.pelvirex.repository.mapping.SQLUtil;
import ca.pelvirex.repository.util.PersistentList;
import ca.pelvirex.repository.util.PersistentMap;
import ca.pelvirex.repository.util.PersistentObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import net.sf.cglib.proxy.MethodProxy;

import org.apache.log4j.Logger;

public class PersistentMapInterceptor extends CustomInterceptor  {
	private static Logger log = LogManager.declareLogger();
	
	transient boolean populated = true;
	transient private JSQLFieldMapping fieldMapping;
	/**
	 * from and spanning describe the window of the last fetch. from is the start position the key
	 * list reports, and spanning is the number of keys loaded; spanning stays -1 until a fetch
	 * runs. Both are marked to be written as XML attributes.
	 */
	@XMLNodeType("attribute")
	private int from = 0;
	@XMLNodeType("attribute")
	private int spanning = -1;
	/**
	 * Pending changes since the last update. Both lists are created lazily, so null and empty both
	 * mean nothing is pending. removed only ever holds PersistentObject instances, while added may
	 * hold plain objects that are wrapped when they are linked.
	 */
	private transient Collection<Object> added = null;
	private transient Collection<PersistentObject> removed = null;
	
	/**
	 * The object owning this field; its key is the value written into every link column or link
	 * row.
	 */
	private final PersistentObject holder;
	
	public PersistentMapInterceptor(PersistentObject holder, JSQLFieldMapping fieldMapping) {
		this.holder = holder;
		this.fieldMapping = fieldMapping;
	}

	@Override
	public void define() {
		implement(PersistentMap.class, false);
	}

	/**
	 * Loads the collection from position 0, passing -1 as the span.
	 */
	public void fetch(Transaction tx, Proxy proxy, MethodProxy mProxy) throws ObjectRepositoryException {
		fetch(0, -1, tx, proxy, mProxy);
	}
	
	@SuppressWarnings("unchecked")
	public int fetch(int from, int spanning, Transaction tx, Proxy proxy, MethodProxy mProxy) throws ObjectRepositoryException {
		SubList<KeyLoader> keys;
		Collection<PersistentObject> coll = (Collection<PersistentObject>) proxy;
		if (fieldMapping.getJoinedFrom() == null) {
			keys = fieldMapping.getJoinKeys(holder, from, spanning, tx);
		} else {
			keys = fieldMapping.getJoinedFrom().getReverseJoinKeys(holder, from, spanning, tx);
		}
		coll.clear();
		PersistentObject obj;
		for (KeyLoader info : keys) {
			obj = (PersistentObject) JSQLQuery.getByKeyQuery(info.ofClass, info.key).getObject(tx);
			coll.add(obj);
		}
		this.from = keys.getStartPos();
		this.spanning = keys.size();
		return this.spanning;
	}

	/**
	 * Order matters: addAdded runs first so new elements get keys before they are linked, and each
	 * phase is committed on the raw connection. The transaction is then committed, and only after
	 * that is each element updated, with plain objects wrapped by PersistentObjectBuilder first.
	 */
	public void update(Transaction tx, Proxy proxy, MethodProxy mProxy) throws ObjectRepositoryException {
		log.debug("updating managed list: " + fieldMapping.getFullName());

		if (!(proxy instanceof PersistentList<?>)) {
			throw new RuntimeException("Expected proxy to be a persistent object");
		}
		// A holder without a key has no value to write into link columns or rows, so the update is
		// refused.
		if ( holder.isTransient() ) {
			throw new ObjectRepositoryError("Persist holder objects first. persist before " +
					holder.getResolvedClass().getName() + "." +
					fieldMapping.getName());
		}

		Class<?> holderClass = holder.getResolvedClass();
		Connection conn = ((JDBCTransaction) tx).conn;

		
		// change the added items to linked
		try {
			addAdded(holder, holderClass, tx);
			conn.commit();
			removeRemoved(holder, conn);
			conn.commit();
			tx.commitTransaction();
			Collection<?> objs = (Collection<?>) proxy;
			PersistentObject pObj;
			for (Iterator<?> i = objs.iterator(); i.hasNext();) {
				Object obj = i.next();
				if (obj instanceof PersistentObject) {
					pObj = (PersistentObject) obj;
				} else {
					pObj = (PersistentObject) new PersistentObjectBuilder(obj).build();
				}
				pObj.update(tx);
			}
		} catch (SQLException e) {
			// Walks to the innermost cause so the wrapped error carries the underlying SQL
			// failure.
			Throwable cause = e;
			while ( cause != null && cause.getCause() != null  ) {
				cause = cause.getCause();
			}
			throw new ObjectRepositoryError("Error maintaining joins within: " +
					fieldMapping.getFullName() + ".", cause);
		}
	}

	/**
	 * Works in two passes. The first turns each drained addition into a PersistentObject and saves
	 * it if it has no key yet; an element whose save fails is logged and left out, so it is never
	 * linked. The second pass writes the links.
	 */
	private void addAdded(PersistentObject holder,
			Class<?> holderClass,
			Transaction tx) throws SQLException {
		List<PersistentObject> addedPOs = new ArrayList<PersistentObject>();
		Iterator<PersistentObject> i;
		PersistentObject asPO ;
		for (Iterator<Object> j = takeAdded().iterator(); j.hasNext();) {
			Object curr = j.next();
			if ( curr instanceof PersistentObject ) {
				asPO = (PersistentObject) curr;
			} else {
				asPO = (PersistentObject) new PersistentObjectBuilder(curr).build(); 
			}
			try {
				if ( asPO.isTransient() ) {
					asPO.update(tx);
				}
				addedPOs.add(asPO);
			} catch (ObjectRepositoryException e) {
				log.warn("Error updating added object", e);
			}
		}
		// With no join table, linking sets the join column on the element's own row to the holder
		// key. With a hierarchy column the statement takes the form "update T set C=?, H=? where
		// id=?", which also stores the element's class name.
		if (fieldMapping.joinTable == null) {
			for (i = addedPOs.iterator(); i.hasNext();) {
				PersistentObject curr = i.next();
				// Join via a column on the joined object's table
				String sql = "update " +
					SQLUtil.getTableName(fieldMapping.getTypeAsClass()) +
					" set " +
					fieldMapping.joinColumnName +
					"=?";
				if (fieldMapping.hierarchyColName != null) {
					sql += ", " + fieldMapping.hierarchyColName + "=?";
				}
				sql += " where id=?";
				if (log.isDebugEnabled()) {
					log.debug("Add join statement: " + sql);
				}
				try {
					Connection conn = ((JDBCTransaction) tx).conn;
					PreparedStatement stmt = conn.prepareStatement(sql);
					// Index trace: the holder key binds at 1. With a hierarchy column the class
					// name goes to 2 and the element key to 3; without one, the element key goes
					// to 2.
					int idx = 1;
					stmt.setObject(idx++, holder.getKey());
					if (fieldMapping.hierarchyColName != null) {
						stmt.setString(idx++, curr.getClass().getName());
					}
					stmt.setObject(idx, curr.getKey());
					stmt.executeUpdate();
					stmt.close();
				} catch (SQLException e) {
					log.error("Error in sql: " + sql + " field: " + fieldMapping.getFullName(), e);
					// The error is logged together with its statement and passed up to update,
					// which wraps it.
					throw e; // rethrow
				}
			}
		} else {
			// join method using a join table
			String otherTableName = SQLUtil.getTableName(fieldMapping.getTypeAsClass());
			for (i = addedPOs.iterator(); i.hasNext();) {
				PersistentObject curr = i.next();
				// Join-table column names are built from the holder table name plus _ID, _FIELD
				// and _CLASS, and from the element table name plus _ID and _CLASS. _FIELD holds
				// the Java field name, which keeps rows for different fields of the same holder
				// apart.
				JSQLClassMapping holderMapping = fieldMapping.getJSQLOwner();
				// check for an existing link
				String sql = "select * from " +
					fieldMapping.joinTable.name +
					" where " +
					holderMapping.table.name +
					"_ID=? and " +
					holderMapping.table.name +
					"_FIELD=? and " +
					otherTableName +
					"_ID=?";
				// The class columns take part in the existence check only when a hierarchy column
				// is mapped.
				if (fieldMapping.hierarchyColName != null) {
					// if we are supporting hierarchy
					sql += " and " +
						holderMapping.table.name + "_CLASS=?" +
						" and " +
						otherTableName + "_CLASS=?";
				}
				if (log.isDebugEnabled()) {
					log.debug("Checking for existing link with: " + sql);
				}
				try {
					Connection conn = ((JDBCTransaction) tx).conn;
					PreparedStatement stmt = conn.prepareStatement(sql);
					try {
						stmt.setObject(1, holder.getKey());
						stmt.setString(2, fieldMapping.getField().getName());
						stmt.setObject(3, curr.getKey());
						if (fieldMapping.hierarchyColName != null) {
							stmt.setString(4, holderClass.getName());
							stmt.setString(5, curr.getClass().getName());
						}
						ResultSet rs = stmt.executeQuery();
						try {
							// A row is inserted only when the check finds none, so an element that
							// is already linked gets no second row. The insert always names both
							// class columns and binds five values.
							if (!rs.next()) {
								// We need to create it
								sql = "insert into " +
									fieldMapping.joinTable.name +
									" (" +
									holderMapping.table.name +
									"_ID," +
									holderMapping.table.name +
									"_FIELD," +
									otherTableName +
									"_ID";
								sql += "," +
									holderMapping.table.name + "_CLASS," +
									otherTableName + "_CLASS";
								sql += ") values (?,?,?,?,?)";
								if (log.isDebugEnabled()) {
									log.debug("Add join statement: " + sql);
								}
								PreparedStatement addstmt = conn.prepareStatement(sql);
								addstmt.setObject(1, holder.getKey());
								addstmt.setString(2, fieldMapping.getField().getName());
								addstmt.setObject(3, curr.getKey());
								addstmt.setString(4, holderClass.getName());
								addstmt.setString(5, curr.getClass().getName());
								addstmt.executeUpdate();
								addstmt.close();
							}
						} finally {
							rs.close();
						}
					} finally {
						stmt.close();
						// The statement is closed and the connection committed for each element,
						// even when the check or the insert failed.
						conn.commit();
					}
				} catch (SQLException e) {
					log.warn("Error maintaining joins with sql: " + sql);
					throw e;
				}
			}
		}
	}

	/**
	 * Drains the removed buffer. Elements without a key were never linked, so both branches skip
	 * them. With a join table, the row is deleted by element key, holder key and field name; the
	 * class columns take no part.
	 */
	private void removeRemoved(PersistentObject holder, Connection conn)
		throws SQLException {
		Iterator<PersistentObject> i;
		Collection<PersistentObject> removed = takeRemoved();
		if (fieldMapping.joinTable == null) {
			// Unlink by setting the join column to -1 rather than deleting the object
			for (i = removed.iterator(); i.hasNext();) {
				PersistentObject curr = i.next();
				if (curr.getKey() != null) {
					String sql = "update " +
						SQLUtil.getTableName(fieldMapping.getTypeAsClass()) +
						" set " +
						fieldMapping.joinColumnName +
						"=-1 where id=?";
					if (log.isDebugEnabled()) {
						log.debug("Remove join statement: " + sql);
					}
					PreparedStatement stmt = conn.prepareStatement(sql);
					stmt.setObject(1, curr.getKey());
					stmt.executeUpdate();
					stmt.close();
				}
			}
		} else {
			// join method using a join table
			String otherTableName = SQLUtil.getTableName(fieldMapping.getTypeAsClass());
			for (i = removed.iterator(); i.hasNext();) {
				PersistentObject curr = i.next();
				if (!curr.isTransient()) {

					String sql = "delete from " +
						fieldMapping.joinTable.name +
						" where " +
						otherTableName +
						"_ID=? and " +
						fieldMapping.getJSQLOwner().table.name +
						"_ID=? and " +
						fieldMapping.getJSQLOwner().table.name +
						"_FIELD=?";
					if (log.isDebugEnabled()) {
						log.debug("Add join statement: " + sql);
					}
					PreparedStatement stmt = conn.prepareStatement(sql);
					stmt.setObject(1, curr.getKey());
					stmt.setObject(2, holder.getKey());
					stmt.setString(3, fieldMapping.getField().getName());
					stmt.executeUpdate();
					stmt.close();
				}
			}
		}
	}

	/**
	 * Returns a copy of the pending removals and empties the buffer, so a second call with no new
	 * changes returns an empty list. It never returns null.
	 */
	public Collection<PersistentObject> takeRemoved() {
		Collection<PersistentObject> taken = new ArrayList<PersistentObject>();
		if (removed != null) {
			taken.addAll(removed);
			removed.clear();
		}
		return taken;
	}

	/**
	 * A null element is ignored, and false is returned without reaching the collection. Otherwise
	 * the element is queued for linking and taken out of the pending removals, so removing and
	 * then re-adding the same object before update leaves only the addition.
	 */
	public boolean add(Object obj, Proxy proxy, MethodProxy mProxy) throws Throwable {
		if (obj == null) { return false; }
		if (added == null) {
			added = new ArrayList<>();
		}
		added.add(obj);
		if (removed != null) {
			removed.remove(obj);
		}
		return (boolean) mProxy.invokeSuper(proxy, new Object[]{obj});
	}

	/**
	 * Queues every element of c for linking, then forwards the whole collection to the real
	 * addAll.
	 */
	public boolean addAll(Collection<?> c, Proxy proxy, MethodProxy mProxy) throws Throwable {
		if (added == null) {
			added = new ArrayList<>();
		}
		added.addAll(c);
		return (boolean) mProxy.invokeSuper(proxy, new Object[]{c});
	}

	/**
	 * Only PersistentObject elements are queued for unlinking; others are logged but still passed
	 * on to the real removeAll.
	 */
	public boolean removeAll(Collection<?> c, Proxy proxy, MethodProxy mProxy) throws Throwable {
		
		if (removed == null) {
			removed = new ArrayList<>();
		}
		for (Iterator<?> i = c.iterator(); i.hasNext();) {
			Object curr = i.next();
			if (curr instanceof PersistentObject) {
				removed.add((PersistentObject) curr);
			} else {
				log.warn("Tried to remove a non persistent");
			}
		}
		return (boolean) mProxy.invokeSuper(proxy, new Object[]{c});
	}

	/**
	 * Same drain-and-copy behaviour as takeRemoved, for pending additions.
	 */
	public Collection<Object> takeAdded() {
		Collection<Object> result = new ArrayList<Object>();
		if (added != null) {
			result.addAll(added);
			added.clear();
		}
		return result;
	}

	@SuppressWarnings("unchecked")
	public void clear(Proxy proxy, MethodProxy mProxy) throws Throwable {
		if (removed == null) {
			removed = new ArrayList<>();
		}
		List<Object> toRemove = new ArrayList<Object>((List<PersistentObject>) proxy);
		for (Iterator<Object> i = toRemove.iterator(); i.hasNext();) {
			Object curr = i.next();
			if (curr instanceof PersistentObject) {
				removed.add((PersistentObject) curr);
			}
		}
		if (added != null) {
			added.clear();
		}
		mProxy.invokeSuper(proxy, new Object[0]);
	}

	/**
	 * Non-persistent elements are not recorded, but they are still removed from the real
	 * collection.
	 */
	public void remove(Object curr, Proxy proxy, MethodProxy mProxy) throws Throwable {
		if (curr instanceof PersistentObject) {
			if (removed == null) {
				removed = new ArrayList<>();
			}
			removed.add((PersistentObject) curr);
		}
		mProxy.invokeSuper(proxy, new Object[]{curr});
	}

	/**
	 * Reports the size of the loaded collection, not a count taken from the database.
	 */
	public int getSupersetSize(Proxy proxy, MethodProxy mProxy) throws Throwable {
		return ((Collection<?>)proxy).size();
	}

	/**
	 * The start position recorded by the last fetch, or 0 before any fetch.
	 */
	public int getStartPos(Proxy proxy, MethodProxy mProxy) {
		return from;
	}

	/**
	 * Dirty means at least one addition or removal is waiting for update.
	 */
	public boolean isDirty(Proxy proxy, MethodProxy mProxy) {
		if ( (added == null || added.isEmpty()) && (removed == null || removed.isEmpty()) ) {
			return false;
		}
		return true;
	}

}
