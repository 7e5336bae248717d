/*
 * Reflective accessor for one field of a mapped class, made by the owning class mapping and made
 * usable by init(). init() opens the field, finds the getter, setter and optional adder by name in
 * the declaring class and its superclasses, and for a Map field switches the reported type to the
 * map's value type. Raw reads and writes go through holder(), so the shared augments field is
 * handled on the object's Augments. Writes prefer the adder for a single collection element, then
 * the setter, then the field. Element types of collections come from resolveCollectionClass(),
 * which init() does not call.
 */
package ca.pelvirex.java.mapping;

import ca.pelvirex.java.annotations.AddMethod;
import ca.pelvirex.java.annotations.GetMethod;
import ca.pelvirex.java.annotations.SetMethod;
import ca.pelvirex.java.augment.Augmented;
import ca.pelvirex.java.augment.Augments;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Maps one field. Values are read and written on the field itself; a @SetMethod (or set&lt;Name&gt;)
 * method writes when there is one, and one element given to a collection field is added to it,
 * through the @AddMethod method when there is one.
 */
public class FieldMappingImpl implements FieldMapping {

	private static final Logger log = Logger.getLogger(FieldMappingImpl.class);

	/**
	 * Element types of collection fields that a class inherits, each as
	 * "&lt;field&gt;:&lt;simple class name in the annotated class's package&gt;".
	 */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.TYPE)
	public static @interface CollectionTypeOverride {
		/**
		 * Each entry splits on ':' into field name and simple class name; for example "items:Part"
		 * on a class in package p makes field items hold p.Part.
		 */
		String[] value();
	}

	protected ClassMapping owner;
	protected Field field;
	protected String name;
	/** The type's name; for a collection the element's, for a map the value's. */
	protected String type;
	protected Class<?> typeAsClass;
	/** Not null for a collection field. */
	protected String collection;
	/**
	 * Used for reading only when the mapping has no field.
	 */
	protected Method getMethod;
	/**
	 * When present, set() writes through it instead of the field, except for a single element
	 * given to a collection.
	 */
	protected Method setMethod;
	private Method addMethod;
	/**
	 * True for any field whose declared type is a Map; it makes get() supply an empty container.
	 */
	private boolean map = false;

	/**
	 * For subclasses; with no field, init() keeps the mapping and get() goes through getMethod.
	 */
	protected FieldMappingImpl() {
	}

	public FieldMappingImpl(ClassMapping owner, Field f) {
		this.owner = owner;
		this.field = f;
		// A null field leaves name, type and typeAsClass unset.
		if (f != null) {
			name = f.getName();
			typeAsClass = f.getType();
			type = typeAsClass.getName();
		}
	}

	/** Finds the accessors and a map's value type; false drops the field. */
	public boolean init() {
		if (field == null) {
			return true;
		}
		// If the field cannot be opened this is only logged, and later raw reads and writes may
		// then throw IllegalAccessException.
		try {
			field.setAccessible(true);
		} catch (RuntimeException e) {
			log.debug("Field not accessible: " + getFullName());
		}
		// Capitalises the first letter for the default names, so field count gives getCount and
		// setCount.
		String cap = Character.toUpperCase(name.charAt(0)) + name.substring(1);
		// An annotation names the method outright. The getter must take no parameters and the
		// setter exactly one, or it is not matched and stays null.
		getMethod = findMethod(field.isAnnotationPresent(GetMethod.class) ? field.getAnnotation(GetMethod.class).value() : "get" + cap, 0);
		setMethod = findMethod(field.isAnnotationPresent(SetMethod.class) ? field.getAnnotation(SetMethod.class).value() : "set" + cap, 1);
		if (field.isAnnotationPresent(AddMethod.class)) {
			addMethod = findMethod(field.getAnnotation(AddMethod.class).value(), 1);
		}
		// For example Map<String, List<Item>> gives java.util.List as the type (the raw class). A
		// raw Map, or a wildcard or type-variable value argument, falls back to Object.
		if (Map.class.isAssignableFrom(field.getType())) {
			map = true;
			Class<?> valueClass = typeArgument(1);
			typeAsClass = valueClass != null ? valueClass : Object.class;
			type = typeAsClass.getName();
		}
		return true;
	}

	/**
	 * The first match wins, searching the declaring class and then its superclasses by name and
	 * parameter count only. Among overloads with equal counts, whichever reflection lists first is
	 * taken. Bridge methods are skipped so a generic override's real method is used.
	 */
	private Method findMethod(String methodName, int params) {
		for (Class<?> c = field.getDeclaringClass(); c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				if (m.getName().equals(methodName) && m.getParameterTypes().length == params && !m.isBridge()) {
					m.setAccessible(true);
					return m;
				}
			}
		}
		return null;
	}

	/**
	 * Returns the index-th type argument as a class, unwrapping a parameterized argument to its
	 * raw class. It returns null for a raw type, an index past the arguments, or a wildcard or
	 * type variable.
	 */
	private Class<?> typeArgument(int index) {
		Type t = field.getGenericType();
		if (t instanceof ParameterizedType) {
			Type[] args = ((ParameterizedType) t).getActualTypeArguments();
			if (index < args.length) {
				Type arg = args[index];
				if (arg instanceof ParameterizedType) {
					arg = ((ParameterizedType) arg).getRawType();
				}
				if (arg instanceof Class) {
					return (Class<?>) arg;
				}
			}
		}
		return null;
	}

	/** Makes type the collection's element type: an override, else the generic argument. */
	protected void resolveCollectionClass() {
		// Walks up from the owner's class and stops at the first class whose override names this
		// field. An override class that cannot be loaded is logged, and the search goes on to
		// superclasses.
		Class<?> element = null;
		for (Class<?> c = owner.getForClass(); c != null && element == null; c = c.getSuperclass()) {
			CollectionTypeOverride override = c.getAnnotation(CollectionTypeOverride.class);
			for (int i = 0; override != null && i < override.value().length; i++) {
				String[] parts = override.value()[i].split(":");
				if (parts[0].equals(name)) {
					try {
						element = Class.forName(c.getPackage().getName() + "." + parts[1]);
					} catch (ClassNotFoundException e) {
						log.warn("Collection type override not found: " + override.value()[i] + " on " + c.getName());
					}
				}
			}
		}
		// Otherwise the first generic argument is used, so List<Order> gives Order.
		if (element == null && field != null) {
			element = typeArgument(0);
		}
		// A raw or wildcard collection ends as Object.
		if (element == null) {
			element = Object.class;
		}
		typeAsClass = element;
		type = element.getName();
	}

	public String getName() {
		return name;
	}

	public String getFullName() {
		return (owner == null ? "?" : owner.getForClass().getName()) + "." + name;
	}

	public String getType() {
		return type;
	}

	/**
	 * Loads from type by name only when typeAsClass is unset; an unknown name raises
	 * MappingException.
	 */
	public Class<?> getTypeAsClass() {
		if (typeAsClass == null && type != null) {
			try {
				typeAsClass = Class.forName(type);
			} catch (ClassNotFoundException e) {
				throw new MappingException("Unknown type: " + type + " of " + getFullName(), e);
			}
		}
		return typeAsClass;
	}

	public Field getField() {
		return field;
	}

	public ClassMapping getOwner() {
		return owner;
	}

	public boolean isCollection() {
		return collection != null;
	}

	public boolean isMap() {
		return map;
	}

	/** True unless the type is a primitive, its wrapper or a String. */
	public boolean isComplex() {
		return isComplex(getTypeAsClass());
	}

	/**
	 * Number subclasses outside java.lang, such as BigDecimal or AtomicInteger, count as complex,
	 * while Integer or Double do not.
	 */
	public boolean isComplex(Class<?> c) {
		return !(c.isPrimitive() || c == String.class || c == Boolean.class || c == Character.class
				|| (Number.class.isAssignableFrom(c) && c.getName().startsWith("java.lang.")));
	}

	public String getGetMethodName() {
		return getMethod == null ? null : getMethod.getName();
	}

	public String getSetMethodName() {
		return setMethod == null ? null : setMethod.getName();
	}

	public boolean hasSetMethod() {
		return setMethod != null;
	}

	public Method getSetMethod() {
		return setMethod;
	}

	/**
	 * Raw writes and reads both go through holder(), so the augments field is written and read on
	 * the Augments object rather than on the proxy.
	 */
	protected void setFieldValue(Object src, Object val) throws IllegalArgumentException, IllegalAccessException {
		field.set(holder(src), val);
	}

	protected Object getFieldVal(Object src) throws IllegalArgumentException, IllegalAccessException {
		return field.get(holder(src));
	}

	/** What holds the field: the object, or for the augments field its augments. */
	private Object holder(Object src) {
		// Augments.STORED is declared on Augments, so it can only be read or set on an Augments
		// instance, and src must then be Augmented.
		return field == Augments.STORED ? ((Augmented) src).getAugments() : src;
	}

	/**
	 * The field's value, read on the field itself; without a field, through the get method. An
	 * unset collection or map field is given an empty one first.
	 */
	public Object get(Object src) throws IllegalArgumentException, IllegalAccessException {
		if (field == null) {
			return invoke(getMethod, src);
		}
		Object val = getFieldVal(src);
		// An unset container is created lazily and written back to the field, so later reads and
		// single-element adds see the same instance.
		if (val == null && (isCollection() || isMap())) {
			val = emptyContainer();
			setFieldValue(src, val);
		}
		return val;
	}

	private Object emptyContainer() {
		// Interfaces and abstract types get a default: HashMap for maps, LinkedHashSet for sets,
		// ArrayList otherwise. A concrete type is built through ReflectionCache.
		Class<?> c = field.getType();
		if (c.isInterface() || java.lang.reflect.Modifier.isAbstract(c.getModifiers())) {
			return isMap() ? new java.util.HashMap<Object, Object>()
					: java.util.Set.class.isAssignableFrom(c) ? new java.util.LinkedHashSet<Object>() : new java.util.ArrayList<Object>();
		}
		try {
			return ca.pelvirex.java.reflect.ReflectionCache.getCache(c).construct(true);
		} catch (InstantiationException e) {
			throw new MappingException("Cannot create an empty " + c.getName() + " for " + getFullName(), e);
		}
	}

	@SuppressWarnings("unchecked")
	public void set(Object src, Object val) throws IllegalArgumentException, IllegalAccessException {
		// A non-Collection value given to a collection field is one element: it goes to the adder,
		// or else is added to the collection currently in the field. A Collection or null replaces
		// the whole value through the setter or the field.
		if (isCollection() && val != null && !(val instanceof Collection)) {
			if (addMethod != null) {
				invoke(addMethod, src, val);
			} else {
				((Collection<Object>) getFieldVal(src)).add(val);
			}
		} else if (setMethod != null) {
			invoke(setMethod, src, val);
		} else {
			setFieldValue(src, val);
		}
	}

	/**
	 * A runtime exception thrown by the called method is rethrown as it is. Any other checked
	 * exception or error is wrapped in MappingException.
	 */
	private Object invoke(Method m, Object src, Object... args) throws IllegalAccessException {
		try {
			return m.invoke(src, args);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			if (cause instanceof RuntimeException) {
				throw (RuntimeException) cause;
			}
			throw new MappingException("Error calling " + m.getName() + " for " + getFullName(), cause);
		}
	}

	/**
	 * A null value reads as 0 and a non-Number throws ClassCastException. A Long beyond int range
	 * is narrowed, so 4294967297L gives 1.
	 */
	public int getInt(Object src) throws IllegalArgumentException, IllegalAccessException {
		Object val = get(src);
		return val == null ? 0 : ((Number) val).intValue();
	}

	public long getLong(Object src) throws IllegalArgumentException, IllegalAccessException {
		Object val = get(src);
		return val == null ? 0 : ((Number) val).longValue();
	}

	public double getDouble(Object src) throws IllegalArgumentException, IllegalAccessException {
		Object val = get(src);
		return val == null ? 0 : ((Number) val).doubleValue();
	}

	/**
	 * A null value reads as false, and a non-Boolean value throws ClassCastException.
	 */
	public boolean getBoolean(Object src) throws IllegalArgumentException, IllegalAccessException {
		Object val = get(src);
		return val != null && (Boolean) val;
	}

	@Override
	public String toString() {
		// For a Map field this shows the value type, not the Map type.
		return getFullName() + " (" + type + ")";
	}
}
