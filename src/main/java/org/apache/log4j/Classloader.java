/*
 * A ClassLoader with no overrides, so every lookup goes through the standard parent-first
 * delegation to the parent set in the constructor.
 */
package org.apache.log4j;

/**
 * The loader DatabaseManager, CommonCode and AccountingDAO load their implementations with, under
 * an application name and version. It delegates to the class loader that loaded it.
 */
public class Classloader extends ClassLoader {

	public Classloader(String applicationName, String version) {
		super(Classloader.class.getClassLoader());
	}
}
