package com.ibm.jsse2;

/** The session_ticket extension (RFC 5077): the ticket is kept raw; an empty one asks for a ticket. */
final class SessionTicketExtension extends UnknownExtension {

	/**
	 * The array is stored as given, not copied.
	 */
	SessionTicketExtension(byte[] ticket) {
		super(ExtensionType.SESSION_TICKET, ticket);
	}

	/**
	 * Sends an empty ticket; the suite is not used.
	 */
	SessionTicketExtension(CipherSuite suite) {
		this(new byte[0]);
	}
}
