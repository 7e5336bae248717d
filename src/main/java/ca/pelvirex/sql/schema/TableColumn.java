/*
 * Builds the description of one SQL column, either from a Java field by reflection or from a bare
 * name and java.sql.Types code, and renders it as a column definition through toString. The field
 * constructor reads the annotations declared at the bottom along with others from the mapping
 * package. It asks SQLUtil for the type and default size, then derives nullability from the
 * identity, unique and auto-increment settings. setIdentity and setCanBeNull keep the rule that an
 * identity column does not accept null.
 */
package ca.pelvirex.sql.schema;

import ca.pelvirex.java.annotations.StringLength;
import ca.pelvirex.java.mapping.MapTo.XMLMapTo;
import ca.pelvirex.repository.ObjectRepositoryError;
import ca.pelvirex.repository.mapping.JSQLFieldMapping;
import ca.pelvirex.repository.mapping.SQLUtil;
import ca.pelvirex.repository.mapping.TableName;
import ca.pelvirex.repository.mapping.TypeStoreInfo;

import java.io.File;
import java.io.InputStream;
import java.io.Reader;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.net.URL;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;

import org.apache.log4j.Logger;

@TableName("schema_table_col")
@XMLMapTo("field")
public class TableColumn implements SchemaObject {

	private static final Logger log = Logger.getLogger(TableColumn.class);

	/**
	 * Marks a column with no length; toString prints a size only when it is above zero, so this
	 * value adds nothing to the definition.
	 */
	public static int NO_SIZE = -1;

	public String name;

	/**
	 * Cleared by the field constructor when the column is identity, unique or auto-increment, and
	 * by setIdentity(true).
	 */
	public boolean canBeNull = true;

	public int size = NO_SIZE;

	public String defaultVal = null;

	public String constraint;

	/**
	 * A java.sql.Types code, taken from SQLUtil's store info or passed in directly.
	 */
	public int type;

	public boolean isSimple = true;

	public boolean unique = false;

	public boolean autoIncrement = false;

	public Object key;

	public boolean identity = false;

	/**
	 * Used to define a field that can be searched on.
	 */
	public boolean index = false;

	/**
	 * Transient, so it is left out when the column itself is stored; filled in by setTable.
	 */
	public transient Table table;

	TableColumn(Field f) {
		this(f, f.getType());
	}

	/**
	 * The given javaType, not the field's declared type, decides the SQL type, the default size
	 * and isSimple, so a caller can store a field as another type.
	 */
	TableColumn(Field f, Class<?> javaType) {
		if (f.getName().equals("confirmed")) {
			log.debug("break");
		}
		name = SQLUtil.getColumnName(f.getName());
		if (f.isAnnotationPresent(Identity.class)) {
			identity = f.getAnnotation(Identity.class).value();
			unique = f.getAnnotation(Identity.class).value();
		}
		// Later annotations overwrite unique, and the last one present of Identity, JSQLUnique,
		// Unique and JSQLIndex wins. For example, @Identity with @JSQLUnique(false) gives identity
		// true but unique false.
		if (f.isAnnotationPresent(JSQLUnique.class)) {
			unique = f.getAnnotation(JSQLUnique.class).value();
		}
		if (f.isAnnotationPresent(JSQLFieldMapping.Unique.class)) {
			unique = f.getAnnotation(JSQLFieldMapping.Unique.class).value();
		}
		if (f.isAnnotationPresent(JSQLColumnName.class)) {
			name = f.getAnnotation(JSQLColumnName.class).value();
		}
		if (f.isAnnotationPresent(JSQLFieldMapping.JSQLIndex.class)) {
			index = true;
			unique = f.getAnnotation(JSQLFieldMapping.JSQLIndex.class).value();
		}
		if (f.isAnnotationPresent(JSQLFieldMapping.Searchable.class)) {
			index = true;
		}
		TypeStoreInfo info = SQLUtil.getTypeStoreInfo(javaType);
		// StringLength overrides the size suggested by the store info.
		if (f.isAnnotationPresent(StringLength.class)) {
			size = f.getAnnotation(StringLength.class).value();
		} else {
			size = info.size;
		}
		type = info.type;
		// Auto-increment applies only to INTEGER, BIGINT and SMALLINT columns. Identity is read
		// after JSQLAutoIncrement, so its value wins when both are present.
		if (type == Types.INTEGER || type == Types.BIGINT || type == Types.SMALLINT) {
			if (f.isAnnotationPresent(JSQLAutoIncrement.class)) {
				autoIncrement = f.getAnnotation(JSQLAutoIncrement.class).value();
			}
			if (f.isAnnotationPresent(Identity.class)) {
				autoIncrement = f.getAnnotation(Identity.class).value();
			}
		} else if (f.isAnnotationPresent(JSQLAutoIncrement.class) || f.isAnnotationPresent(Identity.class)) {
			log.warn("@JSQLAutoIncrement annotation is only valid for int and long fields.\n" + "  field: " + f.getDeclaringClass().getName() + "."
					+ f.getName() + "\n" + "  type: " + SQLUtil.getTypeNameByType(type));
		}
		// Runs after all annotations so it sees the final unique value.
		if (identity || unique || autoIncrement) {
			this.canBeNull = false;
		}
		isSimple = isSimpleType(javaType);
		log.debug("Field: " + f.getDeclaringClass().getName() + "." + f.getName() + " type:" + SQLUtil.typeToString(type) + " name:" + name);
	}

	/**
	 * Every other field keeps its default: nullable, NO_SIZE, simple, not unique.
	 */
	TableColumn(String key, int type) {
		if (key == null) {
			log.debug("break");
		}
		name = key;
		this.type = type;
	}
	
	/**
	 * Matches exact classes with equals, so a subclass such as FileInputStream is not simple
	 * although InputStream is. All primitives and all arrays are simple, and so is Object.
	 */
	public static boolean isSimpleType(Class<?> fieldType) {
		return (fieldType.isPrimitive() || fieldType.equals(String.class) || fieldType.equals(Object.class) || fieldType.equals(Boolean.class)
				|| fieldType.equals(boolean.class) || fieldType.equals(Date.class) || fieldType.equals(Timestamp.class) || fieldType.equals(Double.class) || fieldType.equals(double.class)
				|| fieldType.equals(Float.class) || fieldType.equals(float.class) || fieldType.equals(Class.class) || fieldType.equals(Integer.class)
				|| fieldType.equals(int.class) || fieldType.equals(Long.class)
				|| fieldType.equals(URL.class) || fieldType.equals(long.class) || fieldType.equals(File.class) || fieldType.isArray() ||
				fieldType.equals(InputStream.class) || fieldType.equals(Reader.class));
	}

	public void setType(int type) {
		this.type = type;
	}

	void setTable(Table table) {
		this.table = table;
	}

	/**
	 * Passing false leaves canBeNull as it was.
	 */
	public void setIdentity(boolean b) {
		identity = b;
		if (b) {
			canBeNull = false;
		}
	}

	/**
	 * Throws ObjectRepositoryError when null would be allowed on an identity column; setting false
	 * always succeeds.
	 */
	public void setCanBeNull(boolean b) {
		if (b && identity) {
			throw new ObjectRepositoryError("Column: " + name + " cannot be set to allow null as it has already been set to be the identity.");
		}
		canBeNull = b;
	}

	public boolean isIdentity() {
		return identity;
	}

	public boolean canBeNull() {
		return canBeNull;
	}

	@Override
	public String toString() {
		// For example, a nullable column "title" with size 40 renders as "title " plus the type
		// name plus "(40)". The flags follow in the order not null, unique, primary key.
		return name + " " + SQLUtil.typeToString(type) + (size > 0 ? "(" + size + ")" : "") + (canBeNull ? "" : " not null")
				+ (unique   ? " unique" : "") + (identity ? " primary key" : "");
	}

	/**
	 * Runtime retention lets the field constructor read these annotations by reflection.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.FIELD)
	public static @interface JSQLAutoIncrement {
		boolean value() default true;
	}

	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.FIELD)
	public static @interface JSQLUnique {
		boolean value() default true;
	}

	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.FIELD)
	public static @interface JSQLColumnName {
		String value();
	}

	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.FIELD)
	public static @interface Identity {
		boolean value() default true;
	}
}
