/*
 * Namespace for the Action enum, which lists tag access operations plus an UNDEFINED_ACTION value;
 * it has no other members.
 */
package com.telrovia.util;

public class TagAccessCommand {

	// ******************************************************************************************************************
	// ******************************************** NFC functions
	// *********************************************
	// ******************************************************************************************************************

	public static enum Action {
		/**
		 * The constants' declaration order fixes their ordinal() values, so inserting or
		 * reordering entries changes any ordinal-based mapping.
		 */
		LOCK_WRITE_ACCESS, UNLOCK_WRITE_ACCESS, LOCK_READ_ACCESS, UNLOCK_READ_ACCESS, UNLOCK_READ_NDEF_FILE, SETSTATE_GPO, ERASE_NDEF, SETUP_COUNTER, SETSTATE_CFGGPO, UNDEFINED_ACTION, WRITE_NDEF_FILE, UNLOCK_READWRITE_ACESS, LOCK_READWRITE_ACESS
	};

}
