/*
 * Holds app-wide NFC state in one process-wide object: the current tag, the last UID and tag id,
 * session and write flags, a last status code and a tag database helper. Activities and fragments
 * reach it through the static getInstance, which only works once onCreate has run and stored the
 * instance.
 */
package com.telrovia.NFC;

import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.telrovia.util.NfcDatabaseHelper;

public class NFCApplication extends Application {

	/**
	 * Stays null until onCreate runs, so before then getInstance returns null and getContext
	 * throws a NullPointerException.
	 */
	private static NFCApplication instance = null;

	private NfcTag currentTag;
	private NfcDatabaseHelper cache;
	private boolean sessionActive = false;
	private boolean writeEnabled = false;
	private String lastUid;
	private String lastTagId;
	private String callState;
	private boolean ready;
	private String extraText;
	private int lastStatus;

	public NFCApplication()
	{
		callState = TelephonyManager.EXTRA_STATE_IDLE;
		lastUid = null;
		lastTagId = null;
		extraText = "";
		ready = true;
	}

	public static NFCApplication getInstance() {
		return instance;
	}

	public static Context getContext() {
		return instance.getApplicationContext();
	}

	public void setLastStatus(int lastStatus) {
		this.lastStatus = lastStatus;
	}

	public void setCurrentTag(NfcTag tag) {
		currentTag = tag;
	}

	public void setLastUid(String lastUid) {
		this.lastUid = lastUid;
	}

	public void setSessionActive(boolean sessionActive) {
		this.sessionActive = sessionActive;
	}

	public void setLastTagId(String lastTagId) {
		this.lastTagId = lastTagId;
	}

	public void setWriteEnabled(boolean writeEnabled) {
		this.writeEnabled = writeEnabled;
	}

	public NfcTag getCurrentTag() {
		return currentTag;
	}

	public boolean isSessionActive() {
		return sessionActive;
	}

	public int getLastStatus() {
		return lastStatus;
	}

	public NfcDatabaseHelper getCache() {
		return cache;
	}

	public boolean isWriteEnabled() {
		return writeEnabled;
	}

	public String getLastUid() {
		return lastUid;
	}

	public String getLastTagId() {
		return lastTagId;
	}

	public boolean isReady() {
		return ready;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Before any setLastStatus call, getLastStatus returns -1.
		lastStatus = -1;

		instance = this;
		// The database helper is created once here from the application object, and getCache
		// returns null until this line has run.
		cache = new NfcDatabaseHelper(this);
	}
}
