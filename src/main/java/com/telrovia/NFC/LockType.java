package com.telrovia.NFC;

/**
 * Lock state of an NDEF file in one direction (read or write): open, locked by a password that
 * can be lifted, or locked for good.
 */
public enum LockType
{
    NDEF_LOCK_NO,
    NDEF_LOCK_SOFT,
    NDEF_LOCK_PERMANENT
}
