package com.jaltatia.asm.core;

import com.jaltatia.common.logging.client.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Enumeration;

/**
 * Loads classes child-first: this loader's own URLs are searched before superCL.
 */
public class CustomClassLoader extends URLClassLoader {
	private Logger log = AsmLogger.getLogger(CustomClassLoader.class);
	ClassLoader superCL;
	boolean debug = false;

	public CustomClassLoader(URL urls[], ClassLoader superCL) {
		super(urls);
		this.superCL = superCL;
		log = AsmLogger.getLogger(this.getClass());
	}

	@Override
	public Class<?> loadClass(String name) throws ClassNotFoundException {

		if (log.isFinestEnabled() && debug) {
			log.finest("Attempting to load class " + name);
		}

		// Check to see if it has been loaded already
		Class<?> loadedClass = findLoadedClass(name);
		if (loadedClass != null) {
			if (log.isFinestEnabled() && debug) {
				log.finest("Class " + name + " has already been loaded");
			}
			return loadedClass;
		}

		// It has not yet been loaded, so try to load it
		try {
			if (log.isFinestEnabled() && debug) {
				log.finest("Class " + name + " not already loaded.  "
						+ "Attempting to find it.");
			}
			// findClass searches only this loader's URLs, so a class found here shadows a class of
			// the same name in superCL.
			return findClass(name);
		} catch (ClassNotFoundException ignore) {

			// See if our parent classloader can find it
			// We get the superCL passed in the constructor
			if (log.isFinestEnabled() && debug) {
				log.finest("Class " + name + " not found."
						+ "  Delegating to " + superCL.getClass());
			}
			// If superCL also fails, its ClassNotFoundException reaches the caller.
			return superCL.loadClass(name);
		}
	}

	// Fall back to superCL if the resource is not found here
	@Override
	public URL getResource(String name) {
		// super first asks the default parent (the system class loader) and then these URLs.
		// superCL is tried only when both miss.
		URL val = super.getResource(name);
		if (val == null) {
			val = superCL.getResource(name);
		}
		return val;

	}

	// Fall back to superCL if the resources are not found here
	@Override
	public Enumeration<URL> getResources(String name) throws IOException {
		Enumeration<URL> val = super.getResources(name);
		if (!val.hasMoreElements()) {
			val = superCL.getResources(name);

		}
		return val;
	}

	// Fall back to superCL if the resource is not found here
	@Override
	public InputStream getResourceAsStream(String name) {
		InputStream val = super.getResourceAsStream(name);
		if (val == null) {
			val = superCL.getResourceAsStream(name);

		}
		return val;
	}


	@Override
	public void addURL(URL url) {
		// Null URLs are ignored instead of being added.
		if (url != null) {
			super.addURL(url);
		}
	}

}
