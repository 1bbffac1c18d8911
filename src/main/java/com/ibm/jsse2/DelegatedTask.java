package com.ibm.jsse2;

import java.io.IOException;

/**
 * A slow step of a handshake, run by the engine's caller: status 0 pending, 1 done, 2 failed.
 */
abstract class DelegatedTask implements Runnable {

	/**
	 * Set by the task itself; exception is meant for status 2.
	 */
	int         status;
	IOException exception;

	int getStatus() {
		return status;
	}
}
