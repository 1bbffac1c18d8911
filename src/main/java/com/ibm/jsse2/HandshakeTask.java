package com.ibm.jsse2;

/**
 * A delegated task of the client, which keeps its progress in {@code state}.
 */
abstract class HandshakeTask extends DelegatedTask {

	int state;

	int getState() {
		return state;
	}

	@Override
	int getStatus() {
		// Status and state are the same value.
		return state;
	}
}
