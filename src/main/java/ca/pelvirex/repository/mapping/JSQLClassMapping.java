/*
 * Maps one persistent Java class onto a SQL table and also builds the schema that the class needs.
 * Before fields load, it creates the class's table, and it adds a synthetic key field for classes
 * that do not implement PersistentObject. After fields load, it adds each field's join table to
 * the schema and records whether any field is complex. Callers use the mapping to build SELECT
 * snippets from a cached table abbreviation with the key column first. validateSchema migrates the
 * database once per mapping instance and stores the reflected class version in the known-schema
 * record.
 */
package ca.pelvirex.repository.mapping;

import ca.pelvirex.java.annotations.GetMethod;
import ca.pelvirex.java.annotations.xml.XMLNodeName;
import ca.pelvirex.java.annotations.xml.XMLNodeType;
import ca.pelvirex.java.mapping.ClassMapping;
import ca.pelvirex.java.mapping.ClassMappingImpl;
import ca.pelvirex.java.mapping.FieldMapping;
import ca.pelvirex.java.mapping.FieldMappingImpl;
import ca.pelvirex.java.mapping.FieldMappingImpl.CollectionTypeOverride;
import ca.pelvirex.java.mapping.MapTo.XMLMapTo;
import ca.pelvirex.java.mapping.MappingException;
import ca.pelvirex.java.mapping.PackageMapping;
import ca.pelvirex.java.reflect.ReflectionCache;
import ca.pelvirex.repository.Transaction;
import ca.pelvirex.repository.jdbc.ClassSchemaInfo;
import ca.pelvirex.repository.jdbc.JDBCRepository;
import ca.pelvirex.repository.proxy.PersistentObjectBuilder;
import ca.pelvirex.repository.util.PersistentObject;
import ca.pelvirex.sql.schema.Schema;
import ca.pelvirex.sql.schema.SchemaManager;
import ca.pelvirex.sql.schema.Table;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

@XMLMapTo("class")
@CollectionTypeOverride({ "fields:JSQLFieldMapping" })
public class JSQLClassMapping extends ClassMappingImpl {

	public static final String COMMENT_CLASS_SCHEMA_START = "/* begin schema for: ";
	private static Collection<Class<?>> loadedClasses = new ArrayList<Class<?>>();
	private static Logger log = Logger.getLogger(JSQLClassMapping.class);

	// Taken from the reflection cache in init() and written into ClassSchemaInfo.version by
	// validateSchema.
	transient Long version = null;
	// Holds this class's own table plus every join table contributed by its field mappings, and is
	// what validateSchema migrates.
	private final Schema schema = new Schema();
	transient Map<Method, JSQLFieldMapping> fieldMappingsByMethod = new HashMap<Method, JSQLFieldMapping>();
	// Computed once on first use by getSQLTableAbbreviation and then reused.
	private transient String abrv = null;
	// Built once on first call to getCollectionFieldMappings and not rebuilt, so it reflects the
	// fields present at that moment.
	private transient ArrayList<FieldMapping> collections = null;
	int read = 0;

	// Serialized as an XML attribute named "table" whose value comes from getTableName.
	@XMLNodeType("attribute")
	@XMLNodeName("table")
	@GetMethod("getTableName")
	public Table table;
	// Set after the first validateSchema call whether or not the migration worked, so a failure is
	// not retried on the same instance.
	private boolean validated = false;

	private boolean hasComplex = false;

	protected JSQLClassMapping() {
	}

	public String getTableName() {
		return table == null ? null : table.name;
	}

	@Override
	public Object createInstance() throws InstantiationException {
		Object instance = super.createInstance();
		// Callers receive the instance wrapped by PersistentObjectBuilder rather than the bare
		// object from the superclass.
		instance = new PersistentObjectBuilder(instance).build();
		return instance;
	}

	public List<FieldMapping> getCollectionFieldMappings() {
		if (collections == null) {
			collections = new ArrayList<FieldMapping>();
			Iterator<FieldMapping> i = getFieldMappings().iterator();
			while (i.hasNext()) {
				FieldMapping curr = i.next();
				if (curr.isCollection()) {
					collections.add(curr);
				}
			}
		}
		return collections;
	}

	protected JSQLClassMapping(PackageMapping pkgMapping, Class forClass) {
		super(pkgMapping, forClass);
	}

	@Override
	public void init() {
		super.init();
		// version is only available after super.init() has finished.
		version = ReflectionCache.getCache(forClass).getVersion();
	}

	private void applySchemaDiff(ClassSchemaInfo info, SchemaManager mgr) throws IOException,
			SQLException {
		try {
			log.info("Creating diff for change in: " + forClass.getName());
			// Any Throwable from the migration is logged and swallowed so that validateSchema
			// still goes on to record the version.
			mgr.migrateSchema(getSchema());
		} catch (Throwable t) {
			log.warn("Ignored error applying schema", t);
		}
	}

	@Override
	protected boolean acceptField(Field curr) {
		// Transient fields are never mapped, even when the superclass would accept them.
		if (super.acceptField(curr)
				&& !Modifier.isTransient(curr.getModifiers()))
			return true;
		return false;
	}

	@Override
	public Collection<FieldMapping> getFieldMappings() {
		// Returns a fresh copy on each call with the "key" mapping moved to the front; if key is
		// at index 2 it becomes index 0, and if key is absent, indexOf gives -1 and the order is
		// kept.
		FieldMapping key = fieldMappingByName.get("key");
		List<FieldMapping> mappings = new ArrayList<FieldMapping>(
				super.getFieldMappings());
		if (mappings.indexOf(key) > 0) {
			mappings.remove(key);
			mappings.add(0, key);
		}
		return mappings;
	}

	@Override
	public FieldMapping createFieldMapping(Field forField) {
		// Returning null means no mapping is made for transient or JSQLIgnore-annotated fields.
		if (Modifier.isTransient(forField.getModifiers())) {
			// TODO make a unit test for this
			return null;
		}
		if (forField.isAnnotationPresent(JSQLFieldMapping.JSQLIgnore.class)) {
			return null;
		}

		return super.createFieldMapping(forField);
	}

	@Override
	protected void beforeFieldLoad() {
		super.beforeFieldLoad();
		if (forClass.getName().contains("UserManagementModule")) {
			log.debug("break");
		}
		// The table must exist before fields load, since the synthetic key field created just
		// below refers to this mapping.
		table = new Table(SQLUtil.getTableName(forClass));
		schema.tables.add(table);

		// create fake key if required
		ReflectionCache<?> cache = ReflectionCache.getCache(forClass);
		// Classes that do not implement PersistentObject have no key field of their own, so a
		// generated key mapping is added.
		if (!cache.eventuallyImplements(PersistentObject.class)) {
			JSQLFieldMapping f = JSQLFieldMapping
					.createPOJOKeyFieldMapping(this);
			fields.add(f);
		}
	}

	@Override
	protected void afterFieldLoad() {
		super.afterFieldLoad();
		// Every entry in fields is cast to JSQLFieldMapping, which constructFieldMapping and the
		// synthetic key guarantee.
		for (FieldMapping f : fields) {
			JSQLFieldMapping jf = (JSQLFieldMapping) f;
			if (jf.joinTable != null) {
				schema.tables.add(jf.joinTable);
			}
			hasComplex |= jf.isComplex();
		}
	}

	protected FieldMappingImpl constructFieldMapping(Field forField) {
		return new JSQLFieldMapping(this, forField);
	}

	public JSQLFieldMapping getFieldByMethod(Method method) {
		return fieldMappingsByMethod.get(method);
	}

	public String getSQLTableAbbreviation() {
		if (abrv == null) {
			abrv = "";
			String parts[] = table.name.split("_");
			for (int i = 0; i < parts.length; i++) {
				// Takes the first letter of each underscore-separated part, so USER_ROLE gives
				// "ur"; if that result is a reserved word, SQLUtil substitutes another.
				abrv += String.valueOf(parts[i].charAt(0))
						.toLowerCase();
			}
			abrv = SQLUtil.substituteIfReserved(abrv.toUpperCase())
					.toLowerCase();
		}
		return abrv;
	}

	public String getSQLGetFieldsSnippet() {
		return getSQLGetFieldsSnippet(getSQLTableAbbreviation());
	}

	public String getSQLGetFieldsSnippet(String tableAbbreviation) {
		Collection<FieldMapping> fieldMappings = getFieldMappings();
		if (fieldMappings.isEmpty()) {
			throw new MappingException("There are no mappings for: "
					+ getForClassAsString()
					+ "!  Perhaps the loading is messed up.");
		}
		String fields = "";
		int count = 0;
		Iterator<FieldMapping> f = fieldMappings.iterator();
		while (f.hasNext()) {
			JSQLFieldMapping curr = (JSQLFieldMapping) f.next();
			// Only fields with a column of their own are selected; collections, maps and ignored
			// fields are skipped. Because getFieldMappings puts the key first, its column always
			// leads. For example, with abbreviation "u", key column ID and searchable NAME, the
			// result is "u.ID,u.NAME,u.NAME_S".
			if (curr.column != null && !curr.isCollection() && !curr.isMap()
					&& !curr.isIgnored()) {
				if (count++ > 0) {
					fields += ",";
				}
				fields += tableAbbreviation + "." + curr.column.name;
				if (curr.isSearchable()) {
					// add the searchable copy of the column from the same table
					fields += "," + tableAbbreviation + "."
							+ curr.column.name + "_S";
				} else if (curr.isComplex()) {
					// Complex fields also select their stored class-name column, named from the
					// Java field name plus "_CLASS".
					fields += "," + tableAbbreviation + "."
							+ SQLUtil.getColumnName(curr.getField().getName()) + "_CLASS";
				}
			}
		}
		return fields;
	}

	public String getSQLColumn(String javaFieldName) {
		return getJSQLFieldMapping(javaFieldName).getSQLColumnName();
	}

	public String getSQLTableSnippet() {
		return table.name + " " + getSQLTableAbbreviation();
	}

	public Schema getSchema() {
		return schema;
	}

	public void validateSchema(Transaction tx) {
		if (!validated) {
			// Runs only once per mapping, and any error from applying the schema or updating the
			// info is logged instead of thrown.
			SchemaManager mgr = ((JDBCRepository) tx.getConnection().getRepository()).getSchemaManager();
			ClassSchemaInfo info = mgr.getKnownSchema(forClass);
			try {
				applySchemaDiff(info, mgr);
				info.version = version;
				tx.getConnection().update(info, tx);
			} catch (Exception e) {
				// hey, trying as best we can
				log.warn("Error applying schema.", e);
			}

			validated = true;
		}
	}

	public JSQLFieldMapping getJSQLFieldMapping(String name) {
		return (JSQLFieldMapping) getFieldMapping(name);
	}

	public List<JSQLFieldMapping> getJSQLFieldMappings() {
		List<JSQLFieldMapping> results = new ArrayList<JSQLFieldMapping>();
		for (FieldMapping m : getFieldMappings()) {
			results.add((JSQLFieldMapping) m);
		}
		return results;
	}

	public JSQLFieldMapping getKeyFieldMapping() {
		return (JSQLFieldMapping) getFieldMapping("key");
	}

	public Object getFieldValueByPath(Object instance, String currPath) {
		try {
			Object currInst = instance;
			ClassMapping cm = this;
			// Walks a "/"-separated path: for "owner/name", it reads owner from instance, looks up
			// the mapping for that value's runtime class, and then reads name from it.
			String[] split = currPath.split("/");
			for (int i = 0; i < split.length; i++) {
				String fieldName = split[i];
				FieldMapping fm = cm.getFieldMapping(fieldName);
				currInst = fm.get(currInst);
				// A null at any step ends the walk with null, and any exception is logged and also
				// yields null.
				if (currInst == null)
					return null;
				cm = JSQLMappings.getJSQLMappingQuiet(currInst.getClass());
			}
			return currInst;
		} catch (Exception e) {
			log.warn("Error getting object from path: " + currPath, e);
		}
		return null;
	}

	public boolean hasComplexFields() {
		return hasComplex;
	}
}
