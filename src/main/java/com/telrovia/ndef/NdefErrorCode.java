/*
 * Result codes for NDEF operations, from success to parsing failures.
 */
package com.telrovia.ndef;

public enum NdefErrorCode {
    ERR_NDEF_OK,
    ERR_NDEF_FAILED,
    ERR_NDEF_UNINTIALIZED_BUFFER,
    ERR_NDEF_HEADER_CORRUPTED,
    ERR_NDEF_PARSING,
    ERR_NDEF_UNKNOWN,
}
