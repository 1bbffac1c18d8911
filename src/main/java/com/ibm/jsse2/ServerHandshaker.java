/*
 * Runs the server side of a TLS/SSL handshake. It reads each client handshake message, chooses a
 * cipher suite and server credentials, writes the server flight, derives the pre-master secret
 * from the client key exchange, and checks the client's Certificate, CertificateVerify and
 * Finished. handleMessage dispatches incoming messages and moves handshakeState forward.
 * handleClientHello either writes the whole flight itself or, when delegateTasks is set, queues a
 * SessionTask and returns so that produceHandshakeData can finish the flight as engineState moves
 * through its cases. Slow work (key computation, trust checks, issuer lookup) can run as
 * DelegatedTask objects in the inherited tasks map, while checks that need those results wait in
 * pendingVerifiers until getHandshakeStatus or produceHandshakeData runs them.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECParameterSpec;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import javax.crypto.SecretKey;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509TrustManager;

/**
 * Server role of the handshake. It reads and writes the connection, stream, session, tasks,
 * cipherSuite, keyExchangeType, engineState and handshakeState members it does not declare, which
 * it uses throughout. Suite selection must run before any key exchange message is built, because
 * it fills the certificate, key and agreement fields below.
 */
final class ServerHandshaker extends Handshaker {
  /**
   * Diffie-Hellman agreement set by initEphemeralDh during suite selection. It is used both to
   * build the DH ServerKeyExchange and to combine the client's public value into the pre-master
   * secret in getDhPreMasterSecret.
   */
  private DHKeyAgreement	dhKeyAgreement;

  /**
   * EC agreement, either ephemeral from initEcdheKey or built from the certificate key pair in
   * initStaticEcdhKey. It is read when the ECDH ServerKeyExchange is written and in
   * getEcdhPreMasterSecret.
   */
  private ECDHKeyAgreement	ecdhKeyAgreement;

  /**
   * Chain picked by chooseServerCertificate; it stays null for anonymous suites. Both flight
   * writers throw a RuntimeException if an anonymous suite has a chain or a non-anonymous suite
   * lacks one.
   */
  private X509Certificate[] serverCertChain;

  /**
   * Starts as the private key of the chosen certificate. Once an ephemeral RSA ServerKeyExchange
   * has been signed with it, it is replaced by ephemeralPrivateKey, so the later
   * RSAClientKeyExchange is built with the ephemeral key instead of the certificate key.
   */
  private PrivateKey	serverPrivateKey;

  /**
   * Set to true only in the second selection pass of tryCipherSuite, where an RSA suite gets a
   * freshly generated RSA pair. It decides whether an RSA ServerKeyExchange is written.
   */
  private boolean		usingEphemeralRsa;

  /**
   * Public half of the pair from generateKeyPair; it is sent inside the RSA ServerKeyExchange.
   */
  private PublicKey	ephemeralPublicKey;

  /**
   * Private half of the ephemeral RSA pair; it becomes serverPrivateKey after the
   * ServerKeyExchange is signed.
   */
  private PrivateKey	ephemeralPrivateKey;

  /**
   * 0 turns client authentication off. 1 accepts an empty client chain. 2 excludes anonymous
   * suites and needs a verified peer both for resumption and at the client Finished.
   */
  private byte		clientAuthMode;

  /**
   * Elliptic curves extension from a ClientHello that starts a new session, or null if the client
   * sent none. It limits the ECDHE curve and the curve of an EC server certificate.
   */
  private EllipticCurvesExtension	ecCurveInfo;

  /**
   * Signature algorithms the client listed, read only at TLS 1.2 and reduced to locally supported
   * ones. If still null when a TLS 1.2 suite is tried, tryCipherSuite installs a single default
   * entry chosen per key exchange.
   */
  AlgorithmList peerSignatureAlgorithms;

  /**
   * Version from the ClientHello, kept apart from the negotiated protocolVersion because
   * calculateKeys and the key tasks are given the client's requested version.
   */
  private ProtocolVersion	clientRequestedVersion;

  /**
   * Verifications put off while keys are still being computed, keyed by string tags. Each entry is
   * run once and removed, in getHandshakeStatus or produceHandshakeData.
   */
  private HashMap	pendingVerifiers;

  /**
   * Set once a non-empty client chain has been handled and cleared by handleCertificateVerify.
   * handleFinished fails while it is still set, so a client that sends a certificate must also
   * send CertificateVerify.
   */
  private boolean		needClientVerify;

  final boolean enabledFlag = true;
  final boolean disabledFlag = false;

  /**
   * True when this handshaker runs over an existing connection. It switches ClientHello handling
   * to the renegotiation checks and turns on the comparison with the earlier client certificate.
   */
  private boolean isRenegotiation;

  /**
   * Message, debug-category and task-tag strings, looked up by index everywhere in the class.
   */
  private static final String[] strings;

  static {
	// Every entry is transformed character by character at class load, before anything reads the
	// table.
	String[] encoded = {
		"", "", "", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "", "", "",
		"", "", "", ""
	};
	strings = new String[encoded.length];
	// Each character is XORed with one of five fixed keys chosen by its position modulo 5, so
	// positions 0, 5 and 10 share a key. The result is interned, so equal tags compare as the same
	// object.
	for (int n = 0; n < encoded.length; n++) {
	  char ac[] = encoded[n].toCharArray();
	  for (int i = 0; i < ac.length; i++) {
		switch (i % 5) {
		  case 0 :
		  ac[i] = (char) (ac[i] ^ 15);
		  break;

		  case 1 :
		  ac[i] = (char) (ac[i] ^ 21);
		  break;

		  case 2 :
		  ac[i] = (char) (ac[i] ^ 97);
		  break;

		  case 3 :
		  ac[i] = (char) (ac[i] ^ 76);
		  break;

		  default :
		  ac[i] = (char) (ac[i] ^ 99);
		  break;
		}
	  }
	  strings[n] = (new String(ac)).intern();
	}
  }

  /**
   * Tells the base class that client authentication is on for any mode other than 0. It starts
   * with no pending verifiers, no client verification owed and no ephemeral RSA in use.
   */
  ServerHandshaker(SSLEngineImpl engine, SSLContextImpl ctx, HandshakeIO io, byte clientAuth,
			  boolean isRenegotiation) {
	super(engine, ctx, io, (clientAuth != 0), false);
	this.pendingVerifiers = new HashMap();
	this.needClientVerify = false;

	this.usingEphemeralRsa = false;
	this.clientAuthMode = clientAuth;
	this.isRenegotiation = isRenegotiation;
  }

  /**
   * Only steps that have not run yet see the new mode: suite selection, the CertificateRequest,
   * and the handling of the client's Certificate and Finished all read it.
   */
  void setClientAuth(byte mode) {
	this.clientAuthMode = mode;
  }

  @Override
  void handleMessage(byte messageType, int messageLength)
	  throws IOException {
	// Rejects any message whose type is not above the current handshakeState. CertificateVerify
	// (15) is always let through, and no order check applies while the state is 16. Example: after
	// Certificate the state is 11, so a second Certificate (11) is refused but ClientKeyExchange
	// (16) is accepted.
	if ((handshakeState >= messageType) && (handshakeState != 16) && (messageType != 15)) {
	  throw new SSLProtocolException(new StringBuilder(strings[77]).append(handshakeState).append(strings[76]).append(messageType).toString());
	}
	switch (messageType) {
	case 1: // ClientHello

	  HandshakeMessage.ClientHello hello = null;
	  // A ClientHello that fails to parse is turned into a fatal alert carrying the parser's
	  // message.
	  try {
		hello = new HandshakeMessage.ClientHello(input, messageLength);
	  } catch (SSLProtocolException spe) {
		conn.fatal((byte) 50,
				spe.getMessage());
	  }
	  handleClientHello(hello);
	  break;

	case 11: // Certificate
	  // A client Certificate is expected only when client authentication was turned on.
	  if (clientAuthMode == 0) {
		conn.fatal((byte) 10,
				strings[75]);
	  }
	  handleClientCertificate(new HandshakeMessage.CertificateMsg(input));
	  break;
	case 15: // CertificateVerify
	  // The signature algorithm is parsed against every locally supported one for this version.
	  // The check against the peer's key happens in handleCertificateVerify.
	  handleCertificateVerify(new HandshakeMessage.CertificateVerify(input, SignatureAndHashAlgorithm.supportedAlgorithms(), protocolVersion));
	  break;
	case 16: // ClientKeyExchange

	  SecretKey preMasterKey;
	  // The key exchange fixed during suite selection decides how the pre-master secret is
	  // obtained.
	  switch (keyExchangeType) {
	  case K_RSA:
	  case K_RSA_EXPORT:
		// The message gets the negotiated and default versions, a fresh random source and
		// serverPrivateKey. That key is the ephemeral one if an ephemeral RSA ServerKeyExchange
		// was sent.
		RSAClientKeyExchange clientKeyExchange =
				new RSAClientKeyExchange(protocolVersion,
						ProtocolVersion.DEFAULT,
						JsseUtil.getSecureRandom(),
						input, messageLength, serverPrivateKey);

		preMasterKey =
				getRsaPreMasterSecret(clientKeyExchange);
		break;
	  case K_DHE_DSS:
	  case K_DHE_RSA:
	  case K_DH_ANON:
		DHClientKeyExchange dhClientKeyExchange = new DHClientKeyExchange(input);
		preMasterKey = getDhPreMasterSecret(dhClientKeyExchange);
		// With delegated tasks, a ChangeCipherTask is stored under a fixed tag.
		// handleCertificateVerify reads that tag to learn whether the keys are ready yet.
		if (delegateTasks) {
		  ChangeCipherTask task =
				  new ChangeCipherTask(preMasterKey,
						  clientRequestedVersion);
		  tasks.put(strings[10], task);
		  if (Debug.isOn(strings[8])) {
			Debug.println(Debug.out, strings[74]);
		  }
		}
		break;
	  case K_ECDH_ECDSA:
	  case K_ECDH_RSA:
	  case K_ECDHE_ECDSA:
	  case K_ECDHE_RSA:
	  case K_ECDH_ANON:
		ECDHClientKeyExchange ecdhClientKeyExchange = new ECDHClientKeyExchange(input);
		preMasterKey = getEcdhPreMasterSecret(ecdhClientKeyExchange);
		// The EC exchanges store a SecretKeyTask under a tag of their own.
		if (delegateTasks) {
		  SecretKeyTask task =
				  new SecretKeyTask(preMasterKey,
						  clientRequestedVersion);
		  tasks.put(strings[73],
				  task);
		  if (Debug.isOn(strings[8])) {
			Debug.println(Debug.out, strings[80]);
		  }
		}
		break;
	  // No other key exchange type can produce a pre-master secret here.
	  default:
		throw new SSLProtocolException(new StringBuilder(strings[79]).append(keyExchangeType).toString());
	  }
	  // Session keys come from the pre-master secret and the client's requested version. They must
	  // exist before either Finished message can be checked or built.
	  calculateKeys(preMasterKey, clientRequestedVersion);
	  break;

	case 20: // Finished
	  handleFinished(new HandshakeMessage.Finished(protocolVersion, input, cipherSuite));
	  break;

	default:
	  throw new SSLProtocolException(new StringBuilder(strings[78]).append(messageType).toString());
	}
	// handleMessage only moves handshakeState forward. After CertificateVerify it is set to 17,
	// not 15, so the order check then refuses ClientKeyExchange (16) and any repeat, and leaves
	// only Finished (20).
	if (handshakeState < messageType) {
	  if (messageType == 15) {
		handshakeState = messageType + 2;
	  } else {
		handshakeState = messageType;
	  }
	}

  }

  /**
   * Handles the ClientHello in this order: negotiate the version, check secure renegotiation, try
   * to resume a cached session, else select a suite and create a session, then write ServerHello
   * and the rest of the flight. With delegated tasks it stops after queuing a SessionTask.
   */
  private void handleClientHello(HandshakeMessage.ClientHello mesg)
	  throws IOException {
	if ((debug != null) && (Debug.isOn(strings[1]))) {
	  mesg.print(System.out);
	}

	// The ClientHello goes into the handshake hash before any reply is built, so later Finished
	// and CertificateVerify checks cover it.
	input.digestNow();

	// send it back
	HandshakeMessage.ServerHello serverHello = new HandshakeMessage.ServerHello();

	/* check version */
	clientRequestedVersion = mesg.protocolVersion;
	// Versions below the lowest enabled one are refused. A version above the highest enabled one
	// is answered with that highest version. Example: the client asks for TLS 1.2 while the
	// enabled range tops out at TLS 1.1, so TLS 1.1 is used.
	if (clientRequestedVersion.value < enabledProtocols.min.value) {
	  throw new SSLHandshakeException(
			  new StringBuilder(strings[35]).append(clientRequestedVersion).append(strings[38]).toString());
	}
	ProtocolVersion recordVersion;
	if (clientRequestedVersion.value <= enabledProtocols.max.value) {
	  recordVersion = clientRequestedVersion;
	} else {
	  recordVersion = enabledProtocols.max;
	}
	setVersion(recordVersion);
	serverHello.protocolVersion = protocolVersion;

	clientRandom = mesg.clientRandom;
	serverRandom =
			new RandomCookie(sslContext.getSecureRandom());
	serverHello.serverRandom = serverRandom;

	boolean secureRenegotiation = false;
	// On the first handshake, support for secure renegotiation is read from the ClientHello and
	// stored on the connection for later renegotiations. A client without it is refused unless
	// unsafeHelloMode is 0 or 1.
	if (!isRenegotiation) {
	  secureRenegotiation = checkSecureRenegotiation(mesg);
	  conn.setSecureRenegotiation(secureRenegotiation);
	  if (secureRenegotiation == true) {
		serverHello.extensions.add(RenegotiationInfoExtension.EMPTY);
	  } else if ((unsafeHelloMode != 0) && (unsafeHelloMode != 1)) {
		if ((debug != null) && (Debug.isOn(strings[1]))) {
		  System.out.println(strings[39]);
		}
		conn.fatal(
				(byte) 40, strings[43]);
	  } else {
		if ((debug != null) && (Debug.isOn(strings[1]))) {
		  System.out.println(strings[42]);
		}
	  }
	} else {
	  // renegotiationMode 3 refuses every renegotiation. At TLS 1.0 and above, warning 100 is sent
	  // before the fatal alert.
	  if (renegotiationMode == 3) {
		if (protocolVersion.value >= ProtocolVersion.TLS10.value) {
		  conn.warning((byte) 100);
		  conn.fatal(
				  (byte) 40, strings[46]);
		} else {
		  conn.fatal(
				  (byte) 40, strings[46]);
		}
	  }
	  // A renegotiation must keep what the first handshake set up. A secure connection checks the
	  // echoed verify data. An insecure one is refused if the client now signals support while the
	  // mode is not 0, and is refused outright when the mode is 0.
	  secureRenegotiation = conn.isSecureRenegotiation();
	  if (secureRenegotiation == true) {
		// The signalling suite must not appear in a secure renegotiation.
		if (mesg.getCipherSuites().contains(CipherSuite.C_SCSV)) {
		  if ((debug != null) && (Debug.isOn(strings[1]))) {
			System.out.println(strings[49]);
		  }
		  conn.fatal(
				  (byte) 40, strings[49]);
		}
		checkRenegotiationHello(mesg);
		// The reply's renegotiation info carries both sides' verify data from the previous
		// Finished messages.
		serverHello.extensions.add(new RenegotiationInfoExtension( conn.getClientVerifyData(), conn.getServerVerifyData()));
	  } else if (renegotiationMode != 0)
	  {
		if ((mesg.cipherSuites.contains(CipherSuite.C_SCSV)) || (mesg.extensions.get(ExtensionType.RENEGOTIATION_INFO) != null)) {
		  conn.fatal(
				  (byte) 40, strings[52]);
		}
		if ((debug != null) && (Debug.isOn(strings[1]))) {
		  System.out.println(strings[55]);
		}
	  } else
	  {
		if ((debug != null) && (Debug.isOn(strings[1]))) {
		  System.out.println(strings[58]);
		}
		if (protocolVersion.value >= ProtocolVersion.TLS10.value) {
		  conn.warning((byte) 100);
		  conn.fatal(
				  (byte) 40,
				  strings[60]);
		} else {
		  conn.fatal(
				  (byte) 40,
				  strings[60]);
		}
	  }
	}

	// Cleared so that a new session is created below unless a cached one passes every resumption
	// test.
	session = null;
	// Resumption is tried only when the client sends a non-empty session ID that the server
	// session cache finds.
	if (mesg.sessionId.length() != 0) {
	  SSLSessionImpl sess;
	  sess =
			  ((SSLSessionContextImpl) sslContext.engineGetServerSessionContext()).lookupSession(mesg.sessionId.getId());
	  if (sess == null) {
		/*
		 * Session not found in cache, so we can't resume it
		 */
		resumingSession = false;
		if (isRenegotiation && (secureRenegotiation == false)) {
		  if ((debug != null) && (Debug.isOn(strings[1]))) {
			System.out.println(strings[37]);
		  }
		  rejectUnsafeRenegotiation();
		}
	  }

	  /*
	   * During an insecure renegotiation the requested session ID must be
	   * the one of the current connection.
	   */
	  SessionId mostRecentID = conn.getSessionId();
	  // In an insecure renegotiation the requested ID must equal the current connection's.
	  // Otherwise resumption is dropped and rejectUnsafeRenegotiation decides per mode whether to
	  // go on.
	  if (!(mesg.sessionId.equals(mostRecentID))
			  && (isRenegotiation && (secureRenegotiation == false))) {
		sess = null;
		resumingSession = false;
		if ((debug != null) && (Debug.isOn(strings[1]))) {
		  System.out.println(strings[40]);
		}
		rejectUnsafeRenegotiation();
	  }
	  // A cached session is resumed only if it is rejoinable, has the negotiated protocol version,
	  // has a verified peer when mode 2 needs one, and has a suite that is still negotiable and
	  // offered again. Each failed test clears resumingSession.
	  if (sess != null) {
		resumingSession = sess.isRejoinable();
		/*
		 * The version in the session must match the negotiated version.
		 */
		if (resumingSession) {
		  if (sess.getProtocolVersion() != protocolVersion) {
			if (isRenegotiation && (secureRenegotiation == false)) {
			  if ((debug != null) && (Debug.isOn(strings[1]))) {
				System.out.println(strings[44]);
			  }
			}
			resumingSession = false;
		  }
		}
		if (resumingSession && (clientAuthMode == 2)) {
		  try {
			sess.getPeerPrincipal();
		  } catch (SSLPeerUnverifiedException e) {
			if (isRenegotiation && (secureRenegotiation == false)) {
			  if ((debug != null) && (Debug.isOn(strings[1]))) {
				System.out.println(strings[47]);
			  }
			}
			resumingSession = false;
		  }
		}
		if (resumingSession) {
		  CipherSuite suite = sess.getSuite();
		  if (isNegotiable(suite) && (mesg.getCipherSuites().contains(suite))) {
			if (isRenegotiation && (secureRenegotiation == false)) {
			  if ((debug != null) && (Debug.isOn(strings[1]))) {
				System.out.println(strings[56]);
			  }
			  rejectUnsafeResumption();
			}
			// On resumption the cached suite is used directly, and selectCipherSuite is skipped.
			setCipherSuite(suite);
		  } else {
			if (isRenegotiation && (secureRenegotiation == false)) {
			  if ((debug != null) && (Debug.isOn(strings[1]))) {
				System.out.println(strings[50]);
			  }
			}
			resumingSession = false;
		  }
		}
		if (resumingSession) {
		  session = sess;
		  if ((debug != null)
				  && ((Debug.isOn(strings[1])) || (Debug.isOn(strings[57])))) {
			System.out.println(new StringBuilder(strings[59]).append(session).toString());
		  }
		} else {
		  /*
		   * The cached session can't be resumed; if it was a renegotiation
		   * throw out of it
		   */
		  if (isRenegotiation && (secureRenegotiation == false)) {
			if ((debug != null) && (Debug.isOn(strings[1]))) {
			  System.out.println(strings[36]);
			}
			rejectUnsafeRenegotiation();
		  }
		}
	  }
	} else // sessionIdLength == 0
	{
	  if (isRenegotiation && (secureRenegotiation == false)) {
		if ((debug != null) && (Debug.isOn(strings[1]))) {
		  System.out.println(strings[41]);
		}
		rejectUnsafeRenegotiation();
	  }
	}

	// A new session is refused when new sessions are turned off. Otherwise the curve list and, at
	// TLS 1.2, the signature algorithms are read before a suite is chosen, since selection depends
	// on both.
	if (session == null) {
	  if (!newSessionsEnabled) {
		throw new SSLException(strings[45]);
	  }
	  this.ecCurveInfo = (EllipticCurvesExtension) mesg.extensions.get(ExtensionType.ELLIPTIC_CURVES);

	  // See if the client sent its list of supported algorithms.
	  // Only do this for TLS 1.2
	  if (recordVersion.value == ProtocolVersion.TLS12.value) {
		HelloExtension extension = mesg.extensions.get(ExtensionType.SIGNATURE_ALGORITHMS);
		if (extension != null) {
		  // An entry under the signature_algorithms type that is not a
		  // SignatureAlgorithmsExtension is treated as an I/O error.
		  if (!(extension instanceof SignatureAlgorithmsExtension)) {
			throw new IOException(strings[48]);
		  }

		  SignatureAlgorithmsExtension sigAlgsExtension = (SignatureAlgorithmsExtension) extension;
		  this.peerSignatureAlgorithms =
				  SignatureAndHashAlgorithm.toList(sigAlgsExtension.getAlgorithms());

		  // Remove all the entries we don't have the capability to use
		  this.peerSignatureAlgorithms =
				  JsseUtil.filterSupported(this.peerSignatureAlgorithms);
		}
	  }

	  // Suite selection and session creation move to a SessionTask. engineState 2 lets
	  // produceHandshakeData write the flight once that task is done.
	  if (delegateTasks) {
		// Cipher suite selection runs as a delegated task.
		SessionTask sessionTask =
				new SessionTask(mesg, serverHello, recordVersion);
		tasks.put(strings[23],
				sessionTask);
		engineState = 2;
		if (Debug.isOn(strings[8])) {
		  Debug.println(Debug.out, strings[54]);
		}
		return;
	  }

	  // On the direct path, choosing a suite also sets the certificate, keys and agreements. The
	  // new session is told which server private key was chosen.
	  selectCipherSuite(mesg, recordVersion);
	  Collection sigAlgs =
			  SignatureAndHashAlgorithm.fromList(this.peerSignatureAlgorithms);
	  session = new SSLSessionImpl(protocolVersion, cipherSuite, sigAlgs, sslContext.getSecureRandom(), conn.getPeerHost(), conn.getPeerPort());
	  session.setLocalPrivateKey(serverPrivateKey);
	}

	// The ServerHello takes the negotiated suite, plus the ID and compression method of the new or
	// resumed session.
	serverHello.cipherSuite = cipherSuite;
	serverHello.sessionId = session.getId();
	serverHello.compressionMethod = session.getCompression();
	if ((debug != null) && (Debug.isOn(strings[1]))) {
	  serverHello.print(System.out);
	  System.out.println(new StringBuilder(strings[27]).append(session.getSuite()).toString());
	}

	serverHello.write(output);

	// A resumed session reuses its master secret. Connection keys are computed directly, or
	// through a ConnectionKeyTask with engineState 3, and the server sends its Finished before the
	// client does.
	if (resumingSession) {
	  if (delegateTasks) {
		Handshaker.ConnectionKeyTask computer =
				new Handshaker.ConnectionKeyTask(
						session.getMasterSecret());
		tasks.put(strings[29],
				computer);
		engineState = 3;
		if (Debug.isOn(strings[8])) {
		  Debug.println(Debug.out, strings[53]);
		}
		return;
	  }
	  calculateConnectionKeys(session.getMasterSecret());
	  sendFinished(false);
	  return;
	}

	// Anonymous exchanges must have no certificate and all others must have one. A mismatch means
	// suite selection left the fields out of step.
	if ((keyExchangeType == CipherSuite.KeyExchange.K_DH_ANON) ||
			(keyExchangeType == CipherSuite.KeyExchange.K_ECDH_ANON) ) {
	  // anonymous protocols, send no certificates
	  if (serverCertChain != null) {
		throw new RuntimeException(strings[28]);
	  }
	} else {
	  if (serverCertChain == null) {
		// This should not happen
		throw new RuntimeException(strings[26]);
	  }
	  HandshakeMessage.CertificateMsg certificateMessage =
			  new HandshakeMessage.CertificateMsg(serverCertChain);
	  session.setLocalCertificates(serverCertChain);
	  if ((debug != null) && (Debug.isOn(strings[1]))) {
		certificateMessage.print(System.out);
	  }
	  certificateMessage.write(output);
	}

	HandshakeMessage.ServerKeyExchange serverKeyExchange = null;

	// The ServerKeyExchange depends on the exchange: RSA sends one only with an ephemeral key, DHE
	// and ECDHE always send a signed one, DH_anon sends an unsigned one, and static ECDH sends
	// none.
	switch (keyExchangeType) {
	case K_RSA:
	  if (usingEphemeralRsa == false) {
		break;
	  }
	  try {
		serverKeyExchange =
				new HandshakeMessage.RSAServerKeyExchange(ephemeralPublicKey,
						serverPrivateKey, clientRandom, serverRandom, sslContext.getSecureRandom());
		// From here on the RSA pre-master secret is recovered with the ephemeral key, not the
		// certificate key.
		serverPrivateKey = ephemeralPrivateKey;
	  } catch (GeneralSecurityException e) {
		throwSSLException(strings[31], e);
	  }
	  break;
	case K_RSA_EXPORT:
	  // RSA_EXPORT skips the message only when no ephemeral key is in use and the certificate key
	  // is at most 512 bits. Example: a 1024-bit certificate key leads to the ephemeral key
	  // exchange.
	  if ((usingEphemeralRsa == false)
			  && (JsseUtil
					  .getKeySize(serverCertChain[0]
							  .getPublicKey()) <= 512)) {
		break;
	  }
	  try {
		serverKeyExchange =
				new HandshakeMessage.RSAServerKeyExchange(ephemeralPublicKey,
						serverPrivateKey, clientRandom, serverRandom, sslContext.getSecureRandom());
		serverPrivateKey = ephemeralPrivateKey;
	  } catch (GeneralSecurityException e) {
		throwSSLException(strings[31], e);
	  }
	  break;
	case K_DHE_DSS:
	case K_DHE_RSA:
	  try {
		// At TLS 1.2 the signature algorithm name is passed straight to the V12 message. Earlier
		// versions first map it to a SignatureAndHashAlgorithm.
		if (protocolVersion.value == ProtocolVersion.TLS12.value) {
		  String algorithm = null;
		  // The signing algorithm comes from the leaf certificate's signature algorithm name.
		  // Without a certificate it comes from the first entry of the peer list, and a missing
		  // list is an I/O error.
		  if (serverCertChain != null) {
			if ((debug != null) && (Debug.isOn(strings[1]))) {
			  debug.println(strings[17]);
			}
			algorithm = serverCertChain[0].getSigAlgName();
		  } else {
			if ((debug != null) && (Debug.isOn(strings[1]))) {
			  debug.println(strings[18]);
			}
			if (peerSignatureAlgorithms == null) {
			  throw new IOException(strings[19]);
			}
			byte[] sigAlgEntry =
					peerSignatureAlgorithms.entries().iterator()
							.next();
			algorithm = AlgorithmList.toSigAlgName(sigAlgEntry);
		  }

		  if ((debug != null)
				  && (Debug.isOn(strings[1]))) {
			debug.println(new StringBuilder(strings[20]).append(algorithm).toString());
		  }

		  serverKeyExchange =
				  new DHServerKeyExchangeV12(dhKeyAgreement,
						  serverPrivateKey,
						  clientRandom.randomBytes,
						  serverRandom.randomBytes,
						  sslContext.getSecureRandom(), algorithm);
		} else {

		  String algorithm = null;
		  if (serverCertChain != null) {
			if ((debug != null) && (Debug.isOn(strings[1]))) {
			  debug.println(strings[17]);
			}
			algorithm = serverCertChain[0].getSigAlgName();
		  } else {
			if ((debug != null) && (Debug.isOn(strings[1]))) {
			  debug.println(strings[18]);
			}
			if (peerSignatureAlgorithms == null) {
			  throw new IOException(strings[19]);
			}
			byte[] sigAlgEntry =
					peerSignatureAlgorithms.entries().iterator()
							.next();
			algorithm = AlgorithmList.toSigAlgName(sigAlgEntry);
		  }
		  SignatureAndHashAlgorithm sigHashAlg =
				  SignatureAlgorithms
						  .forSigAlgName(algorithm);
		  serverKeyExchange =
				  new HandshakeMessage.DHServerKeyExchange(dhKeyAgreement,
						  serverPrivateKey,
						  clientRandom.randomBytes,
						  serverRandom.randomBytes,
						  sslContext.getSecureRandom(), sigHashAlg,
						  protocolVersion);
		}
	  } catch (GeneralSecurityException e) {
		throwSSLException(strings[22], e);
	  }
	  break;
	case K_DH_ANON:
	  serverKeyExchange =
			  new HandshakeMessage.DHServerKeyExchange(dhKeyAgreement, protocolVersion);
	  break;
	case K_ECDH_ECDSA:
	case K_ECDH_RSA:
	  // Static ECDH uses the key inside the certificate, so no ServerKeyExchange follows.
	  break;
	case K_ECDHE_ECDSA:
	case K_ECDHE_RSA:
	  // Below TLS 1.2 the ECDHE suites fall through to the ECDHServerKeyExchange path shared with
	  // ECDH_anon.
	  if (protocolVersion.value == ProtocolVersion.TLS12.value) {
		try {
		  String algorithm = null;
		  if (serverCertChain != null) {
			if ((debug != null) && (Debug.isOn(strings[1]))) {
			  debug.println(strings[17]);
			}
			algorithm = serverCertChain[0].getSigAlgName();
		  } else {
			if ((debug != null) && (Debug.isOn(strings[1]))) {
			  debug.println(strings[18]);
			}
			if (peerSignatureAlgorithms == null) {
			  throw new IOException(strings[19]);
			}
			byte[] sigAlgEntry =
					peerSignatureAlgorithms.entries().iterator()
							.next();
			algorithm = AlgorithmList.toSigAlgName(sigAlgEntry);
		  }

		  if ((debug != null)
				  && (Debug.isOn(strings[1]))) {
			debug.println(new StringBuilder(strings[20]).append(algorithm).toString());
		  }

		  serverKeyExchange =
				  new ECDHServerKeyExchangeV12(ecdhKeyAgreement,
						  serverPrivateKey,
						  clientRandom.randomBytes,
						  serverRandom.randomBytes,
						  sslContext.getSecureRandom(), algorithm);
		} catch (GeneralSecurityException e) {
		  throwSSLException(strings[51], e);
		}
		break;
	  }
	  // INTENTIONAL FALLTHROUGH
	case K_ECDH_ANON:
	  try {
		String algorithm = null;
		if (serverCertChain != null) {
		  if ((debug != null) && (Debug.isOn(strings[1]))) {
			debug.println(strings[17]);
		  }
		  algorithm = serverCertChain[0].getSigAlgName();
		} else {
		  if ((debug != null) && (Debug.isOn(strings[1]))) {
			debug.println(strings[18]);
		  }
		  if (peerSignatureAlgorithms == null) {
			throw new IOException(strings[19]);
		  }
		  byte[] sigAlgEntry =
				  peerSignatureAlgorithms.entries().iterator().next();
		  algorithm = AlgorithmList.toSigAlgName(sigAlgEntry);
		}
		SignatureAndHashAlgorithm sigHashAlg =
				SignatureAlgorithms
						.forSigAlgName(algorithm);
		serverKeyExchange =
				new HandshakeMessage.ECDHServerKeyExchange(ecdhKeyAgreement,
						serverPrivateKey, clientRandom.randomBytes, serverRandom.randomBytes,
						sslContext.getSecureRandom(), sigHashAlg, protocolVersion);
	  } catch (GeneralSecurityException e) {
		throwSSLException(strings[51], e);
	  }
	  break;
	default:
	  throw new RuntimeException(new StringBuilder(strings[24]).append(keyExchangeType).toString());
	}

	if (serverKeyExchange != null) {
	  if ((debug != null) && (Debug.isOn(strings[1]))) {
		serverKeyExchange.print(System.out);
	  }
	  serverKeyExchange.write(output);
	}

	// A CertificateRequest is sent only when client authentication is on and the suite is not
	// anonymous. It lists the trust manager's accepted issuers and the client's filtered signature
	// algorithms.
	if (clientAuthMode != 0) {
	  if ((keyExchangeType != CipherSuite.KeyExchange.K_DH_ANON) && (keyExchangeType != CipherSuite.KeyExchange.K_ECDH_ANON)) {
		X509TrustManager tm = sslContext.getX509TrustManager();
		X509Certificate[] issuers = tm.getAcceptedIssuers();
		Collection sigAlgs =
				SignatureAndHashAlgorithm.fromList(peerSignatureAlgorithms);
		HandshakeMessage.CertificateRequest cr =
				new HandshakeMessage.CertificateRequest(issuers, keyExchangeType, sigAlgs, protocolVersion);
		if ((debug != null) && (Debug.isOn(strings[1]))) {
		  cr.print(System.out);
		}
		cr.write(output);
	  }
	}

	HandshakeMessage.ServerHelloDone helloDone = new HandshakeMessage.ServerHelloDone();
	if ((debug != null) && (Debug.isOn(strings[1]))) {
	  helloDone.print(System.out);
	}
	helloDone.write(output);

	// Flushing ends the server flight. The handshake then waits for client messages through
	// handleMessage.
	output.flush();
  }

  /**
   * Walks the client's suites in the client's order, and the first one that tryCipherSuite accepts
   * wins. Pass 0 allows every exchange and prepares its keys. Pass 1 retries only RSA, RSA_EXPORT
   * with a generated RSA pair, and DH_anon. Example: if no offered DHE or ECDHE suite had a usable
   * certificate in pass 0, pass 1 can still accept an RSA suite whose certificate exists.
   */
  private void selectCipherSuite(HandshakeMessage.ClientHello mesg,
		  ProtocolVersion recordVersion)
			  throws IOException {
	/*
	 * Choose cipher suite from among those supported by client. The first
	 * pass generates key pairs, the second one only tries RSA and DH_anon.
	 */
	boolean suiteFound = false;
	int pass = 0;
	while (pass <= 1) // Two pass over the cipherSuite list
	{
	  Iterator suiteIterator =
			  mesg.cipherSuites.iterator();
	  while (suiteIterator.hasNext()) {
		CipherSuite suite =
				(CipherSuite) suiteIterator.next();
		// Suites not supported at the record version are skipped without any key work.
		if (isSuiteSupported(suite, recordVersion) == false) {
		  continue;
		}
		// anonymous suites can't satisfy required client authentication
		if (clientAuthMode == 2) {
		  if ((suite.keyExchange == CipherSuite.KeyExchange.K_DH_ANON) || (suite.keyExchange == CipherSuite.KeyExchange.K_ECDH_ANON)) {
			continue;
		  }
		}
		if (tryCipherSuite(suite, pass == 0, recordVersion)) {
		  suiteFound = true;
		  break;
		}
	  }
	  if (suiteFound == false) {
		pass++;
	  } else {
		break;
	  }

	}

	// Neither pass found a suite, so the handshake ends with a fatal alert.
	if (suiteFound == false) // no cipher suite matched !
	{
	  conn.fatal((byte) 40,
			  strings[72]);
	}
  }

  /**
   * Returns true, and sets the suite, only once the certificate, private key and key agreement it
   * needs are in place. A false return leaves those fields cleared for the next suite. While
   * resuming it returns true without touching anything.
   */
  boolean tryCipherSuite(CipherSuite suite,
		  boolean generateKeyPairs,
		  ProtocolVersion negotiatedProtocol) throws IOException {
	if ((debug != null) && (Debug.isOn(strings[1]))) {
	  debug.println(strings[69]);
	}
	if (resumingSession) {
	  /*
	   * cipher suite already set; don't reset it.
	   */
	  return true;
	}
	if (suite.isAvailable() == false) {
	  /*
	   * make sure requested suite is enabled
	   */
	  return false;
	}
	CipherSuite.KeyExchange keyExchange = suite.keyExchange;

	// set to null if these calls fail
	serverPrivateKey = null;
	serverCertChain = null;
	dhKeyAgreement = null;
	ephemeralPrivateKey = null;
	ephemeralPublicKey = null;

	// Pass 0: each exchange checks its key type against the TLS 1.2 peer list, picks a certificate
	// for its authentication type, and prepares its ephemeral or static keys.
	if (generateKeyPairs) {
	  if ((debug != null) && (Debug.isOn(strings[1]))) {
		debug.println(strings[67]);
	  }
	  switch (keyExchange) {
	  case K_RSA:
	  case K_RSA_EXPORT:
	  case K_DHE_RSA:
	  case K_ECDHE_RSA:
		if (checkSignatureKeyType(negotiatedProtocol, (byte) 1) == false) {
		  return false;
		}

		if (chooseServerCertificate(strings[65])
				== false) {
		  return false;
		}

		// An RSA_EXPORT certificate key over 512 bits needs an ephemeral pair. A RuntimeException
		// while reading the key size rejects the suite.
		if (keyExchange == CipherSuite.KeyExchange.K_RSA_EXPORT) {
		  try {
			if (JsseUtil
					.getKeySize(serverCertChain[0]
							.getPublicKey()) > 512) {
			  // key too large for export, need ephemeral key
			  if (generateKeyPair(suite.exportable) == false) {
				return false;
			  }
			}
		  } catch (RuntimeException ex) {
			return false;
		  }
		} else if (keyExchange == CipherSuite.KeyExchange.K_DHE_RSA) {
		  // Generate Ephemeral key.
		  initEphemeralDh(suite.exportable); // this method can not fail
		} else if (keyExchange == CipherSuite.KeyExchange.K_ECDHE_RSA) {
		  if (initEcdheKey() == false) {
			return false;
		  }
		}
		// At TLS 1.2 without a client list, a single-entry default list is installed so that later
		// signing and the CertificateRequest have an algorithm.
		if (negotiatedProtocol.value == ProtocolVersion.TLS12.value) {
		  if (peerSignatureAlgorithms == null) {
			peerSignatureAlgorithms =
					new AlgorithmList(new int[] {
							513
					});
		  }
		}
		break;
	  case K_DHE_DSS:
		if (checkSignatureKeyType(negotiatedProtocol,
				(byte) 2) == false) {
		  return false;
		}
		if (chooseServerCertificate(strings[71])
				== false) {
		  return false;
		}
		initEphemeralDh(suite.exportable);
		if (negotiatedProtocol.value == ProtocolVersion.TLS12.value) {
		  if (peerSignatureAlgorithms == null) {
			peerSignatureAlgorithms =
					new AlgorithmList(new int[] {
							514
					});
		  }
		}
		break;
	  // DH_anon needs no certificate, only a new ephemeral agreement.
	  case K_DH_ANON:
		initEphemeralDh(suite.exportable);
		break;
	  case K_ECDH_ECDSA:
		if (checkSignatureKeyType(negotiatedProtocol, (byte) 3) == false) {
		  return false;
		}

		if (chooseServerCertificate(strings[70]) == false) {
		  return false;
		}
		// Static ECDH builds its agreement from the chosen certificate's key pair, so it must
		// follow chooseServerCertificate.
		initStaticEcdhKey();
		if (negotiatedProtocol.value == ProtocolVersion.TLS12.value) {
		  if (peerSignatureAlgorithms == null) {
			peerSignatureAlgorithms =
					new AlgorithmList(new int[] {
							515
					});
		  }
		}
		break;
	  case K_ECDH_RSA:
		if (checkSignatureKeyType(negotiatedProtocol, (byte) 1) == false) {
		  return false;
		}
		if (chooseServerCertificate(strings[68])
				== false) {
		  return false;
		}

		initStaticEcdhKey();
		if (negotiatedProtocol.value == ProtocolVersion.TLS12.value) {
		  if (peerSignatureAlgorithms == null) {
			peerSignatureAlgorithms =
					new AlgorithmList(new int[] {
							513
					});
		  }
		}
		break;
	  case K_ECDHE_ECDSA:
		if (checkSignatureKeyType(negotiatedProtocol,
				(byte) 3) == false) {
		  return false;
		}
		if (chooseServerCertificate(strings[70]) == false) {
		  return false;
		}
		if (initEcdheKey() == false) {
		  return false;
		}
		if (negotiatedProtocol.value == ProtocolVersion.TLS12.value) {
		  if (peerSignatureAlgorithms == null) {
			peerSignatureAlgorithms =
					new AlgorithmList(new int[] {
							515
					});
		  }
		}
		break;
	  // ECDH_anon needs only an ephemeral curve key, and fails if no advertised curve is
	  // supported.
	  case K_ECDH_ANON:
		if (initEcdheKey() == false) {
		  return false;
		}
		break;
	  default:
		throw new RuntimeException(new StringBuilder(strings[66]).append(suite).toString());
	  }
	} else {
	  // Pass 1 accepts only RSA, RSA_EXPORT and DH_anon. RSA suites get a newly generated RSA pair
	  // and set usingEphemeralRsa, so the flight includes an RSA ServerKeyExchange.
	  if ((keyExchange != CipherSuite.KeyExchange.K_RSA)
			  && (keyExchange != CipherSuite.KeyExchange.K_RSA_EXPORT)
			  && (keyExchange != CipherSuite.KeyExchange.K_DH_ANON)) {
		return false;
	  }

	  if (keyExchange == CipherSuite.KeyExchange.K_DH_ANON) {
		initEphemeralDh(suite.exportable);
	  } else {
		if (chooseServerCertificate(strings[65])
				== false) {
		  return false;
		}

		if (generateKeyPair(suite.exportable) == false) {
		  return false;
		}
		usingEphemeralRsa = true;
	  }
	}

	// set the suite once generateKeyPair/initXXX has succeeded
	setCipherSuite(suite);
	return true;
  }

  // return true if key pair is generated correctly, false otherwise
  private boolean generateKeyPair(boolean export) {
	KeyPair keyPair =
			sslContext.getEphemeralKeyManager().getRSAKeyPair(export, sslContext.getSecureRandom());
	if (keyPair == null) {
	  return false;
	}
	ephemeralPublicKey = keyPair.getPublic();
	ephemeralPrivateKey = keyPair.getPrivate();
	return true;
  }

  /**
   * Restricts anything only at TLS 1.2. There the key type byte (1 from the RSA suites, 2 from
   * DHE_DSS, 3 from the ECDSA suites) must be supported by the peer list if one exists, or else by
   * the locally supported algorithms. Every other version passes.
   */
  private boolean checkSignatureKeyType(ProtocolVersion negotiatedProtocol,
		  byte keyType) {
	// Only do this for TLS 1.2
	if (negotiatedProtocol.value == ProtocolVersion.TLS12.value) {
	  if (debug != null && Debug.isOn(strings[1])) {
		debug.println(strings[63]);
	  }
	  if (peerSignatureAlgorithms != null) {
		if (debug != null && Debug.isOn(strings[1])) {
		  debug.println(strings[62]);
		}

		if (peerSignatureAlgorithms.supportsKeyType(keyType)) {
		  if (debug != null && Debug.isOn(strings[1])) {
			debug.println(new StringBuilder(strings[61]).append(keyType).toString());
		  }
		  return true;
		}
		return false;
	  }
	  if (debug != null && Debug.isOn(strings[1])) {
		debug.println(strings[64]);
	  }

	  if (JsseUtil.getSupportedAlgorithms().supportsKeyType(keyType) == false) {
		return false;
	  }
	  return true;
	}
	return true;
  }

  /**
   * Each call builds a new agreement from the context's random source. The first argument is true
   * for suites that are not exportable.
   */
  private void initEphemeralDh(boolean export) {
	dhKeyAgreement =
			new DHKeyAgreement( !(export), sslContext.getSecureRandom() );
  }

  /**
   * Picks the first curve, in the client's order, that is supported locally. If the client listed
   * curves but none is supported, the suite is refused. Without the extension, the first default
   * curve is used.
   */
  private boolean initEcdheKey() {
	int chosenCurveId = -1;
	if (this.ecCurveInfo != null) {
	  /*
	   * Find the first curve that we can support from the set advertised
	   */
	  for (int curveId : ecCurveInfo.curveIds()) {
		if (EllipticCurvesExtension.isSupported(curveId) == true) {
		  chosenCurveId = curveId;
		  break;
		}
	  }
	  if (chosenCurveId < 0) {
		return false;
	  }
	} else {
	  chosenCurveId = EllipticCurvesExtension.DEFAULT.curveIds()[0];
	}
	String curveName = EllipticCurvesExtension.getCurveName(chosenCurveId);

	ecdhKeyAgreement =
			new ECDHKeyAgreement(curveName,
					sslContext.getSecureRandom());
	return true;
  }

  private void initStaticEcdhKey() {
	// Key agreement with the certificate's static key.
	ecdhKeyAgreement =
			new ECDHKeyAgreement(serverPrivateKey, serverCertChain[0].getPublicKey());
  }

  /**
   * Asks the key manager for an alias for authType, with no issuer list and no socket. It then
   * needs a private key, a non-empty chain, and both keys reporting the expected algorithm. The
   * chain and key fields are set only when every check passes.
   */
  private boolean chooseServerCertificate(String authType) {
	X509ExtendedKeyManager km = sslContext.getX509KeyManager();
	String alias = km.chooseServerAlias(authType, null, null);
	if (alias == null) {
	  return false;
	}
	PrivateKey privKey = km.getPrivateKey(alias);
	if (privKey == null) {
	  return false;
	}
	X509Certificate[] certChain = km.getCertificateChain(alias);
	if (certChain == null || certChain.length == 0 ) {
	  // There should be at least one certificate in the chain
	  return false;
	}

	String algorithm = authType.split("")[0];

	PublicKey publicKey = certChain[0].getPublicKey();
	if (privKey.getAlgorithm().equals(algorithm) == false
			|| publicKey.getAlgorithm().equals(algorithm) == false) {
	  return false;
	}

	// For this algorithm the leaf key must be an ECPublicKey whose curve is supported locally and,
	// when the client sent a curve list, is in that list.
	if (algorithm.equals(strings[32])) {
	  if (publicKey instanceof ECPublicKey == false) {
		return false;
	  }
	  ECPublicKey ecPublicKey = (ECPublicKey) publicKey;
	  ECParameterSpec ecParams = ecPublicKey.getParams();
	  int curveId = EllipticCurvesExtension.getCurveIndex(ecParams);
	  if (EllipticCurvesExtension.isSupported(curveId) == false) {
		// The curve is unsupported
		return false;
	  }
	  // The certificate's curve must be one the client advertised
	  if (ecCurveInfo != null && ecCurveInfo.contains(curveId) == false) {
		return false;
	  }
	}

	serverPrivateKey = privKey;
	serverCertChain = certChain;
	return true;
  }

  /*
   * Returns the pre-master secret from the client's key exchange.
   */
  private SecretKey getDhPreMasterSecret(
		  DHClientKeyExchange ckem)
			  throws IOException {
	if ((debug != null) && (Debug.isOn(strings[1]))) {
	  ckem.print(System.out);
	}

	// Combines the client's DH public value with the server's DH agreement to give the pre-master
	// secret.
	return dhKeyAgreement
			.getAgreedSecret(ckem.getClientPublicKey(), false);
  }

  /*
   * Returns the pre-master secret from the client's key exchange.
   */
  private SecretKey getEcdhPreMasterSecret(
		  ECDHClientKeyExchange ckem)
			  throws IOException {
	if ((debug != null) && (Debug.isOn(strings[1]))) {
	  ckem.print(System.out);
	}

	// Combines the client's EC public point with the server's ephemeral or static EC agreement.
	return ecdhKeyAgreement.getAgreedSecret(ckem.getClientPublicKey());
  }

  /*
   * Verify the signature of a certificate verify message.
   */
  private void handleCertificateVerify(HandshakeMessage.CertificateVerify mesg)
	  throws IOException {
	if ((debug != null) && (Debug.isOn(strings[1]))) {
	  mesg.print(System.out);
	}

	PublicKey publicKey = null;
	try {
	  publicKey =
			  session
					  .getPeerCertificates()[0]
							  .getPublicKey();
	  if (!delegateTasks) {
		if (
				mesg.verify(protocolVersion, handshakeHash, publicKey,
						session.getMasterSecret()) == false) {
		  conn.fatal(
				  (byte) 42,
				  strings[9]);
		}
	  } else if ((tasks.get(strings[10]) != null) && (((ChangeCipherTask) tasks
			  .get(strings[10])).getStatus() == 0)) {
		/*
		 * The keys aren't computed yet: defer the verification.
		 */
		ClientCertVerifier ccv =
				new ClientCertVerifier(mesg, handshakeHash,
						publicKey);
		pendingVerifiers.put(strings[7], ccv);
		if (Debug.isOn(strings[8])) {
		  Debug.println(
				  Debug.out,
				  strings[12]);
		}
	  } else {
		if (
				mesg.verify(protocolVersion, handshakeHash, publicKey,
						session.getMasterSecret()) == false) {
		  conn.fatal(
				  (byte) 42,
				  strings[9]);
		}
	  }
	} catch (GeneralSecurityException e) {
	  conn.fatalWithCause(
			  (byte) 42,
			  strings[11], e);
	}

	needClientVerify = false;
  }

  /**
   * Validates the client Finished and, in a full handshake, answers with the server Finished and
   * caches the session. With delegated tasks it only sets engineState and leaves the reply to
   * produceHandshakeData.
   */
  private void handleFinished(HandshakeMessage.Finished mesg)
	  throws IOException {
	if ((debug != null) && (Debug.isOn(strings[1]))) {
	  mesg.print(System.out);
	}

	// Under mode 2, getPeerPrincipal throws SSLPeerUnverifiedException when no verified client
	// certificate exists, which ends the handshake, just as the resumption check relies on.
	if (clientAuthMode == 2) {
	  session
			  .getPeerPrincipal();
	}

	if (needClientVerify) {
	  // this means got client cert but didn't verify
	  conn.fatal((byte) 40,
			  strings[92]);
	}

	// With the master secret present, the client Finished is checked against the handshake hash
	// (role 1 here, 2 when the server builds its own). Its verify data is kept for renegotiation
	// info before a failure is acted on.
	if (session.getMasterSecret() != null) {
	  boolean result = true;
	  if (protocolVersion.value != ProtocolVersion.TLS12.value) {
		result =
				mesg
						.isValid(handshakeHash, 1,
								session.getMasterSecret());
	  } else {

		String server_label =
				this.cipherSuite.prfAlg.name;
		result =
				mesg
						.isValid(handshakeHash, 1,
								session.getMasterSecret());

	  }

	  conn
			  .setClientVerifyData(mesg.getVerifyData());
	  if (result == false) {
		conn.fatal((byte) 40,
				strings[14]);
	  }

	  // Resumed handshakes are finished here (state 20), since the server already sent Finished.
	  // Full handshakes go to state 19 so that produceHandshakeData sends the server Finished.
	  if (delegateTasks) {
		if (resumingSession) {
		  engineState = 20;
		  session.setLastAccessedTime(System.currentTimeMillis());
		} else {
		  engineState = 19;
		}

		return;
	  }
	} else {
	  // the keys are not computed yet
	  if (delegateTasks) {
		FinishedVerifier verifier = new FinishedVerifier(mesg);
		pendingVerifiers.put(strings[16], verifier);

		// Advance handshake state.
		engineState = 19;

		if (Debug.isOn(strings[8])) {
		  Debug.println(Debug.out,
				  strings[93]);
		}
		return;
	  }
	  conn.fatal(
			  (byte) 40,
			  strings[14]);
	}

	// In a full handshake the server Finished follows the client's. The client Finished is
	// therefore hashed first, and the server's hash covers it.
	if (resumingSession == false) {
	  input.digestNow();
	  sendFinished(true);
	}
	session.setLastAccessedTime(System.currentTimeMillis());

	// Only newly created rejoinable sessions go into the server cache. Resumed ones are already
	// there.
	if (resumingSession == false && session.isRejoinable()) {
	  ((SSLSessionContextImpl) sslContext.engineGetServerSessionContext())
			  .cacheSession(session);
	  if ((debug != null) && (Debug.isOn(strings[57]))) {
		System.out.println(new StringBuilder(strings[25]).append(session).toString());
	  }
	} else {
	  if ((debug != null) && (resumingSession == false)
			  && (Debug.isOn(strings[57]))) {
		System.out.println(new StringBuilder(strings[21]).append(session).toString());
	  }
	}

  }

  /**
   * Flushes pending handshake output, builds the server Finished from the handshake hash and
   * master secret, and keeps its verify data for renegotiation info. It then sends
   * ChangeCipherSpec and Finished. updateState true moves handshakeState to Finished.
   */
  private void sendFinished(boolean updateState) throws IOException {
	output.flush();
	HandshakeMessage.Finished mesg = null;
	if (this.protocolVersion.value != ProtocolVersion.TLS12.value) {
	  mesg =
			  new HandshakeMessage.Finished(this.protocolVersion,
					  handshakeHash, 2, session.getMasterSecret(), cipherSuite);
	} else {
	  String server_label =
			  this.cipherSuite.prfAlg.name;
	  mesg =
			  new HandshakeMessage.Finished(this.protocolVersion,
					  handshakeHash, 2, session.getMasterSecret(), cipherSuite);
	}

	conn
			.setServerVerifyData(mesg.getVerifyData());
	// digest now include server finished msg
	sendChangeCipherAndFinish(mesg, updateState);
	if (updateState) {
	  handshakeState = 20;
	}
  }

  /**
   * The server starts a renegotiation by sending a HelloRequest.
   */
  @Override
  HandshakeMessage getKickstartMessage() {
	return new HandshakeMessage.HelloRequest();
  }

  /**
   * The only alert tolerated is description 41 under client-auth mode 1. Every other alert is
   * raised as an SSLProtocolException that carries the alert's description text.
   */
  @Override
  void checkAlert(byte alertDescription)
	  throws SSLProtocolException {
	String message = Alerts.alertDescription(alertDescription);
	if ((debug != null) && (Debug.isOn(strings[1]))) {
	  System.out.println(new StringBuilder(strings[33]).append(message).toString());
	}
	if ((alertDescription != 41)
			|| (clientAuthMode != 1)) {
	  throw new SSLProtocolException(new StringBuilder(strings[34]).append(message).toString());
	}
  }

  /**
   * The pre-master secret is read from the message, which was built with serverPrivateKey in
   * handleMessage.
   */
  private SecretKey getRsaPreMasterSecret(RSAClientKeyExchange mesg)
	  throws IOException {
	if ((debug != null) && (Debug.isOn(strings[1]))) {
	  mesg.print(System.out);
	}
	return mesg.preMaster;
  }

  /**
   * An empty chain is accepted only under mode 1, and then a renegotiation fails if the first
   * handshake had a certificate. A non-empty chain has its leaf digest stored on the first
   * handshake and compared on renegotiation when compareRenegotiatedCerts is set. It is then
   * trust-checked, directly or through CertificateChecker.
   */
  private void handleClientCertificate(HandshakeMessage.CertificateMsg mesg)
	  throws IOException {
	if ((debug != null) && (Debug.isOn(strings[1]))) {
	  mesg.print(System.out);
	}

	X509Certificate[] peerCerts = mesg.getCertificateChain();
	if (peerCerts.length == 0) {
	  // an empty chain is accepted only when authentication is optional
	  if (clientAuthMode == 1) {
		if (compareRenegotiatedCerts) {
		  if (isRenegotiation) {
			if (conn.getClientCertDigest() != null) {
			  conn.fatal((byte) 40, strings[90]);
			}
		  } else {
			conn.setClientCertDigest(null);
		  }
		}
		return;
	  }
	  conn.fatal((byte) 40, strings[89]);
	}

	// a renegotiation must present the same client certificate as before
	if (compareRenegotiatedCerts) {
	  // Compares the digest of the encoded leaf only, with MessageDigest.isEqual. An encoding
	  // failure is fatal.
	  MessageDigest digest = JsseUtil.getCertDigest();
	  byte[] certDigest = null;
	  try {
		certDigest = digest.digest(peerCerts[0].getEncoded());
	  } catch (CertificateEncodingException e) {
		conn.fatal((byte) 40, strings[87]);
	  }
	  if (isRenegotiation) {
		if (conn.getClientCertDigest() == null
				|| !MessageDigest.isEqual(conn.getClientCertDigest(), certDigest)) {
		  conn.fatal((byte) 40, strings[85]);
		}
	  } else {
		conn.setClientCertDigest(certDigest);
	  }
	}

	if (delegateTasks) {
	  CertificateChecker checker = new CertificateChecker(peerCerts);
	  tasks.put(strings[83], checker);
	  if (Debug.isOn(strings[8])) {
		Debug.println(Debug.out, strings[82]);
	  }
	} else {
	  X509TrustManager tm = sslContext.getX509TrustManager();
	  try {
		PublicKey publicKey = peerCerts[0].getPublicKey();
		String algorithm = publicKey.getAlgorithm();
		String authType;
		// authType comes from the leaf key: the RSA and DSA key classes, the EC algorithm name, or
		// a fallback label.
		if (publicKey instanceof RSAPublicKey) {
		  authType = strings[65];
		} else if (publicKey instanceof DSAPublicKey) {
		  authType = strings[71];
		} else if (algorithm.equals(strings[32])) {
		  authType = strings[32];
		} else {
		  authType = strings[81];
		}
		String identityAlgorithm = conn.getIdentificationAlgorithm();
		// An ExtendedTrustManager also receives the host name and identification algorithm. A
		// plain X509TrustManager cannot do host identification, so a configured algorithm makes
		// the check throw. Both receive a cloned chain.
		if (tm instanceof ExtendedTrustManager) {
		  ((ExtendedTrustManager) tm)
				  .checkClientTrustedForHost(peerCerts != null ? peerCerts.clone() : null, authType,
						  conn.getHostName(), identityAlgorithm);
		} else {
		  if (identityAlgorithm != null) {
			throw new RuntimeException(strings[91]);
		  }
		  tm.checkClientTrusted(peerCerts != null ? peerCerts.clone()
				  : peerCerts, authType);
		}
	  } catch (CertificateException e) {
		// The exception message picks the alert: either of two substrings gives 45, a third gives
		// 44, and anything else gives 46.
		String message = e.getMessage();
		if (message != null) {
		  if (message.contains(strings[88]) || message.contains(strings[86])) {
			conn.fatalException((byte) 45, e);
		  }
		  if (message.contains(strings[84])) {
			conn.fatalException((byte) 44, e);
		  }
		}
		conn.fatalException((byte) 46, e);
	  }
	}
	// Set even when the trust check was only queued, so handleCertificateVerify must still follow.
	needClientVerify = true;
	session.setPeerCertificates(peerCerts);
  }

  /**
   * Continues the server flight where handleClientHello stopped under delegated tasks. A case
   * returns HS_NEED_TASK while its task is pending, and otherwise advances engineState and falls
   * through. State 2 writes ServerHello, 11 the certificate and key exchange, and 12 the
   * CertificateRequest and ServerHelloDone, then waits in 14. States 3 and 18 send the server
   * Finished once keys exist, and 19 ends a full handshake.
   */
  @Override
  ProtoSSLEngineResult.Status produceHandshakeData()
	  throws IOException {
	// The state to return
	ProtoSSLEngineResult.Status status = null;

	switch (engineState) {
	case 2: // waiting for the cipher suite selection task
	  if (isTaskDone(strings[23]) == false) {
		return ProtoSSLEngineResult.Status.HS_NEED_TASK;
	  }
	  // Get the ServerHello out of the task
	  HandshakeMessage.ServerHello serverHello =
			  ((SessionTask) tasks
					  .get(strings[23])).getServerHello();
	  // The suite and session come from the finished SessionTask, and the ServerHello is the
	  // object handed to it in handleClientHello.
	  serverHello.cipherSuite = cipherSuite;
	  serverHello.sessionId = session.getId();
	  serverHello.compressionMethod = session.getCompression();
	  if (Debug.isOn(strings[8])) {
		serverHello.print(System.out);
		Debug
				.println(
						Debug.out,
						new StringBuilder(strings[27])
						.append(session.getSuite()).toString());
	  }

	  serverHello.write(output);
	  engineState = 11;
	  // INTENTIONAL FALLTHROUGH

	case 11: // certificate and key exchange
	  // The same certificate pairing rule as the direct path: non-anonymous suites must have a
	  // chain, anonymous ones must not.
	  if ((keyExchangeType != CipherSuite.KeyExchange.K_DH_ANON) && (keyExchangeType != CipherSuite.KeyExchange.K_ECDH_ANON)) {

		if (serverCertChain == null) {
		  // This should not happen
		  throw new RuntimeException(strings[26]);
		}
		HandshakeMessage.CertificateMsg certificateMessage =
				new HandshakeMessage.CertificateMsg(serverCertChain);
		session.setLocalCertificates(serverCertChain);
		if (Debug.isOn(strings[8])) {
		  Debug.print(Debug.out, "");
		  certificateMessage.print(System.out);
		}
		certificateMessage.write(output);
	  } else {
		// anonymous protocols, send no certificates
		if (serverCertChain != null) {
		  throw new RuntimeException(strings[28]);
		}
	  }

	  HandshakeMessage.ServerKeyExchange serverKeyExchange = null;

	  // The same per-exchange rules as handleClientHello. For RSA_EXPORT the key size is the bit
	  // length of the RSA modulus.
	  if (keyExchangeType == CipherSuite.KeyExchange.K_RSA) {
		if (usingEphemeralRsa == true) {
		  try {
			serverKeyExchange =
					new HandshakeMessage.RSAServerKeyExchange(ephemeralPublicKey,
							serverPrivateKey,
							clientRandom,
							serverRandom,
							sslContext.getSecureRandom());
			serverPrivateKey = ephemeralPrivateKey;
		  } catch (GeneralSecurityException e) {
			throwSSLException(strings[31], e);
		  }
		}
	  } else if (keyExchangeType == CipherSuite.KeyExchange.K_RSA_EXPORT) {
		PublicKey publicKey =
				serverCertChain[0].getPublicKey();
		if (usingEphemeralRsa == false
				&& ((RSAPublicKey) publicKey).getModulus().bitLength() <= 512) {
		  serverKeyExchange = null;
		} else {
		  try {
			serverKeyExchange =
					new HandshakeMessage.RSAServerKeyExchange(ephemeralPublicKey,
							serverPrivateKey,
							clientRandom,
							serverRandom,
							sslContext.getSecureRandom());
			serverPrivateKey = ephemeralPrivateKey;
		  } catch (GeneralSecurityException e) {
			throwSSLException(strings[31], e);
		  }
		}
	  } else if ((keyExchangeType == CipherSuite.KeyExchange.K_DHE_DSS)
			  || (keyExchangeType == CipherSuite.KeyExchange.K_DHE_RSA)) {
		try {
		  if (protocolVersion.value == ProtocolVersion.TLS12.value) {
			String algorithm = null;
			if (serverCertChain != null) {
			  if ((debug != null) && (Debug.isOn(strings[1]))) {
				debug.println(strings[17]);
			  }
			  algorithm = serverCertChain[0].getSigAlgName();
			} else {
			  if ((debug != null) && (Debug.isOn(strings[1]))) {
				debug.println(strings[18]);
			  }
			  if (peerSignatureAlgorithms == null) {
				throw new IOException(strings[19]);
			  }
			  byte[] sigAlgEntry =
					  peerSignatureAlgorithms.entries().iterator()
							  .next();
			  algorithm = AlgorithmList.toSigAlgName(sigAlgEntry);
			}

			if ((debug != null) && (Debug.isOn(strings[1]))) {
			  debug.println(new StringBuilder(strings[20]).append(algorithm).toString());
			}

			serverKeyExchange =
					new DHServerKeyExchangeV12(dhKeyAgreement,
							serverPrivateKey,
							clientRandom.randomBytes,
							serverRandom.randomBytes,
							sslContext.getSecureRandom(), algorithm);
		  } else {

			String algorithm = null;
			if (serverCertChain != null) {
			  if ((debug != null) && (Debug.isOn(strings[1]))) {
				debug.println(strings[17]);
			  }
			  algorithm = serverCertChain[0].getSigAlgName();
			} else {
			  if ((debug != null) && (Debug.isOn(strings[1]))) {
				debug.println(strings[18]);
			  }
			  if (peerSignatureAlgorithms == null) {
				throw new IOException(strings[19]);
			  }
			  byte[] sigAlgEntry =
					  peerSignatureAlgorithms.entries().iterator()
							  .next();
			  algorithm = AlgorithmList.toSigAlgName(sigAlgEntry);
			}
			SignatureAndHashAlgorithm sigHashAlg =
					SignatureAlgorithms
							.forSigAlgName(algorithm);
			serverKeyExchange =
					new HandshakeMessage.DHServerKeyExchange(dhKeyAgreement,
							serverPrivateKey,
							clientRandom.randomBytes,
							serverRandom.randomBytes,
							sslContext.getSecureRandom(), sigHashAlg,
							protocolVersion);
		  }
		} catch (GeneralSecurityException e) {
		  throwSSLException(strings[22], e);
		}
	  } else if (keyExchangeType == CipherSuite.KeyExchange.K_DH_ANON) {
		serverKeyExchange =
				new HandshakeMessage.DHServerKeyExchange(dhKeyAgreement, protocolVersion);
	  } else if ((keyExchangeType == CipherSuite.KeyExchange.K_ECDH_ANON) || (keyExchangeType == CipherSuite.KeyExchange.K_ECDHE_ECDSA)
			  || (keyExchangeType == CipherSuite.KeyExchange.K_ECDHE_RSA)) {
		try {
		  // ECDHE and ECDH_anon share one path here at every version. The algorithm comes from the
		  // certificate, or from the first peer entry when there is no certificate.
		  if ((serverCertChain == null) && (peerSignatureAlgorithms == null)) {
			throw new IOException(strings[19]);
		  }
		  String algorithm = (serverCertChain != null) ? serverCertChain[0].getSigAlgName()
				  : AlgorithmList.toSigAlgName(peerSignatureAlgorithms.entries().iterator().next());
		  serverKeyExchange =
				  new HandshakeMessage.ECDHServerKeyExchange(ecdhKeyAgreement, serverPrivateKey, clientRandom.randomBytes, serverRandom.randomBytes, sslContext.getSecureRandom(),
						  SignatureAlgorithms.forSigAlgName(algorithm), protocolVersion);
		} catch (GeneralSecurityException e) {
		  throwSSLException(strings[51], e);
		}
	  } else if ((keyExchangeType == CipherSuite.KeyExchange.K_ECDH_ECDSA)
			  || (keyExchangeType == CipherSuite.KeyExchange.K_ECDH_RSA)) {
		// fixed ECDH keys: no server key exchange
	  } else
		throw new RuntimeException(new StringBuilder(strings[24]).append(keyExchangeType).toString());

	  if (serverKeyExchange != null) {
		if (Debug.isOn(strings[8])) {
		  Debug.print(Debug.out, "");
		  serverKeyExchange.print(System.out);
		}
		serverKeyExchange.write(output);
	  }
	  engineState = 12;
	  // INTENTIONAL FALLTHROUGH

	case 12: // certificate request and server hello done
	  // The CertificateRequest waits for the AcceptedIssuersTask to reach status 1. Unlike the
	  // direct path, it lists every supported signature algorithm, not the client's list.
	  if (clientAuthMode != 0
			  && keyExchangeType != CipherSuite.KeyExchange.K_DH_ANON && keyExchangeType != CipherSuite.KeyExchange.K_ECDH_ANON) {
		// Check if we finished the AcceptedIssuers task
		DelegatedTask task =
				tasks
						.get(strings[30]);
		if (task.getStatus() != 1) {
		  return ProtoSSLEngineResult.Status.HS_NEED_TASK;
		}

		Collection sigAlgs =
				SignatureAndHashAlgorithm.supportedAlgorithms();
		HandshakeMessage.CertificateRequest cr =
				new HandshakeMessage.CertificateRequest(((AcceptedIssuersTask) task)
						.getAcceptedIssuers(),
						keyExchangeType, sigAlgs, protocolVersion);
		if (Debug.isOn(strings[8])) {
		  Debug.print(Debug.out, "");
		  cr.print(System.out);
		}
		cr.write(output);
	  }

	  HandshakeMessage.ServerHelloDone helloDone = new HandshakeMessage.ServerHelloDone();
	  if (Debug.isOn(strings[8])) {
		Debug.print(Debug.out, "");
		helloDone.print(System.out);
	  }
	  helloDone.write(output);

	  output.flush();
	  // State 14 now waits for client messages.
	  engineState = 14;
	  status = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
	  break;

	// Resumed session: the call moves to state 18 and reports wrap once the ConnectionKeyTask is
	// done, otherwise task, so that Finished is sent after the connection keys exist.
	case 3: // resumed session: key computation
	  output.flush();
	  engineState = 18;
	  if (isTaskDone(strings[29])) {
		return ProtoSSLEngineResult.Status.HS_NEED_WRAP;
	  }
	  return ProtoSSLEngineResult.Status.HS_NEED_TASK;

	// In state 14, a queued task sends the call on to the key-readiness check of state 18.
	case 14:
	  if (getDelegatedTask() == null) {
		return ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
	  }
	  // INTENTIONAL FALLTHROUGH

	case 18: // waiting for the key computation before sending finished
	  if (tasks.get(strings[29]).getStatus() == 0) {
		return ProtoSSLEngineResult.Status.HS_NEED_TASK;
	  }
	  sendFinished(false);
	  status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
	  engineState = 19;
	  break;

	case 19: // full handshake: verify deferred messages and finish
	  // A resumed handshake already sent its Finished and ends on the client's. A full one first
	  // runs queued tasks, then the parked CertificateVerify and Finished checks, then hashes
	  // input, sends the server Finished and caches the session.
	  if (resumingSession) {
		return ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
	  }
	  if (getDelegatedTask() != null) {
		return ProtoSSLEngineResult.Status.HS_NEED_TASK;
	  }
	  Object verifyTask = pendingVerifiers.get(strings[7]);
	  if (verifyTask != null) {
		boolean result = ((ClientCertVerifier) verifyTask).verify();
		pendingVerifiers.remove(strings[7]);
		if (result == false) {
		  conn.fatal((byte) 42, strings[9]);
		}
	  }
	  Object finishedTask = pendingVerifiers.get(strings[16]);
	  if (finishedTask != null) {
		boolean result = ((FinishedVerifier) finishedTask).verify();
		pendingVerifiers.remove(strings[16]);
		if (result == false) {
		  conn.fatal((byte) 40, strings[14]);
		}
	  }
	  input.digestNow();
	  sendFinished(false);
	  session.setLastAccessedTime(System.currentTimeMillis());
	  if (!resumingSession && session.isRejoinable()) {
		((SSLSessionContextImpl) sslContext.engineGetServerSessionContext()).cacheSession(session);
		if (Debug.isOn(strings[8])) {
		  Debug.println(Debug.out, new StringBuilder(strings[25]).append(session).toString());
		}
	  } else if (!resumingSession && Debug.isOn(strings[8])) {
		Debug.println(Debug.out, new StringBuilder(strings[21]).append(session).toString());
	  }
	  status = ProtoSSLEngineResult.Status.HS_FINISHED;
	  engineState = 20;
	  break;

	default:
	  break;
	}

	return status;
  }

  /**
   * Pending input always means unwrap. Otherwise engineState maps to a status. In states 14 and 19
   * it may run a parked CertificateVerify or Finished verifier as a side effect, raising a fatal
   * alert on failure. State -1 means wrap, and unknown states read as unwrap.
   */
  @Override
  ProtoSSLEngineResult.Status getHandshakeStatus()
	  throws IOException {
	ProtoSSLEngineResult.Status state = null;

	if (hasPendingInput() == true) {
	  state = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
	} else {
	  switch (engineState) {
	  case -1:
		state = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
		break;
	  case 2:
	  case 11:
	  case 12:
		if (getDelegatedTask() != null) {
		  state = ProtoSSLEngineResult.Status.HS_NEED_TASK;
		} else {
		  state = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
		}
		break;
	  case 3:
		state = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
		break;
	  case 14:
		if (getDelegatedTask() != null) {
		  state = ProtoSSLEngineResult.Status.HS_NEED_TASK;
		} else {
		  // While waiting for client messages, the expected next input is unwrap. States other
		  // than those listed read as wrap.
		  switch (handshakeState) {
		  case 15:
			// Check for a possible client cert verify task
			Object task = pendingVerifiers.get(strings[7]);
			if (task != null) {
			  boolean result = ((ClientCertVerifier) task).verify();
			  // Remove the task from the pending list
			  pendingVerifiers.remove(strings[7]);
			  if (result == false) {
				conn.fatal((byte) 42,
						strings[9]);
			  }
			}
			// INTENTIONAL FALLTHROUGH
		  case 1:
		  case 11:
		  case 16:
			state = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
			break;
		  default:
			state = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
			break;
		  }
		}
		break;
	  case 18:
		if (getDelegatedTask() != null) {
		  state = ProtoSSLEngineResult.Status.HS_NEED_TASK;
		} else {
		  state = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
		}
		break;
	  case 19:
		if (getDelegatedTask() != null) {
		  state = ProtoSSLEngineResult.Status.HS_NEED_TASK;
		} else {
		  if (resumingSession) {
			state = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
		  } else {
			// Check if we are waiting for the Finished msg verification
			Object task = pendingVerifiers.get(strings[16]);
			if (task != null) {
			  boolean result = ((FinishedVerifier) task).verify();
			  // Remove the task from the pending list
			  pendingVerifiers.remove(strings[16]);
			  if (result == false) {
				conn.fatal((byte) 40,
						strings[14]);
			  }
			}
			state = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
		  }
		}
		break;
	  case 20:
		state = ProtoSSLEngineResult.Status.HS_FINISHED;
		break;
	  default:
		state = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
		break;
	  }
	}

	if (Debug.isOn(strings[8])) {
	  StringBuilder message = new StringBuilder(strings[13]).append(state);
	  message.append(strings[15]);
	  message.append(stateName(engineState));
	  Debug.println(Debug.out, message.toString());
	}

	return state;
  }

  /*
   * Handles an insecure renegotiation according to the configured mode.
   */
  private void rejectUnsafeRenegotiation()
	  throws IOException {
	if (renegotiationMode == 1) {
	  if ((debug != null) && (Debug.isOn(strings[1]))) {
		System.out.println(strings[6]);
	  }
	}
	else {
	  if ((debug != null) && (Debug.isOn(strings[1]))) {
		System.out.println(strings[5]);
	  }
	  if (protocolVersion.value >= ProtocolVersion.TLS10.value) {
		conn.warning((byte) 100);
		conn.fatal((byte) 40, strings[2]);
	  } else {
		conn.fatal((byte) 40, strings[2]);
	  }
	}
  }

  /*
   * Handles a session resumption during an insecure renegotiation
   * according to the configured mode.
   */
  private void rejectUnsafeResumption()
	  throws IOException {
	if ((renegotiationMode != 1)
			&& (renegotiationMode != 2)) {
	  if ((debug != null) && (Debug.isOn(strings[1]))) {
		System.out.println(strings[3]);
	  }
	  if (protocolVersion.value >= ProtocolVersion.TLS10.value) {
		conn.warning((byte) 100);
		conn.fatal((byte) 40, strings[2]);
	  } else {
		conn.fatal((byte) 40, strings[2]);
	  }
	} else {
	  if ((debug != null) && (Debug.isOn(strings[1]))) {
		System.out.println(strings[4]);
	  }
	}
  }

  /**
   * Either the signalling suite or an empty renegotiation_info extension marks support. On a first
   * handshake a non-empty extension is fatal, since no earlier verify data exists. Example: the
   * suite present with no extension returns true.
   */
  private boolean checkSecureRenegotiation(final HandshakeMessage.ClientHello mesg)
	  throws IOException {
	// Is the signalling cipher suite present?
	boolean secureRenegotiation = false;
	if (mesg.cipherSuites.contains(CipherSuite.C_SCSV)) {
	  secureRenegotiation = true;
	}

	RenegotiationInfoExtension renegotiationInfo =
			(RenegotiationInfoExtension) mesg.extensions.get(ExtensionType.RENEGOTIATION_INFO);
	if (renegotiationInfo == null) {
	  return secureRenegotiation; // not present
	}
	if (renegotiationInfo.dataLength == 0) {
	  secureRenegotiation = true;
	} else {
	  if ((debug != null) && (Debug.isOn(strings[1]))) {
		System.out.println(strings[0]);
	  }
	  conn.fatal(
			  (byte) 40,
			  strings[0]);
	}
	return secureRenegotiation;
  }

  /**
   * Holds what a deferred CertificateVerify check needs: the message, the digests and hash bytes
   * taken from the handshake hash when it was built, and the peer key. verify reads the session's
   * master secret when it is called, so it must run after the keys exist.
   */
  class ClientCertVerifier {
	private HandshakeMessage.CertificateVerify certVerifyMsg;

	private MessageDigest md5Digest;

	private MessageDigest sha1Digest;

	private byte[] sessionHash;

	private PublicKey peerPublicKey;

	/**
	 * Tag built with the same positional XOR scheme as the outer string table, with its own five
	 * keys.
	 */
	static final String keyTag;

	static {
	  char ac[] = "".toCharArray();
	  for (int i = 0; i < ac.length; i++) {
		switch (i % 5) {
		  case 0 :
		  ac[i] = (char) (ac[i] ^ 87);
		  break;

		  case 1 :
		  ac[i] = (char) (ac[i] ^ 54);
		  break;

		  case 2 :
		  ac[i] = (char) (ac[i] ^ 64);
		  break;

		  case 3 :
		  ac[i] = (char) (ac[i] ^ 10);
		  break;

		  default :
		  ac[i] = (char) (ac[i] ^ 60);
		  break;
		}
	  }
	  keyTag = (new String(ac)).intern();
	}

	ClientCertVerifier(HandshakeMessage.CertificateVerify certVerifyMsg, HandshakeHash md,
			PublicKey peerPublicKey) {
	  this.certVerifyMsg = certVerifyMsg;
	  this.peerPublicKey = peerPublicKey;
	  this.md5Digest = md.getMD5Clone();
	  this.sha1Digest = md.getSHAClone();
	  byte[] hash = md.getHashBytes();
	  // Hash bytes are copied only when the hash object returns some. Otherwise sessionHash stays
	  // null.
	  if (hash != null) {
		sessionHash = new byte[md.getHashBytes().length];
		System.arraycopy(md.getHashBytes(), 0, sessionHash, 0, hash.length);
	  }
	}

	/**
	 * A GeneralSecurityException becomes false, which the callers turn into a fatal alert.
	 */
	boolean verify() {
	  try {
		return certVerifyMsg.verifyDigests(protocolVersion,
				md5Digest, sha1Digest, sessionHash, peerPublicKey,
				session.getMasterSecret());
	  } catch (GeneralSecurityException e) {
		return false;
	  }
	}
  }

  /**
   * Deferred check of the client Finished. verify stores the client verify data before validating,
   * matching the order of the direct path.
   */
  class FinishedVerifier {
	private HandshakeMessage.Finished finishedMsg;

	static final String finishedTag;

	static {
	  char ac[] = "".toCharArray();
	  for (int i = 0; i < ac.length; i++) {
		switch (i % 5) {
		  case 0 :
		  ac[i] = (char) (ac[i] ^ 22);
		  break;

		  case 1 :
		  ac[i] = (char) (ac[i] ^ 82);
		  break;

		  case 2 :
		  ac[i] = (char) (ac[i] ^ 55);
		  break;

		  case 3 :
		  ac[i] = (char) (ac[i] ^ 81);
		  break;

		  default :
		  ac[i] = (char) (ac[i] ^ 31);
		  break;
		}
	  }
	  finishedTag = (new String(ac)).intern();
	}

	FinishedVerifier(HandshakeMessage.Finished finishedMsg) {
	  this.finishedMsg = finishedMsg;
	}

	boolean verify() {
	  conn
			  .setClientVerifyData(finishedMsg.getVerifyData());

	  // Uses the handshake hash and master secret as they stand at call time, with role 1 for the
	  // client.
	  return finishedMsg.isValid(handshakeHash, 1,
					  session.getMasterSecret());
	}

  }

  /**
   * Delegated trust check of the client chain. status 0 means not yet run, 1 success, and 2
   * failure, with an IOException recorded for the engine to report.
   */
  class CertificateChecker extends DelegatedTask implements Runnable {
	private X509Certificate[] clientChain = null;

	static final String chainTag;

	private static final String[] labels;

	static {
	  // Decoded entry 0 becomes the tag and entries 1 to 7 become labels.
	  String[] encoded = { "", "", "", "", "", "", "", "" };
	  String[] decoded = new String[encoded.length];
	  for (int n = 0; n < encoded.length; n++) {
		char ac[] = encoded[n].toCharArray();
		for (int i = 0; i < ac.length; i++) {
		  switch (i % 5) {
			case 0 :
			ac[i] = (char) (ac[i] ^ 14);
			break;

			case 1 :
			ac[i] = (char) (ac[i] ^ 92);
			break;

			case 2 :
			ac[i] = (char) (ac[i] ^ 5);
			break;

			case 3 :
			ac[i] = (char) (ac[i] ^ 87);
			break;

			default :
			ac[i] = (char) (ac[i] ^ 125);
			break;
		  }
		}
		decoded[n] = (new String(ac)).intern();
	  }
	  chainTag = decoded[0];
	  labels = new String[7];
	  System.arraycopy(decoded, 1, labels, 0, labels.length);
	}

	public CertificateChecker(X509Certificate[] clientChain) {
	  this.clientChain = clientChain;
	}

	@Override
	public void run() {
	  if (status == 0) {

		X509TrustManager tm = sslContext.getX509TrustManager();
		try {
		  // Unlike the direct path, it has branches only for RSA and DSA keys and calls the plain
		  // checkClientTrusted, with no host identification and no cloned chain.
		  PublicKey publicKey = clientChain[0].getPublicKey();
		  String authType;
		  if (publicKey instanceof RSAPublicKey)
			authType = labels[4];
		  else if (publicKey instanceof DSAPublicKey) {
			authType = labels[2];
		  }
		  else {
			authType = labels[0];
		  }
		  tm.checkClientTrusted(clientChain, authType);

		  status = 1;
		} catch (CertificateException ex) {
		  if (Debug.isOn(labels[6]))
			Debug.println(Debug.out, ex.toString());
		  // IOExceptions from fatalException are caught here, so every failure ends in status 2
		  // with an IOException wrapping the certificate error.
		  try {
			String msg = ex.getMessage();
			if (msg != null) {
			  if ((msg.contains(labels[5]))
					  || (msg.contains(labels[3]))) {
				conn.fatalException(
						(byte) 45, ex);
			  }
			  if (msg.contains(labels[1])) {
				conn.fatalException((byte) 44, ex);
			  }
			}
			conn.fatalException((byte) 46, ex);
		  } catch (IOException ioe) {
			// the failure is reported through the task status
		  }
		  status = 2;
		  IOException ioEx = new IOException(ex.getMessage());
		  ioEx.initCause(ex);
		  this.exception = ioEx;
		}

	  }
	}
  }

  /**
   * Computes the session keys once, from a delegated thread, using the handshaker's
   * clientRequestedVersion. It is queued for the EC key exchanges.
   */
  class SecretKeyTask extends DelegatedTask implements Runnable {
	SecretKey preMasterSecret;

	ProtocolVersion version;

	static final String taskTag;

	static {
	  char ac[] = "".toCharArray();
	  for (int i = 0; i < ac.length; i++) {
		switch (i % 5) {
		  case 0 :
		  ac[i] = (char) (ac[i] ^ 116);
		  break;

		  case 1 :
		  ac[i] = (char) (ac[i] ^ 121);
		  break;

		  case 2 :
		  ac[i] = (char) (ac[i] ^ 126);
		  break;

		  case 3 :
		  ac[i] = (char) (ac[i] ^ 52);
		  break;

		  default :
		  ac[i] = (char) (ac[i] ^ 85);
		  break;
		}
	  }
	  taskTag = (new String(ac)).intern();
	}

	public SecretKeyTask(SecretKey key, ProtocolVersion version) {
	  preMasterSecret = key;
	  this.version = version;
	}

	@Override
	public void run() {
	  if (status == 0) {
		calculateKeys(preMasterSecret, clientRequestedVersion);
		status = 1;
	  }
	}

  }

  /**
   * Queued for the DH key exchanges. While its status is 0, handleCertificateVerify parks the
   * CertificateVerify check instead of running it.
   */
  class ChangeCipherTask extends DelegatedTask implements Runnable {
	SecretKey preMasterSecret;

	ProtocolVersion changeCipherVersion;

	static final String changeCipherTag;

	static {
	  char ac[] = "".toCharArray();
	  for (int i = 0; i < ac.length; i++) {
		switch (i % 5) {
		  case 0 :
		  ac[i] = (char) (ac[i] ^ 26);
		  break;

		  case 1 :
		  ac[i] = (char) (ac[i] ^ 65);
		  break;

		  case 2 :
		  ac[i] = (char) (ac[i] ^ 125);
		  break;

		  case 3 :
		  ac[i] = (char) (ac[i] ^ 51);
		  break;

		  default :
		  ac[i] = (char) (ac[i] ^ 88);
		  break;
		}
	  }
	  changeCipherTag = (new String(ac)).intern();
	}

	public ChangeCipherTask(SecretKey key, ProtocolVersion version) {
	  preMasterSecret = key;
	  changeCipherVersion = version;
	}

	@Override
	public void run() {
	  if (status == 0) {
		calculateKeys(preMasterSecret, clientRequestedVersion);
		status = 1;
	  }
	}

  }

  /**
   * Fetches the trust manager's accepted issuers outside the engine's call. produceHandshakeData
   * waits for status 1 before it builds the CertificateRequest.
   */
  class AcceptedIssuersTask extends DelegatedTask implements Runnable {
	private X509Certificate[] acceptedIssuers;

	static final String issuersTag;

	static {
	  char ac[] = "".toCharArray();
	  for (int i = 0; i < ac.length; i++) {
		switch (i % 5) {
		  case 0 :
		  ac[i] = (char) (ac[i] ^ 76);
		  break;

		  case 1 :
		  ac[i] = (char) (ac[i] ^ 24);
		  break;

		  case 2 :
		  ac[i] = (char) (ac[i] ^ 88);
		  break;

		  case 3 :
		  ac[i] = (char) (ac[i] ^ 89);
		  break;

		  default :
		  ac[i] = (char) (ac[i] ^ 81);
		  break;
		}
	  }
	  issuersTag = (new String(ac)).intern();
	}

	@Override
	public void run() {
	  if (status == 0) {
		acceptedIssuers = sslContext.getX509TrustManager().getAcceptedIssuers();
		status = 1;
	  }
	}

	public X509Certificate[] getAcceptedIssuers() {
	  return acceptedIssuers;
	}

  }

  /**
   * Runs the deferred half of ClientHello handling: suite selection and session creation. The
   * ServerHello it holds is filled in and written by produceHandshakeData in state 2.
   */
  class SessionTask extends DelegatedTask implements Runnable {
	private HandshakeMessage.ClientHello clientHello;

	private HandshakeMessage.ServerHello serverHello;

	private ProtocolVersion sessionVersion;

	static final String sessionTag;

	private static final String sessionName;

	static {
	  String[] encoded = { "", "" };
	  String[] decoded = new String[encoded.length];
	  for (int n = 0; n < encoded.length; n++) {
		char ac[] = encoded[n].toCharArray();
		for (int i = 0; i < ac.length; i++) {
		  switch (i % 5) {
			case 0 :
			ac[i] = (char) (ac[i] ^ 38);
			break;

			case 1 :
			ac[i] = (char) (ac[i] ^ 18);
			break;

			case 2 :
			ac[i] = (char) (ac[i] ^ 67);
			break;

			case 3 :
			ac[i] = (char) (ac[i] ^ 103);
			break;

			default :
			ac[i] = (char) (ac[i] ^ 78);
			break;
		  }
		}
		decoded[n] = (new String(ac)).intern();
	  }
	  sessionName = decoded[0];
	  sessionTag = decoded[1];
	}

	SessionTask(HandshakeMessage.ClientHello clientHello, HandshakeMessage.ServerHello serverHello, ProtocolVersion version) {
	  this.clientHello = clientHello;
	  this.serverHello = serverHello;
	  this.sessionVersion = version;
	}

	@Override
	public void run() {
	  if (status == 0) {
		try {

		  // An IOException from selection, including a fatal alert for no matching suite, is
		  // stored with status 2. On success status becomes 1 before the issuer task is queued.
		  selectCipherSuite(clientHello, sessionVersion);
		  session =
				  new SSLSessionImpl(protocolVersion, cipherSuite,
						  SignatureAndHashAlgorithm.supportedAlgorithms(), sslContext.getSecureRandom(),
						  conn.getPeerHost(), conn.getPeerPort());

		  status = 1;

		  // Try to get the list of accepted issuers early
		  if (clientAuthMode != 0
				  && keyExchangeType != CipherSuite.KeyExchange.K_DH_ANON && keyExchangeType != CipherSuite.KeyExchange.K_ECDH_ANON) {
			// Issuers are fetched early only when a CertificateRequest will follow, using the same
			// condition as state 12.
			AcceptedIssuersTask task = new AcceptedIssuersTask();
			tasks.put(sessionName, task);
		  }
		} catch (IOException ioe) {
		  this.exception = ioe;
		  status = 2;
		}
	  }
	}

	// Accessor to serverHello
	public HandshakeMessage.ServerHello getServerHello() {
	  return serverHello;
	}
  }
}
