/*
 * Runs the client side of an SSL/TLS handshake. processMessage receives each server handshake
 * message, checks that message types only increase through handshakeState, and hands the message
 * to a per-type handler. serverHello fixes the version, the cipher suite, session resumption and
 * the renegotiation rules. Certificate and ServerKeyExchange store the server's keys in fields.
 * processServerHelloDone then sends the client Certificate, the key exchange, CertificateVerify
 * and Finished. processFinished checks the server's Finished and caches new sessions, while
 * createClientHello builds the opening message and may offer a cached session to resume.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.math.BigInteger;
import java.security.AccessController;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECParameterSpec;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.Subject;

/**
 * Client-only handshake logic on top of Handshaker; the fields below carry results from one server
 * message to the handlers of later messages.
 */
final class ClientHandshaker extends Handshaker {
    /** The server certificate's public key, from the certificate. */
    private PublicKey serverCertPublicKey;

    /** The server's public key, from the key exchange message. */
    private PublicKey serverKeyExchangePublicKey;

    /** Public value from the server's DH key exchange message. */
    private BigInteger dhServerPublicValue;

    /**
     * Created only by processDhServerKeyExchange on the server's DH group. processServerHelloDone
     * sends its public key and combines it with dhServerPublicValue; a null value there means no
     * DH ServerKeyExchange arrived.
     */
    private DhKeyPair dhKeyPair;
    /**
     * Either ephemeral, from the server's ECDH ServerKeyExchange curve, or created in
     * processServerHelloDone on the curve of the server certificate's EC key for the fixed ECDH
     * suites.
     */
    private EcdhKeyPair ecdhKeyPair;

    /** Elliptic curves extension sent by the server. */
    private CurveUtils curveUtils;

    /** The curve we'll use for ECDH, if ECDH is negotiated. */
    protected int negotiatedCurve = -1;

    /**
     * Non-null only after a certificate_request was parsed; processServerHelloDone sends a client
     * Certificate only in that case.
     */
    private HandshakeMessage.CertificateRequestMessage certificateRequest;

    /** Signature algorithms from the server's Certificate Request message. */
    SignatureAlgorithmList signatureAlgorithmList = null;

    /** Did we receive the ServerKeyExchange message? */
    private boolean serverKeyExchangeReceived;

    /**
     * Version written into the ClientHello, which is the cached session's version when one is
     * offered; it is later handed to RsaKeyExchange together with the negotiated protocolVersion.
     */
    private ProtocolVersion helloVersion;

    /** Are we renegotiating? */
    private boolean renegotiating;

    private KeyingMaterial keyingMaterial;

    /**
     * Filled once by the static initializer; the code picks entries by index for exception texts,
     * alert texts, debug output and debug option names.
     */
    private static final String[] STRINGS;

    static {
        // Each entry is passed through decode by position, so an index into STRINGS names the same
        // slot here.
        String[] encoded = {
                "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", ""
        };
        // Same length as the source array, so every index used by the handlers maps one to one.
        STRINGS = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            STRINGS[i] = decode(encoded[i]);
        }
    }

    /**
     * Decodes a string whose characters were XORed with a repeating
     * five-value key.
     */
    private static String decode(String encoded) {
        // Each character is XORed with a key chosen by its position modulo 5. For example,
        // position 7 gives 7 % 5 = 2 and uses 62, while position 5 restarts at 110. XOR with the
        // same key twice restores a character, so the same routine both encodes and decodes.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
            case 0:
                key = 110;
                break;
            case 1:
                key = 39;
                break;
            case 2:
                key = 62;
                break;
            case 3:
                key = 2;
                break;
            default:
                key = 52;
                break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interned, so equal decoded texts share one String instance.
        return new String(chars).intern();
    }

    /**
     * Constructs a SSL/TLS client handshaker.
     * 
     * @param socket
     *            A {@code SSLSocketImpl} object
     * @param context
     *            the context passed on to the base handshaker
     * @param handshakeParams
     *            the parameters passed on to the base handshaker
     * @param protocolVersion
     *            the protocol version to start with
     * @param isInitialHandshake
     *            {@code true} if this is the first handshake performed
     *            over the connection
     * @param renegotiating
     *            {@code true} if this handshake renegotiates a connection
     */
    ClientHandshaker(SSLSocketImpl socket, SslContextImpl context,
            HandshakeParams handshakeParams,
            ProtocolVersion protocolVersion, boolean isInitialHandshake,
            boolean renegotiating) {

        super(socket, context, handshakeParams, true, true, protocolVersion,
                isInitialHandshake);

        // Kept for serverHello, processCertificate and createClientHello, which follow different
        // rules on a renegotiation than on a first handshake.
        this.renegotiating = renegotiating;
    }

    /**
     * Constructs a SSL/TLS client handshaker.
     *
     * @param engine
     *            A {@code SSLEngineImpl} object
     * @param context
     *            the context passed on to the base handshaker
     * @param handshakeParams
     *            the parameters passed on to the base handshaker
     * @param protocolVersion
     *            the protocol version to start with
     * @param isInitialHandshake
     *            {@code true} if this is the first handshake performed
     *            over the connection
     * @param renegotiating
     *            {@code true} if this handshake renegotiates a connection
     */
    ClientHandshaker(SSLEngineImpl engine, SslContextImpl context,
            HandshakeParams handshakeParams,
            ProtocolVersion protocolVersion, boolean isInitialHandshake,
            boolean renegotiating) {

        // Engine-based variant; throughout the class, code uses socket when it is non-null and
        // engine otherwise.
        super(engine, context, handshakeParams, true, true, protocolVersion,
                isInitialHandshake);

        this.renegotiating = renegotiating;
    }

    /**
     * Handles every handshake message the server sends to the client.
     * Message types and alert descriptions are the TLS wire values.
     */
    @Override
    void processMessage(byte messageType, int messageLen)
            throws IOException {

        // Verify the state machine
        if (handshakeState >= messageType && messageType != 0) {
            // A non-zero type at or below the highest type already seen is rejected, so messages
            // must arrive in increasing type order. For example, after server_hello sets the state
            // to 2, a second server_hello (2) fails while certificate (11) passes. hello_request
            // (0) is exempt and may arrive at any time.
            throw new SSLProtocolException(STRINGS[52]
                    + messageType);
        }

        // Process the messages
        switch (messageType) {
        // hello_request only starts a new handshake when none is under way, as processHelloRequest
        // shows.
        case 0: // hello_request
            processHelloRequest(
                    new HandshakeMessage.HelloRequestMessage(handshakeOut));
            break;

        case 2: // server_hello
            serverHello(
                    new HandshakeMessage.ServerHelloMessage(handshakeOut,
                            messageLen));
            break;

        case 11: // certificate
            // Anonymous and Kerberos suites have no server certificate, so receiving one raises
            // unexpected_message before the chain is processed.
            if (keyExchange == CipherSuite.KeyExchange.K_DH_ANON ||
                    keyExchange == CipherSuite.KeyExchange.K_ECDH_ANON ||
                    keyExchange == CipherSuite.KeyExchange.K_KRB5 ||
                    keyExchange == CipherSuite.KeyExchange.K_KRB5_EXPORT) {
                // unexpected_message
                sendAlert((byte) 10,
                        STRINGS[51]);
            }
            processCertificate(
                    new HandshakeMessage.CertificateMessage(handshakeOut));
            // processCertificate has stored the chain in the session; the leaf key kept here later
            // checks the signed key exchange messages and is the RSA encryption key when no
            // ServerKeyExchange arrives.
            serverCertPublicKey = session.getPeerCertificates()[0]
                    .getPublicKey();
            break;

        case 12: // server_key_exchange
            // Set before the exchange is parsed; processServerHelloDone uses it to choose which
            // RSA key encrypts the premaster secret.
            serverKeyExchangeReceived = true;
            switch (keyExchange) {
            case K_RSA_EXPORT:
                // The temporary RSA export key is signed, and checking that signature needs the
                // certificate key.
                if (serverCertPublicKey == null) {
                    throw new SSLProtocolException(STRINGS[62]);
                }
                try {
                    // A signature or key failure is reported through fail with the same text as
                    // the other key exchange cases.
                    processRsaServerKeyExchange(
                            new HandshakeMessage.RsaServerKeyExchangeMessage(
                                    handshakeOut, serverCertPublicKey));
                } catch (GeneralSecurityException e) {
                    fail(STRINGS[63], e);
                }
                break;
            case K_RSA:
            case K_DH_RSA:
            case K_DH_DSS:
            case K_ECDH_ECDSA:
            case K_ECDH_RSA:
                // unexpected, plain RSA and fixed DH suites have no ServerKeyExchange
                throw new SSLProtocolException(STRINGS[61]
                        + keyExchange);
            // Ephemeral DH parameters are signed, so the parser gets the certificate key, both
            // randoms, the signature hash, the version and the suite's PRF to check them.
            case K_DHE_RSA:
            case K_DHE_DSS:
                try {
                    processDhServerKeyExchange(
                            new HandshakeMessage.DhServerKeyExchangeMessage(
                                    handshakeOut, serverCertPublicKey,
                                    clientRandom.randomBytes, serverRandom.randomBytes,
                                    messageLen, signatureHash,
                                    protocolVersion, cipherSuite.prfAlgorithm));
                } catch (GeneralSecurityException e) {
                    fail(STRINGS[63], e);
                }
                break;
            // Anonymous DH parameters carry no signature, so no key or randoms are passed.
            case K_DH_ANON:
                try {
                    processDhServerKeyExchange(
                            new HandshakeMessage.DhServerKeyExchangeMessage(
                                    handshakeOut, protocolVersion,
                                    cipherSuite.prfAlgorithm));
                } catch (GeneralSecurityException e) {
                    fail(STRINGS[63], e);
                }
                break;
            // ECDHE and anonymous ECDH share one parser, which gets the certificate key and both
            // randoms for the signed variants.
            case K_ECDHE_RSA:
            case K_ECDHE_ECDSA:
            case K_ECDH_ANON:
                try {
                    processEcdhServerKeyExchange(new HandshakeMessage.EcdhServerKeyExchangeMessage(
                            handshakeOut,
                            serverCertPublicKey,
                            clientRandom.randomBytes,
                            serverRandom.randomBytes,
                            signatureHash,
                            protocolVersion
                            ));

                } catch (GeneralSecurityException e) {
                    fail(STRINGS[63], e);
                }
                break;
            // Kerberos suites exchange keys through the client's KerberosKeyExchange only, so any
            // ServerKeyExchange is a protocol error.
            case K_KRB5:
            case K_KRB5_EXPORT:
                throw new SSLProtocolException(STRINGS[60]);
            default:
                throw new SSLProtocolException(STRINGS[59]
                        + keyExchange);
            }
            break;

        case 13: // certificate_request
            // A client certificate cannot be requested when the server itself stays anonymous, or
            // when Kerberos does the authentication.
            if (keyExchange == CipherSuite.KeyExchange.K_DH_ANON
                    || keyExchange == CipherSuite.KeyExchange.K_ECDH_ANON) {
                throw new SSLHandshakeException(STRINGS[58]);
            }
            if (keyExchange == CipherSuite.KeyExchange.K_KRB5
                    || keyExchange == CipherSuite.KeyExchange.K_KRB5_EXPORT) {
                throw new SSLHandshakeException(STRINGS[57]);
            }
            // Parsed with protocolVersion because the message layout depends on the version.
            certificateRequest = new HandshakeMessage.CertificateRequestMessage(
                    handshakeOut, protocolVersion);
            if (debug != null && Debug.isOn(STRINGS[3])) {
                certificateRequest.print(System.out);
            }
            // From TLS 1.2 the request lists signature algorithms, narrowed in three steps, and
            // each step fails the handshake if nothing is left. The requested list must be
            // non-empty, the filter keeps usable entries, and the conversion yields the approved
            // set. The approved set goes to both the handshaker and the session.
            if (protocolVersion.value >= ProtocolVersion.TLS12.value) {
                Collection<SignatureAlgorithm> approved;
                Collection<SignatureAlgorithm> requested;
                Collection<SignatureAlgorithm> usable;
                if ((requested = certificateRequest.getSupportedAlgorithms()) == null || requested.isEmpty()) {
                    throw new SSLHandshakeException(STRINGS[56]);
                }
                if ((usable = SignatureAlgorithm.filter(requested)) == null || usable.isEmpty()) {
                    throw new SSLHandshakeException(STRINGS[55]);
                }
                signatureAlgorithmList = SignatureAlgorithm.toList(usable);
                approved = SignatureAlgorithm.toSignatureAlgorithms(usable);
                if (approved.isEmpty()) {
                    throw new SSLHandshakeException(STRINGS[54]);
                }
                setSignatureAlgorithms(approved);
                session.setSignatureAlgorithms(approved);
            }
            break;

        case 14: // server_hello_done
            // Any IOException while answering ServerHelloDone becomes a handshake_failure alert
            // (40) that carries the original exception.
            try {
                processServerHelloDone(
                        new HandshakeMessage.ServerHelloDoneMessage(handshakeOut));
            } catch (IOException e) {
                // handshake_failure
                sendAlert((byte) 40, e);
            }
            break;

        case 20: // finished
            // The message is built with the suite and version so that its verify data can be
            // checked against the handshake.
            processFinished(
                    new HandshakeMessage.FinishedMessage(protocolVersion,
                            handshakeOut, cipherSuite));
            break;

        default:
            // Types with no case above, such as the client-only messages, are rejected.
            throw new SSLProtocolException(STRINGS[53]
                    + messageType);
        }

        // The state only rises, so a hello_request (0) never lowers it. When serverHello sets the
        // state to 19 on resumption, this check leaves it at 19, and only finished (20) is
        // accepted next.
        if (handshakeState < messageType) {
            handshakeState = messageType;
        }

    }

    /**
     * Starts a new handshake when the server asks for one and no
     * handshake is in progress yet.
     */
    private void processHelloRequest(HandshakeMessage.HelloRequestMessage helloRequest)
            throws IOException {

        if (debug != null && Debug.isOn(STRINGS[3])) {
            helloRequest.print(System.out);
        }

        // A state below 1 means no handshake message beyond hello_request has been handled;
        // otherwise the request is ignored.
        if (handshakeState < 1)
            startHandshake();
    }

    private void serverHello(final HandshakeMessage.ServerHelloMessage serverHello)
            throws IOException {
        // Cleared on every ServerHello so that a flag from an earlier handshake on this connection
        // cannot affect the RSA key choice.
        serverKeyExchangeReceived = false;

        if (debug != null && Debug.isOn(STRINGS[3])) {
            serverHello.print(System.out);
        }

        /*
         * Anonymous suites are only accepted if the trust manager agrees
         * to them.
         */
        if (serverHello.cipherSuite.keyExchange == CipherSuite.KeyExchange.K_DH_ANON
                || serverHello.cipherSuite.keyExchange == CipherSuite.KeyExchange.K_ECDH_ANON) {
            // For anonymous suites the trust manager is consulted with a null chain and the key
            // exchange name. A RejectingTrustManager refuses outright, and an
            // IllegalArgumentException or CertificateException from any other manager also refuses
            // the suite.
            X509TrustManager trustManager = context.getTrustManager();
            if (trustManager instanceof RejectingTrustManager) {
                throw new SSLHandshakeException(STRINGS[35]
                        + serverHello.cipherSuite);
            } else {
                String keyExchangeString = serverHello.cipherSuite.keyExchange.name;
                try {
                    trustManager.checkServerTrusted(null, keyExchangeString);
                } catch (IllegalArgumentException e) {
                    throw new SSLHandshakeException(STRINGS[39]
                            + trustManager.getClass().getName()
                            + STRINGS[14]
                            + serverHello.cipherSuite);
                } catch (CertificateException e) {
                    throw new SSLHandshakeException(STRINGS[39]
                            + trustManager.getClass().getName()
                            + STRINGS[14]
                            + serverHello.cipherSuite);
                }
                // With certificate digests tracked, an anonymous suite cannot follow a handshake
                // that recorded a server certificate: a renegotiation with a stored digest fails.
                // A first handshake clears the digest because it has no certificate.
                if (checkCertDigest) {
                    if (renegotiating) {
                        if (socket != null) {
                            if (socket.getPeerCertDigest() != null) {
                                sendAlert((byte) 40,
                                        STRINGS[17]);
                            }
                        } else {
                            if (engine.getPeerCertDigest() != null) {
                                sendAlert((byte) 40,
                                        STRINGS[17]);
                            }
                        }
                    } else {
                        if (socket != null) {
                            socket.setPeerCertDigest(null);
                        } else {
                            engine.setPeerCertDigest(null);
                        }
                    }
                }
            }
        }

        // The server's version must be one this handshaker allows; it is then written to the
        // shared parameters and applied before any version-dependent step below.
        ProtocolVersion serverVersion = serverHello.version;
        if (isVersionAcceptable(serverVersion) == false) {
            throw new SSLHandshakeException(STRINGS[20] + serverVersion
                    + STRINGS[23]
                    + STRINGS[26]);
        }

        handshakeParams.setVersion(serverVersion);
        applyVersion(serverVersion);

        // Both randoms are needed later to check the signed ServerKeyExchange and to build the key
        // exchange.
        serverRandom = serverHello.random;

        //
        // Read the ciphersuite
        //
        if (isCipherSuiteAcceptable(serverHello.cipherSuite) == false) {
            // illegal_parameter
            sendAlert((byte) 47,
                    STRINGS[29]
                            + serverHello.cipherSuite);
        }
        // Set only after the suite passed isCipherSuiteAcceptable. From TLS 1.2 the handshake hash
        // follows the suite's hash algorithm.
        setCipherSuite(serverHello.cipherSuite);
        if (protocolVersion.value >= ProtocolVersion.TLS12.value) {
            handshakeParams.setHash(cipherSuite.hashAlgorithm.getAlgorithm());
        }

        /*
         * Only the null compression method (zero) is supported.
         */
        if (serverHello.compression != 0) {
            // Only the null compression method (0) is accepted; any other value raises
            // illegal_parameter (47).
            sendAlert((byte) 47, STRINGS[32] + serverHello.compression);
        }

        // On a first handshake the result of checkSecureRenegotiation is recorded on the socket or
        // engine for later renegotiations. With unsafeRenegotiationMode 1 or 3 a server without
        // the extension causes handshake_failure; otherwise the absence is only noted in debug
        // output.
        if (renegotiating == false) {
            boolean serverSupportsInitialSecureRenegotiation = checkSecureRenegotiation(serverHello);
            if (socket != null) {
                socket.setSecureRenegotiation(serverSupportsInitialSecureRenegotiation);
            } else {
                engine.setSecureRenegotiation(serverSupportsInitialSecureRenegotiation);
            }
            if (!serverSupportsInitialSecureRenegotiation) {
                if (unsafeRenegotiationMode == 1
                        || unsafeRenegotiationMode == 3) {
                    sendAlert((byte) 40,
                            STRINGS[34]);
                } else if (debug != null && Debug.isOn(STRINGS[3])) {
                    System.out.println(STRINGS[38]);
                }
            }
        } else {
            boolean peerSupportsSecureRenegotiation;
            // renegotiationMode 3 refuses every renegotiation. TLS 1.0 and later first send
            // no_renegotiation (100), while SSLv3, which lacks that alert, gets only
            // handshake_failure.
            if (renegotiationMode == 3) {
                if (protocolVersion.value >= ProtocolVersion.TLS10.value) {
                    // no_renegotiation
                    sendAlert((byte) 100);
                    sendAlert((byte) 40, STRINGS[13]);
                } else {
                    sendAlert((byte) 40, STRINGS[13]);
                }
            }
            // Whether the secure renegotiation extension was agreed on the first handshake; if so,
            // processRenegotiation checks the server's renegotiation data.
            if (socket != null) {
                peerSupportsSecureRenegotiation = socket.canRenegotiate();
            } else {
                peerSupportsSecureRenegotiation = engine.canRenegotiate();
            }
            if (peerSupportsSecureRenegotiation) {
                processRenegotiation(serverHello);
            } else {
                // Without secure renegotiation, mode 1 lets the handshake go on only if the server
                // does not now send the extension it lacked before. Other modes refuse, using the
                // same alert pattern as mode 3.
                if (renegotiationMode == 1) {
                    if (serverHello.extensions
                            .getExtension(ExtensionType.SECURE_RENEGOTIATION) != null) {
                        sendAlert((byte) 40,
                                STRINGS[16]);
                    }
                    if (debug != null && Debug.isOn(STRINGS[3])) {
                        System.out.println(STRINGS[19]);
                    }
                } else {
                    if (debug != null && Debug.isOn(STRINGS[3])) {
                        System.out.println(STRINGS[22]);
                    }
                    if (protocolVersion.value >= ProtocolVersion.TLS10.value) {
                        sendAlert((byte) 100);
                        sendAlert((byte) 40, STRINGS[25]);
                    } else {
                        sendAlert((byte) 40, STRINGS[25]);
                    }
                }
            }
        }

        // A session exists here only when createClientHello offered a cached one; resumption
        // happens only when the server echoes that session's id.
        if (session != null) {
            //
            // Resume the cached session if the server echoed its id,
            // otherwise drop it.
            //
            if (session.getSessionId().equals(serverHello.sessionId)) {
                // The suite and version are compared by identity, so a resumed session must match
                // the cached suite and version exactly.
                CipherSuite sessionSuite = session.getCipherSuite();
                if (cipherSuite != sessionSuite) {
                    throw new SSLProtocolException(
                            STRINGS[28]);
                }
                ProtocolVersion oldVersion = session.getProtocolVersion();
                if (protocolVersion != oldVersion) {
                    throw new SSLProtocolException(
                            STRINGS[31]);
                }
                // Kerberos sessions resume only while credentials can still be obtained and still
                // include the session's local principal.
                if ((sessionSuite.keyExchange == CipherSuite.KeyExchange.K_KRB5)
                        || (sessionSuite.keyExchange == CipherSuite.KeyExchange.K_KRB5_EXPORT)) {
                    Principal localPrincipal = session.getLocalPrincipal();
                    Subject subject = null;

                    /*
                     * find whether the previous Kerberos credentials
                     * are still alive
                     */
                    try {
                        // The credential lookup runs as a privileged action; any failure inside it
                        // is treated the same as finding no subject.
                        subject = AccessController
                                .doPrivileged(new PrivilegedExceptionAction<Subject>() {
                                    @Override
                                    public Subject run() throws Exception {
                                        return KerberosSubjects
                                                .fromCredentials(getKerberosCredentials());
                                    }
                                });
                    } catch (PrivilegedActionException ex) {
                        subject = null;
                        if (debug != null && Debug.isOn(STRINGS[7])) {
                            System.out.println(STRINGS[37]);
                        }
                    }

                    if (subject == null) {
                        if (debug != null && Debug.isOn(STRINGS[7])) {
                            System.out.println(STRINGS[18]);
                        }
                        throw new SSLProtocolException(
                                STRINGS[21]);
                    } else {
                        // The cached session's local principal must be among the principals of the
                        // current credentials; otherwise resumption fails.
                        if (!subject.getPrincipals(Principal.class).contains(localPrincipal)) {
                            throw new SSLProtocolException(
                                    STRINGS[12]);
                        }
                        if (debug != null && Debug.isOn(STRINGS[7])) {
                            System.out.println(STRINGS[15]);
                        }
                    }
                }
                // Resumption skips the key exchange. The cached master secret is reused, and state
                // 19 lets processMessage accept only finished (20) next.
                resuming = true;
                handshakeState = 19;
                setMasterSecret(session.getMasterSecret());
                if (debug != null && Debug.isOn(STRINGS[7]))
                    System.out.println(STRINGS[24] + session);
            } else {
                // The server started a new session, so the cached one is dropped; without optional
                // sessions this is an error.
                session = null;
                if (! sessionsOptional)
                    throw new SSLException(
                            STRINGS[27]);
            }
        }
        // The handshake ends at this point on resumption. No CertificateVerify follows, so the TLS
        // 1.2 signature algorithm name is cleared.
        if (resuming && session != null) {
            if (protocolVersion.value >= ProtocolVersion.TLS12.value) {
                handshakeParams.setSignatureAlgorithmName(null);
            }
            setSession(session);
            return; // No more interesting messages.
        }

        // Only four extension types may appear in a ServerHello; any other raises
        // unsupported_extension (110).
        for (ExtensionEntry entry : serverHello.extensions.getExtensions()) {
            ExtensionType extensionType = entry.type;
            if (extensionType != ExtensionType.ELLIPTIC_CURVES
                    && extensionType != ExtensionType.EC_POINT_FORMATS
                    && extensionType != ExtensionType.SESSION_TICKET
                    && extensionType != ExtensionType.SECURE_RENEGOTIATION) {
                // unsupported_extension
                sendAlert((byte) 110, 
                        STRINGS[30]
                                + extensionType);
            }
        }

        // From TLS 1.2, with curveNegotiation 1 or 2, the server's elliptic curves extension must
        // name exactly one curve. Mode 1 accepts 23 or 24 and mode 2 accepts only 24. For example,
        // a server listing [23] succeeds under mode 1 and fails under mode 2.
        if (protocolVersion.value >= ProtocolVersion.TLS12.value) {
            curveUtils = (CurveUtils) serverHello.extensions.getExtension(ExtensionType.ELLIPTIC_CURVES);
            if (curveUtils != null && (ProtocolRules.curveNegotiation == 1
                    || ProtocolRules.curveNegotiation == 2)) {
                int[] curves = curveUtils.getCurves();
                if (curves.length != 1) {
                    throw new SSLProtocolException(STRINGS[36]);
                }
                // named curve 23 is secp256r1, 24 is secp384r1
                if (ProtocolRules.curveNegotiation == 1) {
                    if (curveUtils.supports(23)
                            || curveUtils.supports(24)) {
                        negotiatedCurve = curves[0];
                    } else {
                        throw new SSLProtocolException(STRINGS[33]);
                    }
                } else if (ProtocolRules.curveNegotiation == 2) {
                    if (curveUtils.supports(24)) {
                        negotiatedCurve = curves[0];
                    } else {
                        throw new SSLProtocolException(STRINGS[33]);
                    }
                }
            }
        }

        // A fresh session for a full handshake, keyed by the server's session id, peer host and
        // port; it becomes the session that later handlers fill.
        session = new SSLSessionImpl(protocolVersion, cipherSuite,
                getSignatureAlgorithms(),
                serverHello.sessionId, peerHost(), peerPort());
        setSession(session);

        if (debug != null && Debug.isOn(STRINGS[3]))
            System.out.println(STRINGS[11] + cipherSuite);
    }

    /**
     * The temporary RSA key's signature is checked with the certificate key over both randoms. A
     * bad signature raises handshake_failure, and otherwise the key becomes
     * serverKeyExchangePublicKey for encrypting the premaster secret.
     */
    private void processRsaServerKeyExchange(final HandshakeMessage.RsaServerKeyExchangeMessage rsaServerKeyExchange)
            throws IOException, GeneralSecurityException {
        if (debug != null && Debug.isOn(STRINGS[3])) {
            rsaServerKeyExchange.print(System.out);
        }

        if (!rsaServerKeyExchange.verify(serverCertPublicKey,
                clientRandom, serverRandom)) {
            sendAlert((byte) 40, STRINGS[10]);
        }
        serverKeyExchangePublicKey = rsaServerKeyExchange.getPublicKey();
    }

    /**
     * Generates the client's DH key pair on the server's modulus and generator, and keeps the
     * server's public value for computeSecret after the key exchange is sent.
     */
    private void processDhServerKeyExchange(HandshakeMessage.DhServerKeyExchangeMessage dhServerKeyExchange)
            throws IOException {
        if (debug != null && Debug.isOn(STRINGS[3])) {
            dhServerKeyExchange.print(System.out);
        }

        dhKeyPair = new DhKeyPair(dhServerKeyExchange.getModulus(),
                dhServerKeyExchange.getGenerator(), context.getSecureRandom());
        dhServerPublicValue = dhServerKeyExchange.getPublicValue();
    }

    /**
     * The client's ephemeral EC key pair uses the same curve parameters as the server's key, which
     * is kept for computing the premaster secret later.
     */
    private void processEcdhServerKeyExchange(final HandshakeMessage.EcdhServerKeyExchangeMessage ecdhServerKeyExchange)
            throws IOException {
        if (debug != null && Debug.isOn(STRINGS[3])) {
            ecdhServerKeyExchange.print(System.out);
        }

        ECPublicKey ecdhePublicKey = ecdhServerKeyExchange.getPublicKey();
        ecdhKeyPair = new EcdhKeyPair(ecdhePublicKey.getParams(), context.getSecureRandom());
        serverKeyExchangePublicKey = ecdhePublicKey;
    }

    /**
     * Answers the server's ServerHelloDone with the client certificate,
     * the key exchange, the certificate verification and Finished.
     */
    private void processServerHelloDone(HandshakeMessage.ServerHelloDoneMessage serverHelloDone)
            throws IOException {

        HandshakeMessage reply = null;
        // Set only when a client certificate is actually sent; its presence later decides whether
        // CertificateVerify is sent.
        PrivateKey clientPrivateKey = null;
        PublicKey clientCertPublicKey = null;
        boolean useClientECC = false;

        if (debug != null && Debug.isOn(STRINGS[3])) {
            serverHelloDone.print(System.out);
        }

        // Called before any reply is written for the client's flight.
        handshakeOut.reset();

        /*
         * FIRST, if the server asked for a client certificate, send one.
         */
        if (certificateRequest != null) {
            // The key manager picks the client certificate by alias from the requested key types
            // and the server's accepted authorities.
            X509ExtendedKeyManager km = context.getKeyManager();

            if (debug != null && Debug.isOn(STRINGS[3])) {
            	System.out.println(STRINGS[96] + km.getClass().getName());
            }

            // Requested certificate types are mapped to key type names, with duplicates dropped.
            // Fixed DH types, unknown types, and ecdsa_sign without EC support are ignored;
            // ecdsa_sign maps to different names before and from TLS 1.2. For example, types [1,
            // 1, 64] under TLS 1.2 with EC yield two names.
            ArrayList<String> certificateTypes = new ArrayList<>(4);
            
            for (int i = 0; i < certificateRequest.certificateTypes.length; i++) {
                String certType;
                switch (certificateRequest.certificateTypes[i]) {
                case 1: // rsa_sign
                    certType = STRINGS[73];
                    break;

                case 2: // dss_sign
                    certType = STRINGS[95];
                    break;

                case 3: // rsa_fixed_dh
                case 4: // dss_fixed_dh
                    certType = null;
                    break;

                case 64: // ecdsa_sign
                    if (protocolVersion.value >= ProtocolVersion.TLS12.value) {
                    	if (CryptoUtils.isEcAvailable()) {
                    		certType = STRINGS[78];
                    	} else {
                    		certType = null;
                    	}
                    } else {
                    	if (CryptoUtils.isEcAvailable()) {
                    		certType = STRINGS[94];
                    	} else {
                    		certType = null;
                    	}
                    }
                    break;

                default:
                    certType = null;
                }

                if (certType == null) {
                    continue;
                } else if (certificateTypes.contains(certType) == false) {
                    certificateTypes.add(certType);
                }
            }

            String alias = null;
            int numTypes = certificateTypes.size();
            // When no requested type is usable the key manager is not asked, the alias stays null,
            // and no certificate is chosen.
            if (numTypes != 0) {
                String typeArray[] = certificateTypes.toArray(new String[numTypes]);
                if (socket != null) {
                    alias = km.chooseClientAlias(typeArray,
                            certificateRequest.getAuthorities(), socket);
                } else {
                    alias = km.chooseEngineClientAlias(typeArray,
                            certificateRequest.getAuthorities(), engine);
                }
            }

            HandshakeMessage.CertificateMessage certMsg = null;
            // The leaf certificate's public key decides whether the chain can be sent; an EC key
            // on a curve CurveUtils does not support drops the certificate.
            if (alias != null) {
                X509Certificate certs[] = km.getCertificateChain(alias);
                if ((certs != null) && (certs.length != 0)) {
                    clientCertPublicKey = certs[0].getPublicKey();
                    if (clientCertPublicKey instanceof ECPublicKey) {
                        ECParameterSpec params = ((ECPublicKey) clientCertPublicKey).getParams();
                        int curve = CurveUtils.getCurveId(params);
                        if (!CurveUtils.isSupported(curve)) {
                            clientCertPublicKey = null;
                        }
                        if (useClientECC) {
                            if (serverCertPublicKey instanceof ECPublicKey) {
                                int serverCurve = CurveUtils.getCurveId(((ECPublicKey) serverCertPublicKey).getParams());
                                if (curve != serverCurve) {
                                    clientCertPublicKey = null;
                                    sendAlert((byte) 40, STRINGS[93]);
                                }
                            }
                            if (debug != null && Debug.isOn(STRINGS[3])) {
                                System.out.println(STRINGS[92]);
                            }
                        }
                    }
                    // The chain and its private key are recorded in the session, and
                    // clientPrivateKey triggers CertificateVerify below.
                    if (clientCertPublicKey != null) {
                        certMsg = new HandshakeMessage.CertificateMessage(certs);
                        clientPrivateKey = km.getPrivateKey(alias);
                        session.setLocalPrivateKey(clientPrivateKey);
                        session.setLocalCertificates(certs);
                    }
                }
            }
            // Without a usable certificate, TLS 1.0 and later send an empty Certificate message.
            // SSLv3 instead sends a no_certificate alert (41) and no Certificate message.
            if (certMsg == null) {
                if (protocolVersion.value >= ProtocolVersion.TLS10.value) {
                    certMsg = new HandshakeMessage.CertificateMessage(new X509Certificate[0]);
                } else {
                    // no_certificate
                    sendAlert((byte) 41);
                }
            }
            if (certMsg != null) {
                if (debug != null && Debug.isOn(STRINGS[3])) {
                    certMsg.print(System.out);
                }

                certMsg.send(outputTask);
            }
        }

        /*
         * SECOND, send the key exchange message.
         */
        PublicKey pk;
        switch (keyExchange) {
        case K_RSA:
        case K_RSA_EXPORT:
            if (serverCertPublicKey == null) {
                throw new SSLProtocolException(STRINGS[62]);
            }
            // Plain RSA encrypts with the certificate key unless a ServerKeyExchange supplied one.
            // RSA export uses an RSA certificate key of at most 512 bits directly, and otherwise
            // requires the temporary key. For example, a 1024-bit certificate key with no
            // ServerKeyExchange fails.
            if (keyExchange == CipherSuite.KeyExchange.K_RSA) {
                pk = (serverKeyExchangeReceived == false)
                        ? serverCertPublicKey
                        : serverKeyExchangePublicKey;
            } else if (serverCertPublicKey instanceof RSAPublicKey &&
                    CryptoUtils.keySize(serverCertPublicKey) <= 512) {
                pk = serverCertPublicKey;
            } else {
                if (serverKeyExchangePublicKey == null) {
                    throw new SSLProtocolException(STRINGS[91]);
                }
                pk = serverKeyExchangePublicKey;
            }
            // The premaster secret is made and encrypted inside RsaKeyExchange; the hello version
            // is passed alongside the negotiated one.
            reply = new RsaKeyExchange(protocolVersion,
                    helloVersion, context.getSecureRandom(), pk);
            break;
        case K_KRB5:
        case K_KRB5_EXPORT:
            // Kerberos needs the peer host name to address the service; the resulting key and
            // certificates are recorded as the session's local credentials.
            String host = peerHost();
            if (host == null) {
                throw new IOException(STRINGS[102]);
            }
            KerberosKeyExchange kerberosMsg = new KerberosKeyExchange(host,
                    getClientPrincipal(),
                    getKerberosCredentials(),
                    protocolVersion,
                    context.getSecureRandom());
            session.setLocalPrivateKey(kerberosMsg.getKey());
            session.setLocalCertificates(kerberosMsg.getCertificates());
            reply = kerberosMsg;
            break;
        case K_DHE_RSA:
        case K_DHE_DSS:
        case K_DH_ANON:
            // Ephemeral and anonymous DH need the key pair created while processing
            // ServerKeyExchange.
            if (dhKeyPair == null) {
                throw new SSLProtocolException(STRINGS[90]);
            }
            reply = new DhKeyExchange(dhKeyPair.getPublicKey());
            break;
        case K_DH_RSA:
        case K_DH_DSS:
            // Fixed DH suites send a key exchange message with no public value.
            reply = new DhKeyExchange();
            break;
        case K_ECDHE_RSA:
        case K_ECDHE_ECDSA:
        case K_ECDH_ANON:
            // ECDHE and anonymous ECDH need the key pair created from the server's ECDH
            // parameters.
            if ((ecdhKeyPair == null)) {
                throw new SSLProtocolException(STRINGS[89]);
            }
            reply = new EcdhKeyExchange(ecdhKeyPair.getPublicKey());
            break;
        case K_ECDH_RSA:
        case K_ECDH_ECDSA:
            // Fixed ECDH takes its curve from the server certificate, so that key must be present
            // and must be an EC key. The client then creates an ephemeral pair on that curve and
            // sends its public key.
            if (serverCertPublicKey == null) {
                throw new SSLProtocolException(STRINGS[62]);
            }
            if (!(serverCertPublicKey instanceof ECPublicKey)) {
                throw new SSLProtocolException(STRINGS[88]);
            }
            if (useClientECC) {
                ecdhKeyPair = new EcdhKeyPair(clientPrivateKey,
                        clientCertPublicKey);
                reply = new EcdhKeyExchange();
            } else {
                ECParameterSpec params =
                        ((ECPublicKey)serverCertPublicKey).getParams();
                ecdhKeyPair = new EcdhKeyPair(params, context.getSecureRandom());
                reply = new EcdhKeyExchange(ecdhKeyPair.getPublicKey());
            }
            break;
        default:
            // Any key exchange without a case above is an internal error, not a peer error.
            throw new RuntimeException(STRINGS[101] +
                keyExchange);
        }

        if (debug != null && Debug.isOn(STRINGS[3])) {
            reply.print(System.out);
        }

        // The key exchange message is completed and flushed before the premaster secret is
        // computed.
        reply.send(outputTask);
        outputTask.finishMessage();
        outputTask.flush();

        SecretKey preMaster;
        // Each branch uses state left by earlier steps: the RSA reply's secret, the Kerberos key
        // bytes, the DH pair with the server's public value, or the EC pair with either the
        // certificate key (fixed) or the ServerKeyExchange key (ephemeral).
        switch (keyExchange) {
        case K_RSA:
        case K_RSA_EXPORT:
            preMaster = ((RsaKeyExchange) reply).preMasterSecret;
            break;
        case K_KRB5:
        case K_KRB5_EXPORT:
            byte[] secretBytes = ((KerberosKeyExchange) reply)
                    .getKeyBytes();
            // The raw Kerberos key bytes are wrapped as a SecretKey so that every branch yields
            // the same type.
            preMaster = new SecretKeySpec(secretBytes, STRINGS[100]);
            break;
        case K_DHE_RSA:
        case K_DHE_DSS:
        case K_DH_ANON:
            preMaster = dhKeyPair.computeSecret(dhServerPublicValue, true);
            break;
        case K_ECDH_RSA:
        case K_ECDH_ECDSA:
            /*
             * For the fixed ECDH cases the premaster secret is computed
             * with the public key in the server's certificate.
             */
            preMaster = ecdhKeyPair.computeSecret(serverCertPublicKey);
            break;

        case K_ECDHE_RSA:
        case K_ECDHE_ECDSA:
        case K_ECDH_ANON:
            preMaster = ecdhKeyPair.computeSecret(serverKeyExchangePublicKey);
            break;

        default:
            throw new IOException(
                    STRINGS[99]
                            + keyExchange);
        }
        // Hands the premaster secret to the base handshaker; the CertificateVerify and Finished
        // steps below read the master secret from the session.
        setPreMasterSecret(preMaster, null);
        // Cleared so the CertificateVerify step starts without the key exchange message.
        reply = null;

        /*
         * THIRD, send the certificate verification message when a client
         * certificate with a private key was sent.
         */
        if (clientPrivateKey != null && useClientECC == false) {
            // From TLS 1.2 the signature algorithm is chosen from clientSigAlgorithms to fit the
            // private key, and its name must be non-empty. The name is stored in handshakeParams
            // for the message. Earlier versions pass a null algorithm.
            try {
                SignatureAlgorithm sigAlgo = null;
                if (protocolVersion.value >= ProtocolVersion.TLS12.value) {
                    sigAlgo = SignatureAlgorithm.select(clientSigAlgorithms,
                            clientPrivateKey.getAlgorithm(), clientPrivateKey);
                    if (sigAlgo == null) {
                        throw new SSLHandshakeException(STRINGS[50]);
                    }
                    String algorithmName = SignatureAlgorithm.nameOf(sigAlgo);
                    if (algorithmName == null || algorithmName.length() == 0) {
                        throw new SSLHandshakeException(STRINGS[98]);
                    }
                    handshakeParams.setSignatureAlgorithmName(algorithmName);
                }

                reply = new HandshakeMessage.CertificateVerifyMessage(protocolVersion,
                        handshakeParams, clientPrivateKey,
                        session.getMasterSecret(),context.getSecureRandom(),sigAlgo);
            } catch (GeneralSecurityException e) {
                // Signing failures become a handshake_failure alert (40) carrying the cause.
                sendAlert((byte) 40,
                        STRINGS[97], e);
            }

            if (debug != null && Debug.isOn(STRINGS[3])) {
                reply.print(System.out);
            }

            reply.send(outputTask);
            outputTask.finishMessage();
        } else if (protocolVersion.value >= ProtocolVersion.TLS12.value) {
            handshakeParams.setSignatureAlgorithmName(null);
        }

        /*
         * Finally, the Finished message.
         */
        sendFinished(false);
    }

    /**
     * Handler for the server's Finished message.
     */
    private void processFinished(final HandshakeMessage.FinishedMessage serverFinished)
            throws IOException {
        if (debug != null && Debug.isOn(STRINGS[3])) {
            serverFinished.print(System.out);
        }

        // The server's Finished is checked with sender value 2, while the client's own is built
        // with 1 in sendFinished, using the session's master secret.
        boolean matchingFinished = serverFinished.verify(handshakeParams, 2,
                session.getMasterSecret());
        // The server's verify data is stored on the socket or engine whether or not it matched.
        if (socket != null) {
            socket.setServerVerifyData(serverFinished.getVerifyData());
        } else {
            engine.setServerVerifyData(serverFinished.getVerifyData());
        }

        // A mismatched Finished raises illegal_parameter (47).
        if (matchingFinished == false)
            sendAlert((byte) 47,
                    STRINGS[6]);

        /*
         * When resuming, the client sends its own Finished now.
         */
        if (resuming) {
            // On resumption the server's Finished arrives first, so the client answers with its
            // own here. A full handshake already sent the client's Finished from
            // processServerHelloDone.
            handshakeOut.reset();
            sendFinished(true);
        }

        // Only a new, valid session is put into the client cache; a resumed session came from that
        // cache.
        session.setLastAccessedTime(System.currentTimeMillis());
        if (resuming == false) {
            if (session.isValid()) {
                ((ClientSessionCache) context.engineGetClientSessionContext()).putSession(session);
                if (debug != null && Debug.isOn(STRINGS[7])) {
                    System.out.println(STRINGS[5] + session);
                }
            } else {
                if (debug != null && Debug.isOn(STRINGS[7])) {
                    System.out.println(STRINGS[4] + session);
                }
            }
        }
    }

    /**
     * Sends the client's "Finished" message.
     */
    private void sendFinished(boolean wait) throws IOException {
        // Built with sender value 1 and the session's master secret.
        HandshakeMessage.FinishedMessage mesg = new HandshakeMessage.FinishedMessage(protocolVersion,
                handshakeParams,
                1,
                session.getMasterSecret(), cipherSuite);
        // The client verify data is saved on the socket or engine; createClientHello puts it in
        // the renegotiation extension of a later ClientHello.
        if (socket != null) {
            socket.setClientVerifyData(mesg.getVerifyData());
        } else {
            engine.setClientVerifyData(mesg.getVerifyData());
        }
        sendMessage(mesg , wait);

        // State 19 makes processMessage accept only a finished message (20) afterwards.
        handshakeState = 19;
    }

    /**
     * Create a client hello message.
     */
    @Override
    HandshakeMessage createClientHello() throws SSLException {
        // A fresh session id is the default; it is replaced only when a cached session is offered.
        SessionId sessionId = SSLSessionImpl.sessionIdFactory.generateSessionId();
        CipherSuiteSet supported = getCipherSuites();
        helloVersion = protocolVersion;

        // The cache is searched by peer host and port. A found session is dropped if it is
        // invalid, or if its suite or version is no longer acceptable.
        session = ((ClientSessionCache) context.engineGetClientSessionContext())
                .getSession(peerHost(), peerPort());
        if (debug != null && Debug.isOn(STRINGS[7])) {
            if (session != null) {
                System.out.println(STRINGS[49] + session
                        + (session.isValid() ? "" : STRINGS[48]));
            } else {
                System.out.println(STRINGS[47]);
            }
        }
        if (session != null) {
            if (session.isValid() == false) {
                session = null;
            }
        }
        if (session != null) {
            CipherSuite preferredSuite = session.getCipherSuite();
            ProtocolVersion preferredVersion = session.getProtocolVersion();

            if (isCipherSuiteAcceptable(preferredSuite) == false) {
                if (debug != null && Debug.isOn(STRINGS[7])) {
                    System.out.println(STRINGS[46]);
                }
                session = null;
            }

            if (session != null && isVersionAcceptable(preferredVersion) == false) {
                if (debug != null && Debug.isOn(STRINGS[7]))
                    System.out.println(STRINGS[45]);
                session = null;
            }

            if (session != null) {
                if (debug != null
                        && (Debug.isOn(STRINGS[3])
                        || Debug.isOn(STRINGS[7]))) {
                    System.out.println(STRINGS[44]
                            + session
                            + STRINGS[43]
                            + describe());
                }

                // Offering the cached session also uses its version for the hello and applies that
                // version right away.
                sessionId = session.getSessionId();
                helloVersion = preferredVersion;
                applyVersion(preferredVersion);
            }

            /*
             * Without optional sessions only the cached session's suite
             * may be offered.
             */
            if (!sessionsOptional) {
                // Without optional sessions, only the cached suite is offered. The renegotiation
                // SCSV is added as well on a first handshake when it was already in the list.
                if (session == null) {
                    throw new SSLException(
                            STRINGS[42]);
                } else {
                    ArrayList<CipherSuite> resumableSuite = new ArrayList<>(2);
                    resumableSuite.add(preferredSuite);
                    if (!renegotiating
                                    && supported.contains(
                                            CipherSuite.EMPTY_RENEGOTIATION_SCSV)) {
                        resumableSuite.add(CipherSuite.EMPTY_RENEGOTIATION_SCSV);
                    }
                    supported = new CipherSuiteSet(resumableSuite);
                }
            }
        }

        // Also covers the case where no cached session was found at all.
        if (session == null && !sessionsOptional) {
            throw new SSLHandshakeException(STRINGS[41]);
        }

        // A renegotiation carries its renegotiation data in an extension, so the SCSV is removed.
        // For example, [A, SCSV, B] becomes [A, B].
        if (renegotiating) {
            if (supported.contains(CipherSuite.EMPTY_RENEGOTIATION_SCSV)) {
                ArrayList<CipherSuite> newSupported = new
                        ArrayList<>(supported.size() - 1);
                for (CipherSuite suite :
                        supported.getSuites()) {
                    if (suite != CipherSuite.EMPTY_RENEGOTIATION_SCSV) {
                        newSupported.add(suite);
                    }
                }
                supported = new CipherSuiteSet(newSupported);
            }
        }

        // At least one offered suite must pass isCipherSuiteAcceptable; otherwise the hello is not
        // built.
        boolean contains = false;
        for (CipherSuite neededSuite
                : supported.getSuites()) {
            if (isCipherSuiteAcceptable(neededSuite)) {
                contains = true;
                break;
            }
        }
        if (!contains) {
            throw new SSLHandshakeException(
                    STRINGS[40]);
        }

        // Under curveNegotiation 1 or 2 the offered suites are reordered to the preferred order,
        // matching the curve rules in serverHello.
        if (ProtocolRules.curveNegotiation == 1
                || ProtocolRules.curveNegotiation == 2) {
            supported.reorderPreferred();
        }

        HandshakeMessage.ClientHelloMessage clientHello =
                new HandshakeMessage.ClientHelloMessage(context.getSecureRandom(),
                        helloVersion, sessionId, supported);

        // A renegotiation sends the previous client verify data. A first handshake sends an empty
        // extension only when the SCSV is not offered, so exactly one of the two signals is
        // present.
        if (renegotiating) {
            if (socket != null) {
                clientHello.extensions
                        .addExtension(new SecureRenegotiationExtension(
                                socket.getClientVerifyData()));
            } else {
                clientHello.extensions
                        .addExtension(new SecureRenegotiationExtension(
                                engine.getClientVerifyData()));
            }
        } else {
            if (!supported.contains(CipherSuite.EMPTY_RENEGOTIATION_SCSV)) {
                clientHello.extensions.addExtension(
                        SecureRenegotiationExtension.EMPTY);
            }
        }

        // From TLS 1.2 the hello must list signature algorithms, and an empty list fails.
        if (helloVersion.value >= ProtocolVersion.TLS12.value) {
            Collection<SignatureAlgorithm> clientHash = getSignatureAlgorithms();
            if (clientHash.isEmpty()) {
                throw new SSLHandshakeException(STRINGS[50]);
            }
            clientHello.setSignatureAlgorithms(clientHash);
        }

        // Kept for checking the ServerKeyExchange signature and for the key exchange.
        clientRandom = clientHello.random;

        return clientHello;
    }

    /**
     * Process an alert from the server.
     * 
     * @param alert
     *            the alert
     */
    @Override
    void processAlert(byte alert) throws SSLProtocolException {
        // Every alert from the server ends in an SSLProtocolException; the name comes from
        // AlertNames and goes into the message.
        String description = AlertNames.nameOf(alert);
        if (debug != null && Debug.isOn(STRINGS[3])) {
            System.out.println(STRINGS[9] + description);
        }
        throw new SSLProtocolException(STRINGS[8] + description);
    }

    /**
     * Process the incoming Certificate handshake message
     */
    private void processCertificate(HandshakeMessage.CertificateMessage certificateMessage)
            throws IOException {

        if (debug != null && Debug.isOn(STRINGS[3])) {
            certificateMessage.print(System.out);
        }

        // An empty chain raises bad_certificate (42) before any later step reads the leaf
        // certificate.
        X509Certificate[] peerChain = certificateMessage.getCertificates();

        if (peerChain.length == 0) {
            // bad_certificate
            sendAlert((byte) 42, STRINGS[87]);
        }

        // From TLS 1.2 the chain's signature algorithms must be in the local list, and its curves
        // must pass checkChainCurves and checkCurveStrength. Each failure raises bad_certificate
        // (42).
        if (protocolVersion.value >= ProtocolVersion.TLS12.value) {
            try {
                validateSignatureAlgorithms(
                        peerChain, getSignatureAlgorithms());
            } catch (CertificateException e) {
                sendAlert((byte) 42,
                        STRINGS[68]);
            }

            try {
                checkChainCurves(peerChain);
            } catch (Exception e) {
                sendAlert((byte) 42,
                        STRINGS[70]);
            }

            try {
                checkCurveStrength(peerChain);
            } catch (Exception e) {
                sendAlert((byte) 42,
                        STRINGS[72]);
            }

        }

        X509TrustManager tm = context.getTrustManager();
        try {

            String authType;
            // An RSA export suite with no ServerKeyExchange is checked as plain RSA, because the
            // certificate key itself then encrypts.
            if (keyExchange == CipherSuite.KeyExchange.K_RSA_EXPORT &&
                    !serverKeyExchangeReceived) {
                authType = CipherSuite.KeyExchange.K_RSA.name;
            } else {
                authType = keyExchange.name;
            }

            // Before TLS 1.2, some authentication types need the leaf's key algorithm or signature
            // algorithm name to match. Both are uppercased with the English locale, so the
            // comparison does not depend on the default locale.
            if (protocolVersion.value < ProtocolVersion.TLS12.value) {
                if (authType.equals(STRINGS[75])
                        || authType.equals(STRINGS[77])) {
                    String keytype = peerChain[0]
                            .getPublicKey()
                            .getAlgorithm()
                            .toUpperCase(Locale.ENGLISH);
                    String sigalg = peerChain[0].getSigAlgName().toUpperCase(Locale.ENGLISH);
                    if (!keytype.equals(STRINGS[78]) && !sigalg.contains(STRINGS[80])) {
                        sendAlert((byte) 42,
                                STRINGS[82]);
                    }
                } else if (authType.equals(STRINGS[84])) {
                    String keytype = peerChain[0]
                            .getPublicKey()
                            .getAlgorithm()
                            .toUpperCase(Locale.ENGLISH);
                    String sigalg = peerChain[0].getSigAlgName().toUpperCase(Locale.ENGLISH);
                    if (!keytype.equals(STRINGS[78]) && !sigalg.contains(STRINGS[86])) {
                        sendAlert((byte) 42,
                                STRINGS[67]);
                    }
                } else if (authType.equals(STRINGS[69])) {
                    String keytype = peerChain[0].
                            getPublicKey().getAlgorithm().
                            toUpperCase(Locale.ENGLISH);
                    String sigalg = peerChain[0].getSigAlgName().toUpperCase(Locale.ENGLISH);
                    if (!keytype.equals(STRINGS[73]) && !sigalg.contains(STRINGS[86])) {
                        sendAlert((byte) 42, STRINGS[71]);
                    }
                }
            }

            // An ExtendedTrustManager also gets the peer host and identity. A plain
            // X509TrustManager cannot check an identity, so a non-null identity is an error there.
            // Both managers get a copy of the chain, not the array itself.
            String identity = getIdentity();
            if (tm instanceof ExtendedTrustManager) {

                ((ExtendedTrustManager) tm).checkServerTrusted(
                        peerChain != null ? (X509Certificate[]) peerChain.clone() : null,
                        authType,
                        peerHost(),
                        identity);
            } else {
                if (identity != null) {
                    throw new RuntimeException(STRINGS[74]);
                }
                tm.checkServerTrusted(
                        peerChain != null ? (X509Certificate[]) peerChain.clone() :
                                peerChain, authType);
            }
        } catch (CertificateException e) {

            // The exception text chooses a more specific alert, certificate_expired (45) or
            // certificate_revoked (44), before the general certificate_unknown (46).
            String msg = e.getMessage();

            if (msg != null && (msg.contains(STRINGS[76])
                    || msg.contains(STRINGS[79]))) {
                // certificate_expired
                sendAlert((byte) 45, e);
            }

            if (msg != null && msg.contains(STRINGS[81])) {
                // certificate_revoked
                sendAlert((byte) 44, e);
            }

            /*
             * The general rule here is that if something can identify the
             * problem more precisely, it should.
             */
            // certificate_unknown
            sendAlert((byte) 46, e);
        }

        // The leaf's encoded form is digested. A first handshake stores the digest, and a
        // renegotiation must present a certificate with an equal stored digest, compared with
        // MessageDigest.isEqual; otherwise handshake_failure (40) is raised.
        if (checkCertDigest) {
            MessageDigest certHash = CryptoUtils.newCertDigest();
            byte[] certDigest = null;
            try {
                certDigest = certHash.digest(peerChain[0].getEncoded());
            } catch (CertificateEncodingException e) {
                sendAlert((byte) 40,
                        STRINGS[83]);
            }
            if (renegotiating) {
                if (socket != null) {
                    if (socket.getPeerCertDigest() == null || !MessageDigest
                            .isEqual(socket.getPeerCertDigest(), certDigest)) {
                        sendAlert((byte) 40,
                                STRINGS[85]);
                    }
                } else {
                    if (engine.getPeerCertDigest() == null || !MessageDigest
                            .isEqual(engine.getPeerCertDigest(), certDigest)) {
                        sendAlert((byte) 40,
                                STRINGS[85]);
                    }
                }
            } else {
                if (socket != null) {
                    socket.setPeerCertDigest(certDigest);
                } else {
                    engine.setPeerCertDigest(certDigest);
                }
            }
        }

        // Stored last; processMessage reads the leaf key from this chain right after this method
        // returns.
        session.setPeerCertificates(peerChain);
    }

    /**
     * Checks the server's renegotiation_info extension. An empty extension
     * means the server supports secure renegotiation; a non-empty one is
     * rejected with a handshake failure alert.
     *
     * @param serverHello the server hello message
     * @return whether the server supports secure renegotiation
     * @throws IOException if the server has sent a non-empty renegotiation_info extension
     */
    private boolean checkSecureRenegotiation(HandshakeMessage.ServerHelloMessage serverHello)
            throws IOException {
        // A missing extension returns false. An empty one returns true, and a non-empty one raises
        // handshake_failure (40) before false is returned.
        boolean conforms = false;

        SecureRenegotiationExtension ext =
                (SecureRenegotiationExtension)serverHello.extensions
                .getExtension(ExtensionType.SECURE_RENEGOTIATION);
        if (ext == null) {
            return conforms;
        }
        if (ext.dataLength == 0) {
            conforms = true;
        } else {
            if (debug != null && Debug.isOn(STRINGS[3])) {
                System.out.println(STRINGS[103]);
            }

            sendAlert((byte) 40, STRINGS[103]);
        }

        return conforms;
    }

}
