package ca.pelvirex.java.augment;

import ca.pelvirex.java.augment.Augment.AugmentsClasses;
import ca.pelvirex.java.proxy.CustomInterceptor;
import ca.pelvirex.java.proxy.Proxy;
import ca.pelvirex.java.proxy.ProxyBuilder;
import ca.pelvirex.java.resource.ResourceValue;

import java.util.Arrays;

import net.sf.cglib.proxy.MethodProxy;

/**
 * Attaches augments to objects. An object augmented for the first time is replaced by a proxy that
 * implements Augmented and carries, beside the given augment, each registered augment whose
 * AugmentsClasses names its class; an object augmented already takes the augment in place.
 */
public class Augmentor {

	public static Object augment(Object target, Augment augment) {
		if (!(target instanceof Augmented)) {
			ProxyBuilder builder = new ProxyBuilder(target);
			builder.addInterceptor(new AugmentInterceptor());
			target = builder.build();
			for (Augment automatic : ResourceValue.loadRegisteredInstances(Augment.class)) {
				AugmentsClasses classes = automatic.getClass().getAnnotation(AugmentsClasses.class);
				if (classes != null && Arrays.asList(classes.value()).contains(ProxyBuilder.getResolvedClass(target))) {
					attach((Augmented) target, automatic);
				}
			}
		}
		attach((Augmented) target, augment);
		return target;
	}

	private static void attach(Augmented target, Augment augment) {
		augment.setAugmented(target);
		if (augment.init()) {
			target.getAugments().getAugments().add(augment);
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
