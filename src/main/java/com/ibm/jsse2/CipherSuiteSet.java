package com.ibm.jsse2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * An ordered set of cipher suites: the suites enabled on a connection, or those of a ClientHello.
 */
final class CipherSuiteSet implements Iterable <CipherSuite> {

	private final List <CipherSuite> suites;

	CipherSuiteSet(Collection <CipherSuite> suites) {
		// Copied, so later changes to the argument do not show here.
		this.suites = new ArrayList <CipherSuite> (suites);
	}

	/** The suites named, in the given order; unknown names are refused. */
	CipherSuiteSet(String[] names) {
		this.suites = new ArrayList <CipherSuite> ();
		for (String name : names) {
			CipherSuite suite = CipherSuite.valueOf(name);
			// A repeated name keeps only its first position.
			if (!suites.contains(suite)) {
				suites.add(suite);
			}
		}
	}

	boolean contains(CipherSuite suite) {
		return suites.contains(suite);
	}

	boolean isEnabled(CipherSuite suite) {
		return contains(suite);
	}

	/**
	 * The backing list, not a copy: changes to it change this set.
	 */
	List <CipherSuite> list() {
		return suites;
	}

	@Override
	public Iterator <CipherSuite> iterator() {
		return suites.iterator();
	}

	String[] names() {
		String[] names = new String[suites.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = suites.get(i).name;
		}
		return names;
	}

	@Override
	public String toString() {
		return suites.toString();
	}
}
