package com.telrovia.NFC;

import android.nfc.tech.IsoDep;

import com.telrovia.comm.NfcTransport;
import com.telrovia.util.LabelIndexPair;

/**
 * Lock, erase, GPO and counter actions on the current NDEF file of a Type 4 tag, one tap each.
 * Every result is a LabelIndexPair with index 1 for success and 0 for failure; the unlock labels
 * start with "Successfully unLocked in read" / "... in write", which callers match.
 */
public class NfcTagOperations
{
	private static final int NDEF_FILE = 0;

	private NfcTransport transport;
	private NdefProtectionManager manager;
	private String failure;

	/**
	 * Connects and selects the NDEF application and then the current NDEF file (fileId NDEF_FILE) or
	 * the given file. On failure the reason is left in failure and false returned.
	 */
	private boolean open(NfcTag tag, int fileId)
	{
		IsoDep isoDep = IsoDep.get(tag.getTag());
		if ((isoDep == null) || (tag.getLockTable() == null))
		{
			failure = "Function not supported by this tag !";
			return false;
		}
		int index = tag.getCurrentFileIndex();
		if ((fileId == NDEF_FILE) && (index == -1))
		{
			failure = "No NDEF file found !";
			return false;
		}
		transport = new NfcTransport(isoDep);
		manager = new NdefProtectionManager(transport);
		if (!transport.open())
		{
			failure = "Tag detect error, please tap again !";
			return false;
		}
		int id = (fileId == NDEF_FILE) ? table(tag).getFileId(index) : fileId;
		if (!transport.send(NfcCommandBase.selectNdefAppCommand) || !transport.send(NfcCommandBase.selectFile(id)))
		{
			transport.close();
			failure = "Fail in selecting the NDEF file !";
			return false;
		}
		return true;
	}

	private LabelIndexPair done(String label, int index)
	{
		transport.close();
		return new LabelIndexPair(label, index);
	}

	private NdefLockTable table(NfcTag tag)
	{
		return (NdefLockTable) tag.getLockTable();
	}

	/**
	 * Locks writing behind password (16 bytes). The tag must not be write locked yet.
	 */
	public LabelIndexPair lockWrite(NfcTag tag, byte[] password, byte[] zeroKey)
	{
		if (!open(tag, NDEF_FILE))
			return new LabelIndexPair(failure, 0);

		manager.checkWritePasswordOn();
		if (manager.getLockState() == LockType.NDEF_LOCK_PERMANENT)
			return done("Tag is permanently locked in write !", 0);
		if (manager.getLockState() == LockType.NDEF_LOCK_SOFT)
			return done("Tag is already locked in write !", 0);
		// An open tag still holds the default key as its write password.
		if (!manager.writePasswordOff(zeroKey))
			return done("Fail in verifying the default password !", 0);
		if (!manager.writePasswordOn(password))
			return done("Fail in setting the write password !", 0);
		if (!manager.writeProtectOn())
			return done("Fail in locking write !", 0);

		table(tag).setWriteProtection(tag.getCurrentFileIndex(), true, LockType.NDEF_LOCK_SOFT);
		return done("Successfully locked in write", 1);
	}

	/**
	 * Lifts the write lock with its password and puts the default key back as write password.
	 */
	public LabelIndexPair unlockWrite(NfcTag tag, byte[] password, byte[] zeroKey)
	{
		if (!open(tag, NDEF_FILE))
			return new LabelIndexPair(failure, 0);

		manager.checkWritePasswordOn();
		if (manager.getLockState() == LockType.NDEF_LOCK_PERMANENT)
			return done("Tag is permanently locked in write !", 0);
		if (manager.getLockState() == LockType.NDEF_LOCK_NO)
			return done("Tag is not locked in write !", 0);
		if (!manager.writePasswordOff(password))
			return done("Wrong password !", 0);
		if (!manager.writeProtectOff() || !manager.writePasswordOn(zeroKey))
			return done("Fail in unlocking write !", 0);

		table(tag).clearWriteProtection(tag.getCurrentFileIndex());
		return done("Successfully unLocked in write", 1);
	}

	/**
	 * Locks reading behind readPassword. Setting it needs the write password: writePassword when
	 * writing is locked, the default key otherwise.
	 */
	public LabelIndexPair lockRead(NfcTag tag, byte[] writePassword, byte[] readPassword, byte[] zeroKey)
	{
		if (!open(tag, NDEF_FILE))
			return new LabelIndexPair(failure, 0);

		manager.checkWritePasswordOn();
		if (manager.getLockState() == LockType.NDEF_LOCK_PERMANENT)
			return done("Tag is permanently locked in write !", 0);
		byte[] key = (manager.getLockState() == LockType.NDEF_LOCK_SOFT) ? writePassword : zeroKey;
		if (!manager.writePasswordOff(key))
			return done("Wrong password !", 0);
		if (!manager.readPasswordOn(readPassword))
			return done("Fail in setting the read password !", 0);
		if (!manager.readProtectOn())
			return done("Fail in locking read !", 0);

		table(tag).setReadProtection(tag.getCurrentFileIndex(), true, LockType.NDEF_LOCK_SOFT);
		return done("Successfully locked in read", 1);
	}

	/**
	 * Lifts the read lock with the read password.
	 */
	public LabelIndexPair unlockRead(NfcTag tag, byte[] readPassword, byte[] zeroKey)
	{
		if (!open(tag, NDEF_FILE))
			return new LabelIndexPair(failure, 0);

		if (!manager.readPasswordOff(readPassword))
			return done("Wrong password !", 0);
		if (!manager.readProtectOff())
			return done("Fail in unlocking read !", 0);

		table(tag).clearReadProtection(tag.getCurrentFileIndex());
		return done("Successfully unLocked in read", 1);
	}

	/**
	 * Empties the NDEF file by setting its length field to 0.
	 */
	public LabelIndexPair eraseNdef(NfcTag tag)
	{
		if (!open(tag, NDEF_FILE))
			return new LabelIndexPair(failure, 0);

		if (!transport.send(NfcCommandBase.updateBinary(0, new byte[] { 0x00, 0x00 })))
			return done("Tag is locked in write !", 0);
		return done("NDEF file erased", 1);
	}

	/**
	 * Drives the GPO output high (true) or low through the state control byte (0x1F) of the
	 * system file. Only tags with a GPO (isAccessTag) have it.
	 */
	public LabelIndexPair setGpoState(NfcTag tag, boolean enabled)
	{
		if (!tag.isAccessTag())
			return new LabelIndexPair("Function not supported by this tag !", 0);
		if (!open(tag, NfcCommandBase.SYSTEM_FILE_ID))
			return new LabelIndexPair(failure, 0);

		if (!transport.send(NfcCommandBase.updateBinary(0x1F, new byte[] { (byte) (enabled ? 0x01 : 0x00) })))
			return done("GPO is not in state control mode !", 0);
		return done(enabled ? "GPO set high" : "GPO set low", 1);
	}

	/**
	 * Writes the GPO configuration byte of the system file (offset 4, or 2 on counter tags).
	 */
	public LabelIndexPair configureGpo(NfcTag tag, int gpoMode)
	{
		int offset;
		if (tag.isAccessTag())
			offset = 4;
		else if (tag.isCounterTag() || tag.isOtherCounterTag())
			offset = 2;
		else
			return new LabelIndexPair("Function not supported by this tag !", 0);
		if (!open(tag, NfcCommandBase.SYSTEM_FILE_ID))
			return new LabelIndexPair(failure, 0);

		if (!transport.send(NfcCommandBase.updateBinary(offset, new byte[] { (byte) gpoMode })))
			return done("Fail in configuring GPO !", 0);
		return done("GPO configured", 1);
	}

	/**
	 * Enables the event counter of a counter tag and sets its 24-bit value (system file offsets
	 * 3 to 6).
	 */
	public LabelIndexPair setupCounter(NfcTag tag, int counterLimit)
	{
		if (!tag.isCounterTag() && !tag.isOtherCounterTag())
			return new LabelIndexPair("Function not supported by this tag !", 0);
		if (!open(tag, NfcCommandBase.SYSTEM_FILE_ID))
			return new LabelIndexPair(failure, 0);

		byte[] data = { 0x01, (byte) (counterLimit >> 16), (byte) (counterLimit >> 8), (byte) counterLimit };
		if (!transport.send(NfcCommandBase.updateBinary(3, data)))
			return done("Fail in setting up the counter !", 0);
		return done("Counter set up to " + counterLimit, 1);
	}
}
