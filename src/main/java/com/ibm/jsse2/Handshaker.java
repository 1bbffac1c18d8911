package com.ibm.jsse2;

import java.io.IOException;
import java.io.PrintStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.ProviderException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.SecretKey;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLProtocolException;

/**
 * One handshake over an engine, the base of ClientHandshaker and ServerHandshaker. Many members have a second
 * name, the one the server side uses: the engine calls one name of each pair of handshake methods and the base
 * hands the other name on to it.
 */
abstract class Handshaker {

	final HandshakeInStream          input;
	final HandshakeOutStream         output;
	final HandshakeHash              handshakeHashes;
	final HandshakeHash              handshakeHash;

	final SSLEngineImpl              context;
	final SSLEngineImpl              conn;
	final SSLContextImpl             jsseContext;
	final SSLContextImpl             sslContext;
	final ProtocolRules              rules;
	final ProtocolRules              enabledProtocols;
	final ProtocolRules              protocolParams;
	final CipherSuiteSet             enabledSuites;
	final boolean                    isClient;

	final int                        renegotiationMode;
	final int                        sessionStatus;
	final int                        unsafeHelloMode;
	final boolean                    checkCertDigest;
	final boolean                    compareRenegotiatedCerts;
	final boolean                    delegatedTasks;
	final boolean                    delegateTasks;
	final boolean                    newSessionAllowed;
	final boolean                    newSessionsEnabled;
	final PrintStream                debugOut;
	final PrintStream                debug;

	final Map <String, DelegatedTask> pendingTasks;
	final Map <String, DelegatedTask> tasks;

	SSLSessionImpl                   session;
	RandomCookie                     clientRandom;
	RandomCookie                     serverRandom;
	CipherSuite                      cipherSuite;
	CipherSuite.KeyExchange          keyExchange;
	CipherSuite.KeyExchange          keyExchangeType;
	ProtocolVersion                  version;
	ProtocolVersion                  protocolVersion;
	int                              lastMessage    = -1;
	int                              handshakeState = -1;
	// a client starts by sending its hello, a server by reading one
	int                              state          = -1;
	int                              engineState    = 0;
	boolean                          resumed;
	boolean                          resumingSession;
	// no session ticket is offered: the client can't take a NewSessionTicket message
	SessionTicketExtension           ticketExt;

	private boolean                  sentFinished;
	private boolean                  receivedFinished;

	Handshaker(ConnectionConfig config, CipherSuiteSet cipherSuites, HandshakeParams params, boolean needCertVerify, boolean isClient) {
		this(config.engine, config.context, params, cipherSuites, isClient);
	}

	Handshaker(SSLEngineImpl engine, SSLContextImpl ctx, HandshakeIO io, boolean needCertVerify, boolean isClient) {
		this(engine, ctx, io, engine.enabledSuites, isClient);
	}

	private Handshaker(SSLEngineImpl engine, SSLContextImpl ctx, HandshakeParams io, CipherSuiteSet suites, boolean isClient) {
		input = io.input;
		output = io.output;
		// Both names share one hash, so a message added through either is seen through the other.
		handshakeHashes = handshakeHash = io.hash;
		context = conn = engine;
		jsseContext = sslContext = ctx;
		rules = enabledProtocols = protocolParams = engine.enabledProtocols;
		enabledSuites = suites;
		this.isClient = isClient;
		version = protocolVersion = rules.max;
		// Defaults to 0 when the property is unset or not a number.
		renegotiationMode = Integer.getInteger("com.ibm.jsse2.renegotiationMode", 0);
		sessionStatus = unsafeHelloMode = Integer.getInteger("com.ibm.jsse2.unsafeHelloMode", 0);
		// On unless the property is exactly "false"; an unset or other value keeps the comparison
		// on.
		checkCertDigest = compareRenegotiatedCerts = !"false".equals(System.getProperty("com.ibm.jsse2.compareRenegotiatedCerts"));
		// Boolean.getBoolean is true only for the value "true", ignoring case, so the mode is off
		// by default.
		delegatedTasks = delegateTasks = Boolean.getBoolean("com.ibm.jsse2.delegateTasks");
		newSessionAllowed = newSessionsEnabled = engine.getEnableSessionCreation();
		// Null when "handshake" debugging is off; every print checks for null first.
		debugOut = debug = Debug.isOn("handshake") ? System.out : null;
		// Insertion order is kept, so getDelegatedTask returns the earliest added task still at
		// status 0.
		pendingTasks = tasks = new LinkedHashMap <String, DelegatedTask> ();
	}

	// the handshake methods: each subclass overrides one name of each pair

	void processMessage(byte type, int length) throws IOException {
		handleMessage(type, length);
	}

	void handleMessage(byte type, int length) throws IOException {
		throw new UnsupportedOperationException();
	}

	HandshakeMessage initHandshake() throws SSLException {
		return getKickstartMessage();
	}

	HandshakeMessage getKickstartMessage() {
		throw new UnsupportedOperationException();
	}

	void handleAlert(byte alert) throws SSLProtocolException {
		checkAlert(alert);
	}

	void checkAlert(byte alert) throws SSLProtocolException {
		throw new UnsupportedOperationException();
	}

	ProtoSSLEngineResult.Status advanceHandshake() throws IOException {
		return produceHandshakeData();
	}

	ProtoSSLEngineResult.Status produceHandshakeData() throws IOException {
		throw new UnsupportedOperationException();
	}

	ProtoSSLEngineResult.Status getHandshakeStatus() throws IOException {
		return currentHandshakeStatus();
	}

	ProtoSSLEngineResult.Status currentHandshakeStatus() {
		throw new UnsupportedOperationException();
	}

	// what the engine calls

	/** Starts the handshake from this side: a ClientHello, or the server's HelloRequest, which is not hashed. */
	void kickstart() throws IOException {
		if (isClient) {
			sendClientHello();
		} else {
			// The HelloRequest goes into its own stream and straight into a record, bypassing
			// output, so it never reaches the handshake hash.
			HandshakeOutStream out = new HandshakeOutStream();
			initHandshake().write(out);
			conn.writeRecord(SSLEngineImpl.CT_HANDSHAKE, out.toByteArray());
		}
	}

	/** Processes the messages of a handshake record; HelloRequest is not hashed. */
	void processRecord(byte[] data) throws IOException {
		// A message may span records: the data is buffered, and the loop handles every message
		// that is now complete.
		input.append(data);
		while (input.hasMessage()) {
			int type = input.beginMessage();
			processMessage((byte) type, input.available());
			// Type 0, HelloRequest, is left out of the hash.
			input.endMessage(type != 0);
			// 20 is Finished.
			receivedFinished |= type == 20;
		}
	}

	boolean isDone() {
		// Done only after both our Finished and the peer's, in either order.
		return sentFinished && receivedFinished;
	}

	// shared steps

	/**
	 * Sends the ClientHello that initHandshake makes, offering the enabled suites of its version. The signalling
	 * suite stays as the hello's own suites have it, as initHandshake decided on renegotiation_info by them; a
	 * renegotiating hello never carries it (RFC 5746).
	 */
	void sendClientHello() throws IOException {
		HandshakeMessage.ClientHelloMessage hello = (HandshakeMessage.ClientHelloMessage) initHandshake();
		List <CipherSuite> offer = new ArrayList <CipherSuite> ();
		for (CipherSuite suite : enabledSuites) {
			// Only suites usable at the current version are offered.
			if (suite.supports(version)) {
				offer.add(suite);
			}
		}
		// The signalling suite is added only while the engine's client verify data is empty, as it
		// is from the engine's start.
		if (hello.getConfig().isEnabled(CipherSuite.RENEGOTIATION_SCSV) && conn.getClientVerifyData().length == 0) {
			offer.add(CipherSuite.RENEGOTIATION_SCSV);
		}
		hello.cipherSuites = new CipherSuiteSet(offer);
		if (debugOut != null) {
			hello.print(debugOut);
		}
		hello.send(output);
		output.flush();
		// 1 is the ClientHello message type.
		lastMessage = 1;
		state = 1;
	}

	void setVersion(ProtocolVersion v) {
		version = protocolVersion = v;
		// Later records carry the negotiated version in their header.
		conn.setProtocolVersion(v);
	}

	void setCipherSuite(CipherSuite suite) {
		cipherSuite = suite;
		keyExchange = keyExchangeType = suite.keyExchange;
	}

	boolean isCipherSuiteAllowed(CipherSuite suite) {
		return isNegotiable(suite);
	}

	boolean isNegotiable(CipherSuite suite) {
		return isSuiteSupported(suite, protocolVersion);
	}

	boolean isSuiteSupported(CipherSuite suite, ProtocolVersion v) {
		return enabledSuites.contains(suite) && suite.supports(v);
	}

	boolean isTaskDone(String key) {
		DelegatedTask task = tasks.get(key);
		// An unknown key counts as done. Status 0 means the task has not finished.
		return task == null || task.getStatus() != 0;
	}

	boolean hasPendingInput() {
		return input.hasPending();
	}

	DelegatedTask pendingTask() {
		return getDelegatedTask();
	}

	DelegatedTask getDelegatedTask() {
		for (DelegatedTask task : tasks.values()) {
			if (task.getStatus() == 0) {
				return task;
			}
		}
		return null;
	}

	String stateName(int s) {
		// For example, 20 gives "finished" and 2 gives "after message 2".
		return s == -1 ? "not started" : s == 20 ? "finished" : "after message " + s;
	}

	long currentTime() {
		return System.currentTimeMillis();
	}

	/**
	 * Checks the renegotiation_info of a renegotiating hello: the client's verify data in a ClientHello, both
	 * verify data of the last handshake in a ServerHello (RFC 5746 section 3).
	 */
	void checkRenegotiationHello(HandshakeMessage mesg) throws SSLException {
		ExtensionList extensions;
		byte[] expected = conn.getClientVerifyData();
		if (mesg instanceof HandshakeMessage.ServerHelloMessage) {
			extensions = ((HandshakeMessage.ServerHelloMessage) mesg).extensions;
			// A ServerHello must echo both sides' verify data. With 12-byte verify data the
			// expected value is 24 bytes.
			expected = TlsPrf.concat(expected, conn.getServerVerifyData());
		} else {
			extensions = ((HandshakeMessage.ClientHello) mesg).extensions;
		}
		SecureRenegotiationExtension ext = (SecureRenegotiationExtension) extensions.get(ExtensionType.RENEGOTIATION_INFO);
		// A missing extension fails the same way as a wrong value: alert 40, handshake_failure.
		if (ext == null || !MessageDigest.isEqual(ext.data, expected)) {
			conn.fatal((byte) 40, "Incorrect renegotiation_info");
		}
	}

	void resumeHandshake(HandshakeMessage.ServerHelloMessage mesg) throws SSLException {
		checkRenegotiationHello(mesg);
	}

	/** Computes the master secret of the session, then the connection keys (v: the server passes the client's hello version; the negotiated one counts). */
	void calculateKeys(SecretKey preMaster, ProtocolVersion v) {
		// RFC 5246 section 8.1: the seed is the client random, then the server random.
		SecretKey master = TlsPrf.masterSecret(protocolVersion, preMaster, clientRandom, serverRandom);
		session.setMasterSecret(master);
		calculateConnectionKeys(master);
	}

	void deriveKeys(SecretKey preMaster, ProtocolVersion v) {
		// A null version falls back to the current one.
		calculateKeys(preMaster, v != null ? v : version);
	}

	/** Derives the key block of a master secret (RFC 5246 section 6.3) and hands the new ciphers to the engine. */
	void calculateConnectionKeys(SecretKey master) {
		// Assumes 16-byte keys and, without GCM, a 20-byte MAC. CBC under TLS 1.2 uses explicit
		// per-record IVs, so no IV comes from the block.
		int macLength = cipherSuite.gcm ? 0 : 20;
		int ivLength = cipherSuite.gcm ? 4 : (protocolVersion.number >= ProtocolVersion.TLS12.number ? 0 : 16);
		int[] lengths = { macLength, macLength, 16, 16, ivLength, ivLength };
		// The key expansion seed is the server random first, the reverse of the master secret's
		// seed. Block size: TLS 1.0 CBC is 2*(20+16+16) = 104 bytes, TLS 1.2 CBC 2*(20+16+0) = 72,
		// GCM 2*(0+16+4) = 40.
		byte[] block = TlsPrf.prf(protocolVersion, master.getEncoded(), "key expansion", TlsPrf.concat(serverRandom.bytes, clientRandom.bytes), 2 * (macLength + 16 + ivLength));
		byte[][] keys = new byte[6][];
		// Slices in RFC order: client MAC, server MAC, client key, server key, client IV, server
		// IV.
		for (int i = 0, off = 0; i < 6; off += lengths[i++]) {
			keys[i] = Arrays.copyOfRange(block, off, off + lengths[i]);
		}
		try {
			CipherBox client = new CipherBox(protocolVersion, cipherSuite, keys[2], keys[4], keys[0], isClient, sslContext.getSecureRandom());
			CipherBox server = new CipherBox(protocolVersion, cipherSuite, keys[3], keys[5], keys[1], !isClient, sslContext.getSecureRandom());
			// The client writes with the client keys and reads with the server keys; the server
			// does the reverse.
			conn.setPendingCiphers(isClient ? server : client, isClient ? client : server);
		} catch (GeneralSecurityException e) {
			// Unchecked, so the engine's step runner turns it into alert 80, internal_error.
			throw new ProviderException(e);
		}
	}

	void resumeWithSecret(SecretKey master) {
		calculateConnectionKeys(master);
	}

	void sendMessage(HandshakeMessage.FinishedMessage mesg, boolean last) throws IOException {
		sendFinishedMessage(mesg);
	}

	void sendChangeCipherAndFinish(HandshakeMessage.Finished mesg, boolean last) throws IOException {
		sendFinishedMessage(mesg);
	}

	private void sendFinishedMessage(HandshakeMessage mesg) throws IOException {
		// Messages queued before this point go out under the old cipher. Then ChangeCipherSpec
		// switches the write side, and Finished is sealed with the new keys. Reordering these
		// steps breaks the peer's decryption.
		output.flush();
		conn.changeCipherSpec();
		if (debugOut != null) {
			mesg.print(debugOut);
		}
		mesg.write(output);
		output.flush();
		sentFinished = true;
	}

	void throwSSLException(String message, GeneralSecurityException e) throws SSLException {
		// 40 is handshake_failure.
		conn.fatalWithCause((byte) 40, message, e);
	}

	void failWith(String message, GeneralSecurityException e) throws SSLException {
		throwSSLException(message, e);
	}

	/** Completes a resumed handshake's keys as a delegated task. */
	class PendingCompletion extends HandshakeTask {

		private final SecretKey master;

		PendingCompletion(SecretKey master) {
			this.master = master;
		}

		@Override
		public void run() {
			// Derives the keys only while state is 0 and then sets it to 1, so a repeated run does
			// nothing.
			if (state == 0) {
				calculateConnectionKeys(master);
				state = 1;
			}
		}
	}

	/** The server's name for {@link PendingCompletion}. */
	class ConnectionKeyTask extends PendingCompletion {

		ConnectionKeyTask(SecretKey master) {
			super(master);
		}
	}
}
