package com.ibm.jsse2;

/**
 * What the handshake needs next, as the handshakers tell it to the engine.
 */
final class ProtoSSLEngineResult {

	/**
	 * The engine maps only HS_NEED_TASK and HS_NEED_WRAP; any other value reads as NEED_UNWRAP.
	 */
	enum Status {
		OK, HS_NEED_TASK, HS_NEED_WRAP, HS_NEED_UNWRAP, HS_FINISHED
	}

	private ProtoSSLEngineResult() {
	}
}
