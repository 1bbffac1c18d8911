package com.ibm.jsse2;

/** The server's name for {@link AlertNames}. */
final class Alerts {

	/**
	 * Same result as AlertNames.nameOf for every byte.
	 */
	static String alertDescription(byte alert) {
		return AlertNames.nameOf(alert);
	}
}
