/*
 * Fetches the JVM's Unsafe singleton once, by reflection on its private theUnsafe field, and
 * shares it as a constant.
 */
package org.vallelor;

import java.lang.reflect.Field;

import sun.misc.Unsafe;

/**
 * Utility holder of the shared Unsafe instance
 */
public class Utility {
	
	public static final Unsafe UNSAFE = getUnsafe();
	
	private static Unsafe getUnsafe() {
		try {
			Field f = Unsafe.class.getDeclaredField("theUnsafe");
			f.setAccessible(true);
			return (Unsafe) f.get(null);
		} catch (ReflectiveOperationException e) {
			// Rethrowing as ExceptionInInitializerError makes a failed lookup fail the loading of
			// this class.
			throw new ExceptionInInitializerError(e);
		}
	}
	
}
