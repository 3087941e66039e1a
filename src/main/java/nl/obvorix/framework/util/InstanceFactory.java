/*
 * Builds objects through a class's public no-argument constructor and returns them cast to the
 * factory's type.
 */
package nl.obvorix.framework.util;

import java.lang.reflect.Constructor;

import nl.obvorix.framework.util.debug.Debug;

/**
 * Factory to construct instances of classes.
 */
public class InstanceFactory<T> {

	/**
	 * Any failure, such as a missing public no-argument constructor or a constructor that throws,
	 * is logged and yields null.
	 */
	public T newInstance(Class<?> clazz) {
		Object obj = null;

		try {
			Constructor<?> constructor = clazz.getConstructor();
			obj = constructor.newInstance();
		} catch (IllegalAccessException e) {
			Debug.e(e);
		} catch (InstantiationException e) {
			Debug.e(e);
		} catch (Exception e) {
			Debug.e(e);
		}

		// Throwing and catching here only logs a stack trace for this call when no instance was
		// made.
		if (obj == null) {
			try {
				throw new Exception();
			} catch (Exception e) {
				Debug.e(e);
			}
		}

		return (T) obj;
	}
}
