package ca.pelvirex.java.mapping;

import ca.pelvirex.java.augment.Augmentor;
import ca.pelvirex.java.augment.Augments;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import sun.reflect.ReflectionFactory;

/**
 * Maps the fields of a class, its own before those of its superclasses. Fields are loaded by
 * init(), not by the constructor.
 */
public class ClassMappingImpl implements ClassMapping {

	protected PackageMapping packageMapping;
	protected Class<?> forClass;
	protected List<FieldMapping> fields = new ArrayList<FieldMapping>();
	protected Map<String, FieldMapping> fieldMappingByName = new HashMap<String, FieldMapping>();

	protected ClassMappingImpl() {
	}

	public ClassMappingImpl(PackageMapping packageMapping, Class<?> forClass) {
		this.packageMapping = packageMapping;
		this.forClass = forClass;
	}

	public void init() {
		beforeFieldLoad();
		for (Class<?> c = forClass; c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				if (acceptField(f)) {
					FieldMapping m = createFieldMapping(f);
					if (m != null) {
						fields.add(m);
					}
				}
			}
		}
		// An augmentable class's objects keep their given augments under one more field.
		if (Augmentor.isAugmentable(forClass)) {
			FieldMapping m = createFieldMapping(Augments.STORED);
			if (m != null) {
				fields.add(m);
			}
		}
		afterFieldLoad();
		for (FieldMapping m : fields) {
			fieldMappingByName.putIfAbsent(m.getName(), m);
		}
	}

	protected void beforeFieldLoad() {
	}

	protected void afterFieldLoad() {
	}

	/** Static and synthetic fields are not mapped. */
	protected boolean acceptField(Field f) {
		return !Modifier.isStatic(f.getModifiers()) && !f.isSynthetic();
	}

	/** The field's mapping, or null when the field is not to be mapped. */
	public FieldMapping createFieldMapping(Field f) {
		FieldMappingImpl m = constructFieldMapping(f);
		return m.init() ? m : null;
	}

	protected FieldMappingImpl constructFieldMapping(Field f) {
		return new FieldMappingImpl(this, f);
	}

	/**
	 * A new instance with every field unset, to be filled from storage: no constructor of the
	 * class runs, so none of its defaults stand in for stored values. An augmentable class's
	 * instance comes with its automatic augments.
	 */
	public Object createInstance() throws InstantiationException {
		try {
			Constructor<?> blank = ReflectionFactory.getReflectionFactory().newConstructorForSerialization(forClass, Object.class.getDeclaredConstructor());
			return Augmentor.isAugmentable(forClass) ? Augmentor.augment(blank.newInstance()) : blank.newInstance();
		} catch (ReflectiveOperationException e) {
			InstantiationException ie = new InstantiationException("Cannot create: " + forClass.getName());
			ie.initCause(e);
			throw ie;
		}
	}

	public Class<?> getForClass() {
		return forClass;
	}

	public String getForClassAsString() {
		return forClass == null ? null : forClass.getName();
	}

	public Collection<FieldMapping> getFieldMappings() {
		return fields;
	}

	public FieldMapping getFieldMapping(String name) {
		return fieldMappingByName.get(name);
	}

	@Override
	public String toString() {
		StringBuilder result = new StringBuilder(getForClassAsString());
		for (FieldMapping f : fields) {
			result.append("\n  ").append(f);
		}
		return result.toString();
	}
}
