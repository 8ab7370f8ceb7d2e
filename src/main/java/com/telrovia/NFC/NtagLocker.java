/*
 * Reads and changes password protection on NTAG213, NTAG215 and NTAG216 tags by sending raw NfcA
 * commands. The constructor picks per-type page addresses and reads the lock status once. lockTag
 * and unlockTag read the status again and only write when it is NO_LOCK or WRITE_LOCKED
 * respectively. A write first stores a password (lock) or authenticates with one (unlock), then
 * rewrites the configuration page with a changed last byte. Each operation opens and closes its
 * own connection, and results come back as a message plus 1 on success or 0 otherwise.
 */
package com.telrovia.NFC;

import android.nfc.Tag;
import android.nfc.tech.NfcA;

import com.telrovia.util.LabelIndexPair;

import java.io.IOException;

public class NtagLocker {

	public enum LockStatus {
		WRITE_LOCKED, PERMANENT_LOCKED, CC_PERMANENT_LOCKED, NO_LOCK, ERROR_STATUS
	};

	byte getVersionOpcode = 0x60;
	byte readOpcode = 0x30;
	byte fastReadOpcode = 0x3A;
	byte writeOpcode = (byte) 0xA2;
	byte passwordAuthOpcode = 0x1B;

	private String ntagType = "";

	/**
	 * Page addresses default to 0x00 and are only replaced for the three recognised type strings.
	 * For any other type, reads and writes go to page 0 and readLockStatus compares against an
	 * access page of 0.
	 */
	private byte configPage = (byte) 0x00;
	private byte firstPage = (byte) 0x02;
	private byte lockPage = (byte) 0x03;
	private byte passwordPage = (byte) 0x00;
	private byte accessPage = (byte) 0x00;
	private byte packPage = (byte) 0x00;

	protected Tag tag;
	private LockStatus lockStatus;

	public NtagLocker(Tag tag, String ntagType) {
		this.tag = tag;
		this.ntagType = ntagType;

		if (ntagType.equals("NTAG213")) {
			this.configPage = (byte) 0x29;
			this.passwordPage = (byte) (0x2B);
			this.accessPage = (byte) 0x2C;
			this.packPage = (byte) 0x2d;
		} else if (ntagType.equals("NTAG215")) {
			this.configPage = (byte) 0x83;
			this.passwordPage = (byte) (0x85);
			this.accessPage = (byte) 0x86;
			this.packPage = (byte) 0x87;
		} else if (ntagType.equals("NTAG216")) {
			this.configPage = (byte) 0xe3;
			this.passwordPage = (byte) (0xE5);
			this.packPage = (byte) 0xE7;
			this.accessPage = (byte) 0xE6;
		}

		// The status is read once here, which does tag I/O in the constructor, and getLockStatus
		// keeps returning this cached value even after lockTag or unlockTag change the tag.
		lockStatus = readLockStatus();
	}
	
	public LockStatus getLockStatus()
	{
		return lockStatus;
	}

	public LabelIndexPair unlockTag(byte[] password) {
		LockStatus ls = this.readLockStatus();
		LabelIndexPair result = null;
		
		// ERROR_STATUS falls to default, so the method returns null and callers must handle that.
		switch(ls)
		{
			case NO_LOCK:
				result = new LabelIndexPair("Tag has already unlocked !",0);
				break;
			case WRITE_LOCKED:
				result = this.unlockWithPassword(password);
				break;
			case PERMANENT_LOCKED:
				result = new LabelIndexPair("Tag is permanently locked !",0);
				break;
			case CC_PERMANENT_LOCKED:
				result = new LabelIndexPair("Tag is permanently locked CC file !",0);
				break;
			default:
				break;			
		}
		
		return result;
	}
		
	public LockStatus readLockStatus() {

		byte[] configResult = null;

		// NfcA.get returns null when the tag does not support NfcA, which ends as ERROR_STATUS.
		NfcA nfcaTag = NfcA.get(tag);

		if (nfcaTag != null) {
			try {
				// Closing before connecting drops any connection left open by an earlier call, and
				// each of the three reads below repeats this step.
				nfcaTag.close();
				nfcaTag.connect();

				if (nfcaTag.isConnected()) {
					// Start and end page are the same, so one page is read and a 4-byte reply is
					// expected.
					byte[] firstPageTrans = { fastReadOpcode, firstPage,
							firstPage };

					configResult = nfcaTag.transceive(firstPageTrans);
					nfcaTag.close();

					// Check both the read only and the static lock bytes to see
					// if anything is perma-locked.
					if ( configResult != null && configResult.length == 4 &&  configResult[2] == (byte) 0xF0
							&& configResult[3] == (byte) 0xFF) {
						return LockStatus.PERMANENT_LOCKED;
					}
				}

				nfcaTag.close();
				nfcaTag.connect();

				if (nfcaTag.isConnected()) {
					byte[] lockPageTrans = { fastReadOpcode, lockPage, lockPage };

					configResult = nfcaTag.transceive(lockPageTrans);
					nfcaTag.close();

					if (configResult != null && configResult.length == 4) {
						if (configResult[3] == 0x0F) {
							return LockStatus.CC_PERMANENT_LOCKED;
						}
					}
				}

				nfcaTag.close();
				nfcaTag.connect();

				if (nfcaTag.isConnected()) {
					byte[] auth0Trans = { fastReadOpcode, configPage,
							configPage };

					configResult = nfcaTag.transceive(auth0Trans);
					nfcaTag.close();

					// Checks run in order on byte 3 of the config page: 0xFF or any value above
					// the access page address gives NO_LOCK, 0x00 or 0x04 gives WRITE_LOCKED, and
					// any other value reaches ERROR_STATUS below. For NTAG213 the access page is
					// 0x2C, so 0x30 gives NO_LOCK while 0x10 gives ERROR_STATUS.
					if (configResult != null && configResult.length == 4) {
						if (configResult[3] == (byte) 0xFF) {
							return LockStatus.NO_LOCK;
						} else if ((configResult[3] & 0xff) > (this.accessPage & 0xff)) {
							return LockStatus.NO_LOCK;
						} else if (configResult[3] == 0x00) {
							return LockStatus.WRITE_LOCKED;

						} else if (configResult[3] == 0x04)
						{
							return LockStatus.WRITE_LOCKED;
						}
					}
				}

			} catch (IOException e) {
				return LockStatus.ERROR_STATUS;
			}
		}

		return LockStatus.ERROR_STATUS;
	}

	public LabelIndexPair lockTag(byte[] password) {
		LockStatus ls = this.readLockStatus();
		LabelIndexPair result = null;
		
		switch(ls)
		{
			case NO_LOCK:
				result = lockWithPassword(password);
				break;
			case WRITE_LOCKED:
				result = new LabelIndexPair("Tag is already locked !",0);
				break;
			case PERMANENT_LOCKED:
				result = new LabelIndexPair("Tag is permanently locked !",0);
				break;
			case CC_PERMANENT_LOCKED:
				result = new LabelIndexPair("Tag is permanently locked CC file !",0);
				break;
			default:
				break;			
		}
		
		return result;
	}
	
	public LabelIndexPair unlockWithPassword(byte[] password) {
		NfcA nfcaTag = NfcA.get(tag);
		byte[] pageData = null;
		LabelIndexPair result = null;
		byte[] recvBuffer;

		if (nfcaTag != null) {

			try {

				nfcaTag.close();
				nfcaTag.connect();

			} catch (IOException e) {

				result = new LabelIndexPair("Tag Access error !",0);
				return result;

			}

			try {

				if (nfcaTag.isConnected()) {

					// The current config page is read first so the later write changes only its
					// last byte and keeps the other three.
					byte[] command = new byte[] { fastReadOpcode, configPage,
							configPage };

					pageData = nfcaTag.transceive(command);

				}

			} catch (IOException e) {

				result = new LabelIndexPair("Read CFG I/O error !",0);
				return result;
			}

			// A 4-byte reply is required, and byte 3 is then set to 0xFF, the value readLockStatus
			// maps to NO_LOCK.
			if (pageData != null && pageData.length == 4) {

				// Set pwd/auth0 byte 
				pageData[3] = (byte) 0xFF;

				try {
					nfcaTag.close();
					nfcaTag.connect();

				} catch (IOException e) {

					result = new LabelIndexPair("Tag Access error !",0);
					return result;
				}

				try {

					// A tag gone from the field after connect() leaves result null.
					if (nfcaTag.isConnected())
					{
						// Only the first four bytes are sent, so a longer password is accepted and
						// truncated, unlike lockWithPassword, which requires exactly four.
						if (password == null || password.length < 4)
							return new LabelIndexPair("Password verification error !",0);
						// Auth with PW
						byte[] authData = new byte[] { passwordAuthOpcode,
								password[0], password[1], password[2],
								password[3] };
						byte[] rdData = nfcaTag.transceive(authData);

						// Any reply of at least two bytes is taken as a passed authentication
						// before the config page is rewritten.
						if (rdData != null && rdData.length >= 2) {

							byte[] writeData = new byte[] { writeOpcode,
									configPage, pageData[0], pageData[1],
									pageData[2], pageData[3] };

							recvBuffer = nfcaTag.transceive(writeData);

							// A non-empty reply whose first byte is not 0x0A is treated as a
							// failed write.
							if (recvBuffer.length > 0
									&& recvBuffer[0] != (byte) 0x0A) {
								nfcaTag.close();
								result = new LabelIndexPair("Write Access error !",0);
							}
							else
							result = new LabelIndexPair("Unlock write success !",1);

						} else {
							nfcaTag.close();
							result = new LabelIndexPair("Password verification error !",0);
						}
					}
				} catch (IOException e) {
					result = new LabelIndexPair("Password verification error !",0);
				}

			} else {
				result = new LabelIndexPair("Read CFG error !",0);
			}
		} else {
			result = new LabelIndexPair("Get tag information error !",0);
		}

		return result;
	}

	public LabelIndexPair lockWithPassword(byte[] password) {
		NfcA nfcaTag = NfcA.get(tag);
		byte[] pageData = null;

		if (nfcaTag != null) {

			try {

				nfcaTag.close();
				nfcaTag.connect();

			} catch (IOException e) {
				return new LabelIndexPair("Tag Access error !", 0);
			}

			try {

				if (nfcaTag.isConnected()) {

					byte[] command = new byte[] { fastReadOpcode, configPage,
							configPage };

					pageData = nfcaTag.transceive(command);

					nfcaTag.close();

				}

			} catch (IOException e) {
				return new LabelIndexPair("Read Access error !", 0);
			}

			// The reply must be one 4-byte page, and byte 3 then becomes 0x04, a value
			// readLockStatus maps to WRITE_LOCKED.
			if (pageData != null && pageData.length == 4) {
				
				// Set AUTH0 byte to 0x04 to protect the user memory pages
				// from page 4 on
				pageData[3] = (byte) 0x04;

				try {
					nfcaTag.close();
					nfcaTag.connect();

				} catch (IOException e) {

					return new LabelIndexPair("Tag Access error !", 0);
				}

				try {

					if (nfcaTag.isConnected()) {

						// Write to password page first: once AUTH0 is set, the password page is
						// protected as well and refuses an unauthenticated write.

						if (password != null && password.length == 4) {

							byte[] passwordData = new byte[] { writeOpcode,
									passwordPage, password[0], password[1],
									password[2], password[3] };

							byte[] recvBuffer = nfcaTag.transceive(passwordData);

							if (recvBuffer.length > 0
									&& recvBuffer[0] != (byte) 0x0A) {
								nfcaTag.close();
								return new LabelIndexPair("Write Access error !", 0);
							}
						} else
							return new LabelIndexPair("Set password error !", 0);

						// Write to config page
						byte[] writeData = new byte[] { writeOpcode,
						configPage, pageData[0], pageData[1], pageData[2],
						pageData[3] };
						
						byte[] recvBuffer = nfcaTag.transceive(writeData);

						// The connection is closed before the reply is checked, so both outcomes
						// leave the tag disconnected.
						nfcaTag.close();

						if (recvBuffer.length > 0
								&& recvBuffer[0] != (byte) 0x0A) {
							return new LabelIndexPair("Write Access error !", 0);
						}

						return new LabelIndexPair("Write locked success ", 1);
					}

				} catch (IOException e) {
					return new LabelIndexPair("Write access error !", 0);
				}

			} else {
				return new LabelIndexPair("Read Access error !", 0);
			}

		} else {
			return new LabelIndexPair("Get tag information error !", 0);
		}

		// Reached only when isConnected is false after the second connect, and reported with the
		// same message as a missing NfcA.
		return new LabelIndexPair("Get tag information error !", 0);
	}

}
