/*
 * Runs the client side of a TLS handshake as a state machine fed by processMessage, which
 * dispatches each incoming message by its type number and rejects messages that arrive out of
 * order through lastMessage. Data from earlier messages (the server's keys, DH and ECDH key pairs,
 * the certificate request, the ClientHello extensions) is kept in fields so that
 * handleServerHelloDone and handleFinished can build the client's reply and check the server's
 * Finished. When delegatedTasks is false, each step runs inline. Otherwise the expensive steps are
 * queued in pendingTasks under fixed keys from the strings table, and advanceHandshake and
 * currentHandshakeStatus move the handshake forward as those tasks complete. initHandshake starts
 * the exchange by building the ClientHello and picking a cached session to resume.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECParameterSpec;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.crypto.SecretKey;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;

/**
 * Client handshaker; the fields below carry values from one server message to the next, so
 * processMessage must see the messages in protocol order for them to be set when read.
 */
final class ClientHandshaker extends Handshaker {

	/**
	 * Public key of the leaf certificate in the server's chain. It checks ServerKeyExchange
	 * signatures, encrypts the RSA pre-master when no ServerKeyExchange was seen, and supplies the
	 * curve for fixed ECDH.
	 */
	private PublicKey                           serverPublicKey;
	/**
	 * Key carried in a ServerKeyExchange: the temporary RSA key for export suites or the server's
	 * ECDHE point. The fixed ECDH task path copies serverPublicKey here.
	 */
	private PublicKey                           peerPublicKey;
	/**
	 * Server's DH public value from the ServerKeyExchange, combined with dhKeyPair when the
	 * pre-master secret is computed.
	 */
	private BigInteger                          dhPeerValue;
	/**
	 * Client DH key pair, created inline in processDhServerKeyExchange or later by
	 * DhKeyGenTask.run; null until then.
	 */
	private DhKeyPair                           dhKeyPair;
	/**
	 * Client ECDH key pair, built on the server's curve either inline, by EcdhKeyGenTask, or by
	 * the RsaPreMasterTask constructor for fixed ECDH.
	 */
	private EcdhKeyPair                         ecdhKeyPair;
	/**
	 * Non-null only after a CertificateRequest arrives; its presence makes the client send a
	 * Certificate message, possibly an empty one.
	 */
	private HandshakeMessage.CertificateRequestMessage certificateRequest;
	/**
	 * Signature algorithms from the server's CertificateRequest after filtering; on TLS 1.2 the
	 * inline path picks the CertificateVerify algorithm from it.
	 */
	SignatureAlgorithmList             signatureAlgorithms = null;
	/**
	 * Leaf of the client chain chosen on the inline path; its key type selects the TLS 1.2
	 * CertificateVerify algorithm.
	 */
	X509Certificate                    clientCertificate   = null;
	/**
	 * Reset by serverHello and set when a ServerKeyExchange arrives; it decides which RSA key
	 * encrypts the pre-master and how export suites are named to the trust manager.
	 */
	private boolean                             serverKeyExchangeSeen;
	private boolean                             renegotiating;
	/**
	 * Extensions sent in the ClientHello, kept so the ServerHello extensions and the server's
	 * certificate signatures can be checked against what the client offered.
	 */
	private ExtensionList                       extensions;

	/**
	 * Shared table of message and debug-label strings, filled once by the static initializer
	 * below; code refers to its entries by fixed index.
	 */
	private static final String[]               strings;

	ClientHandshaker(ConnectionConfig config, CipherSuiteSet cipherSuites, HandshakeParams params, boolean renegotiating) {
		// The client flag and the remaining booleans are passed through to Handshaker unchanged;
		// only the renegotiation flag is kept here.
		super(config, cipherSuites, params, true, true);
		this.renegotiating = renegotiating;
	}

	@Override
	void processMessage(byte type, int messageLen) throws IOException {
		if ((lastMessage >= type) && (type != 0)) {
			throw new SSLProtocolException(strings[91] + type);
		}
		switch (type) {
		case 0: {
			// HelloRequest: a new ClientHello is sent only when no handshake is in progress.
			handleHelloRequest(new HandshakeMessage.HelloRequestMessage(input));
			break;
		}
		case 2: {
			// ServerHello: fixes version, cipher suite and session, and decides whether the
			// session is resumed.
			serverHello(new HandshakeMessage.ServerHelloMessage(input, messageLen));
			break;
		}
		case 11: {
			// Anonymous key exchanges carry no certificate, so a Certificate message here ends the
			// handshake with alert 10 (unexpected_message).
			if ((keyExchange == CipherSuite.KeyExchange.K_DH_ANON) || (keyExchange == CipherSuite.KeyExchange.K_ECDH_ANON)) {
				this.context.fatal((byte) 10, strings[99]);
			}

			// Task mode runs the cheap checks now and leaves the trust-manager call to
			// ServerCertVerifyTask, which advanceHandshake waits for under the same key.
			if (delegatedTasks) {
				HandshakeMessage.CertificateMessage msg = new HandshakeMessage.CertificateMessage(input);
				X509Certificate certs[] = msg.getCertificates();
				if ((debugOut != null) && Debug.isOn(strings[15])) {
					msg.print(System.out);
				}
				// An empty chain gives no server key to work with and is rejected with alert 42
				// (bad_certificate).
				if (certs.length == 0) {
					context.fatal((byte) 42, strings[76]);
				}
				// On TLS 1.2 every certificate in the chain must be signed with an algorithm the
				// ClientHello offered; see checkSigAlgs.
				if (version.number == ProtocolVersion.TLS12.number) {
					// the certificate signatures must match the offered signature algorithms
					if (!checkSigAlgs(certs))
						context.fatal((byte) 42, strings[82]);
				}

				ServerCertVerifyTask task = new ServerCertVerifyTask(certs);
				pendingTasks.put(strings[28], task);

				// The digest of the leaf encoding is recorded on the first handshake. A
				// renegotiation must present a leaf with an identical digest, or fail with
				// handshake_failure, so the server identity cannot change between handshakes.
				if (checkCertDigest) {
					MessageDigest digest = CryptoUtils.getDigest();
					byte certDigest[] = null;
					try {
						certDigest = digest.digest(certs[0].getEncoded());
					} catch (CertificateEncodingException certe) {
						context.fatal((byte) 40, strings[79]);
					}

					if (renegotiating) {
						if ((context.getServerCertDigest() == null) || !MessageDigest.isEqual(context.getServerCertDigest(), certDigest)) {
							context.fatal((byte) 40, strings[77]);
						}
					} else {
						context.setServerCertDigest(certDigest);
					}
				}
				// The chain is stored in the session before the queued trust check has run; the
				// task's result decides later whether the handshake may finish.
				session.setPeerCertificates(certs);
				serverPublicKey = certs[0].getPublicKey();
				if (Debug.isOn(strings[26])) {
					Debug.println(Debug.channel, strings[98]);
				}
			} else {
				// Inline mode: verifyServerCertificate runs every check, including the trust
				// manager, and stores the chain in the session, which the next line then reads.
				verifyServerCertificate(new HandshakeMessage.CertificateMessage(input));
				serverPublicKey = session.getPeerCertificates()[0].getPublicKey();
			}
			break;
		}
		case 12: {
			// Set before parsing, so the flag is true even if the message later fails
			// verification.
			serverKeyExchangeSeen = true;
			switch (keyExchange) {
			case K_RSA_EXPORT: {
				try {
					// Export RSA: the message carries a temporary RSA key whose signature is
					// checked against the certificate key in processRsaServerKeyExchange.
					HandshakeMessage.RsaServerKeyExchangeMessage mesg = new HandshakeMessage.RsaServerKeyExchangeMessage(input, serverPublicKey);
					processRsaServerKeyExchange(mesg);
				} catch (GeneralSecurityException e) {
					failWith(strings[97], e);
				}
				break;
			}
			case K_DHE_DSS:
			case K_DHE_RSA: {
				try {
					// Ephemeral DH: parsing gets the certificate key, both randoms and the
					// negotiated parameters so the signed DH parameters can be handled.
					HandshakeMessage.DhServerKeyExchangeMessage mesg = new HandshakeMessage.DhServerKeyExchangeMessage(input, serverPublicKey, clientRandom.bytes, serverRandom.bytes, messageLen, protocolParams, version, cipherSuite.params);
					processDhServerKeyExchange(mesg);
				} catch (GeneralSecurityException e) {
					failWith(strings[97], e);
				}
				break;
			}
			case K_DH_ANON: {
				try {
					// Anonymous DH: no server key or randoms are passed, as the parameters are
					// unsigned.
					HandshakeMessage.DhServerKeyExchangeMessage mesg = new HandshakeMessage.DhServerKeyExchangeMessage(input, version, cipherSuite.params);
					processDhServerKeyExchange(mesg);
				} catch (GeneralSecurityException e) {
					failWith(strings[97], e);
				}
				break;
			}
			case K_RSA:
			case K_ECDH_ECDSA:
			case K_ECDH_RSA: {
				// These key exchanges take the server key from its certificate, so a
				// ServerKeyExchange is a protocol error.
				throw new SSLProtocolException(strings[96] + keyExchange);
			}
			case K_ECDHE_ECDSA:
			case K_ECDHE_RSA:
			case K_ECDH_ANON: {
				try {
					// ECDHE and anonymous ECDH: the parsed server point is handled by
					// processEcdhServerKeyExchange.
					HandshakeMessage.EcdhServerKeyExchangeMessage mesg = new HandshakeMessage.EcdhServerKeyExchangeMessage(input, serverPublicKey, clientRandom.bytes, serverRandom.bytes, protocolParams, version);
					processEcdhServerKeyExchange(mesg);
				} catch (GeneralSecurityException e) {
					failWith(strings[97], e);
				}
				break;
			}
			case K_KRB5:
			case K_KRB5_EXPORT: {
				throw new SSLProtocolException(strings[95]);
			}
			default: {
				throw new SSLProtocolException(strings[94] + keyExchange);
			}
			}
			break;
		}
		case 13: {
			// An anonymous server has no certificate of its own and so may not ask for the
			// client's; this throws at once instead of sending an alert.
			if ((keyExchange == CipherSuite.KeyExchange.K_DH_ANON) || (keyExchange == CipherSuite.KeyExchange.K_ECDH_ANON)) {
				throw new SSLHandshakeException(strings[93]);
			}
			certificateRequest = new HandshakeMessage.CertificateRequestMessage(input, version);
			signatureAlgorithms = certificateRequest.sigAlgList;
			// The list offered by the server is narrowed by CryptoUtils.filterSigAlgs; only the
			// filtered list is used when CertificateVerify is built.
			this.signatureAlgorithms = CryptoUtils.filterSigAlgs(signatureAlgorithms);
			if ((debugOut != null) && Debug.isOn(strings[15])) {
				certificateRequest.print(System.out);
			}
			break;
		}
		case 14: {
			handleServerHelloDone(new HandshakeMessage.ServerHelloDoneMessage(input));
			break;
		}
		case 20: {
			handleFinished(new HandshakeMessage.FinishedMessage(version, input, cipherSuite));
			break;
		}
		default: {
			throw new SSLProtocolException(strings[92] + type);
		}
		}
		// lastMessage only moves upward, so a HelloRequest (0) never lowers it and the ordering
		// check stays in force.
		if (lastMessage < type) {
			lastMessage = type;
		}
	}

	private void handleHelloRequest(HandshakeMessage.HelloRequestMessage mesg) throws IOException {
		if ((debugOut != null) && Debug.isOn(strings[15])) {
			mesg.print(System.out);
		}

		// The ClientHello is sent only while lastMessage is below 1. Once a ServerHello (2) has
		// been processed, or sendClientFinished has set lastMessage to 19, a HelloRequest is only
		// printed.
		if (lastMessage < 1) {
			sendClientHello();
		}
	}

	private void serverHello(HandshakeMessage.ServerHelloMessage mesg) throws IOException {
		// Reset for each new handshake, so a ServerKeyExchange from an earlier handshake cannot
		// affect this one.
		serverKeyExchangeSeen = false;
		if ((debugOut != null) && Debug.isOn(strings[15])) {
			mesg.print(System.out);
		}

		// Below TLS 1.2 the server may answer only with EC point formats, elliptic curves or
		// renegotiation_info; any other extension gets alert 110 (unsupported_extension).
		if (mesg.version.number != ProtocolVersion.TLS12.number) {
			// below TLS 1.2 only these extensions are accepted from the server
			Iterator <ExtensionEntry> e = mesg.extensions.getEntries().iterator();
			while (e.hasNext()) {
				ExtensionEntry next = e.next();
				ExtensionType ext = next.type;

				if ((ext == ExtensionType.EC_POINT_FORMATS) || (ext == ExtensionType.ELLIPTIC_CURVES) || (ext == ExtensionType.RENEGOTIATION_INFO)) {
					continue;
				} else {
					context.fatal((byte) 110, strings[39] + ext);
				}

			}

		} else {

			// On TLS 1.2, renegotiation_info is accepted as is. Any other extension must match one
			// the client sent, and the server may not return signature_algorithms.
			List <ExtensionEntry> extn = null;

			if (mesg.extensions != null) {

				extn = mesg.extensions.getEntries();

				if (extn != null) {
					Iterator <ExtensionEntry> e = extn.iterator();
					while (e.hasNext()) {

						ExtensionEntry next = e.next();
						ExtensionType ext = next.type;

						if (ext.equals(ExtensionType.RENEGOTIATION_INFO)) {

							if (debugOut != null && Debug.isOn(strings[15])) {
								debugOut.println(strings[53]);
							}
							continue;
						}

						if ((this.extensions == null) || (this.extensions.getEntries().isEmpty())) {
							// no extension was sent, so the server must not send any
							context.fatal((byte) 110, strings[56]);
							continue;
						}
						if (this.extensions.get(next.type) == null) {
							// the client did not send this extension
							context.fatal((byte) 110, strings[37]);
							continue;
						}
						if (next.type.equals(ExtensionType.SIGNATURE_ALGORITHMS)) {
							// signature_algorithms must not be sent by the server
							context.fatal((byte) 110, strings[59]);
							continue;
						}
					}
				}
			}
		}

		// Anonymous DH has no certificate, yet the trust manager is still asked with a null chain
		// and the suite's name; a RejectingTrustManager refuses such suites outright.
		if (mesg.cipherSuite.keyExchange == CipherSuite.KeyExchange.K_DH_ANON) {
			X509TrustManager manager = jsseContext.getTrustManager();
			if (manager instanceof RejectingTrustManager) {
				throw new SSLHandshakeException(strings[42] + mesg.cipherSuite);
			}
			String peerType = mesg.cipherSuite.keyExchange.name;
			if (!delegatedTasks) {
				try {
					// Either failure from the trust manager is turned into the same
					// SSLHandshakeException naming the manager class and the suite.
					manager.checkServerTrusted(null, peerType);
				} catch (IllegalArgumentException e) {
					throw new SSLHandshakeException(strings[44] + manager.getClass().getName() + strings[47] + mesg.cipherSuite);
				} catch (CertificateException e) {
					throw new SSLHandshakeException(strings[44] + manager.getClass().getName() + strings[47] + mesg.cipherSuite);
				}
			} else {
				// Task mode queues the same check with a null chain and a preset auth type, so
				// ServerCertVerifyTask does not derive the type itself.
				ServerCertVerifyTask task = new ServerCertVerifyTask(null);
				task.setAuthType(peerType);
				pendingTasks.put(strings[21], task);
				if (Debug.isOn(strings[26])) {
					Debug.println(Debug.channel, strings[52]);
				}
			}

			if (checkCertDigest) {
				// Renegotiating to an anonymous suite fails if the first handshake recorded a
				// certificate digest; a first handshake clears the digest instead.
				if (renegotiating) {
					if (context.getServerCertDigest() != null) {
						context.fatal((byte) 40, strings[55]);
					}
				} else {
					// anonymous server: no certificate digest
					context.setServerCertDigest(null);
				}
			}
		}

		ProtocolVersion pv = mesg.version;
		// The version is checked and set before the cipher suite, because later steps compare
		// against this.version.
		if (!rules.isVersionSupported(pv)) {
			throw new SSLHandshakeException(strings[58] + pv);
		}
		setVersion(pv);
		serverRandom = mesg.random;
		if (!isCipherSuiteAllowed(mesg.cipherSuite)) {
			context.fatal((byte) 47, strings[36] + cipherSuite);
		}
		setCipherSuite(mesg.cipherSuite);
		// Only compression method 0 (null) is accepted; any other value gets alert 47
		// (illegal_parameter).
		if (mesg.compression != 0) {
			context.fatal((byte) 47, strings[38] + mesg.compression);
		}

		if (!this.renegotiating) {
			// Initial handshake: an empty renegotiation_info from the server marks the connection
			// as using secure renegotiation for later handshakes.
			boolean secureNegotiation = checkSecureRenegotiation(mesg);
			context.setSecureRenegotiation(secureNegotiation);
			if (!secureNegotiation) {

				// Without secure renegotiation, sessionStatus 1 or 3 makes the handshake fail with
				// handshake_failure; any other status only prints a debug note.
				if ((this.sessionStatus == 1) || (this.sessionStatus == 3)) {
					context.fatal((byte) 40, strings[41]);
				} else {

					if ((debugOut != null) && Debug.isOn(strings[15])) {
						System.out.println(strings[43]);

					}
				}
			}
		} else {
			if (context.isSecureRenegotiation()) {
				// Renegotiation on a connection whose first handshake was secure is handed to
				// resumeHandshake.
				resumeHandshake(mesg);
			} else {
				// Legacy renegotiation: in mode 1 it is allowed as long as the server does not now
				// start sending renegotiation_info.
				if (this.renegotiationMode == 1) {

					if (mesg.extensions.get(ExtensionType.RENEGOTIATION_INFO) != null) {
						context.fatal((byte) 40, strings[46]);
					}

					if (debugOut != null && Debug.isOn(strings[15])) {
						System.out.println(strings[49]);
					}

				} else {
					if ((debugOut != null) && Debug.isOn(strings[15])) {
						System.out.println(strings[51]);
					}

					// Otherwise legacy renegotiation is refused. From TLS 1.0 a no_renegotiation
					// warning (100) is sent before the fatal handshake_failure; for older versions
					// only the fatal alert is sent.
					if (this.version.number >= ProtocolVersion.TLS10.number) {
						context.warning((byte) 100);
						context.fatal((byte) 40, strings[54]);
					} else {
						context.fatal((byte) 40, strings[54]);
					}
				}
			}
		}
		if (session != null) {
			// possibly resumed session, compare IDs
			if (session.getSessionId().equals(mesg.sessionId)) {
				// server has resumed the session
				CipherSuite sessionSuite = session.getCipherSuite();
				// A resumed session must keep the cipher suite and version it was created with; a
				// server changing either is a protocol error.
				if (cipherSuite != sessionSuite) {
					throw new SSLProtocolException(strings[57]);
				}

				ProtocolVersion sessionVersion = session.getVersion();
				if (this.version != sessionVersion) {
					throw new SSLProtocolException(strings[35]);
				}
				resumed = true;
				// Setting lastMessage to 19 means only the server's Finished (20) or a
				// HelloRequest is accepted next, as resumption skips every other message.
				lastMessage = 19;

				if (delegatedTasks) {
					// Task mode defers the resume work to PendingCompletion with the cached master
					// secret, and state 19 makes advanceHandshake wait for it.
					PendingCompletion task = new PendingCompletion(session.getMasterSecret());
					pendingTasks.put(strings[24], task);
					state = 19;
					if (Debug.isOn(strings[26])) {
						Debug.println(Debug.channel, strings[40]);
					}
				} else {
					resumeWithSecret(session.getMasterSecret());
				}
				if ((debugOut != null) && Debug.isOn(strings[16])) {
					System.out.println(strings[45] + session);
				}
				return;
			} else {
				// server has not resumed the session
				session = null;
				if (!newSessionAllowed) {
					throw new SSLException(strings[48]);
				}
			}
		}
		// create new session
		session = new SSLSessionImpl(this.version, cipherSuite, currentTime(), mesg.sessionId, context.getPeerHost(), context.getPeerPort());

		if ((debugOut != null) && Debug.isOn(strings[15])) {
			System.out.println(strings[50] + cipherSuite);
		}

	}

	/**
	 * Checks the signature over both randoms with the certificate key and fails with
	 * handshake_failure if it does not match. The temporary RSA key is then kept in peerPublicKey,
	 * which handleServerHelloDone uses because serverKeyExchangeSeen is set.
	 */
	private void processRsaServerKeyExchange(HandshakeMessage.RsaServerKeyExchangeMessage mesg) throws IOException, GeneralSecurityException {
		if ((debugOut != null) && Debug.isOn(strings[15])) {
			mesg.print(System.out);
		}
		if (!mesg.verifySignature(serverPublicKey, clientRandom, serverRandom)) {
			context.fatal((byte) 40, strings[18]);
		}
		peerPublicKey = mesg.getPublicKey();
	}

	/**
	 * Keeps the server's DH public value and creates the client key pair for the same p and g. In
	 * task mode only the key generation is deferred to DhKeyGenTask; the server value is stored at
	 * once.
	 */
	private void processDhServerKeyExchange(HandshakeMessage.DhServerKeyExchangeMessage mesg) throws IOException {
		if ((debugOut != null) && Debug.isOn(strings[15])) {
			mesg.print(System.out);
		}
		if (delegatedTasks) {
			DhKeyGenTask task = new DhKeyGenTask(mesg.getP(), mesg.getG());
			dhPeerValue = mesg.getServerPublic();
			pendingTasks.put(strings[23], task);
			if (Debug.isOn(strings[26])) {
				Debug.println(Debug.channel, strings[34]);
			}
		} else {
			dhKeyPair = new DhKeyPair(mesg.getP(), mesg.getG(), jsseContext.getRandom());
			dhPeerValue = mesg.getServerPublic();
		}
	}

	/**
	 * Creates a client ECDH key pair on the curve of the server's point and keeps that point in
	 * peerPublicKey; in task mode EcdhKeyGenTask creates the pair instead.
	 */
	private void processEcdhServerKeyExchange(HandshakeMessage.EcdhServerKeyExchangeMessage mesg) throws IOException {
		if ((debugOut != null) && Debug.isOn(strings[15])) {
			mesg.print(System.out);
		}
		ECPublicKey serverEcKey = mesg.getPublicKey();
		if (delegatedTasks) {
			EcdhKeyGenTask task = new EcdhKeyGenTask(serverEcKey.getParams(), jsseContext.getRandom());
			peerPublicKey = serverEcKey;
			pendingTasks.put(strings[22], task);
			if (Debug.isOn(strings[26])) {
				Debug.println(Debug.channel, strings[33]);
			}
		} else {
			ecdhKeyPair = new EcdhKeyPair(serverEcKey.getParams(), jsseContext.getRandom());
			peerPublicKey = serverEcKey;
		}
	}

	/**
	 * Sends the client's reply flight in this order: Certificate if one was requested,
	 * ClientKeyExchange, then key derivation, CertificateVerify when a private key was chosen, and
	 * Finished. In task mode it queues the work, sets state 14 and returns early.
	 */
	private void handleServerHelloDone(HandshakeMessage.ServerHelloDoneMessage mesg) throws IOException {
		if ((debugOut != null) && Debug.isOn(strings[15])) {
			mesg.print(System.out);
		}
		input.finish();

		PrivateKey privateKey = null;

		boolean hasSigAlgMatch = false;
		if (certificateRequest != null) {
			X509ExtendedKeyManager manager = jsseContext.getKeyManager();
			if ((debugOut != null) && Debug.isOn(strings[15])) {
				System.out.println(strings[64] + manager.getClass().getName());
			}
			String alias = null;
			// key types matching the certificate types requested by the server
			List <String> keyTypes = new ArrayList <String> (4);
			for (int i = 0; i < certificateRequest.certificateTypes.length; i++) {
				String keyType = null;
				switch (certificateRequest.certificateTypes[i]) {
				case 1:
					keyType = strings[63];
					break;
				case 2:
					keyType = strings[62];
					break;
				case 64:
					break;
				default:
					break;
				}
				if ((keyType != null) && !keyTypes.contains(keyType)) {
					keyTypes.add(keyType);
				}
			}
			int keyTypesListSize = keyTypes.size();
			// With no matching key type no alias is chosen, so the client answers with an empty
			// Certificate on TLS 1.0 and later, or alert 41 below that.
			if (keyTypesListSize != 0) {
				String[] keyTypesArray = keyTypes.toArray(new String[keyTypesListSize]);

				if (delegatedTasks) {
					ClientCertSelectTask task = null;
					try {
						// If building the task throws, the error is only logged and no task is
						// queued; advanceHandshake then finds no task and sends an empty
						// certificate list.
						task = new ClientCertSelectTask(keyTypesArray, certificateRequest.getIssuers());
					} catch (IOException ex) {
						if (Debug.isOn(strings[26])) {
							Debug.print(Debug.channel, ex.toString());
							ex.printStackTrace();
						}
					}
					if (task != null) {
						pendingTasks.put(strings[20], task);
					}
				} else {
					alias = manager.chooseClientAlias(keyTypesArray, certificateRequest.getIssuers(), null);
				}
			}
			HandshakeMessage.CertificateMessage certMsg = null;
			if (!delegatedTasks) {
				X509Certificate certChain[] = null;
				if (alias != null) {
					certChain = manager.getCertificateChain(alias);
				}
				// A chain whose EC key lies on a curve CurveUtils does not support is not used
				// (publicKey becomes null), so the client falls back to an empty Certificate.
				if ((certChain != null) && (certChain.length != 0)) {
					clientCertificate = certChain[0];
					PublicKey publicKey = certChain[0].getPublicKey();
					if (publicKey instanceof ECPublicKey) {
						int curveId = CurveUtils.getCurveId(((ECPublicKey) publicKey).getParams());
						if (!CurveUtils.isSupported(curveId)) {
							publicKey = null;
						}

						String sigAlgName = certChain[0].getSigAlgName().toUpperCase();
						// The first certificate type that matches the leaf's signature name
						// decides: 64 stops without setting the flag, while 66 or 65 set
						// hasSigAlgMatch. On this path the flag only controls a debug line.
						for (int i = 0; i < certificateRequest.certificateTypes.length; i++) {
							if ((certificateRequest.certificateTypes[i] == 64) && sigAlgName.contains(strings[61])) {
								break;
							} else if ((certificateRequest.certificateTypes[i] == 66) && sigAlgName.contains(strings[61])) {
								hasSigAlgMatch = true;
								break;
							} else if ((certificateRequest.certificateTypes[i] == 65) && sigAlgName.contains(strings[63])) {
								hasSigAlgMatch = true;
								break;
							}

						}
						if (hasSigAlgMatch && (debugOut != null) && Debug.isOn(strings[15])) {
							System.out.println(strings[60]);
						}
					}
					// The chosen key and chain are recorded in the session; a non-null privateKey
					// later triggers CertificateVerify.
					if (publicKey != null) {
						certMsg = new HandshakeMessage.CertificateMessage(certChain);
						privateKey = manager.getPrivateKey(alias);
						session.setPrivateKey(privateKey);
						session.setLocalCertificates(certChain);
					}
				}

				// No usable certificate: TLS 1.0 and later send an empty Certificate message,
				// while older versions send the no_certificate alert (41) instead.
				if (certMsg == null) {
					if (version.number >= ProtocolVersion.TLS10.number) {
						certMsg = new HandshakeMessage.CertificateMessage(new X509Certificate[0]);
					} else {
						context.fatal((byte) 41);
					}
				}
				if (certMsg != null) {
					if ((debugOut != null) && Debug.isOn(strings[15])) {
						certMsg.print(System.out);
					}
					certMsg.send(output);
				}
			}
		}

		if (delegatedTasks) {
			// The RsaPreMasterTask constructor runs here on the calling thread; it builds the RSA
			// ClientKeyExchange, or the fixed-ECDH key pair, before the task is queued.
			RsaPreMasterTask task = new RsaPreMasterTask();
			pendingTasks.put(strings[30], task);
			state = 14;
			if (Debug.isOn(strings[26])) {
				Debug.println(Debug.channel, strings[72]);
			}
			return;
		}
		HandshakeMessage keyexchangeMesg = null;
		switch (keyExchange) {
		case K_RSA:
		case K_RSA_EXPORT: {
			// The certificate key is used unless a ServerKeyExchange supplied a temporary RSA key.
			PublicKey key = !serverKeyExchangeSeen ? serverPublicKey : peerPublicKey;
			keyexchangeMesg = new RsaKeyExchange(version, rules.max, jsseContext.getRandom(), key);
			break;

		}
		case K_DH_RSA:
		case K_DH_DSS: {
			keyexchangeMesg = new DhKeyExchange();
			break;
		}
		case K_DHE_DSS:
		case K_DHE_RSA:
		case K_DH_ANON: {
			// A missing DH key pair means no ServerKeyExchange was processed for a suite that
			// needs one.
			if (dhKeyPair == null) {
				throw new SSLProtocolException(strings[71]);
			}
			keyexchangeMesg = new DhKeyExchange(dhKeyPair.getPublicValue());
			break;
		}
		case K_ECDH_ECDSA:
		case K_ECDH_RSA: {
			if (serverPublicKey == null) {
				throw new SSLProtocolException(strings[69]);
			}
			if (!(serverPublicKey instanceof ECPublicKey)) {
				throw new SSLProtocolException(strings[68]);
			}
			// Fixed ECDH: the client's key pair is created on the curve of the server
			// certificate's key, since that key is the server's half of the exchange.
			ECParameterSpec params = ((ECPublicKey) serverPublicKey).getParams();
			ecdhKeyPair = new EcdhKeyPair(params, jsseContext.getRandom());
			keyexchangeMesg = new EcdhKeyExchange(ecdhKeyPair.getPublicKey());
			break;
		}
		case K_ECDHE_ECDSA:
		case K_ECDHE_RSA:
		case K_ECDH_ANON: {
			// The ECDHE key pair exists only if processEcdhServerKeyExchange ran.
			if (ecdhKeyPair == null) {
				throw new SSLProtocolException(strings[70]);
			}
			keyexchangeMesg = new EcdhKeyExchange(ecdhKeyPair.getPublicKey());
			break;
		}
		default: {
			// Unknown key exchange
			throw new RuntimeException(strings[27] + keyExchange);
		}
		}

		if ((debugOut != null) && Debug.isOn(strings[15])) {
			keyexchangeMesg.print(System.out);
		}
		// The ClientKeyExchange is sent and flushed before the pre-master secret is computed, so
		// the secret's derivation never delays the message.
		keyexchangeMesg.send(output);
		output.finish();
		output.flush();

		// Generate the pre-master secret
		SecretKey preMasterKey;
		switch (keyExchange) {
		case K_RSA:
		case K_RSA_EXPORT: {
			RsaKeyExchange exch = (RsaKeyExchange) keyexchangeMesg;
			preMasterKey = exch.preMaster;
			break;
		}
		case K_DHE_DSS:
		case K_DHE_RSA:
		case K_DH_ANON: {
			// DH secret from the client pair and the server's value; the boolean argument is
			// passed through to DhKeyPair.
			preMasterKey = dhKeyPair.computeSecret(dhPeerValue, true);
			break;
		}
		case K_ECDH_ECDSA:
		case K_ECDH_RSA: {
			// Fixed ECDH combines with the certificate key, while ECDHE below uses the key from
			// the ServerKeyExchange.
			preMasterKey = ecdhKeyPair.computeSecret(serverPublicKey);
			break;
		}
		case K_ECDHE_ECDSA:
		case K_ECDHE_RSA:
		case K_ECDH_ANON: {
			preMasterKey = ecdhKeyPair.computeSecret(peerPublicKey);
			break;
		}
		default: {
			throw new IOException(strings[67] + keyExchange);
		}
		}
		// Keys are derived before CertificateVerify and Finished are built, as both are created
		// from the session's master secret.
		deriveKeys(preMasterKey, null);

		HandshakeMessage.CertificateVerifyMessage certVerifyMessage = null;
		if (privateKey != null) {
			try {
				// TLS 1.2 takes the first entry in the server's filtered list whose second byte
				// matches the client key type (1 RSA, 2 DSA, 3 EC). With entries {4,1} and {4,3}
				// and an EC key, {4,3} is chosen.
				if (version.number >= ProtocolVersion.TLS12.number) {
					// pick the signature algorithm matching the client key type
					PublicKey publicKey = clientCertificate.getPublicKey();
					int keyAlgId;
					if (publicKey instanceof RSAPublicKey) {
						keyAlgId = 1;
					} else if (publicKey instanceof DSAPublicKey) {
						keyAlgId = 2;
					} else if (publicKey instanceof ECPublicKey) {
						keyAlgId = 3;
					} else {
						throw new GeneralSecurityException(strings[66]);
					}
					String sa = null;
					List <byte[]> entries = signatureAlgorithms.getEntries();
					for (int i = 0; i < entries.size(); i++) {
						byte[] entry = entries.get(i);
						if (entry[1] == keyAlgId) {
							sa = SignatureAlgorithmList.nameOf(entry);
							break;
						}
					}
					// No offered algorithm fits the client key; the GeneralSecurityException
					// becomes a handshake_failure alert in the catch below.
					if (sa == null) {
						throw new GeneralSecurityException(strings[65]);
					}
					certVerifyMessage = new HandshakeMessage.CertificateVerifyMessage(version, handshakeHashes, privateKey, session.getMasterSecret(), this.jsseContext.getRandom(),
							signatureAlgorithmFor(sa));
				} else {
					// Versions before TLS 1.2 sign without a negotiated algorithm, so null is
					// passed.
					certVerifyMessage = new HandshakeMessage.CertificateVerifyMessage(version, handshakeHashes, privateKey, session.getMasterSecret(), this.jsseContext.getRandom(), null);

				}
			} catch (GeneralSecurityException e) {
				context.fatal((byte) 40, strings[25], e);
				certVerifyMessage = null;
			}
			if ((debugOut != null) && Debug.isOn(strings[15])) {
				certVerifyMessage.print(System.out);
			}
			certVerifyMessage.send(output);
			output.finish();
		}
		sendClientFinished(false);
	}

	/**
	 * Checks the server's Finished against the running handshake hashes. The server side is
	 * checked with 2, while sendClientFinished builds the client's own Finished with 1.
	 */
	private void handleFinished(HandshakeMessage.FinishedMessage mesg) throws IOException {
		if ((debugOut != null) && Debug.isOn(strings[15])) {
			mesg.print(System.out);
		}

		boolean matches = false;
		// Verify the server's finished
		if (this.version.number == ProtocolVersion.TLS12.number) {
			String finishedAlg = cipherSuite.prf.name;
			matches = mesg.verify(handshakeHashes, 2, session.getMasterSecret());
		} else {
			matches = mesg.verify(handshakeHashes, 2, session.getMasterSecret());
		}
		// The server's verify data is stored before the match is checked; a later
		// renegotiation_info reads it from the context.
		context.setPeerVerifyData(mesg.getVerifyData());

		if (!matches) {
			// A mismatch means the two sides saw different handshake messages or keys, and the
			// handshake fails with alert 47.
			context.fatal((byte) 47, strings[17]);
		}

		// On resumption the server's Finished comes first, so the client answers with its own
		// Finished here and the handshake ends in state 20.
		if (resumed) {
			input.finish();
			sendClientFinished(true);
			state = 20;
		}
		session.setLastAccessed(System.currentTimeMillis());
		// Only a full handshake adds its session to the client session cache; a resumed session
		// came from that cache.
		if (!resumed) {
			if (session.isValid()) {
				// cache the new session
				if ((debugOut != null) && Debug.isOn(strings[16])) {
					System.out.println(strings[14]);
				}

				((ClientSessionCache) jsseContext.engineGetClientSessionContext()).putSession(session);
			} else {
				if ((debugOut != null) && Debug.isOn(strings[16])) {
					System.out.println(strings[13] + session);
				}
			}
		}
	}

	/**
	 * Builds the client Finished over the handshake hashes and sends it. Its verify data is kept
	 * in the context, where a later renegotiation's ClientHello reads it through
	 * getClientVerifyData.
	 */
	private void sendClientFinished(boolean computedFinished) throws IOException {
		HandshakeMessage.FinishedMessage mes = null;

		if (this.version.number == ProtocolVersion.TLS12.number) {
			String finishedAlg = cipherSuite.prf.name;
			mes = new HandshakeMessage.FinishedMessage(this.version, handshakeHashes, 1, session.getMasterSecret(), session.getCipherSuite());

		} else {
			mes = new HandshakeMessage.FinishedMessage(this.version, handshakeHashes, 1, session.getMasterSecret(), session.getCipherSuite());

		}

		context.setLocalVerifyData(mes.getVerifyData());
		sendMessage(mes, computedFinished);
		// After the client Finished only the server's Finished (20) passes the ordering check in
		// processMessage.
		lastMessage = 19;
	}

	@Override
	HandshakeMessage initHandshake() throws SSLException {
		HandshakeMessage.ClientHelloMessage message = new HandshakeMessage.ClientHelloMessage(jsseContext.getRandom(), version, null, null);

		// keep the client extensions to check the server hello against them
		extensions = message.extensions;
		clientRandom = message.random;

		// retrieve existing session if any
		session = ((ClientSessionCache) jsseContext.engineGetClientSessionContext()).getSession(context.getPeerHost(), context.getPeerPort());
		if ((debugOut != null) && Debug.isOn(strings[16])) {
			if (session != null) {
				System.out.println(strings[90] + session + (session.isValid() ? "" : strings[89]));
			} else {
				System.out.println(strings[88]);
			}
		}
		if (session != null) {
			if (!session.isValid()) {
				session = null;
			}
		}
		if (session != null) {
			CipherSuite suite = session.getCipherSuite();
			ProtocolVersion ver = session.getProtocolVersion();
			if (!isCipherSuiteAllowed(suite)) {
				if ((debugOut != null) && Debug.isOn(strings[16])) {
					System.out.println(strings[87]);
				}
				session = null;
			}
			if ((session != null) && !rules.isVersionSupported(ver)) {
				if ((debugOut != null) && Debug.isOn(strings[16])) {
					System.out.println(strings[86]);
				}
				session = null;
			}
			if (session != null) {
				// this session can be resumed
				if (((debugOut != null) && Debug.isOn(strings[15])) || ((debugOut != null) && Debug.isOn(strings[16]))) {
					System.out.println(strings[85] + session);
				}
				// Offering the cached session ID asks the server to resume; the hello and the
				// handshaker both switch to that session's version.
				message.sessionId = session.getSessionId();
				message.version = ver;
				setVersion(ver);
			}

			// When new sessions are not allowed, only resumption is possible. The hello carries a
			// session ticket extension for the cached suite and returns without the default ticket
			// extension added further down.
			if (!newSessionAllowed) {
				if (session == null) {
					throw new SSLException(strings[84]);
				}
				message.addExtension(new SessionTicketExtension(suite));
				// A renegotiation sends the previous client verify data in renegotiation_info; an
				// initial handshake sends an empty one unless the signalling suite
				// RENEGOTIATION_SCSV is enabled in its place.
				if (this.renegotiating) {
					message.extensions.add(new SecureRenegotiationExtension(context.getClientVerifyData()));
				} else {
					if (!message.getConfig().isEnabled(CipherSuite.RENEGOTIATION_SCSV)) {
						message.extensions.add(SecureRenegotiationExtension.EMPTY);
					}
				}
				this.extensions = message.extensions;

				return message;
			}
			// the session cannot be resumed; a new one is created
			if (session == null) {
				if (newSessionAllowed) {
					message.sessionId = SSLSessionImpl.NO_SESSION.getSessionId();
				} else {
					throw new SSLException(strings[83]);
				}
			}

		} else {
			if (!newSessionAllowed) {
				throw new SSLException(strings[83]);
			}
			// no existing session; need to create a new one.
			message.sessionId = SSLSessionImpl.NO_SESSION.getSessionId();
		}
		// New-session path: the configured ticket extension is added, then the same
		// renegotiation_info rule as above.
		message.addExtension(this.ticketExt);
		if (this.renegotiating) {
			message.extensions.add(new SecureRenegotiationExtension(context.getClientVerifyData()));
		} else {
			if (!message.getConfig().isEnabled(CipherSuite.RENEGOTIATION_SCSV)) {
				message.extensions.add(SecureRenegotiationExtension.EMPTY);
			}
		}

		this.extensions = message.extensions;

		return message;
	}

	@Override
	void handleAlert(byte alertType) throws SSLProtocolException {
		String alertDesc = AlertNames.nameOf(alertType);
		if ((debugOut != null) && Debug.isOn(strings[15])) {
			System.out.println(strings[32] + alertDesc);
		}
		throw new SSLProtocolException(strings[31] + alertDesc);
	}

	/**
	 * Inline server-certificate check, in this order: empty chain, TLS 1.2 signature algorithms
	 * and curve checks, the trust manager, the renegotiation digest, then storing the chain in the
	 * session. Each failure ends in a fatal alert.
	 */
	private void verifyServerCertificate(HandshakeMessage.CertificateMessage certificateMessage) throws IOException {
		// Invoke the certificate verifier to verify the server's identity
		if ((debugOut != null) && Debug.isOn(strings[15])) {
			certificateMessage.print(System.out);
		}

		X509Certificate serverChain[] = certificateMessage.getCertificates();

		if (serverChain.length == 0) {
			context.fatal((byte) 42, strings[76]);
		}
		if (version.number == ProtocolVersion.TLS12.number) {
			// the certificate signatures must match the offered signature algorithms
			if (!checkSigAlgs(serverChain))
				context.fatal((byte) 42, strings[82]);
			// Any exception from either curve check becomes alert 42 (bad_certificate), each with
			// its own message.
			try {
				checkChainCurves(serverChain);
			} catch (Exception e) {
				context.fatal((byte) 42, strings[110]);
			}
			try {
				checkCurveStrength(serverChain);
			} catch (Exception e) {
				context.fatal((byte) 42, strings[111]);
			}
		}

		X509TrustManager tm = jsseContext.getTrustManager();
		try {
			String peerType;
			// The Certificate comes before any ServerKeyExchange and serverHello resets the flag,
			// so an export RSA chain is checked here as plain RSA.
			if ((keyExchange == CipherSuite.KeyExchange.K_RSA_EXPORT) && !serverKeyExchangeSeen) {
				// export suite without an export key exchange: check as plain RSA
				peerType = CipherSuite.KeyExchange.K_RSA.name;
			} else {
				peerType = keyExchange.name;
			}
			// An ExtendedTrustManager gets the peer host and SNI name. A plain X509TrustManager is
			// used only when no SNI host is set, because it cannot be given one. The chain is
			// cloned so the trust manager cannot modify the array that is stored in the session.
			String sniHost = context.getSniHost();

			if (tm instanceof ExtendedTrustManager) {
				((ExtendedTrustManager) tm).validateServerChain(serverChain != null ? serverChain.clone() : null, peerType, context.getPeerHost(), sniHost);
			} else if (sniHost == null) {
				tm.checkServerTrusted(serverChain != null ? serverChain.clone() : serverChain, peerType);
			} else {
				throw new RuntimeException(strings[78]);
			}
		} catch (CertificateException e) {
			String msg = e.getMessage();
			if (msg != null) {
				if (msg.contains(strings[75]) || msg.contains(strings[81])) {
					context.fatal((byte) 45, e);
				}

				if (msg.contains(strings[80])) {
					context.fatal((byte) 44, e);
				}
			}
			// default to certificate_unknown
			context.fatal((byte) 46, e);
		}

		// Same renegotiation rule as the task path in processMessage: the leaf digest is recorded
		// on the first handshake and must match on later ones.
		if (checkCertDigest) {
			// compute digest
			MessageDigest digest = CryptoUtils.getDigest();
			byte certDigest[] = null;
			try {
				certDigest = digest.digest(serverChain[0].getEncoded());
			} catch (CertificateEncodingException certe) {
				context.fatal((byte) 40, strings[79]);
			}

			if (renegotiating) {
				if ((context.getServerCertDigest() == null) || !MessageDigest.isEqual(context.getServerCertDigest(), certDigest)) {
					context.fatal((byte) 40, strings[77]);
				}
			} else {
				context.setServerCertDigest(certDigest);
			}
		}

		session.setPeerCertificates(serverChain);
	}

	/**
	 * Runs only when ProtocolRules.certCurveCheck is 1 or 2. Every certificate with an EC key must
	 * be on a curve CurveUtils rates as strong; a missing key or missing curve parameters also
	 * throw, while non-EC keys pass.
	 */
	private void checkCurveStrength(X509Certificate[] chain) throws Exception {
		if (ProtocolRules.certCurveCheck == 1 ||
				ProtocolRules.certCurveCheck == 2) {
			for (X509Certificate certificate : chain) {
				PublicKey key = certificate.getPublicKey();
				if (key == null) {
					throw new Exception(strings[108]);
				}
				if (key instanceof ECPublicKey) {
					ECPublicKey ecKey = (ECPublicKey) key;
					ECParameterSpec ecParams = ecKey.getParams();
					if (ecParams == null) {
						throw new Exception(strings[109]);
					}
					int curveId = CurveUtils.getCurveId(ecParams);
					if (!CurveUtils.isStrong(curveId)) {
						throw new Exception(strings[107]);
					}
				}
			}
		}
	}

	/**
	 * Runs only when ProtocolRules.curveNegotiation is 1 or 2. The leaf must hold an EC key on a
	 * valid curve, and every later certificate must hold an EC key on the same curve. A chain with
	 * an EC leaf and an RSA issuer throws at index 1, as does a missing key or curve parameters.
	 */
	private void checkChainCurves(X509Certificate[] chain) throws Exception {
		if (ProtocolRules.curveNegotiation == 1 ||
				ProtocolRules.curveNegotiation == 2) {
			int firstCurve = -1;
			for (int i = 0; i < chain.length; ++i) {
				PublicKey pubKey = chain[i].getPublicKey();
				if (pubKey == null) {
					throw new Exception(strings[104]);
				}
				if (pubKey instanceof ECPublicKey) {
					ECPublicKey ecPubKey = (ECPublicKey) pubKey;
					ECParameterSpec ecParams = ecPubKey.getParams();
					if (ecParams == null) {
						throw new Exception(strings[104]);
					}
					int currentCurve = CurveUtils.getCurveId(ecParams);
					// The leaf's curve becomes the reference for the rest of the chain.
					if (i == 0) {
						firstCurve = currentCurve;
						if (!CurveUtils.isValid(firstCurve)) {
							throw new Exception(strings[106]);
						}
						continue;
					}
					if (CurveUtils.sameCurve(currentCurve, firstCurve)) continue;
					throw new Exception(strings[105]);
				}
				// Reached only for a non-EC key, since both EC branches either continue or throw.
				throw new Exception(strings[104]);
			}
		}
	}

	/**
	 * Checks the renegotiation_info extension of the server hello; a non-empty one is a fatal error.
	 */
	private boolean checkSecureRenegotiation(HandshakeMessage.ServerHelloMessage mesg) throws IOException {
		boolean negotiated = false;

		SecureRenegotiationExtension serverExt = (SecureRenegotiationExtension) mesg.extensions.get(ExtensionType.RENEGOTIATION_INFO);

		// Without the extension the result is false, and serverHello decides from sessionStatus
		// whether that is allowed; an empty extension returns true.
		if (serverExt == null) {
			return false;
		}

		if (serverExt.length == 0) {
			negotiated = true;
		} else {
			if ((debugOut != null) && Debug.isOn(strings[15])) {
				System.out.println(strings[19]);
			}
			context.fatal((byte) 40, strings[19]);
		}

		return negotiated;
	}

	@Override
	ProtoSSLEngineResult.Status advanceHandshake() throws IOException {
		switch (state) {
		case 14:
			// The five keys are the server certificate check, DH and ECDH key generation, client
			// certificate selection, and the anonymous-DH trust check.
			if (!isTaskDone(strings[28])) {
				return ProtoSSLEngineResult.Status.HS_NEED_TASK;
			}
			if (!isTaskDone(strings[23])) {
				return ProtoSSLEngineResult.Status.HS_NEED_TASK;
			}
			if (!isTaskDone(strings[22])) {
				return ProtoSSLEngineResult.Status.HS_NEED_TASK;
			}
			if (!isTaskDone(strings[20])) {
				return ProtoSSLEngineResult.Status.HS_NEED_TASK;
			}
			if (!isTaskDone(strings[21])) {
				return ProtoSSLEngineResult.Status.HS_NEED_TASK;
			}
			HandshakeMessage.CertificateMessage certMsg = null;
			HandshakeMessage keyexchangeMesg = null;

			// The chain comes from the selection task; with no chain the same fallback applies as
			// inline: an empty Certificate on TLS 1.0 and later, alert 41 below that.
			if (certificateRequest != null) {
				ClientCertSelectTask task = (ClientCertSelectTask) pendingTasks.get(strings[20]);
				X509Certificate certChain[] = (task != null) ? task.getCertChain() : null;
				if (certChain != null) {
					certMsg = new HandshakeMessage.CertificateMessage(certChain);
					session.setLocalCertificates(certChain);
				} else if (version.number >= ProtocolVersion.TLS10.number) {
					certMsg = new HandshakeMessage.CertificateMessage(new X509Certificate[0]);
				} else {
					context.fatal((byte) 41);
				}
			}
			// RSA reuses the message built in the RsaPreMasterTask constructor. DHE and ECDHE read
			// the key pairs the key-generation tasks produced. Fixed DH sends an empty exchange,
			// and fixed ECDH uses the pair built by the RsaPreMasterTask constructor.
			if ((keyExchange == CipherSuite.KeyExchange.K_RSA) || (keyExchange == CipherSuite.KeyExchange.K_RSA_EXPORT)) {
				RsaPreMasterTask task = (RsaPreMasterTask) pendingTasks.get(strings[30]);
				keyexchangeMesg = task.getKeyMessage();
			} else if ((keyExchange == CipherSuite.KeyExchange.K_DHE_RSA) || (keyExchange == CipherSuite.KeyExchange.K_DHE_DSS) || (keyExchange == CipherSuite.KeyExchange.K_DH_ANON)) {
				DhKeyGenTask task = (DhKeyGenTask) pendingTasks.get(strings[23]);
				keyexchangeMesg = new DhKeyExchange(dhKeyPair.getPublicValue());
			} else if ((keyExchange == CipherSuite.KeyExchange.K_DH_RSA) || (keyExchange == CipherSuite.KeyExchange.K_DH_DSS)) {
				keyexchangeMesg = new DhKeyExchange();
			} else if ((keyExchange == CipherSuite.KeyExchange.K_ECDHE_RSA) || (keyExchange == CipherSuite.KeyExchange.K_ECDHE_ECDSA) || (keyExchange == CipherSuite.KeyExchange.K_ECDH_ANON)) {
				EcdhKeyGenTask task = (EcdhKeyGenTask) pendingTasks.get(strings[22]);
				keyexchangeMesg = new EcdhKeyExchange(ecdhKeyPair.getPublicKey());
			} else if (!((keyExchange == CipherSuite.KeyExchange.K_ECDH_RSA) || (keyExchange == CipherSuite.KeyExchange.K_ECDH_ECDSA))) {
				// Unknown/unimplemented key exchange
				throw new RuntimeException(strings[27] + keyExchange);
			} else {
				keyexchangeMesg = new EcdhKeyExchange(ecdhKeyPair.getPublicKey());
			}

			if (certMsg != null) {
				if ((debugOut != null) && Debug.isOn(strings[15])) {
					certMsg.print(System.out);
				}
				certMsg.send(output);
			}
			if ((debugOut != null) && Debug.isOn(strings[15])) {
				keyexchangeMesg.print(System.out);
			}
			keyexchangeMesg.send(output);
			output.finish();
			output.flush();
			// State 16 makes the next call consider CertificateVerify; HS_NEED_WRAP tells the
			// caller to send the queued records first.
			state = 16;
			return ProtoSSLEngineResult.Status.HS_NEED_WRAP;

		case 16: {
			ClientCertSelectTask task = (ClientCertSelectTask) pendingTasks.get(strings[20]);
			if (task != null) {
				// A private key is present only if the selection task found an alias; without one
				// no CertificateVerify is sent.
				PrivateKey privateKey = task.getPrivateKey();
				String sa = task.getSigAlgName();
				if (privateKey != null) {
					HandshakeMessage.CertificateVerifyMessage certVerifyMessage = null;
					try {
						certVerifyMessage = new HandshakeMessage.CertificateVerifyMessage(version, handshakeHashes, privateKey, session.getMasterSecret(), this.jsseContext.getRandom(), signatureAlgorithmFor(sa));
					} catch (GeneralSecurityException e) {
						if (Debug.isOn(strings[26])) {
							Debug.print(Debug.channel, e.toString());
							e.printStackTrace();
						}
						context.fatal((byte) 40, strings[25], e);
						certVerifyMessage = null;
					}
					if ((debugOut != null) && Debug.isOn(strings[15])) {
						certVerifyMessage.print(System.out);
					}
					certVerifyMessage.send(output);
					output.finish();
					output.flush();
					state = 15;
					return ProtoSSLEngineResult.Status.HS_NEED_WRAP;
				}
			}
			// No CertificateVerify to send: there is deliberately no break, so control falls into
			// state 15 in the same call.
			state = 15;
		}

		case 15:
			RsaPreMasterTask preMasterTask = (RsaPreMasterTask) pendingTasks.get(strings[30]);
			// Task states: 0 still pending, 1 keys derived, 2 failed with a stored exception.
			switch (preMasterTask.getState()) {
			case 0:
				return ProtoSSLEngineResult.Status.HS_NEED_TASK;
			case 1:
				sendClientFinished(false);
				state = 20;
				return ProtoSSLEngineResult.Status.HS_NEED_WRAP;
			case 2:
				throw new SSLException(strings[29]);
			default:
				break;
			}
			// Any other task state leaves the switch and reaches the resumption check below.
			break;
		case 19:
			break;
		case 20:
			return ProtoSSLEngineResult.Status.OK;
		default:
			return ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
		}

		// State 19 waits for the resumption task queued by serverHello; once it has run, the
		// handshake waits for the server's Finished.
		HandshakeTask handshakeTask = (HandshakeTask) pendingTasks.get(strings[24]);
		if ((handshakeTask != null) && handshakeTask.getState() == 0) {
			return ProtoSSLEngineResult.Status.HS_NEED_TASK;
		}
		return ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
	}

	@Override
	ProtoSSLEngineResult.Status currentHandshakeStatus() {
		ProtoSSLEngineResult.Status hs;

		if (hasPendingInput()) {
			hs = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
		} else if (pendingTask() != null) {
			hs = ProtoSSLEngineResult.Status.HS_NEED_TASK;
		} else {

			switch (state) {
			case -1:
				hs = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
				break;
			case 14:
			case 15:
			case 16:
				hs = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
				break;
			case 19:
				hs = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
				break;
			case 20:
				hs = ProtoSSLEngineResult.Status.HS_FINISHED;
				break;

			default:
				hs = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
				break;
			}
		}

		if (Debug.isOn(strings[26])) {
			Debug.println(Debug.channel, strings[73] + hs + strings[74] + stateName(this.state));
		}
		return hs;
	}

	/*
	 * Checks that every certificate of the chain is signed with one of the signature algorithms
	 * the client offered in its signature_algorithms extension.
	 */
	private boolean checkSigAlgs(X509Certificate chain[]) {
		if (debugOut != null && Debug.isOn(strings[15])) {
			debugOut.println(strings[102]);
		}

		// Nothing to compare against: if the client sent no extensions or no signature_algorithms
		// list, every chain passes.
		if ((this.extensions == null) || (this.extensions.getEntries().isEmpty()))
			return true;

		SignatureAlgorithmsExtension ext = (SignatureAlgorithmsExtension) this.extensions.get(ExtensionType.SIGNATURE_ALGORITHMS);
		if (ext == null)
			return true;

		Collection <SignatureAlgorithm> algos = ext.getAlgorithms();

		if (algos == null)
			return true;

		// Each certificate's signature name is compared with the offered names ignoring case, so a
		// chain signed with "SHA256withRSA" passes if any offered name equals it ignoring case;
		// the first certificate that matches none ends the check with false.
		for (int i = 0; i < chain.length; i++) {

			String sigAlg = chain[i].getSigAlgName();

			boolean found = false;

			Iterator <SignatureAlgorithm> it = algos.iterator();
			while (it.hasNext()) {
				if (it.next().getName().equalsIgnoreCase(sigAlg)) {
					found = true;
					break;

				}
			}

			if (found == false) {
				if ((debugOut != null) && Debug.isOn(strings[15])) {
					debugOut.println(strings[101]);
					debugOut.println(strings[100] + sigAlg + strings[103]);
				}

				return false;
			}

		}

		return true;
	}

	/**
	 * Maps a signature-algorithm name, compared ignoring case against table entries 1 to 12, to
	 * its hash and signature type. Each match uses id 0xf0, the same as the initial value, and an
	 * unknown name throws GeneralSecurityException with the name appended.
	 */
	public static SignatureAlgorithm signatureAlgorithmFor(String signatureAlgorithmName) throws GeneralSecurityException {

		SignatureAlgorithm.HashAlgorithm ha = null;
		SignatureAlgorithm.SignatureType st = null;
		String name = null;
		int id = 240;

		if (signatureAlgorithmName.equalsIgnoreCase(strings[12])) {
			ha = SignatureAlgorithm.HashAlgorithm.MD5;
			st = SignatureAlgorithm.SignatureType.RSA;
			name = strings[12];
			id = 0xf0;
		} else if (signatureAlgorithmName.equalsIgnoreCase(strings[11])) {
			ha = SignatureAlgorithm.HashAlgorithm.SHA1;
			st = SignatureAlgorithm.SignatureType.RSA;
			name = strings[11];
			id = 0xf0;
		} else if (signatureAlgorithmName.equalsIgnoreCase(strings[10])) {
			ha = SignatureAlgorithm.HashAlgorithm.SHA1;
			st = SignatureAlgorithm.SignatureType.DSA;
			name = strings[10];
			id = 0xf0;
		} else if (signatureAlgorithmName.equalsIgnoreCase(strings[9])) {
			ha = SignatureAlgorithm.HashAlgorithm.SHA1;
			st = SignatureAlgorithm.SignatureType.ECDSA;
			name = strings[9];
			id = 0xf0;
		} else if (signatureAlgorithmName.equalsIgnoreCase(strings[8])) {
			ha = SignatureAlgorithm.HashAlgorithm.SHA224;
			st = SignatureAlgorithm.SignatureType.RSA;
			name = strings[8];
			id = 0xf0;
		} else if (signatureAlgorithmName.equalsIgnoreCase(strings[7])) {
			ha = SignatureAlgorithm.HashAlgorithm.SHA224;
			st = SignatureAlgorithm.SignatureType.ECDSA;
			name = strings[7];
			id = 0xf0;
		} else if (signatureAlgorithmName.equalsIgnoreCase(strings[6])) {
			ha = SignatureAlgorithm.HashAlgorithm.SHA256;
			st = SignatureAlgorithm.SignatureType.RSA;
			name = strings[6];
			id = 0xf0;
		} else if (signatureAlgorithmName.equalsIgnoreCase(strings[5])) {
			ha = SignatureAlgorithm.HashAlgorithm.SHA256;
			st = SignatureAlgorithm.SignatureType.ECDSA;
			name = strings[5];
			id = 0xf0;
		} else if (signatureAlgorithmName.equalsIgnoreCase(strings[4])) {
			ha = SignatureAlgorithm.HashAlgorithm.SHA384;
			st = SignatureAlgorithm.SignatureType.RSA;
			name = strings[4];
			id = 0xf0;
		} else if (signatureAlgorithmName.equalsIgnoreCase(strings[3])) {
			ha = SignatureAlgorithm.HashAlgorithm.SHA384;
			st = SignatureAlgorithm.SignatureType.ECDSA;
			name = strings[3];
			id = 0xf0;
		} else if (signatureAlgorithmName.equalsIgnoreCase(strings[2])) {
			ha = SignatureAlgorithm.HashAlgorithm.SHA512;
			st = SignatureAlgorithm.SignatureType.RSA;
			name = strings[2];
			id = 0xf0;
		} else if (signatureAlgorithmName.equalsIgnoreCase(strings[1])) {
			ha = SignatureAlgorithm.HashAlgorithm.SHA512;
			st = SignatureAlgorithm.SignatureType.ECDSA;
			name = strings[1];
			id = 0xf0;
		} else {
			throw new GeneralSecurityException(strings[0] + signatureAlgorithmName);
		}

		return new SignatureAlgorithm(ha, st, name, id);
	}

	static {
		String[] table = new String[112];
		String[] tableRef = table;
		int index = 0;
		String encoded = "";
		int phase = -1;
		outer: while (true) {
			int current = phase;
			char[] chars = encoded.toCharArray();
			int len = chars.length;
			int pos = 0;
			int end = len;
			char[] chars2 = chars;
			int loop;
			if (len == 1) {
				loop = 0;
			} else {
				loop = 1;
			}
			while (true) {
				if (loop == 0) {
					char[] chars1 = chars2;
					int start = pos;
					while (true) {
						char ch = chars1[start];
						int key;
						switch (pos % 5) {
						case 0:
							key = 86;
							break;
						case 1:
							key = 3;
							break;
						case 2:
							key = 81;
							break;
						case 3:
							key = 15;
							break;
						default:
							key = 35;
							break;
						}
						chars1[start] = (char) (ch ^ key);
						pos++;
						if ((end = end) != 0) {
							break;
						}
						chars1 = chars2;
						start = end;
					}
					loop = 1;
					continue;
				}
				if ((end = end) <= pos) {
					String decoded = new String(chars2).intern();
					int start = end;
					switch (current) {
					case 110:
						tableRef[index] = decoded;
						strings = table;
						break outer;
					default:
						// each decoded entry is stored in turn, phase -1 fills entry 0
						tableRef[index] = decoded;
						tableRef = table;
						// Phase p writes slot p + 1: phase 0 writes slot 1, phase 5 writes slot 6,
						// and phase 110 writes slot 111, the last one.
						index = current + 2;
						encoded = "";
						phase = current + 1;
						continue outer;
					}
				}
				loop = 0;
			}
		}
	}

	/**
	 * Deferred DH key generation; run writes the outer dhKeyPair and moves the task from state 0
	 * to 1, so a second run does nothing.
	 */
	class DhKeyGenTask extends HandshakeTask implements Runnable {

		BigInteger  dhP;
		BigInteger  dhG;
		boolean     ready;

		static final String keyLabel;

		static {
			char[] chars = "".toCharArray();
			int len = chars.length;
			int pos = 0;
			int end = len;
			char[] chars2 = chars;
			int loop;
			if (len == 1) {
				loop = 0;
			} else {
				loop = 1;
			}
			while (true) {
				if (loop == 0) {
					char[] chars1 = chars2;
					int start = pos;
					while (true) {
						char ch = chars1[start];
						int key;
						switch (pos % 5) {
						case 0:
							key = 62;
							break;
						case 1:
							key = 77;
							break;
						case 2:
							key = 111;
							break;
						case 3:
							key = 51;
							break;
						default:
							key = 34;
							break;
						}
						chars1[start] = (char) (ch ^ key);
						pos++;
						if ((end = end) != 0) {
							break;
						}
						chars1 = chars2;
						start = end;
					}
					loop = 1;
					continue;
				}
				if ((end = end) <= pos) {
					String decoded = new String(chars2).intern();
					int start = end;
					keyLabel = decoded;
					break;
				}
				loop = 0;
			}
		}

		DhKeyGenTask(BigInteger dhP, BigInteger dhG) {
			this.dhP = dhP;
			this.dhG = dhG;
		}

		@Override
		public void run() {
			if (state == 0) {
				dhKeyPair = new DhKeyPair(dhP, dhG, jsseContext.getRandom());
				state = 1;
			}
		}
	}

	/**
	 * Deferred ECDH key generation on the server's curve with the random source captured at
	 * creation; run writes the outer ecdhKeyPair once and sets state 1.
	 */
	class EcdhKeyGenTask extends HandshakeTask implements Runnable {

		ECParameterSpec ecParams;
		SecureRandom    random;
		boolean         ready;

		static final String keyLabel;

		static {
			char[] chars = "".toCharArray();
			int len = chars.length;
			int pos = 0;
			int end = len;
			char[] chars2 = chars;
			int loop;
			if (len == 1) {
				loop = 0;
			} else {
				loop = 1;
			}
			while (true) {
				if (loop == 0) {
					char[] chars1 = chars2;
					int start = pos;
					while (true) {
						char ch = chars1[start];
						int key;
						switch (pos % 5) {
						case 0:
							key = 29;
							break;
						case 1:
							key = 82;
							break;
						case 2:
							key = 12;
							break;
						case 3:
							key = 100;
							break;
						default:
							key = 28;
							break;
						}
						chars1[start] = (char) (ch ^ key);
						pos++;
						if ((end = end) != 0) {
							break;
						}
						chars1 = chars2;
						start = end;
					}
					loop = 1;
					continue;
				}
				if ((end = end) <= pos) {
					String decoded = new String(chars2).intern();
					int start = end;
					keyLabel = decoded;
					break;
				}
				loop = 0;
			}
		}

		EcdhKeyGenTask(ECParameterSpec ecParams, SecureRandom random) {
			this.ecParams = ecParams;
			this.random = random;
		}

		@Override
		public void run() {
			if (state == 0) {
				ecdhKeyPair = new EcdhKeyPair(ecParams, random);
				state = 1;
			}
		}
	}

	/**
	 * Deferred trust-manager check of the server chain. The chain is null for anonymous DH, where
	 * serverHello presets the auth type.
	 */
	class ServerCertVerifyTask extends HandshakeTask implements Runnable {

		private X509Certificate     serverChain[];
		private String              authType;

		static String               keyLabel;
		static String               keyLabelB;

		private static final String strings[];

		ServerCertVerifyTask(X509Certificate[] serverChain) {
			this.serverChain = serverChain;
		}

		void setAuthType(String authType) {
			this.authType = authType;
		}

		@Override
		public void run() {
			if (state == 0) {
				X509TrustManager tm = jsseContext.getTrustManager();
				// The auth type is worked out when run executes, not when the task is queued, so
				// serverKeyExchangeSeen is read at that moment.
				if (authType == null) {
					if ((keyExchange == CipherSuite.KeyExchange.K_RSA_EXPORT) && !serverKeyExchangeSeen) {
						// export suite without an export key exchange: check as plain RSA
						authType = CipherSuite.KeyExchange.K_RSA.name;
					} else {
						authType = keyExchange.name;
					}
				}
				try {
					if (tm instanceof ExtendedTrustManager) {
						((ExtendedTrustManager) tm).validateServerChain(serverChain, authType, context.getPeerHost(), context.getSniHost());
					} else {
						tm.checkServerTrusted(serverChain, authType);
					}
				} catch (CertificateException e) {
					if (Debug.isOn(strings[0])) {
						Debug.print(Debug.channel, e.toString());
						e.printStackTrace();
					}
					try {
						String msg = e.getMessage();
						if (msg != null) {
							if (msg.contains(strings[3]) || msg.contains(strings[2])) {
								context.fatal((byte) 45, e);
							}

							if (msg.contains(strings[1])) {
								context.fatal((byte) 44, e);
							}
						}
						// default to certificate_unknown
						context.fatal((byte) 46, e);
					} catch (IOException ex) {
						if (Debug.isOn(strings[0])) {
							Debug.print(Debug.channel, ex.toString());
							ex.printStackTrace();
						}
					}
					this.exception = (IOException) new IOException(e.getMessage()).initCause(e);
					state = 2;
					return;
				}
				state = 1;
			}
		}

		static {
			String[] table = new String[4];
			String[] tableRef = table;
			int index = 0;
			String encoded = "";
			int phase = 3;
			outer: while (true) {
				int current = phase;
				char[] chars = encoded.toCharArray();
				int len = chars.length;
				int pos = 0;
				int end = len;
				char[] chars2 = chars;
				int loop;
				if (len == 1) {
					loop = 0;
				} else {
					loop = 1;
				}
				while (true) {
					if (loop == 0) {
						char[] chars1 = chars2;
						int start = pos;
						while (true) {
							char ch = chars1[start];
							int key;
							switch (pos % 5) {
							case 0:
								key = 84;
								break;
							case 1:
								key = 29;
								break;
							case 2:
								key = 2;
								break;
							case 3:
								key = 3;
								break;
							default:
								key = 79;
								break;
							}
							chars1[start] = (char) (ch ^ key);
							pos++;
							if ((end = end) != 0) {
								break;
							}
							chars1 = chars2;
							start = end;
						}
						loop = 1;
						continue;
					}
					if ((end = end) <= pos) {
						String decoded = new String(chars2).intern();
						int start = end;
						switch (current) {
						case 0:
							tableRef[index] = decoded;
							tableRef = table;
							index = 2;
							encoded = "";
							phase = 1;
							continue outer;
						case 1:
							tableRef[index] = decoded;
							tableRef = table;
							index = 3;
							encoded = "";
							phase = 2;
							continue outer;
						case 2:
							tableRef[index] = decoded;
							strings = table;
							break outer;
						case 3:
							keyLabelB = decoded;
							encoded = "";
							phase = 4;
							continue outer;
						case 4:
							keyLabel = decoded;
							encoded = "";
							phase = -1;
							continue outer;
						default:
							tableRef[index] = decoded;
							tableRef = table;
							index = 1;
							encoded = "";
							phase = 0;
							continue outer;
						}
					}
					loop = 0;
				}
			}
		}
	}

	/**
	 * Computes the pre-master secret and derives the keys. Despite the name it serves every key
	 * exchange queued by handleServerHelloDone.
	 */
	class RsaPreMasterTask extends HandshakeTask implements Runnable {

		HandshakeMessage keyMessage;

		static String keyLabel;
		private static final String strings[];

		/**
		 * Runs on the thread that queues the task. For RSA it builds the ClientKeyExchange, which
		 * carries the pre-master secret; for fixed ECDH it creates the key pair on the
		 * certificate's curve and points peerPublicKey at the certificate key.
		 */
		RsaPreMasterTask() throws IOException {
			if ((keyExchange == CipherSuite.KeyExchange.K_RSA) || (keyExchange == CipherSuite.KeyExchange.K_RSA_EXPORT)) {
				PublicKey key = !serverKeyExchangeSeen ? serverPublicKey : peerPublicKey;
				keyMessage = new RsaKeyExchange(version, rules.max, jsseContext.getRandom(), key);
			} else if ((keyExchange == CipherSuite.KeyExchange.K_ECDH_RSA) || (keyExchange == CipherSuite.KeyExchange.K_ECDH_ECDSA)) {
				// fixed ECDH: the key pair is on the server certificate's curve
				ecdhKeyPair = new EcdhKeyPair(((ECPublicKey) serverPublicKey).getParams(), jsseContext.getRandom());
				peerPublicKey = serverPublicKey;
			}
		}

		HandshakeMessage getKeyMessage() {
			return keyMessage;
		}

		@Override
		public void run() {
			// The source is chosen in order: the RSA message, then an ECDH pair if one exists,
			// else the DH pair with dhPeerValue. The key-generation tasks must therefore have run
			// first, which advanceHandshake ensures by waiting in state 14.
			if (state == 0) {
				SecretKey preMasterKey = null;
				if (keyMessage != null) {
					RsaKeyExchange exch = (RsaKeyExchange) keyMessage;
					preMasterKey = exch.preMaster;
				} else {
					try {
						preMasterKey = (ecdhKeyPair != null) ? ecdhKeyPair.computeSecret(peerPublicKey) : dhKeyPair.computeSecret(dhPeerValue, true);
					} catch (IOException ex) {
						exception = (IOException) new IOException(ex.getMessage()).initCause(ex);
						state = 2;
						if ((debugOut != null) && Debug.isOn(strings[1])) {
							Debug.print(Debug.channel, strings[0]);
						}
					}
				}
				// The state becomes 1 only once keys are derived; a failed computation has already
				// set state 2.
				if (preMasterKey != null) {
					deriveKeys(preMasterKey, null);
					state = 1;
				}
			}
		}

		static {
			String[] table = new String[2];
			String[] tableRef = table;
			int index = 0;
			String encoded = "";
			int phase = 1;
			outer: while (true) {
				int current = phase;
				char[] chars = encoded.toCharArray();
				int len = chars.length;
				int pos = 0;
				int end = len;
				char[] chars2 = chars;
				int loop;
				if (len == 1) {
					loop = 0;
				} else {
					loop = 1;
				}
				while (true) {
					if (loop == 0) {
						char[] chars1 = chars2;
						int start = pos;
						while (true) {
							char ch = chars1[start];
							int key;
							switch (pos % 5) {
							case 0:
								key = 58;
								break;
							case 1:
								key = 25;
								break;
							case 2:
								key = 125;
								break;
							case 3:
								key = 113;
								break;
							default:
								key = 4;
								break;
							}
							chars1[start] = (char) (ch ^ key);
							pos++;
							if ((end = end) != 0) {
								break;
							}
							chars1 = chars2;
							start = end;
						}
						loop = 1;
						continue;
					}
					if ((end = end) <= pos) {
						String decoded = new String(chars2).intern();
						int start = end;
						switch (current) {
						case 0:
							tableRef[index] = decoded;
							strings = table;
							break outer;
						case 1:
							keyLabel = decoded;
							encoded = "";
							phase = -1;
							continue outer;
						default:
							tableRef[index] = decoded;
							tableRef = table;
							index = 1;
							encoded = "";
							phase = 0;
							continue outer;
						}
					}
					loop = 0;
				}
			}
		}
	}

	/**
	 * Deferred client-certificate selection through the key manager; advanceHandshake reads the
	 * chain in state 14 and the key and signature name in state 16.
	 */
	class ClientCertSelectTask extends HandshakeTask implements Runnable {

		private X509Certificate certChain[];
		private PrivateKey      privateKey;
		private String[]        keyTypes;
		private X500Principal   issuers[];

		static String           keyLabel;

		private boolean         hasSigAlgMatch;
		private String          sigAlgName;
		private static final String strings[];

		static {
			String[] table = new String[4];
			String[] tableRef = table;
			int index = 0;
			String encoded = "";
			int phase = 3;
			outer: while (true) {
				int current = phase;
				char[] chars = encoded.toCharArray();
				int len = chars.length;
				int pos = 0;
				int end = len;
				char[] chars2 = chars;
				int loop;
				if (len == 1) {
					loop = 0;
				} else {
					loop = 1;
				}
				while (true) {
					if (loop == 0) {
						char[] chars1 = chars2;
						int start = pos;
						while (true) {
							char ch = chars1[start];
							int key;
							switch (pos % 5) {
							case 0:
								key = 32;
								break;
							case 1:
								key = 73;
								break;
							case 2:
								key = 99;
								break;
							case 3:
								key = 98;
								break;
							default:
								key = 18;
								break;
							}
							chars1[start] = (char) (ch ^ key);
							pos++;
							if ((end = end) != 0) {
								break;
							}
							chars1 = chars2;
							start = end;
						}
						loop = 1;
						continue;
					}
					if ((end = end) <= pos) {
						String decoded = new String(chars2).intern();
						int start = end;
						switch (current) {
						case 0:
							tableRef[index] = decoded;
							tableRef = table;
							index = 2;
							encoded = "";
							phase = 1;
							continue outer;
						case 1:
							tableRef[index] = decoded;
							tableRef = table;
							index = 3;
							encoded = "";
							phase = 2;
							continue outer;
						case 2:
							tableRef[index] = decoded;
							strings = table;
							break outer;
						case 3:
							keyLabel = decoded;
							encoded = "";
							phase = -1;
							continue outer;
						default:
							tableRef[index] = decoded;
							tableRef = table;
							index = 1;
							encoded = "";
							phase = 0;
							continue outer;
						}
					}
					loop = 0;
				}
			}
		}

		ClientCertSelectTask(String[] keyTypes, X500Principal[] issuers) {
			this.keyTypes = keyTypes;
			this.issuers = issuers;
		}

		@Override
		public void run() {
			// With no alias the chain and key stay null, yet the state still becomes 1, so
			// advanceHandshake proceeds and sends an empty certificate list.
			if (state == 0) {
				X509ExtendedKeyManager manager = jsseContext.getKeyManager();
				String alias = manager.chooseClientAlias(keyTypes, issuers, null);
				if (alias != null) {
					certChain = manager.getCertificateChain(alias);
					PublicKey publicKey = certChain[0].getPublicKey();
					if (publicKey instanceof ECPublicKey) {
						int curveId = CurveUtils.getCurveId(((ECPublicKey) publicKey).getParams());
						if (!CurveUtils.isSupported(curveId)) {
							publicKey = null;
						}
						// sigAlgName is set only for EC keys and stays null for other key types;
						// the certificate-type loop follows the same first-match rule as the
						// inline path.
						sigAlgName = certChain[0].getSigAlgName().toUpperCase();
						for (int i = 0; i < certificateRequest.certificateTypes.length; i++) {

							if ((certificateRequest.certificateTypes[i] == 64) && sigAlgName.contains(strings[2])) {
								break;
							} else if ((certificateRequest.certificateTypes[i] == 66) && sigAlgName.contains(strings[2])) {
								hasSigAlgMatch = true;
								break;
							} else if ((certificateRequest.certificateTypes[i] == 65) && sigAlgName.contains(strings[1])) {
								hasSigAlgMatch = true;
								break;
							}

						}

						if ((hasSigAlgMatch == true) && (debugOut != null) && Debug.isOn(strings[0])) {
							System.out.println(strings[3]);
						}
					}
					// The private key is stored in the session as well as in this task, matching
					// the inline path.
					privateKey = manager.getPrivateKey(alias);
					session.setPrivateKey(privateKey);
				}
				state = 1;
			}
		}

		public PrivateKey getPrivateKey() {
			return privateKey;
		}

		public X509Certificate[] getCertChain() {
			return certChain;
		}

		public boolean hasSigAlgMatchFlag() {
			return hasSigAlgMatch;
		}

		public String getSigAlgName() {
			return sigAlgName;
		}
	}
}
