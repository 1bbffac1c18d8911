/*
 * Maps a TLS alert description byte to its standard name through a single switch.
 */
package com.ibm.jsse2;

/** The alert description names of RFC 5246 7.2. */
final class AlertNames {

	static String nameOf(byte alert) {
		return switch (alert) {
		case 0 -> "close_notify";
		case 10 -> "unexpected_message";
		case 20 -> "bad_record_mac";
		case 21 -> "decryption_failed";
		case 22 -> "record_overflow";
		case 30 -> "decompression_failure";
		case 40 -> "handshake_failure";
		case 41 -> "no_certificate";
		case 42 -> "bad_certificate";
		case 43 -> "unsupported_certificate";
		case 44 -> "certificate_revoked";
		case 45 -> "certificate_expired";
		case 46 -> "certificate_unknown";
		case 47 -> "illegal_parameter";
		case 48 -> "unknown_ca";
		case 49 -> "access_denied";
		case 50 -> "decode_error";
		case 51 -> "decrypt_error";
		case 60 -> "export_restriction";
		case 70 -> "protocol_version";
		case 71 -> "insufficient_security";
		case 80 -> "internal_error";
		case 90 -> "user_canceled";
		case 100 -> "no_renegotiation";
		case 110 -> "unsupported_extension";
		// Masking with 0xff shows the code as unsigned, so the byte -1 prints as 255 instead of
		// -1.
		default -> "<UNKNOWN ALERT: " + (alert & 0xff) + ">";
		};
	}
}
