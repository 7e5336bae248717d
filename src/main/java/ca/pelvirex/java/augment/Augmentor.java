package ca.pelvirex.java.augment;

import ca.pelvirex.java.augment.Augment.AugmentsClasses;
import ca.pelvirex.java.proxy.CustomInterceptor;
import ca.pelvirex.java.proxy.Proxy;
import ca.pelvirex.java.proxy.ProxyBuilder;
import ca.pelvirex.java.resource.ResourceValue;

import java.util.Arrays;
import java.util.List;

import net.sf.cglib.proxy.MethodProxy;

/**
 * Attaches augments to objects. An object augmented for the first time is replaced by a proxy that
 * implements Augmented and carries, beside the given augment, each registered augment (listed in
 * META-INF/services/ca.pelvirex.java.augment.Augment) whose AugmentsClasses names its class; an
 * object augmented already takes the augment in place.
 */
public class Augmentor {

	private static List<Class<Augment>> registered;

	public static Object augment(Object target, Augment augment) {
		target = augment(target);
		attach((Augmented) target, augment, false);
		return target;
	}

	/** The object as Augmented, with its automatic augments. */
	public static Object augment(Object target) {
		if (target instanceof Augmented) {
			return target;
		}
		ProxyBuilder builder = new ProxyBuilder(target);
		builder.addInterceptor(new AugmentInterceptor());
		target = builder.build();
		for (Class<Augment> c : registered()) {
			if (names(c, ProxyBuilder.getResolvedClass(target))) {
				try {
					attach((Augmented) target, c.getDeclaredConstructor().newInstance(), true);
				} catch (ReflectiveOperationException e) {
					throw new IllegalStateException("Cannot create augment: " + c.getName(), e);
				}
			}
		}
		return target;
	}

	/** Whether a registered augment names the class, so that its objects carry augments. */
	public static boolean isAugmentable(Class<?> c) {
		for (Class<Augment> a : registered()) {
			if (names(a, c)) {
				return true;
			}
		}
		return false;
	}

	private static boolean names(Class<Augment> augment, Class<?> c) {
		return Arrays.asList(augment.getAnnotation(AugmentsClasses.class).value()).contains(c);
	}

	private static synchronized List<Class<Augment>> registered() {
		if (registered == null) {
			registered = ResourceValue.loadRegisteredClasses(Augment.class);
			registered.removeIf(c -> !c.isAnnotationPresent(AugmentsClasses.class));
		}
		return registered;
	}

	private static void attach(Augmented target, Augment augment, boolean automatic) {
		augment.setAugmented(target);
		if (augment.init()) {
			if (automatic) {
				target.getAugments().automatic.add(augment);
			} else {
				target.getAugments().add(augment);
			}
		}
	}

	/** Holds a proxy's augments. */
	public static class AugmentInterceptor extends CustomInterceptor {

		private final Augments augments = new Augments();

		@Override
		protected void define() {
			implement(Augmented.class);
		}

		public Augments getAugments(Proxy proxy, MethodProxy mProxy) {
			return augments;
		}
	}
}
