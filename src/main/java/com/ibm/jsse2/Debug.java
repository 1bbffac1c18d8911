/*
 * Decides which debug output to print from the javax.net.debug property and prefixes each line
 * with the current thread's name.
 */
package com.ibm.jsse2;

import java.io.PrintStream;

/**
 * Debug output, switched on by the standard {@code javax.net.debug} property.
 */
final class Debug {

	/**
	 * Read once when the class loads, so later changes to the property have no effect.
	 */
	private static final String options = System.getProperty("javax.net.debug");

	static final PrintStream channel = System.out;
	static final PrintStream out     = channel;

	private Debug() {
	}

	static boolean isOn(String option) {
		// A plain substring test: "all" turns on every option, and so does any property text that
		// merely contains the option's name.
		return options != null && (options.contains("all") || options.contains(option));
	}

	static void println(PrintStream s, String message) {
		s.println(Thread.currentThread().getName() + ", " + message);
	}

	static void print(PrintStream s, String message) {
		s.print(Thread.currentThread().getName() + ", " + message);
	}
}
