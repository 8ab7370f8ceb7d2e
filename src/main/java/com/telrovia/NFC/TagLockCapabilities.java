package com.telrovia.NFC;

public interface TagLockCapabilities {
	/**
	 * Lock checks here take the password as an int, whereas NtagLocker takes a byte array.
	 */
	public int getCode();
	public boolean isUnlockable(int password);
	public boolean isLockable(int password);
}
