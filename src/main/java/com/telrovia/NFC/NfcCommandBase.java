package com.telrovia.NFC;

/**
 * APDUs of a Type 4 tag (NFC Forum Type 4 plus the password commands of its NDEF files) and the
 * lock state found by the last password query.
 *
 * Password commands carry a mode byte at index 3: 0x01 ("on") and 0x02 ("off").
 * - writePasswordCommand (INS 0x20), bare: asks whether writing needs the password:
 *   90 00 no, 63 00 yes, 69 82 / 69 84 writing is locked for good.
 *   With 16 bytes: off presents the write password (right: 90 00, wrong: 63 00), on sets a new one.
 * - readPasswordCommand (INS 0x24) with 16 bytes: off presents the read password, on sets a new one.
 * - writeProtectCommand (INS 0x28): on locks writing behind the write password, off lifts it.
 * - readProtectCommand (INS 0x26): on locks reading behind the read password, off lifts it.
 * Setting a password and locking need the write password presented in the same session (69 82
 * otherwise); lifting the read lock also takes the read password.
 */
public abstract class NfcCommandBase
{
	public static final byte[] selectNdefAppCommand = { 0x00, (byte) 0xA4, 0x04, 0x00, 0x07,
			(byte) 0xD2, 0x76, 0x00, 0x00, (byte) 0x85, 0x01, 0x01, 0x00 };
	/** Bytes 5 and 6 take the file id. */
	public static final byte[] selectFileCommand = { 0x00, (byte) 0xA4, 0x00, 0x0C, 0x02, 0x00, 0x00 };
	/** Bytes 2 and 3 take the offset, byte 4 the length. */
	public static final byte[] readBinaryCommand = { 0x00, (byte) 0xB0, 0x00, 0x00, 0x00 };
	/** Bytes 2 and 3 take the offset, byte 4 the length of the data that follows. */
	public static final byte[] updateBinaryCommand = { 0x00, (byte) 0xD6, 0x00, 0x00, 0x00 };

	public static final int CC_FILE_ID = 0xE103;
	public static final int SYSTEM_FILE_ID = 0xE101;

	protected static final byte[] writePasswordCommand = { 0x00, 0x20, 0x00, 0x00, 0x00 };
	protected static final byte[] readPasswordCommand = { 0x00, 0x24, 0x00, 0x00, 0x10 };
	protected static final byte[] writeProtectCommand = { 0x00, 0x28, 0x00, 0x00 };
	protected static final byte[] readProtectCommand = { 0x00, 0x26, 0x00, 0x00 };

	protected LockType lockState = LockType.NDEF_LOCK_NO;

	public LockType getLockState()
	{
		return lockState;
	}

	public static byte[] selectFile(int fileId)
	{
		byte[] command = selectFileCommand.clone();
		command[5] = (byte) (fileId >> 8);
		command[6] = (byte) fileId;
		return command;
	}

	public static byte[] readBinary(int offset, int length)
	{
		byte[] command = readBinaryCommand.clone();
		command[2] = (byte) (offset >> 8);
		command[3] = (byte) offset;
		command[4] = (byte) length;
		return command;
	}

	public static byte[] updateBinary(int offset, byte[] data)
	{
		byte[] command = new byte[updateBinaryCommand.length + data.length];
		System.arraycopy(updateBinaryCommand, 0, command, 0, updateBinaryCommand.length);
		command[2] = (byte) (offset >> 8);
		command[3] = (byte) offset;
		command[4] = (byte) data.length;
		System.arraycopy(data, 0, command, updateBinaryCommand.length, data.length);
		return command;
	}
}
