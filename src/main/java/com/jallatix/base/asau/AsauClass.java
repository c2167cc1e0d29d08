package com.jallatix.base.asau;

import android.content.Context;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Constructor;
import java.util.HashMap;

import dalvik.system.DexClassLoader;

/**
 * Loads the SDK's classes either from the downloaded core jar or from the SDK itself.
 */
public final class AsauClass {
	private static final HashMap<String, AsauClass> instances = new HashMap<String, AsauClass>();

	private final Context context;
	private final String jarPath;
	private ClassLoader jarLoader;

	private AsauClass(Context context, String jarPath) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		this.jarPath = jarPath;
	}

	public static synchronized AsauClass getInstance(Context context, String jarPath) {
		AsauClass instance = instances.get(jarPath);
		if (instance == null) {
			instance = new AsauClass(context, jarPath);
			instances.put(jarPath, instance);
		}
		return instance;
	}

	/** A class of the downloaded core jar; throws when the jar is missing or lacks the class. */
	public final DexClass getExternalClass(String name) throws Exception {
		if (jarLoader == null) {
			if (!new File(jarPath).isFile()) {
				throw new FileNotFoundException(jarPath);
			}
			// The jar holds a whole core: its classes must not resolve to the SDK's bundled copies,
			// so only the platform's classes are shared with it.
			jarLoader = new DexClassLoader(jarPath, context.getDir("dex", Context.MODE_PRIVATE).getAbsolutePath(),
					null, ClassLoader.getSystemClassLoader().getParent());
		}
		return new DexClass(jarLoader.loadClass(name));
	}

	/** A class bundled with the SDK. */
	public final DexClass getCoreClass(String name) throws ClassNotFoundException {
		return new DexClass(Class.forName(name, true, AsauClass.class.getClassLoader()));
	}

	public static final class DexClass {
		private final Class<?> clazz;

		DexClass(Class<?> clazz) {
			this.clazz = clazz;
		}

		/** Builds an instance through the constructor of exactly these types, public or not. */
		public final Object newInstance(Class<?>[] types, Object[] values) throws Exception {
			Constructor<?> constructor = clazz.getDeclaredConstructor(types);
			constructor.setAccessible(true);
			return constructor.newInstance(values);
		}
	}
}
