/*
 * Intercepts calls on a proxied list that backs a list field of a persistent object: it loads the
 * contents from the database on first use and records additions and removals so that a later
 * update can write them to the join table. Reading methods and a few others trigger lazyLoad,
 * which runs fetch. Fetch either loads keyed objects through join keys, within a window of
 * starting, spanning and an order, or loads simple values directly. Mutating methods append to the
 * added and removed collections and mark the holder's field dirty. Update then drains these
 * through addAdded and removeRemoved and updates each stored element. The bypass flag lets one
 * internal call reach the underlying list without tracking or loading.
 */
package ca.pelvirex.repository.proxy;

import ca.pelvirex.java.annotations.xml.XMLNodeType;
import ca.pelvirex.java.collection.SubList;
import ca.pelvirex.java.log.LogManager;
import ca.pelvirex.java.proxy.LazyInterceptor;
import ca.pelvirex.java.proxy.Proxy;
import ca.pelvirex.java.reflect.ReflectionCache;
import ca.pelvirex.repository.ObjectRepositoryConnection;
import ca.pelvirex.repository.ObjectRepositoryError;
import ca.pelvirex.repository.ObjectRepositoryException;
import ca.pelvirex.repository.Repo;
import ca.pelvirex.repository.Repository;
import ca.pelvirex.repository.Transaction;
import ca.pelvirex.repository.jdbc.JDBCTransaction;
import ca.pelvirex.repository.mapping.JSQLClassMapping;
import ca.pelvirex.repository.mapping.JSQLFieldMapping;
import ca.pelvirex.repository.mapping.JSQLQuery;
import ca.pelvirex.repository.mapping.KeyLoader;
import ca.pelvirex.repository.mapping.SQLUtil;
import ca.pelvirex.repository.query.ClassQuery;
import ca.pelvirex.repository.util.PersistentList;
import ca.pelvirex.repository.util.PersistentObject;
import ca.pelvirex.sql.schema.TableColumn;

import java.lang.reflect.Method;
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

public class PersistentListInterceptor extends LazyInterceptor
{
	private static Logger log = LogManager.declareLogger();

	/**
	 * Mapping of the list field on the holder; it supplies the join table, the element type and
	 * the loaders that fetch uses.
	 */
	transient private JSQLFieldMapping fieldMapping;

	/**
	 * The starting position of the super set this collection is a subset of.
	 */
	@XMLNodeType("attribute")
	private int	starting			= 0;
	/**
	 * The spanning value (limit) of the super set size.
	 */
	@XMLNodeType("attribute")
	private int	spanning			= -1;
	/**
	 * Items recently added to the list
	 */
	transient private Collection<Object> added			= new ArrayList<Object>();
	/**
	 * Items recently removed from the list
	 */
	transient private Collection<Object> removed			= new ArrayList<Object>();

	/**
	 * Owner of the list. Changes are tracked only while it is not transient, and it must be a
	 * ComplexFieldPersister for setDirty to work.
	 */
	private final PersistentObject		holder;
	/**
	 * True when the element type maps to a single column; such elements are stored as VALUE rows
	 * of the join table rather than as keyed objects.
	 */
	private final boolean isSimple;
	/**
	 * Set while fetch runs, so re-entrant fetches return -1 and add calls made during loading are
	 * not recorded as changes.
	 */
	transient private boolean fetching = false;

	private transient Method addAllMethod;

	/**
	 * One-shot flag: the next lazy trigger, clear or addAll that sees it goes straight to the
	 * underlying list and resets it.
	 */
	private boolean bypass = false;

	/**
	 * Makes needsLazyLoading report true after a window or order change, even when the list is
	 * already loaded.
	 */
	private boolean refetch;

	private String orderField;

	private ClassQuery.Order order;

	/**
	 * Total row count reported by the key loader in the last keyed fetch.
	 */
	private int superSetSize;

	/**
	 * started, orderedField and ordered keep the window and order the last fetch used, because
	 * fetch resets the request fields.
	 */
	private int started;

	private String orderedField;

	private ClassQuery.Order ordered;

	private static Method clearMethod;

	public PersistentListInterceptor(PersistentObject holder, JSQLFieldMapping fieldMapping, Collection<?> collection) {

		if (fieldMapping.getName().equals("roleNames"))
		{
			log.debug("break");
		}

		this.holder = holder;
		this.fieldMapping = fieldMapping;

		// Items given at construction become pending additions, so they are written on the first
		// update.
		if (!collection.isEmpty())
		{
			for (Object curr : collection) {
				added.add(curr);
			}
			setDirty();
		}
		isSimple = TableColumn.isSimpleType(fieldMapping.getTypeAsClass());

	}

	@Override
	public void define()
	{
		super.define();
		// Each List method with one of the names below, whatever its overload, becomes a lazy
		// trigger and loads the list before it runs.
		implement(PersistentList.class, true);
		List<String> mNames = new ArrayList<String>();
		mNames.add("size");
		mNames.add("isEmpty");
		mNames.add("contains");
		mNames.add("iterator");
		mNames.add("toArray");
		mNames.add("containsAll");
		mNames.add("retainAll");
		mNames.add("removeAll");
		mNames.add("get");
		mNames.add("remove");

		ReflectionCache<List> collCache = ReflectionCache.getCache(List.class);
		Method[] ms = collCache.getDeclaredMethods();
		for (final Method m : ms)
		{
			if (mNames.contains(m.getName())) {
				defineLazyTrigger(m);
			}
		}


		try {
			if (clearMethod != null) clearMethod = collCache.getMethod("clear", new Class[] {});
			if (addAllMethod != null) addAllMethod = collCache.getMethod("addAll", new Class[] { Collection.class });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the number of keys in the loaded window for keyed lists and -1 for simple lists or
	 * re-entrant calls. When no load is needed, it returns the current size.
	 */
	public int fetch(Transaction tx, Proxy proxy, MethodProxy mProxy) throws ObjectRepositoryError
	{
		Collection coll = (Collection) proxy;
		if (fetching)
		{
			return -1;
		}

		if (holder.getClass().getName().contains("ShowImpl"))
		{
			log.debug("break");
		}

		try
		{
			fetching = true;

			// This check sits inside the try, so the finally block still resets the request fields
			// when nothing is loaded.
			if (!needsLazyLoading())
			{
				return coll.size();
			}

			if (fieldMapping.getName().equals("urls"))
			{
				log.debug("break");
			}

			if (!isSimple)
			{

				SubList<KeyLoader> keys;
				// A list mapped from the other side of a relation reads the join in reverse
				// through the mapping it is joined from.
				if (fieldMapping.getJoinedFrom() == null)
				{
					keys = fieldMapping.getJoinKeys(holder, starting, spanning, orderField, order, tx);
				}
				else {
					JSQLFieldMapping joinedFrom = fieldMapping.getJoinedFrom();
					keys = joinedFrom.getReverseJoinKeys(holder, starting, spanning, orderField, order, tx);
				}

				for (KeyLoader info : keys)
				{
					// Each key is loaded by its own query and added through the field mapping; an
					// element that fails to load is skipped and loading goes on.
					try
					{

						PersistentObject obj = (PersistentObject) JSQLQuery.getByKeyQuery(info.ofClass, info.key)
						.getObject(tx);
						fieldMapping.set(holder, obj);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// Records the window the loader actually returned; the finally block then copies
				// the start into started.
				starting = keys.getStartPos();
				spanning = keys.size();
				superSetSize = keys.getSuperSetSize();
			} else {
				fieldMapping.populateSimpleObjectsFromJoin(holder, coll, tx);

				starting = 0;
				spanning = -1;
			}

			if (log.isDebugEnabled())
			{
				log.debug("fetched " + coll.size());
			}

			// Marks the list as loaded, so later reads skip loading until refetch is set again.
			setFullyLoaded(true);
			return spanning;
		} finally {
			fetching = false;

			// Each window or order setter therefore affects one fetch only: the values used stay
			// readable, and the requests return to start 0, no limit and no order.
			started = starting;
			orderedField = orderField;
			ordered = order;

			spanning = -1;
			starting = 0;
			orderField = null;
			order = null;
			refetch = false;
		}
	}

	/**
	 * Fetches on a fresh repository connection. The transaction is rolled back and closed
	 * afterwards because loading writes nothing, and the connection is returned in every case.
	 */
	protected void lazyLoad(Proxy proxy, Method triggerMethod, Object[] triggerParams) throws ObjectRepositoryException
	{
		if (log.isDebugEnabled())
		{
			log.debug("Performing fetch of " + fieldMapping.getFullName());
		}
		ObjectRepositoryConnection conn = Repository.getRepository().takeConnection();
		Transaction tx = null;
		try {
			tx = conn.getTransaction();
			fetch(tx, proxy, null);

		} finally {
			if (tx != null)
			{
				tx.rollbackTransaction();
				tx.close();
			}
			conn.returnToRepository();
		}
	}

	@Override
	public Object lazyLoader(Proxy proxy, Method method, Object[] params, MethodProxy mProxy) throws Throwable
	{
		// A pending bypass lets exactly one intercepted call act on the list without loading it.
		if (bypass)
		{
			bypass = false;
			return mProxy.invokeSuper(proxy, params);
		}
		return super.lazyLoader(proxy, method, params, mProxy);
	}

	/**
	 * Writes pending changes: join rows for additions, then deletions for removals, each committed
	 * on the JDBC connection, then an update of every keyed element. The holder must already be
	 * stored and tx must be a JDBCTransaction.
	 */
	public void update(Transaction tx, Proxy proxy, MethodProxy mProxy) throws ObjectRepositoryException
	{
		if (fieldMapping.getName().equals("strings"))
		{
			log.debug("break");
		}
		if (log.isDebugEnabled())
		{
			log.debug("updating managed list: " + fieldMapping.getFullName());
			String msg = "orig: ";

			int count = 0;
			msg += "Added: ";
			for (Object curr : added) {
				msg += count + ": " + curr.getClass().getName() + " ";
			}

			msg += "\nremoved: ";
			for (Object curr : removed) {
				msg += count + ": " + curr.getClass().getName() + " ";
			}
			log.debug(msg);
		}

		if (!(proxy instanceof PersistentList)) throw new RuntimeException("Expected proxy to be a persistent object");
		Collection<Object> coll = (Collection<Object>) proxy;

		if (holder.isTransient())
		{
			throw new ObjectRepositoryError("Persist holder objects first. persist before " + holder.getResolvedClass().getName() + "." + fieldMapping.getName());
		}

		Connection conn = ((JDBCTransaction) tx).conn;
		try
		{
			addAdded(holder, coll, tx);
			conn.commit();
			removeRemoved(holder, conn);
			conn.commit();
			tx.commitTransaction();

			// Only keyed element types need element updates; a plain object in the list is first
			// wrapped as a persistent object.
			if (!TableColumn.isSimpleType(fieldMapping.getTypeAsClass()))
			{
				for (Iterator<?> i = coll.iterator(); i.hasNext();)
				{
					Object obj = i.next();
					PersistentObject pObj;
					if (obj instanceof PersistentObject)
					{
						pObj = (PersistentObject) obj;
					}
					else{
						pObj = (PersistentObject) new PersistentObjectBuilder(obj).build();
					}
					pObj.update(tx);
				}
			}
		} catch (SQLException e) {
			// Reports the deepest cause so the driver's own error surfaces.
			Throwable cause = e;
			while (cause != null && cause.getCause() != null)
			{
				cause = cause.getCause();
			}

			throw new ObjectRepositoryError("Error maintaining joins within: " + fieldMapping.getFullName() + ".", cause);
		}
	}

	/**
	 * Drains pending additions. Simple values each get a VALUE row straight away. Objects are
	 * stored first and then linked by a join row unless that link already exists.
	 */
	private void addAdded(PersistentObject holder, Collection<Object> orig, Transaction tx) throws SQLException
	{
		Collection<Object> toAdd = takeAdded();
		if (toAdd.isEmpty()) return;

		if (fieldMapping.getName().equals("string"))
		{
			log.debug("here");
		}
		List<PersistentObject> addedPOs = new ArrayList<PersistentObject>();
		bypass = true;

		// index starts after the existing elements and advances for each item, but only simple
		// inserts use it.
		int index = orig.size();
		for (Object obj : toAdd)
		{
			try
			{
				// An already proxied object only needs updating. A plain keyed object is wrapped,
				// stored and swapped into the list for its proxy.
				if (obj instanceof PersistentObject && obj instanceof Proxy)
				{
					PersistentObject asPO = (PersistentObject) obj;
					asPO.update(tx);
					addedPOs.add((PersistentObject) obj);
				}
				else
				{
					if (TableColumn.isSimpleType(obj.getClass()))
					{
						/* insert a new join record*/
						insertSimpleJoin(holder, obj, tx, index);
					} else {
						PersistentObject asPO = (PersistentObject) new PersistentObjectBuilder(obj).build();
						asPO.update(tx);
						addedPOs.add(asPO);

						orig.remove(obj);
						orig.add(asPO);
					}
				}
			}
			catch (ObjectRepositoryException e)
			{
				// An element that fails is logged and skipped; the others are still linked.
				log.warn("Error updating added object", e);
			}
			index++;
		}
		if (addedPOs.isEmpty()) return;

		String otherTableName = SQLUtil.getTableName(fieldMapping.getTypeAsClass());

		for (Iterator<PersistentObject> i = addedPOs.iterator(); i.hasNext();)
		{
			PersistentObject curr = i.next();
			JSQLClassMapping holderMapping = fieldMapping.getJSQLOwner();
			// select for an existance conflict
			String sql = "select * from " + fieldMapping.joinTable.name + " where FROM_" + holderMapping.table.name + "_ID=" + holder.getKey() + " and " + "TO_"
						+ otherTableName + "_ID=" + curr.getKey() + " and " + "TO_" + otherTableName + "_CLASS='" + curr.getResolvedClass().getName() + "'";
			if (log.isDebugEnabled())
			{
				log.debug("Checking for existing link with: " + sql);

			}
			// The existence check keeps links unique: adding an already linked object again leaves
			// one join row.
			try
			{
				Connection conn = ((JDBCTransaction) tx).conn;
				PreparedStatement stmt = conn.prepareStatement(sql);
				try
				{
					ResultSet rs = stmt.executeQuery();
					try
					{
						if (!rs.next())
						{
							// If there are no rows in the existance conflict result set, add a new join
							sql = "insert into " + fieldMapping.joinTable.name + " (" + "FROM_" + holderMapping.table.name + "_ID,FROM_" + holderMapping.table.name
									+ "_CLASS, " + "TO_" + otherTableName + "_ID,TO_" + otherTableName + "_CLASS) values (?,?,?,?)";
							if (log.isDebugEnabled())
							{
								log.debug("Add join statement: " + sql);
							}

							PreparedStatement addStmt = conn.prepareStatement(sql);
							// Keys are bound with setInt, so holder and element keys must be
							// Integers here.
							addStmt.setInt(1, (Integer) holder.getKey());
							addStmt.setString(2, holder.getResolvedClass().getName());
							addStmt.setInt(3, (Integer) curr.getKey());
							addStmt.setString(4, curr.getResolvedClass().getName());
							addStmt.executeUpdate();
							addStmt.close();
						}
					}
					finally
					{
						rs.close();
					}
				}
				finally
				{
					stmt.close();
					// Commits after each element, so links made before a later failure stay
					// stored.
					conn.commit();
				}
			}
			catch (SQLException e)
			{
				log.warn("Error maintaining joins with sql: " + sql);
				throw e;
			}
		}
	}

	/**
	 * Inserts one VALUE row holding the holder key, the holder's class name and the value, which
	 * SQLUtil.setStatementField binds by its type.
	 */
	private void insertSimpleJoin(PersistentObject holder, Object curr, Transaction tx, int index) throws SQLException
	{
		JSQLClassMapping holderMapping = fieldMapping.getJSQLOwner();
		String sql = "insert into " + fieldMapping.joinTable.name + " (" + "FROM_" + holderMapping.table.name + "_ID,FROM_" + holderMapping.table.name
					+ "_CLASS, VALUE) " + " values (?,?,?)";

		if (log.isDebugEnabled())
		{
			log.debug("Add join statement: " + sql);
		}

		Connection conn = ((JDBCTransaction) tx).conn;
		try
		{
			PreparedStatement addStmt = conn.prepareStatement(sql);
			try
			{
				addStmt.setInt(1, (Integer) holder.getKey());
				addStmt.setString(2, holder.getResolvedClass().getName());

				SQLUtil.setStatementField(curr, addStmt, 3);

				addStmt.executeUpdate();
			}
			finally
			{
				addStmt.close();
			}

		}
		finally
		{
			// The connection is committed whether or not the insert succeeded.
			conn.commit();
		}
	}

	/**
	 * Drains pending removals. A simple value deletes only the first matching VALUE row for the
	 * holder, so removing one of two equal values drops one row. A stored object deletes every
	 * join row linking it to the holder.
	 */
	private void removeRemoved(PersistentObject holder, Connection conn) throws SQLException
	{
		Collection<Object> removed = takeRemoved();
		/* Kind of reversed. This list isn't added, it needs to be removed */
		String otherTableName = SQLUtil.getTableName(fieldMapping.getTypeAsClass());
		for (Object obj : removed)
		{

			if (TableColumn.isSimpleType(obj.getClass()))
			{
				String sql = "select * from " + fieldMapping.joinTable.name + " where VALUE=?" + " and " + "FROM_" + fieldMapping.getJSQLOwner().table.name + "_ID="
							+ holder.getKey();

				// An updatable result set lets the matched row be deleted in place with deleteRow.
				PreparedStatement stmt = conn.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
				try
				{

					stmt.setObject(1, obj);
					ResultSet rs = stmt.executeQuery();

					try
					{
						if (rs.next())
						{
							rs.deleteRow();
						}
					}
					finally
					{
						rs.close();
					}
				}
				finally
				{
					stmt.close();
				}
			}
			else if (obj instanceof PersistentObject) {
				// A plain object was never stored, so it has no join row either (addAdded swaps
				// such objects for their stored proxies).
				PersistentObject curr = (PersistentObject) obj;

				if (!curr.isTransient())
				{
					String sql = "delete from " + fieldMapping.joinTable.name + " where " + "TO_" + otherTableName + "_ID=" + curr.getKey() + " and " + "FROM_"
								+ fieldMapping.getJSQLOwner().table.name + "_ID=" + holder.getKey();
					if (log.isDebugEnabled())
					{
						log.debug("Add join statement: " + sql);
					}
					PreparedStatement stmt = conn.prepareStatement(sql);
					stmt.executeUpdate();
					stmt.close();

					// Dependent objects are also removed from the repository once their link is
					// gone.
					if (fieldMapping.isDependant())
					{
						/* TODO: maybe this should only happen on commit ?! */
						Object wasKey = curr.getKey();
						curr.remove();
						log.info("Removed dependent object: " + curr.getClass().getName() + ":" + wasKey);
					}
				}
			}
		}
	}

	/**
	 * Returns a copy and empties the pending removals, so each removal is applied once.
	 */
	public Collection<Object> takeRemoved()
	{
		Collection<Object> taken = new ArrayList<Object>();
		if (removed != null)
		{
			taken.addAll(removed);
			removed.clear();
		}
		return taken;
	}

	/**
	 * Changes are tracked only once the holder is persisted, and not for items a fetch loads. For
	 * a persisted holder, null is rejected without touching the list, and re-adding an object
	 * cancels its pending removal (a simple value is stored again as a new row).
	 */
	public boolean add(Object obj, Proxy proxy, MethodProxy mProxy) throws Throwable
	{
		if (!holder.isTransient() && !fetching)
		{
			if (obj == null) return false;
			recordAdded(obj);
		}
		return (Boolean) mProxy.invokeSuper(proxy, new Object[] { obj });
	}

	/**
	 * Unlike add(Object), this form passes a null on to the list without tracking it.
	 */
	public void add(int index, Object obj, Proxy proxy, MethodProxy mProxy) throws Throwable
	{
		if (!holder.isTransient() && !fetching && obj != null)
		{
			recordAdded(obj);
		}
		mProxy.invokeSuper(proxy, new Object[] { index, obj });
	}

	/**
	 * For keyed elements, a pending removal of the same object is cancelled. Simple values keep
	 * both entries, so the value is deleted and then inserted again.
	 */
	private void recordAdded(Object obj)
	{
		added.add(obj);
		if (!isSimple) removed.remove(obj);
		setDirty();
	}

	private void setDirty()
	{
		((ComplexFieldPersister) holder).setDirty(fieldMapping.getName());
	}

	/**
	 * For a stored holder this calls size first, which loads existing rows, then records every
	 * given item, nulls included.
	 */
	public boolean addAll(Collection<?> c, Proxy proxy, MethodProxy mProxy) throws Throwable
	{
		if (!holder.isTransient())
		{
			if (!bypass)
			{
				/* ensure lazy load */
				Collection<?> coll = (Collection<?>) proxy;
				coll.size();
				for (Object curr : c)
				{
					added.add(curr);
				}
				setDirty();
			}
			else
			{
				// A bypassed call skips tracking once.
				bypass = false;
			}
		}
		return (Boolean) mProxy.invokeSuper(proxy, new Object[] { c });
	}

	/**
	 * Records every given item as removed, even items the list does not hold.
	 */
	public boolean removeAll(Collection<?> c, Proxy proxy, MethodProxy mProxy) throws Throwable
	{
		if (!holder.isTransient())
		{
			if (removed == null) removed = new ArrayList<Object>();

			for (Object curr : c)
			{
				removed.add(curr);
			}
			setDirty();
		}
		return (Boolean) mProxy.invokeSuper(proxy, new Object[] { c });
	}

	/**
	 * Returns a copy and empties the pending additions, so each addition is written once.
	 */
	public Collection<Object> takeAdded()
	{
		Collection<Object> result = new ArrayList<Object>();
		if (added != null)
		{
			result.addAll(added);
			added.clear();
		}
		return result;
	}

	@Override
	protected boolean needsLazyLoading()
	{
		if (refetch)
		{
			return true;
		}
		return super.needsLazyLoading();
	}

	/**
	 * A bypassed clear empties only the underlying list; otherwise, for a stored holder, every
	 * current item is recorded as removed.
	 */
	public void clear(Proxy proxy, MethodProxy mProxy) throws Throwable
	{
		if (bypass)
		{
			bypass = false;
		} else if (!holder.isTransient()) {

			// Copied before the underlying clear empties the list.
			List<Object> toRemove = new ArrayList<Object>((List<Object>) proxy);
			for (Object curr : toRemove)
			{
				removed.add(curr);
			}
			if (added != null)
			{
				added.clear();
			}

			// All current items become pending removals, pending additions are dropped, and the
			// next read sees the emptied list rather than loading the old rows again.
			setFullyLoaded(true);
			setDirty();
		}
		mProxy.invokeSuper(proxy, new Object[] {});
	}

	public void remove(Object curr, Proxy proxy, MethodProxy mProxy) throws Throwable
	{
		if (!holder.isTransient())
		{
			removed.add(curr);
			setDirty();
		}

		mProxy.invokeSuper(proxy, new Object[] { curr });
	}

	/**
	 * The removed element is known only from the underlying call, so it is recorded afterwards.
	 */
	public Object remove(int index, Proxy proxy, MethodProxy mProxy) throws Throwable
	{
		Object curr = mProxy.invokeSuper(proxy, new Object[] { index });
		if (!holder.isTransient())
		{
			removed.add(curr);
			setDirty();
		}
		return curr;
	}

	/**
	 * Returns the loaded element count, unlike getSuperSetSize, which returns the total from the
	 * last keyed fetch.
	 */
	public int getSupersetSize(Proxy proxy, MethodProxy mProxy) throws Throwable
	{
		return ((Collection) proxy).size();
	}

	/**
	 * Returns the requested start, which fetch resets to 0; getStarted gives the start actually
	 * used.
	 */
	public int getStartPos(Proxy proxy, MethodProxy mProxy)
	{
		return starting;
	}

	public boolean isDirty(Proxy proxy, MethodProxy mProxy)
	{
		if (added.isEmpty() && removed.isEmpty()) return false;
		return true;
	}

	/**
	 * Replaces the contents without tracking: the clear is bypassed, bypass is set again, and each
	 * object is added through the field mapping.
	 */
	public void initWith(List<?> objs, Proxy proxy, MethodProxy mProxy) throws Throwable
	{
		bypass = true;
		((PersistentList) proxy).clear();
		bypass = true;
		for (Object obj : objs) {
			fieldMapping.set(holder, obj);
		}
	}

	/**
	 * Every window or order setter empties the list and sets refetch, so the next read loads with
	 * the new settings.
	 */
	public void setSpanning(int spanning, Proxy proxy, MethodProxy mProxy)
	{
		this.spanning = spanning;
		setRefetch(proxy);
	}

	public void setStarting(int starting, Proxy proxy, MethodProxy mProxy)
	{
		this.starting = starting;
		setRefetch(proxy);
	}

	public void setOrderField(String fieldName, Proxy proxy, MethodProxy mProxy)
	{
		setOrderField(fieldName,ClassQuery.Order.ASCENDING,proxy,mProxy);
	}

	public void setOrderField(String fieldName, ClassQuery.Order order, Proxy proxy, MethodProxy mProxy)
	{
		orderField = fieldName;
		this.order = order;
		setRefetch(proxy);
	}

	/**
	 * The clear runs with bypass set, so the old contents are dropped without being recorded as
	 * removals or triggering a load.
	 */
	private void setRefetch(Proxy proxy)
	{
		Collection coll = (Collection) proxy;

		bypass = true;
		coll.clear(); /* blow away existing */
		refetch = true;
	}

	public int getSuperSetSize(Proxy proxy, MethodProxy mProxy)
	{
		return superSetSize;
	}

	public int getStarted(Proxy proxy, MethodProxy mProxy)
	{
		return started;
	}

	public String getOrderedField(Proxy proxy, MethodProxy mProxy)
	{
		return orderedField;
	}

	public ClassQuery.Order getOrdered(Proxy proxy, MethodProxy mProxy)
	{
		return ordered;
	}

	/**
	 * Fetches within the current repository transaction and rolls it back afterwards, since
	 * loading writes nothing.
	 */
	public int fetch(Proxy proxy, MethodProxy mProxy) throws ObjectRepositoryError
	{
		Transaction tx = Repo.tx();
		try {
			return fetch(tx, proxy, mProxy);
		} finally {
			tx.rollbackTransaction();
		}
	}
}
