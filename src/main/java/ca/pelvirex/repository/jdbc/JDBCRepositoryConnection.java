/*
 * Routes one realm's repository operations to object handlers chosen by class, running each on the
 * SQL connection held by a JDBCTransaction. These operations are add, update, remove, queries,
 * iteration and stored procedures. The constructor gathers handlers from the configured
 * object-handler list and from class handlers registered statically for the realm, keying each by
 * the classes it serves. A lookup falls back through superclasses and then to a default handler
 * built on first use. Transactions handed out are tracked until closed, and any still open are
 * closed when the connection is returned.
 */
package ca.pelvirex.repository.jdbc;

import ca.pelvirex.java.config.ConfigurationException;
import ca.pelvirex.java.config.entry.ClassConfigurationEntry;
import ca.pelvirex.java.config.entry.StringConfigurationEntry;
import ca.pelvirex.java.reflect.ReflectionCache;
import ca.pelvirex.repository.NoSuchObjectException;
import ca.pelvirex.repository.ObjectRepositoryConnectionImpl;
import ca.pelvirex.repository.ObjectRepositoryError;
import ca.pelvirex.repository.ObjectRepositoryException;
import ca.pelvirex.repository.RepositoryNotificationCondition;
import ca.pelvirex.repository.ResultIterator;
import ca.pelvirex.repository.Transaction;
import ca.pelvirex.repository.basic.handler.ClassHandler;
import ca.pelvirex.repository.basic.handler.NoSuchHandlerError;
import ca.pelvirex.repository.basic.handler.ObjectHandler;
import ca.pelvirex.repository.basic.handler.ObjectHandlerImpl;
import ca.pelvirex.repository.basic.handler.PreparedStatementObjectHandler;
import ca.pelvirex.repository.mapping.JSQLMappings;
import ca.pelvirex.repository.mapping.JSQLObjectHandler;
import ca.pelvirex.repository.query.ProcedureContext;
import ca.pelvirex.repository.query.QueryContext;
import ca.pelvirex.repository.util.PersistentArrayList;
import ca.pelvirex.repository.util.PersistentList;
import ca.pelvirex.repository.util.PersistentObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;

public class JDBCRepositoryConnection extends ObjectRepositoryConnectionImpl {
	private static final Logger log = Logger
			.getLogger(JDBCRepositoryConnection.class);

	/**
	 * Maps each handled class to its handler; one handler may sit under many keys, and a later put
	 * for the same class replaces the earlier one, so registered class handlers win over
	 * configured ones.
	 */
	private final Map<Class<?>, ObjectHandler> handlersByClass = new HashMap<Class<?>, ObjectHandler>();
	private final JDBCRepository repo;
	/**
	 * Built on the first lookup that finds no class-specific handler, then reused for every such
	 * class.
	 */
	private ObjectHandlerImpl defaultObjectHandler;
	/**
	 * Transactions given out by getTransaction and not yet closed; a Vector, so single adds and
	 * removes are synchronised.
	 */
	private final List<Transaction> takenTransactions = new Vector<Transaction>();

	/**
	 * List of ObjectHandler (class) names to be used by default realm. Realm
	 * based handlers are identified by using the following syntax:
	 * 
	 * <code>
	 *  <realm>:objectHandlers </code>
	 */
	public static final ClassConfigurationEntry CFG_OBJECT_HANDLERS = new ClassConfigurationEntry(
			"objectHandlers",
			null,
			ObjectHandler.class,
			"Object handlers for default realm.  Realm based object handlers can be specified as: <realm>:objectHandlers");

	/**
	 * Default dialect handler entries, each given as
	 * <code>&lt;dialect&gt;,&lt;handlerclass&gt;</code>.
	 */
	private static List<String> defaultDialectHandlers = new ArrayList<String>();
	static {
		// The built-in value maps dialect "default" to PreparedStatementObjectHandler.
		defaultDialectHandlers.add("default," + PreparedStatementObjectHandler.class.getName());
	}
	private static final StringConfigurationEntry CFG_DIALECT_HANDLERS = new StringConfigurationEntry(
			"dialectHandlers",
			defaultDialectHandlers,
			"Handlers which use class mapping to provide dialect specific interaction.  <dialect>,<handlerclass>");

	/**
	 * Filled once by the static block below; entries whose class fails to load are left out.
	 */
	private static final Map<String, Class<?>> handlerClassByDialect = new HashMap<String, Class<?>>();

	/**
	 * The classname to use as the default object handler
	 */
	private static final ClassConfigurationEntry CFG_DEFAULT_OBJECT_HANDLER = new ClassConfigurationEntry(
			"defaultObjectHandler",
			JSQLObjectHandler.class,
			"Object handler used when no object handlers have been specified.");

	static {
		// Each value is split at its first comma, so "default,<classname>" gives dialect "default"
		// and the class name after it; a value without a comma is logged and skipped.
		Iterator<String> i = CFG_DIALECT_HANDLERS.getStringValues().iterator();
		while (i.hasNext()) {
			String currEntry = i.next();
			int pos = currEntry.indexOf(",");
			if (pos > -1) {
				String dialect = currEntry.substring(0, pos);
				String dialectHandlerClassName = currEntry.substring(pos + 1);
				try {
					// A later entry for the same dialect replaces the earlier one.
					handlerClassByDialect.put(
							dialect,
							JDBCRepositoryConnection.class.getClassLoader()
									.loadClass(dialectHandlerClassName));
					log.debug("Added dialect handler: " + dialect + "->"
							+ dialectHandlerClassName);
				} catch (ClassNotFoundException e) {
					log.warn("Error loading handler class for value: "
							+ currEntry + " in entry: "
							+ CFG_DIALECT_HANDLERS
							+ ".  Ignoring, which may cause errors.");
				}
			} else {
				log.warn("Found invalid configuration value: " + currEntry
						+ " for entry: " + CFG_DIALECT_HANDLERS
						+ ".  Format is: <string>,<classname>");
			}
		}
	}

	/**
	 * Realm name to class handler classes, filled by registerClassHandler and read by each
	 * connection's constructor, so registrations made after a connection is built do not reach it.
	 */
	private static Map<String, List<Class<?>>> classHandlersByRealm = new HashMap<String, List<Class<?>>>();

	/**
	 * Registers under the realm "default".
	 */
	public static void registerClassHandler(Class<?> classHandler) {
		registerClassHandler("default", classHandler);
	}

	/**
	 * Creates the realm's list on its first registration; duplicates are kept, so a class
	 * registered twice is constructed twice per connection.
	 */
	public static void registerClassHandler(String realm, Class<?> classHandler) {
		List<Class<?>> handlers = classHandlersByRealm.get(realm);
		if (handlers == null) {
			handlers = new ArrayList<Class<?>>();
			classHandlersByRealm.put(realm, handlers);
		}
		handlers.add(classHandler);
	}

	/**
	 * Builds handlers in two passes: configured object handlers, each constructed with this
	 * connection and initialised, then registered class handlers for this realm.
	 */
	public JDBCRepositoryConnection(String realm, JDBCRepository repo)
			throws InstantiationException {
		super(realm, repo);
		this.repo = repo;

		try {
			// When no handler list is configured this pass is skipped, and lookups rely on
			// registered class handlers and the default handler.
			if (CFG_OBJECT_HANDLERS.assigned()) {
				List<Class<?>> classes = CFG_OBJECT_HANDLERS
						.getMappedClassValues(realm);
				Iterator<Class<?>> i = classes.iterator();
				while (i.hasNext()) {
					Class<?> handlerClass = i.next();
					ObjectHandler currHandler;
					try {
						currHandler = (ObjectHandler) ReflectionCache
								.getCache(handlerClass)
								.construct(
										new Class[] { JDBCRepositoryConnection.class },
										new Object[] { this });
						// Each configured handler is initialised on its own fresh connection,
						// which is committed once init succeeds and closed either way.
						Connection conn = repo.createSQLConnection();
						try {
							currHandler.init(conn);
							conn.commit();
						} finally {
							conn.close();
						}
						log.info("Added explicit object handler: "
								+ handlerClass.getName());
					} catch (SQLException e) {
						log.error(
								"Error instantiating " + getClass().getName()
										+ ".", e);
						// An SQLException from creating the connection, init or commit aborts
						// construction; its cause appears only in the log.
						throw new InstantiationException(
								"Error during initialization.  See log for details.");
					}
					// Each class the handler reports is mapped to it, overwriting any earlier
					// handler for that class.
					Iterator<Class<?>> ci = currHandler.getHandledClasses()
							.iterator();
					while (ci.hasNext()) {
						handlersByClass.put(ci.next(), currHandler);
					}
				}
			}
		} catch (ConfigurationException e) {
			log.error(
					"Repository Configuration Problem: a list of object handler classes is required for: "
							+ CFG_OBJECT_HANDLERS
							+ ". "
							+ CFG_OBJECT_HANDLERS.getDescription(), e);
			// A configuration error terminates the whole JVM with status -1 rather than failing
			// only this connection.
			System.exit(-1);
		}

		List<Class<?>> handlers = classHandlersByRealm.get(realm);
		if (handlers != null) {
			// All registered class handlers share this one object handler; the default object
			// handler is left unchanged.
			ObjectHandlerImpl registeredObjectHandler = new ObjectHandlerImpl(this);
			Iterator<Class<?>> i = handlers.iterator();
			while (i.hasNext()) {
				Class<?> handlerClass = i.next();

				// Class handlers are built with their no-argument constructor and keyed by the
				// single class each services.
				ClassHandler currHandler = ((ClassHandler) ReflectionCache
						.getCache(handlerClass).construct());
				registeredObjectHandler.addClassHandler(currHandler);
				handlersByClass.put(currHandler.getServicedClass(),
						registeredObjectHandler);
				log.info("Added explicit object handler: "
						+ handlerClass.getName());
			}
		}
	}

	@Override
	protected boolean doRemove(PersistentObject object, Transaction tx)
			throws ObjectRepositoryError {
		// The handler is chosen by the object's resolved class, and the cast requires tx to be a
		// JDBCTransaction.
		boolean result = getHandler(object.getResolvedClass()).remove(object,
				((JDBCTransaction) tx).conn);
		// Notifications are queued only when the handler reports a removal, so removing a missing
		// object signals nothing.
		if (result) {
			tx.addNotification(RepositoryNotificationCondition
					.createRemoveCondition(object.getResolvedClass()));

			tx.addNotification(RepositoryNotificationCondition
					.createModifyCondition(object.getResolvedClass()));
		}
		return result;
	}

	@Override
	protected void removeAll(Class<?> ofClass, Transaction tx)
			throws ObjectRepositoryError {
		// Goes straight to the class handler; unlike doRemove it validates nothing and queues no
		// notifications.
		Connection conn = ((JDBCTransaction) tx).conn;
		ObjectHandler h = getHandler(ofClass);
		ClassHandler ch = h.getClassHandler(ofClass, conn);
		ch.removeAll(ofClass, conn);
	}

	@Override
	protected void doUpdate(PersistentObject object, Class<?> asClass,
			Transaction tx) throws ObjectRepositoryError {
		// The schema is checked before the handler writes.
		validate(asClass, tx);

		ObjectHandler handler = getHandler(asClass);

		handler.update(object, ((JDBCTransaction) tx).conn);
		// Both the specific update condition and the general modify condition are queued on the
		// transaction.
		tx.addNotification(RepositoryNotificationCondition
				.createUpdateCondition(asClass));

		tx.addNotification(RepositoryNotificationCondition
				.createModifyCondition(asClass));

	}

	@Override
	protected void doAdd(PersistentObject pObj, Class<?> asClass, Transaction tx)
			throws ObjectRepositoryError {
		validate(asClass, tx);

		ObjectHandler handler = getHandler(asClass);
		handler.add(pObj, ((JDBCTransaction) tx).conn);
		tx.addNotification(RepositoryNotificationCondition
				.createAddCondition(asClass));

		tx.addNotification(RepositoryNotificationCondition
				.createModifyCondition(asClass));

	}

	@Override
	public Transaction getTransaction() throws ObjectRepositoryError {
		try {
			// Each transaction gets its own new SQL connection and stays in takenTransactions
			// until onCloseTransaction removes it.
			JDBCTransaction tx = new JDBCTransaction(this,
					repo.createSQLConnection());
			takenTransactions.add(tx);
			return tx;
		} catch (SQLException e) {
			throw new ObjectRepositoryError("Error creating connection", e);
		}
	}

	public ObjectHandler getHandler(Class<?> forClass)
			throws ObjectRepositoryError {
		// Lookup order: exact class or nearest superclass in handlersByClass, then the default
		// handler.
		ObjectHandler result = getHandlerForClass(forClass);
		if (result == null) {
			// If the default-handler entry is unassigned, result stays null and the error below is
			// thrown.
			if (defaultObjectHandler == null
					&& CFG_DEFAULT_OBJECT_HANDLER.isAssigned()) {
				try {
					// Kept only once initialised, so a failed attempt is tried again on the next call.
					ObjectHandlerImpl handler = ((ObjectHandlerImpl) ReflectionCache
							.getCache(CFG_DEFAULT_OBJECT_HANDLER.getClassValue())
							.construct(
									new Class[] { JDBCRepositoryConnection.class },
									new Object[] { this }));
					Connection conn = this.repo.createSQLConnection();
					try {
						handler.init(conn);
					} finally {
						conn.close();
					}
					defaultObjectHandler = handler;
				} catch (Exception e) {
					throw new ObjectRepositoryError(
							"Error creating default object handler", e);
				}
			}
			result = defaultObjectHandler;
		}
		if (result == null) {
			// Builds a tab-indented, newline-separated list of handled classes for the debug log
			// before failing.
			String msg = "";
			Iterator<Class<?>> i = handlersByClass.keySet().iterator();
			while (i.hasNext()) {
				msg += "\t" + i.next();
				if (i.hasNext()) {
					msg += "\n";
				}
			}
			log.debug("The following classes are handled by this repository: \n"
					+ msg);
			throw new ObjectRepositoryError(
					"Could not find handler for class: " + forClass.getName());
		}
		return result;
	}

	protected ObjectHandler getHandlerForClass(Class<?> forClass) {
		// Walks up the superclass chain: for C extends B with only B mapped, C misses and B is
		// returned; interfaces are never consulted, and the walk ends with null once Object
		// misses.
		ObjectHandler result = handlersByClass.get(forClass);

		if (result == null) {
			/* If no handler was found for this class, see if one exists for a super class */
			Class<?> superClass = forClass.getSuperclass();
			if (superClass == null) {
				result = null;
			} else {
				result = getHandlerForClass(superClass);
			}
		}

		return result;
	}

	public Collection<Class<?>> getHandledClasses() {
		// Returns the map's live key set, not a copy.
		return handlersByClass.keySet();
	}

	@Override
	public <E> E getObject(QueryContext<E> context, Transaction tx)
			throws ObjectRepositoryException, NoSuchObjectException {
		validate(context.getClassToQuery(), tx);

		ObjectHandler handler = getHandler(context.getClassToQuery());

		E result = handler
				.getObject(context, ((JDBCTransaction) tx).conn);
		// A null from the handler becomes NoSuchObjectException, so callers never receive null.
		if (result == null) {
			throw new NoSuchObjectException("No such object for context: "
					+ context);
		}
		return result;
	}

	@Override
	public <E> PersistentList<E> getObjects(QueryContext<E> context,
			Transaction tx) throws ObjectRepositoryError {

		// Fills a fresh PersistentArrayList.
		return getObjects(context, new PersistentArrayList<E>(), tx);
	}

	@Override
	public <E> PersistentList<E> getObjects(QueryContext<E> context,
			PersistentList<E> objects, Transaction tx)
			throws ObjectRepositoryError {
		Class<?> forClass = context.getClassToQuery();
		validate(forClass, tx);

		PersistentList<E> result = getHandler(forClass).getObjects(context,
				objects, ((JDBCTransaction) tx).conn);

		// The superset size appears only when positive and the start position only when nonzero,
		// e.g. "Fetched 10 of 250 Foo starting from #20".
		if (log.isDebugEnabled()) {
			log.debug("Fetched "
					+ result.size()
					+ (result.getSuperSetSize() > 0 ? " of "
							+ result.getSuperSetSize() : "")
					+ " "
					+ context.getClassToQuery().getName()
					+ (result.getStartPos() == 0 ? "" : " starting from #"
							+ result.getStartPos()));
		}
		return result;
	}

	private void validate(Class<?> forClass, Transaction tx) {
		// ClassSchemaInfo is exempt; every other class is checked through its JSQL mapping against
		// the transaction.
		if (forClass.equals(ClassSchemaInfo.class)) {
			return; // No need to validate class schema info
		}

		JSQLMappings.getJSQLMappingQuiet(forClass).validateSchema(tx);
	}

	@Override
	public void execProcedure(ProcedureContext context, Transaction tx)
			throws ObjectRepositoryException {
		// One placeholder per parameter type: a procedure p with three parameters gives "execute
		// procedure p(?,?,?)", and none gives "execute procedure p()".
		String procStr = "execute procedure " + context.getProcedure().getName() + "(";
		int numArgs = context.getProcedure().getParamTypes().length;
		for (int i = 0; i < numArgs; i++) {
			procStr += "?";
			if (i + 1 < numArgs) {
				procStr += ",";
			}
		}
		procStr += ")";

		try {
			log.debug("Executing procedure: " + procStr);
			PreparedStatement stmt = ((JDBCTransaction) tx).conn
					.prepareStatement(procStr);
			// Values are bound by declared type at JDBC positions 1 to n, so the i-th value must
			// match the i-th type; a Date is sent as a Timestamp, and any other type throws before
			// execution.
			for (int i = 0; i < numArgs; i++) {
				Object val = context.getValues()[i];
				Class type = context.getProcedure().getParamTypes()[i];
				if (Integer.class.equals(type)) {
					stmt.setInt(i + 1, (Integer) val);
					log.debug("\targ" + (i + 1) + ": " + val + " (int)");
				} else if (String.class.equals(type)) {
					stmt.setString(i + 1, (String) val);
					log.debug("\targ" + (i + 1) + ": " + val + " (String)");
				} else if (Long.class.equals(type)) {
					stmt.setLong(i + 1, (Long) val);
					log.debug("\targ" + (i + 1) + ": " + val + " (long)");
				} else if (Date.class.equals(type)) {
					stmt.setTimestamp(i + 1, new Timestamp(((Date) val).getTime()));
					log.debug("\targ" + (i + 1) + ": " + val + " (Timestamp)");
				} else if (Object.class.equals(type)) {
					stmt.setObject(i + 1, val);
					log.debug("\targ" + (i + 1) + ": " + val + " (Object)");
				} else {
					throw new RuntimeException(
							"Parameter type not (yet?) supported: "
									+ type.getName());
				}
			}

			// Runs on the transaction's connection, so its effects belong to that transaction.
			stmt.execute();
		} catch (SQLException e) {
			throw new ObjectRepositoryException("Error creating statement", e);
		}
	}

	public ClassHandler getClassHandler(Class<?> type)
			throws NoSuchHandlerError, ObjectRepositoryException {
		// Uses a transaction of its own, committed in the finally block even when the lookup
		// throws.
		Transaction tx = getTransaction();
		try {
			return getHandler(type).getClassHandler(type,
					((JDBCTransaction) tx).conn);
		} finally {
			tx.commitTransaction();
		}
	}

	@Override
	public List<Class<?>> getStoredClasses() {
		// Known classes come from the repository's schema manager, not from handlersByClass.
		return repo.getSchemaManager().getKnownClasses();
	}

	@Override
	public void onReturn() {
		// Iterates a copy so the list may change while each close runs; the clear afterwards
		// empties it in any case.
		for (Transaction tx : new ArrayList<Transaction>(takenTransactions)) {
			log.debug("Transaction not closed, closing automatically.  Transaction.close() should be called");
			tx.close();
		}
		takenTransactions.clear();
	}

	void onCloseTransaction(JDBCTransaction jdbcTransaction) {
		// Drops a closed transaction so onReturn will not close it again.
		takenTransactions.remove(jdbcTransaction);
	}

	@Override
	public <E> ResultIterator<E> iterator(QueryContext<E> context, Transaction tx) throws ObjectRepositoryException {
		// Unlike getObjects there is no schema validation, and the handler receives the whole
		// transaction rather than its connection.
		ObjectHandler handler = getHandler(context.getClassToQuery());
		
		return handler.iterator(context, tx);
	}

}
