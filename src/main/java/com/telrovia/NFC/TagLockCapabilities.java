package com.telrovia.NFC;

public interface TagLockCapabilities {
	/**
	 * Lock checks here take the index of an NDEF file.
	 */
	public int getCode();
	public boolean isUnlockable(int index);
	public boolean isLockable(int index);
}
