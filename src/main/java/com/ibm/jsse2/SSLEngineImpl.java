/*
 * Runs TLS over buffers the caller supplies. It owns the record state: active and pending ciphers,
 * sequence numbers, and the queue of sealed records. It makes a ClientHandshaker or
 * ServerHandshaker on the first wrap, unwrap or beginHandshake, or when a peer's handshake record
 * arrives with no handshake running. Handshake records go to processRecord, and the handshaker
 * calls back writeRecord, setPendingCiphers, changeCipherSpec and fatal. Pending ciphers replace
 * the write side when changeCipherSpec sends its record, and the read side when the peer's
 * arrives. Verify data and the peer certificate digest outlive each handshaker, for use by the
 * next one.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.util.ArrayDeque;
import java.util.Arrays;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.SSLEngineResult.Status;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.SSLSession;

/**
 * A TLS connection over caller-supplied buffers: the record layer (RFC 5246 section 6) and the handshakers it
 * drives. Records to send are protected and queued when they are made; wrap hands them out in order.
 */
public final class SSLEngineImpl extends SSLEngine {

	static final byte                 CT_CHANGE_CIPHER_SPEC = 20;
	static final byte                 CT_ALERT              = 21;
	static final byte                 CT_HANDSHAKE          = 22;
	static final byte                 CT_APPLICATION_DATA   = 23;
	/**
	 * The plaintext cap of one record, 2^14 bytes (RFC 5246 6.2.1); unwrap allows a protected body
	 * 2048 bytes more.
	 */
	private static final int          MAX_PLAIN             = 16384;

	private final SSLContextImpl      sslContext;
	ProtocolRules                     enabledProtocols;
	CipherSuiteSet                    enabledSuites;
	private boolean                   clientMode;
	private byte                      clientAuth;
	private boolean                   enableSessionCreation = true;
	private String                    identificationAlgorithm;

	private Handshaker                handshaker;
	private boolean                   started;
	/**
	 * NO_SESSION until a handshake finishes; unwrap refuses application data while it is.
	 */
	private SSLSessionImpl            session               = SSLSessionImpl.NO_SESSION;
	private ProtocolVersion           recordVersion         = ProtocolVersion.TLS10;
	/**
	 * The NULL boxes are used until the first ChangeCipherSpec; the pending boxes come from
	 * setPendingCiphers, and each is used once.
	 */
	private CipherBox                 readBox               = CipherBox.NULL;
	private CipherBox                 writeBox              = CipherBox.NULL;
	private CipherBox                 pendingRead;
	private CipherBox                 pendingWrite;
	private long                      readSeq;
	private long                      writeSeq;
	/**
	 * Each element is a whole record, header included; wrap hands them out first in, first out,
	 * and never splits one.
	 */
	private final ArrayDeque <byte[]> outbound              = new ArrayDeque <byte[]> ();
	private boolean                   inboundDone;
	private boolean                   outboundDone;
	/**
	 * The first fatal error; once it is set, fatal and run rethrow it and send no second alert.
	 */
	private SSLException              failure;
	/**
	 * A delegated task's failure, set from the task's thread under the engine lock and thrown by
	 * the next wrap or unwrap.
	 */
	private IOException               taskFailure;

	private boolean                   secureRenegotiation;
	/**
	 * Empty until a handshake finishes; sendClientHello adds the signalling suite only while the
	 * client data is empty.
	 */
	private byte[]                    clientVerifyData      = new byte[0];
	private byte[]                    serverVerifyData      = new byte[0];
	private byte[]                    peerCertDigest;

	SSLEngineImpl(SSLContextImpl ctx, String host, int port) {
		super(host, port);
		sslContext = ctx;
		// A context made for TLSv1 enables only TLSv1; any other context enables both supported
		// versions.
		enabledProtocols = new ProtocolRules(ctx.maxVersion == ProtocolVersion.TLS10 ? new String[] { ProtocolVersion.TLS10.name } : getSupportedProtocols());
		enabledSuites = new CipherSuiteSet(CipherSuite.all());
	}

	private interface Step {
		void run() throws IOException;
	}

	/** Runs a handshake step; any failure that did not yet send an alert sends one now. */
	private void run(Step step) throws SSLException {
		try {
			step.run();
		} catch (IOException | RuntimeException e) {
			if (failure != null) {
				throw failure;
			}
			fatal(e instanceof SSLProtocolException ? 10 : e instanceof SSLException ? 40 : 80, e.getMessage(), e);
		}
	}

	private void startHandshake(boolean kickstart) throws SSLException {
		// A second start on the same engine is a renegotiation, and the handshaker is told so.
		boolean renegotiation = started;
		started = true;
		HandshakeIO io = new HandshakeIO(this);
		if (clientMode) {
			handshaker = new ClientHandshaker(new ConnectionConfig(this, sslContext), enabledSuites, io, renegotiation);
		} else {
			handshaker = new ServerHandshaker(this, sslContext, io, clientAuth, renegotiation);
		}
		// Only the side that speaks first sends at once; otherwise the handshaker waits for the
		// peer's first record.
		if (kickstart) {
			run(() -> handshaker.kickstart());
		}
	}

	/** Ends the handshake when both Finished messages have passed and nothing is left to send. */
	private boolean finishIfDone() {
		// Waiting for an empty queue means FINISHED is reported only after the last Finished
		// record has left through wrap; until then the handshaker stays, and application data is
		// held back.
		if (handshaker != null && handshaker.isDone() && outbound.isEmpty()) {
			session = handshaker.session;
			handshaker = null;
			return true;
		}
		return false;
	}

	@Override
	public synchronized SSLEngineResult wrap(ByteBuffer[] srcs, int offset, int length, ByteBuffer dst) throws SSLException {
		if (!started && !outboundDone) {
			// The first wrap starts the handshake: a client queues its ClientHello now, while a
			// server only gets ready to read.
			startHandshake(clientMode);
		}
		checkTask();
		// In delegated-task mode the handshaker produces its next flight here, when the status
		// asks for a wrap and nothing is queued.
		if (outbound.isEmpty() && handshaker != null && handshaker.delegatedTasks && getHandshakeStatus() == HandshakeStatus.NEED_WRAP) {
			run(() -> handshaker.advanceHandshake());
		}
		int consumed = 0, produced = 0;
		// Application data is sealed only when no handshake runs and no records are queued, so it
		// never overtakes handshake records.
		if (outbound.isEmpty() && handshaker == null && !outboundDone) {
			int n = 0;
			for (int i = offset; i < offset + length; i++) {
				n += srcs[i].remaining();
			}
			// At most one record per call: with 20000 bytes offered, 16384 are consumed and the
			// rest waits for the next wrap.
			n = Math.min(n, MAX_PLAIN);
			if (n > 0) {
				// Checked before any byte is taken from the sources; the 64 extra bytes leave room
				// for the 5-byte header and the protection overhead.
				if (dst.remaining() < n + 64) {
					return new SSLEngineResult(Status.BUFFER_OVERFLOW, getHandshakeStatus(), 0, 0);
				}
				byte[] data = new byte[n];
				for (int i = offset, off = 0; off < n; i++) {
					int k = Math.min(srcs[i].remaining(), n - off);
					srcs[i].get(data, off, k);
					off += k;
				}
				writeRecord(CT_APPLICATION_DATA, data);
				consumed = n;
			}
		}
		while (!outbound.isEmpty() && outbound.peek().length <= dst.remaining()) {
			byte[] record = outbound.poll();
			dst.put(record);
			produced += record.length;
		}
		// Records are waiting but not even the first one fits: the caller must supply a larger
		// buffer.
		if (produced == 0 && !outbound.isEmpty()) {
			return new SSLEngineResult(Status.BUFFER_OVERFLOW, getHandshakeStatus(), 0, 0);
		}
		HandshakeStatus hs = finishIfDone() ? HandshakeStatus.FINISHED : getHandshakeStatus();
		// CLOSED once closing was requested and every queued record, close_notify included, has
		// been handed out.
		return new SSLEngineResult(isOutboundDone() ? Status.CLOSED : Status.OK, hs, consumed, produced);
	}

	@Override
	public synchronized SSLEngineResult unwrap(ByteBuffer src, ByteBuffer[] dsts, int offset, int length) throws SSLException {
		if (inboundDone) {
			return new SSLEngineResult(Status.CLOSED, getHandshakeStatus(), 0, 0);
		}
		if (!started) {
			startHandshake(clientMode);
		}
		checkTask();
		// Nothing is read while a delegated task is due.
		if (getHandshakeStatus() == HandshakeStatus.NEED_TASK) {
			return new SSLEngineResult(Status.OK, HandshakeStatus.NEED_TASK, 0, 0);
		}
		int pos = src.position();
		// Absolute reads leave src untouched until the whole record is present: a length field of
		// 256 needs 261 bytes.
		if (src.remaining() < 5 || src.remaining() < 5 + (src.getShort(pos + 3) & 0xffff)) {
			return new SSLEngineResult(Status.BUFFER_UNDERFLOW, getHandshakeStatus(), 0, 0);
		}
		byte type = src.get(pos);
		ProtocolVersion v = ProtocolVersion.valueOf(src.get(pos + 1), src.get(pos + 2));
		int len = src.getShort(pos + 3) & 0xffff;
		// Only content types 20 to 23 and bodies up to 18432 bytes are accepted; fatal throws, so
		// nothing below runs for a rejected record.
		if (type < CT_CHANGE_CIPHER_SPEC || type > CT_APPLICATION_DATA || len > MAX_PLAIN + 2048) {
			fatal(10, "Unexpected record", null);
		}
		int room = 0;
		for (int i = offset; i < offset + length; i++) {
			room += dsts[i].remaining();
		}
		// Checked before src moves, so the caller can retry with more room; maxPlain bounds what
		// this body can open to.
		if (type == CT_APPLICATION_DATA && readBox.maxPlain(len) > room) {
			return new SSLEngineResult(Status.BUFFER_OVERFLOW, getHandshakeStatus(), 0, 0);
		}
		byte[] body = new byte[len];
		src.position(pos + 5);
		src.get(body);
		byte[] plain = null;
		try {
			// Each record takes the next read sequence number.
			plain = readBox.open(type, v, body, readSeq++);
		} catch (GeneralSecurityException e) {
			fatal(20, "Bad record MAC", e);
		}
		int produced = 0;
		if (type == CT_APPLICATION_DATA) {
			if (session == SSLSessionImpl.NO_SESSION) {
				fatal(10, "Application data before the handshake", null);
			}
			for (int i = offset; produced < plain.length; i++) {
				int k = Math.min(dsts[i].remaining(), plain.length - produced);
				dsts[i].put(plain, produced, k);
				produced += k;
			}
		} else if (type == CT_HANDSHAKE) {
			// A handshake record with no handshake running, such as a first ClientHello at a
			// server or a peer's renegotiation, starts a handshaker without kickstart.
			if (handshaker == null) {
				startHandshake(false);
			}
			// A final copy for the lambda.
			byte[] data = plain;
			run(() -> handshaker.processRecord(data));
		} else if (type == CT_CHANGE_CIPHER_SPEC) {
			// Only a one-byte body holding 1 is valid, and only after keys are derived and
			// pendingRead is set.
			if (pendingRead == null || plain.length != 1 || plain[0] != 1) {
				fatal(10, "Unexpected ChangeCipherSpec", null);
			}
			readBox = pendingRead;
			pendingRead = null;
			// The new read state counts from 0.
			readSeq = 0;
		} else if (plain.length != 2) {
			fatal(50, "Bad alert", null);
		} else if (plain[1] == 0) {
			inboundDone = true;
			closeOutbound();
		} else if (plain[0] == 2) {
			inboundDone = outboundDone = true;
			handshaker = null;
			session.invalidate();
			failure = new SSLException("Received fatal alert: " + Alerts.alertDescription(plain[1]));
			throw failure;
		} else if (handshaker != null) {
			byte alert = plain[1];
			run(() -> handshaker.handleAlert(alert));
		}
		HandshakeStatus hs = finishIfDone() ? HandshakeStatus.FINISHED : getHandshakeStatus();
		return new SSLEngineResult(inboundDone ? Status.CLOSED : Status.OK, hs, 5 + len, produced);
	}

	// the record layer, as the handshakers use it

	/** Protects and queues the data as records of the given type. */
	void writeRecord(byte type, byte[] data) throws SSLException {
		// Splits the data into records of at most 16384 bytes; off == 0 makes empty data still
		// give one record. Example: 40000 bytes become records of 16384, 16384 and 7232 bytes,
		// each taking the next write sequence number.
		for (int off = 0; off == 0 || off < data.length; off += MAX_PLAIN) {
			byte[] body;
			try {
				body = writeBox.seal(type, recordVersion, Arrays.copyOfRange(data, off, Math.min(data.length, off + MAX_PLAIN)), writeSeq++);
			} catch (GeneralSecurityException e) {
				throw new SSLException(e);
			}
			outbound.add(ByteBuffer.allocate(5 + body.length).put(type).put(recordVersion.major).put(recordVersion.minor).putShort((short) body.length).put(body).array());
		}
	}

	/**
	 * The ChangeCipherSpec record is sealed under the old writeBox before the switch;
	 * setPendingCiphers must be called first.
	 */
	void changeCipherSpec() throws SSLException {
		writeRecord(CT_CHANGE_CIPHER_SPEC, new byte[] { 1 });
		writeBox = pendingWrite;
		pendingWrite = null;
		writeSeq = 0;
	}

	/**
	 * read is the box for the peer's records, write the box for ours.
	 */
	void setPendingCiphers(CipherBox read, CipherBox write) {
		pendingRead = read;
		pendingWrite = write;
	}

	/**
	 * Sets the version written into each outbound record header.
	 */
	void setProtocolVersion(ProtocolVersion v) {
		recordVersion = v;
	}

	// alerts: each fatal one is sent, closes the engine and throws

	void fatal(byte alert) throws SSLException {
		fatal(alert, Alerts.alertDescription(alert), null);
	}

	void fatal(byte alert, String message) throws SSLException {
		fatal(alert, message, null);
	}

	/**
	 * Only the first call builds the failure, an SSLHandshakeException while a handshaker runs.
	 * That first call also invalidates the handshake's session, queues a level-2 alert and closes
	 * both directions. Every call throws the stored failure.
	 */
	void fatal(int alert, String message, Throwable cause) throws SSLException {
		if (failure == null) {
			failure = handshaker != null ? new SSLHandshakeException(message) : new SSLException(message);
			failure.initCause(cause);
			if (handshaker != null && handshaker.session != null) {
				handshaker.session.invalidate();
			}
			handshaker = null;
			try {
				writeRecord(CT_ALERT, new byte[] { 2, (byte) alert });
			} catch (SSLException e) {
				// the failure is reported all the same
			}
			inboundDone = outboundDone = true;
		}
		throw failure;
	}

	void fatal(byte alert, CertificateException e) throws SSLException {
		fatal(alert, e.getMessage(), e);
	}

	void fatalWithCause(byte alert, String message, GeneralSecurityException e) throws SSLException {
		fatal(alert, message, e);
	}

	void fatalException(byte alert, CertificateException e) throws SSLException {
		fatal(alert, e);
	}

	/**
	 * Sends level 1 with the given description; the engine stays open.
	 */
	void warning(byte alert) throws SSLException {
		writeRecord(CT_ALERT, new byte[] { 1, alert });
	}

	// connection state the handshakers keep across handshakes

	byte[] getServerCertDigest() {
		return peerCertDigest;
	}

	void setServerCertDigest(byte[] digest) {
		peerCertDigest = digest;
	}

	byte[] getClientCertDigest() {
		return getServerCertDigest();
	}

	void setClientCertDigest(byte[] digest) {
		setServerCertDigest(digest);
	}

	void setSecureRenegotiation(boolean secure) {
		secureRenegotiation = secure;
	}

	boolean isSecureRenegotiation() {
		return secureRenegotiation;
	}

	/** No server_name is sent, so there is no SNI host. */
	String getSniHost() {
		return null;
	}

	String getHostName() {
		return getPeerHost();
	}

	String getIdentificationAlgorithm() {
		return identificationAlgorithm;
	}

	byte[] getClientVerifyData() {
		return clientVerifyData;
	}

	byte[] getServerVerifyData() {
		return serverVerifyData;
	}

	void setClientVerifyData(byte[] data) {
		clientVerifyData = data;
	}

	void setServerVerifyData(byte[] data) {
		serverVerifyData = data;
	}

	/**
	 * Our own Finished data: the client's verify data in client mode, the server's otherwise;
	 * setPeerVerifyData fills the other slot.
	 */
	void setLocalVerifyData(byte[] data) {
		if (clientMode) {
			setClientVerifyData(data);
		} else {
			setServerVerifyData(data);
		}
	}

	void setPeerVerifyData(byte[] data) {
		if (clientMode) {
			setServerVerifyData(data);
		} else {
			setClientVerifyData(data);
		}
	}

	SessionId getSessionId() {
		return session.getSessionId();
	}

	// javax.net.ssl.SSLEngine

	@Override
	public synchronized void beginHandshake() throws SSLException {
		if (inboundDone || outboundDone) {
			throw new SSLException("Engine is closed");
		}
		// Has no effect while a handshake runs. On an engine that has handshaked before, either
		// side sends at once, so a server sends a HelloRequest.
		if (handshaker == null) {
			startHandshake(clientMode || started);
		}
	}

	/** In the delegated-task mode, the handshaker's next task; its failure is thrown by the next wrap or unwrap. */
	@Override
	public synchronized Runnable getDelegatedTask() {
		// Null outside delegated-task mode, or while a failure is waiting to be thrown.
		DelegatedTask task = handshaker != null && handshaker.delegatedTasks && taskFailure == null ? handshaker.getDelegatedTask() : null;
		if (task == null) {
			return null;
		}
		return () -> {
			try {
				task.run();
			} catch (RuntimeException e) {
				task.exception = new SSLException(e);
			}
			synchronized (this) {
				taskFailure = task.exception;
			}
		};
	}

	private void checkTask() throws SSLException {
		IOException e = taskFailure;
		// Cleared first, so the failure is thrown only once; run turns it into a fatal alert.
		taskFailure = null;
		if (e != null) {
			run(() -> {
				throw e;
			});
		}
	}

	@Override
	public synchronized HandshakeStatus getHandshakeStatus() {
		// Queued records, or a task failure that only wrap reports, call for a wrap.
		if (!outbound.isEmpty() || taskFailure != null) {
			return HandshakeStatus.NEED_WRAP;
		}
		if (handshaker == null) {
			return HandshakeStatus.NOT_HANDSHAKING;
		}
		// Without delegated tasks the handshaker produces its output while reading, so a running
		// handshake with nothing queued needs an unwrap.
		if (handshaker.delegatedTasks) {
			ProtoSSLEngineResult.Status[] hs = new ProtoSSLEngineResult.Status[1];
			try {
				run(() -> hs[0] = handshaker.getHandshakeStatus());
			} catch (SSLException e) {
				// fatal has cleared the handshaker and queued its alert, so asking again gives
				// NEED_WRAP, or NOT_HANDSHAKING if the alert could not be queued.
				return getHandshakeStatus();
			}
			if (hs[0] == ProtoSSLEngineResult.Status.HS_NEED_TASK) {
				return HandshakeStatus.NEED_TASK;
			}
			if (hs[0] == ProtoSSLEngineResult.Status.HS_NEED_WRAP) {
				return HandshakeStatus.NEED_WRAP;
			}
		}
		return HandshakeStatus.NEED_UNWRAP;
	}

	@Override
	public synchronized void closeInbound() {
		inboundDone = true;
	}

	@Override
	public synchronized boolean isInboundDone() {
		return inboundDone;
	}

	@Override
	public synchronized void closeOutbound() {
		// close_notify (level 1, description 0) goes out only after a start and without an earlier
		// fatal alert.
		if (!outboundDone && started && failure == null) {
			try {
				writeRecord(CT_ALERT, new byte[] { 1, 0 });
			} catch (SSLException e) {
				// nothing more can be sent
			}
		}
		outboundDone = true;
	}

	@Override
	public synchronized boolean isOutboundDone() {
		// Stays false until wrap has handed out every queued record, so the caller keeps wrapping
		// to flush close_notify.
		return outboundDone && outbound.isEmpty();
	}

	@Override
	public String[] getSupportedCipherSuites() {
		return new CipherSuiteSet(CipherSuite.all()).names();
	}

	@Override
	public String[] getEnabledCipherSuites() {
		return enabledSuites.names();
	}

	@Override
	public void setEnabledCipherSuites(String[] suites) {
		// A handshaker keeps the set it was given when it was made, so a change applies from the
		// next handshake.
		enabledSuites = new CipherSuiteSet(suites);
	}

	@Override
	public String[] getSupportedProtocols() {
		return new String[] { ProtocolVersion.TLS10.name, ProtocolVersion.TLS12.name };
	}

	@Override
	public String[] getEnabledProtocols() {
		return enabledProtocols.names();
	}

	@Override
	public void setEnabledProtocols(String[] protocols) {
		// ProtocolRules rejects a null, empty or unknown list with IllegalArgumentException.
		enabledProtocols = new ProtocolRules(protocols);
	}

	@Override
	public SSLSession getSession() {
		return session.getSSLSession();
	}

	@Override
	public void setUseClientMode(boolean mode) {
		// The side is fixed once a handshake has started.
		if (started) {
			throw new IllegalArgumentException("Handshake already started");
		}
		clientMode = mode;
	}

	@Override
	public boolean getUseClientMode() {
		return clientMode;
	}

	@Override
	public void setNeedClientAuth(boolean need) {
		// clientAuth holds 2 for need, 1 for want and 0 for neither. Each setter overwrites the
		// other, so setWantClientAuth(false) after setNeedClientAuth(true) also clears need.
		clientAuth = (byte) (need ? 2 : 0);
	}

	@Override
	public boolean getNeedClientAuth() {
		return clientAuth == 2;
	}

	@Override
	public void setWantClientAuth(boolean want) {
		clientAuth = (byte) (want ? 1 : 0);
	}

	@Override
	public boolean getWantClientAuth() {
		return clientAuth == 1;
	}

	@Override
	public void setEnableSessionCreation(boolean flag) {
		enableSessionCreation = flag;
	}

	@Override
	public boolean getEnableSessionCreation() {
		return enableSessionCreation;
	}

	@Override
	public SSLParameters getSSLParameters() {
		SSLParameters params = super.getSSLParameters();
		params.setEndpointIdentificationAlgorithm(identificationAlgorithm);
		return params;
	}

	@Override
	public void setSSLParameters(SSLParameters params) {
		super.setSSLParameters(params);
		// Only the endpoint identification algorithm is kept beyond what the superclass stores.
		identificationAlgorithm = params.getEndpointIdentificationAlgorithm();
	}
}
