package com.telrovia.NFC;

import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.Ndef;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcV;

import com.telrovia.codec.HexUtil;
import com.telrovia.comm.NfcTransport;
import com.telrovia.demo.R;
import com.telrovia.ndef.MessageWriter;
import com.telrovia.ndef.MultipleRecord;
import com.telrovia.ndef.NdefRecordParser;
import com.telrovia.ndef.TagWriteStatus;
import com.telrovia.nfcv.TypeVInfo;
import com.telrovia.nfcv.TypeVTag;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A tapped tag as read once at discovery: identity, type, memory, technologies and its NDEF files,
 * each as a MessageWriter. Type 4 tags are read file by file through their capability container
 * (the lock table) and system file; Type V tags add their capability container and system
 * information; other tags give their message through Ndef.
 */
public class NfcTag
{
	public enum TagType {
		NFC_TAG_TYPE_1, NFC_TAG_TYPE_2, NFC_TAG_TYPE_3, NFC_TAG_TYPE_4A, NFC_TAG_TYPE_4B, NFC_TAG_TYPE_V, NFC_TAG_TYPE_UNKNOWN
	}

	private final Tag tag;
	private final String uid;
	private final String[] techList;
	private TagType tagType = TagType.NFC_TAG_TYPE_UNKNOWN;
	private String manufacturer = "Unknown";
	private String partNumber = "Unknown";
	private int memorySize = 0;
	private boolean ndefSupported = false;
	private boolean writable = false;
	/** Outcome of the last tap action run on this tag (WaitForNFCTapActivity). */
	public boolean lastResultOk = false;
	/** Why the last write did not fit, set with WRTIE_STATUS_ERR_MEMORY_NOT_ENOUGH. */
	public String memoryErrorMessage = "";

	private final List<MessageWriter> files = new ArrayList<MessageWriter>();
	private int currentFileIndex = -1;

	private NdefLockTable lockTable = null;
	private byte[] systemFile = null;
	private CardInfo cardInfo = null;
	private TypeVTag typeVTag = null;
	private TypeVInfo typeVInfo = null;

	private final NtagLocker locker;
	private final NfcTagOperations operations = new NfcTagOperations();

	public NfcTag(Tag tag)
	{
		this(tag, null);
	}

	/**
	 * messages are the NDEF messages delivered with the discovery; a Type 4 tag is read file by
	 * file instead.
	 */
	public NfcTag(Tag tag, NdefMessage[] messages)
	{
		this.tag = tag;
		this.uid = HexUtil.toHex(tag.getId());
		techList = new String[tag.getTechList().length];
		for (int i = 0; i < techList.length; i++)
		{
			techList[i] = tag.getTechList()[i].substring(tag.getTechList()[i].lastIndexOf('.') + 1);
		}

		Ndef ndef = Ndef.get(tag);
		if (ndef != null)
		{
			ndefSupported = true;
			writable = ndef.isWritable();
			memorySize = ndef.getMaxSize();
		}

		byte[] id = tag.getId();
		if (IsoDep.get(tag) != null)
		{
			tagType = (NfcA.get(tag) != null) ? TagType.NFC_TAG_TYPE_4A : TagType.NFC_TAG_TYPE_4B;
			setManufacturer(id[0]);
			if ((id[0] == 0x02) && (id.length > 1))
			{
				partNumber = stPartNumber(id[1]);
			}
			readType4();
		}
		else if (NfcV.get(tag) != null)
		{
			tagType = TagType.NFC_TAG_TYPE_V;
			// NfcV ids hold the UID least significant byte first: E0, manufacturer, product ...
			setManufacturer(id[id.length - 2]);
			readTypeV();
		}
		else if (hasTech("NfcF"))
		{
			tagType = TagType.NFC_TAG_TYPE_3;
		}
		else if (NfcA.get(tag) != null)
		{
			tagType = ((ndef != null) && Ndef.NFC_FORUM_TYPE_1.equals(ndef.getType())) ? TagType.NFC_TAG_TYPE_1 : TagType.NFC_TAG_TYPE_2;
			setManufacturer(id[0]);
			if (tagType == TagType.NFC_TAG_TYPE_2)
			{
				readVersion();
			}
		}

		// Tags not read file by file give their messages as delivered, else through Ndef.
		if ((lockTable == null) && ndefSupported)
		{
			if (messages == null)
			{
				messages = new NdefMessage[] { readNdef(ndef) };
			}
			for (NdefMessage message : messages)
			{
				files.add(new MessageWriter(message));
			}
		}
		currentFileIndex = files.isEmpty() ? -1 : 0;

		locker = new NtagLocker(tag, partNumber);
	}

	private boolean hasTech(String name)
	{
		return Arrays.asList(techList).contains(name);
	}

	private void setManufacturer(byte code)
	{
		switch (code)
		{
			case 0x02: manufacturer = "STMicroelectronics"; break;
			case 0x04: manufacturer = "NXP Semiconductors"; break;
			case 0x05: manufacturer = "Infineon Technologies"; break;
			case 0x07: manufacturer = "Texas Instruments"; break;
			default: break;
		}
	}

	/**
	 * ST chips name their part in the second UID byte.
	 */
	private static String stPartNumber(byte code)
	{
		switch (code & 0xff)
		{
			case 0x82: return "M24SR02";
			case 0x86: return "M24SR04";
			case 0x85: return "M24SR16";
			case 0x84: return "M24SR64";
			case 0xE2: return "ST25TA02K";
			case 0xA2: return "ST25TA02K-P";
			default: return "Unknown";
		}
	}

	private static NdefMessage readNdef(Ndef ndef)
	{
		try
		{
			// Closing first frees the tag from any technology left connected before.
			ndef.close();
			ndef.connect();
			return ndef.getNdefMessage();
		}
		catch (IOException | FormatException e)
		{
			return null;
		}
		finally
		{
			try
			{
				ndef.close();
			}
			catch (IOException e)
			{
				// Tag gone.
			}
		}
	}

	/**
	 * NXP Type 2 chips answer GET_VERSION; its storage size byte names the NTAG part and its user
	 * memory.
	 */
	private void readVersion()
	{
		NfcA nfcA = NfcA.get(tag);
		try
		{
			nfcA.close();
			nfcA.connect();
			byte[] version = nfcA.transceive(new byte[] { 0x60 });
			if ((version.length == 8) && (version[1] == 0x04) && (version[2] == 0x04))
			{
				switch (version[6])
				{
					case 0x0B: partNumber = "NTAG210"; memorySize = 48; break;
					case 0x0E: partNumber = "NTAG212"; memorySize = 128; break;
					case 0x0F: partNumber = "NTAG213"; memorySize = 144; break;
					case 0x11: partNumber = "NTAG215"; memorySize = 504; break;
					case 0x13: partNumber = "NTAG216"; memorySize = 888; break;
					default: break;
				}
			}
		}
		catch (IOException e)
		{
			// Not an NTAG: part and memory stay as Ndef gave them.
		}
		finally
		{
			try
			{
				nfcA.close();
			}
			catch (IOException e)
			{
				// Tag gone.
			}
		}
	}

	/**
	 * Capability container (block 0) and system information of a Type V tag.
	 */
	private void readTypeV()
	{
		NfcV nfcV = NfcV.get(tag);
		try
		{
			nfcV.close();
			nfcV.connect();
			typeVInfo = new TypeVInfo(nfcV.transceive(new byte[] { 0x02, 0x2B }));
			memorySize = typeVInfo.getMemorySize();
			byte[] block = nfcV.transceive(new byte[] { 0x02, 0x20, 0x00 });
			if ((block.length == 5) && (block[0] == 0x00))
			{
				typeVTag = new TypeVTag(Arrays.copyOfRange(block, 1, 5));
			}
		}
		catch (IOException e)
		{
			// Tag gone: what was read stays.
		}
		finally
		{
			try
			{
				nfcV.close();
			}
			catch (IOException e)
			{
				// Tag gone.
			}
		}
	}

	/**
	 * Content of the selected file, read in pieces of at most chunk bytes. Its first 2 bytes give
	 * a length: of the whole file (capability container, system file), or of the NDEF message that
	 * follows them (NDEF file, whose message alone is returned). Null when the tag refuses, e.g. a
	 * read-locked file.
	 */
	private static byte[] readFile(NfcTransport transport, int chunk, boolean whole)
	{
		if (!transport.send(NfcCommandBase.readBinary(0, 2)) || (transport.response.getData().length != 2))
		{
			return null;
		}
		byte[] length = transport.response.getData();
		int start = whole ? 0 : 2;
		byte[] content = new byte[((length[0] & 0xff) << 8) + (length[1] & 0xff)];
		for (int offset = 0; offset < content.length; offset += chunk)
		{
			int count = Math.min(chunk, content.length - offset);
			if (!transport.send(NfcCommandBase.readBinary(start + offset, count)) || (transport.response.getData().length != count))
			{
				return null;
			}
			System.arraycopy(transport.response.getData(), 0, content, offset, count);
		}
		return content;
	}

	private int chunkSize(boolean write)
	{
		int size = write ? lockTable.getWriteSize() : lockTable.getReadSize();
		return ((size <= 0) || (size > 0xF0)) ? 0xF0 : size;
	}

	/**
	 * Reads the capability container into the lock table, keeps the system file, then reads every
	 * NDEF file.
	 */
	private void readType4()
	{
		NfcTransport transport = new NfcTransport(IsoDep.get(tag));
		if (!transport.open())
		{
			return;
		}
		if (transport.send(NfcCommandBase.selectNdefAppCommand)
				&& transport.send(NfcCommandBase.selectFile(NfcCommandBase.CC_FILE_ID)))
		{
			byte[] cc = readFile(transport, 0x0F, true);
			if (cc != null)
			{
				lockTable = new NdefLockTable(cc);
			}
			if (transport.send(NfcCommandBase.selectFile(NfcCommandBase.SYSTEM_FILE_ID)))
			{
				systemFile = readFile(transport, 0x20, true);
			}
			if (lockTable != null)
			{
				for (int i = 0; i < lockTable.getRecordCount(); i++)
				{
					files.add(readNdefFile(transport, i));
				}
			}
		}
		transport.close();
	}

	/**
	 * The message of NDEF file i; a refused read gives a MessageWriter with an error.
	 */
	private MessageWriter readNdefFile(NfcTransport transport, int i)
	{
		byte[] content = null;
		if (transport.send(NfcCommandBase.selectFile(lockTable.getFileId(i))))
		{
			content = readFile(transport, chunkSize(false), false);
		}
		if ((content != null) && (content.length == 0))
		{
			return new MessageWriter((NdefMessage) null);
		}
		return new MessageWriter(content);
	}

	/**
	 * A password as the 16 bytes the Type 4 password commands take: its UTF-8 bytes, then 0xFF.
	 */
	private static byte[] padPassword(String password)
	{
		byte[] padded = new byte[16];
		Arrays.fill(padded, (byte) 0xFF);
		byte[] bytes = password.getBytes(Charset.forName("UTF-8"));
		System.arraycopy(bytes, 0, padded, 0, Math.min(bytes.length, 16));
		return padded;
	}

	/**
	 * Connects and selects the current NDEF file of a Type 4 tag; null when that fails.
	 */
	private NfcTransport openCurrentFile()
	{
		NfcTransport transport = new NfcTransport(IsoDep.get(tag));
		if (!transport.open())
		{
			return null;
		}
		if (!transport.send(NfcCommandBase.selectNdefAppCommand)
				|| !transport.send(NfcCommandBase.selectFile(lockTable.getFileId(currentFileIndex))))
		{
			transport.close();
			return null;
		}
		return transport;
	}

	public TagWriteStatus writeMessage(MultipleRecord record)
	{
		return write(record, null);
	}

	public TagWriteStatus writeMessageWithPassword(MultipleRecord record, String password)
	{
		return write(record, password);
	}

	private TagWriteStatus write(MultipleRecord record, String password)
	{
		NdefMessage message = record.toMessage();
		if ((lockTable != null) && (currentFileIndex != -1))
		{
			return writeType4(message, password);
		}
		Ndef ndef = Ndef.get(tag);
		if (ndef == null)
		{
			return TagWriteStatus.WRITE_STATUS_ERR_NOT_SUPPORTED;
		}
		// Password writes need the Type 4 commands; a password-locked NTAG is unlocked first. Only
		// for the NTAGs whose config page NtagLocker knows is its lock status read from the tag.
		if ((password != null) || (partNumber.matches("NTAG21[356]") && (locker.getLockStatus() == NtagLocker.LockStatus.WRITE_LOCKED)))
		{
			return TagWriteStatus.WRITE_STATUS_ERR_LOCKED_TAG_NOT_SUPPORTED;
		}
		if (!ndef.isWritable())
		{
			return TagWriteStatus.WRITE_STATUS_ERR_READ_ONLY_TAG;
		}
		if (message == null)
		{
			message = new NdefMessage(new NdefRecord(NdefRecord.TNF_EMPTY, null, null, null));
		}
		if (message.getByteArrayLength() > ndef.getMaxSize())
		{
			memoryErrorMessage = "The message needs " + message.getByteArrayLength() + " bytes, the tag holds " + ndef.getMaxSize() + ".";
			return TagWriteStatus.WRTIE_STATUS_ERR_MEMORY_NOT_ENOUGH;
		}
		try
		{
			// Closing first frees the tag from any technology left connected before.
			ndef.close();
			ndef.connect();
			ndef.writeNdefMessage(message);
			files.clear();
			files.add(new MessageWriter(message));
			currentFileIndex = 0;
			return TagWriteStatus.WRITE_STATUS_OK;
		}
		catch (IOException e)
		{
			return TagWriteStatus.WRITE_STATUS_ERR_IO;
		}
		catch (FormatException e)
		{
			return TagWriteStatus.WRITE_STATUS_ERR_MALFORMED_STRUCTURE;
		}
		finally
		{
			try
			{
				ndef.close();
			}
			catch (IOException e)
			{
				// Tag gone.
			}
		}
	}

	/**
	 * Writes the current NDEF file: length 0, the message, then its length, so a torn write
	 * leaves an empty file. A write-locked file needs the password.
	 */
	private TagWriteStatus writeType4(NdefMessage message, String password)
	{
		byte[] bytes = (message == null) ? new byte[0] : message.toByteArray();
		if (bytes.length + 2 > lockTable.getMaxFileSize(currentFileIndex))
		{
			memoryErrorMessage = "The message needs " + (bytes.length + 2) + " bytes, the NDEF file holds " + lockTable.getMaxFileSize(currentFileIndex) + ".";
			return TagWriteStatus.WRTIE_STATUS_ERR_MEMORY_NOT_ENOUGH;
		}
		NfcTransport transport = openCurrentFile();
		if (transport == null)
		{
			return TagWriteStatus.WRITE_STATUS_ERR_TAG_LOST;
		}
		NdefProtectionManager manager = new NdefProtectionManager(transport);
		try
		{
			if (password != null)
			{
				if (!manager.writePasswordOff(padPassword(password)))
				{
					return TagWriteStatus.WRITE_STATUS_ERR_PASSWORD_REQUIRED;
				}
			}
			else
			{
				manager.checkWritePasswordOn();
				if (manager.getLockState() == LockType.NDEF_LOCK_SOFT)
				{
					return TagWriteStatus.WRITE_STATUS_ERR_PASSWORD_REQUIRED;
				}
				if (manager.getLockState() == LockType.NDEF_LOCK_PERMANENT)
				{
					return TagWriteStatus.WRITE_STATUS_ERR_READ_ONLY_TAG;
				}
			}
			if (!transport.send(NfcCommandBase.updateBinary(0, new byte[] { 0x00, 0x00 })))
			{
				return TagWriteStatus.WRITE_STATUS_ERR_IO;
			}
			int chunk = chunkSize(true);
			for (int offset = 0; offset < bytes.length; offset += chunk)
			{
				byte[] piece = Arrays.copyOfRange(bytes, offset, Math.min(bytes.length, offset + chunk));
				if (!transport.send(NfcCommandBase.updateBinary(2 + offset, piece)))
				{
					return TagWriteStatus.WRITE_STATUS_ERR_IO;
				}
			}
			if (!transport.send(NfcCommandBase.updateBinary(0, new byte[] { (byte) (bytes.length >> 8), (byte) bytes.length })))
			{
				return TagWriteStatus.WRITE_STATUS_ERR_IO;
			}
			files.set(currentFileIndex, new MessageWriter(message));
			return TagWriteStatus.WRITE_STATUS_OK;
		}
		finally
		{
			transport.close();
		}
	}

	/**
	 * Presents the read password of the current Type 4 file and reads it again; 1 when its message
	 * could be read, 0 otherwise.
	 */
	public int unlockWithPassword(String password)
	{
		if ((lockTable == null) || (currentFileIndex == -1) || (password == null))
		{
			return 0;
		}
		NfcTransport transport = openCurrentFile();
		if (transport == null)
		{
			return 0;
		}
		// A file that is not read-locked refuses the password but still reads.
		new NdefProtectionManager(transport).readPasswordOff(padPassword(password));
		byte[] content = readFile(transport, chunkSize(false), false);
		transport.close();
		if (content == null)
		{
			return 0;
		}
		files.set(currentFileIndex, (content.length == 0) ? new MessageWriter((NdefMessage) null) : new MessageWriter(content));
		return 1;
	}

	public Tag getTag()
	{
		return tag;
	}

	public String getUid()
	{
		return uid;
	}

	public TagType getTagType()
	{
		return tagType;
	}

	public String getTypeName()
	{
		switch (tagType)
		{
			case NFC_TAG_TYPE_1: return "NFC Forum Type 1";
			case NFC_TAG_TYPE_2: return "NFC Forum Type 2";
			case NFC_TAG_TYPE_3: return "NFC Forum Type 3";
			case NFC_TAG_TYPE_4A: return "NFC Forum Type 4A";
			case NFC_TAG_TYPE_4B: return "NFC Forum Type 4B";
			case NFC_TAG_TYPE_V: return "ISO 15693 (Type V)";
			default: return "Unknown";
		}
	}

	public String getManufacturer()
	{
		return manufacturer;
	}

	public String getPartNumber()
	{
		return partNumber;
	}

	/**
	 * Bytes of memory: the NTAG user memory, the Type 4 system file's memory size, the Type V
	 * blocks, or else the NDEF maximum size; 0 when unknown.
	 */
	public int getMemorySize()
	{
		if ((systemFile != null) && (getInfoData() != null) && (getInfoData().getLastBlock() != 0))
		{
			return getInfoData().getLastBlock();
		}
		return memorySize;
	}

	public String[] getTechList()
	{
		return techList;
	}

	public boolean isNdefSupported()
	{
		return ndefSupported || (lockTable != null);
	}

	public boolean isWritable()
	{
		return writable;
	}

	public boolean isReadOnly()
	{
		return ndefSupported && !writable;
	}

	/**
	 * Number of NDEF files that hold a message.
	 */
	public int getNdefMessageCount()
	{
		int count = 0;
		for (MessageWriter file : files)
		{
			if (file.getRecordCount() > 0)
			{
				count++;
			}
		}
		return count;
	}

	/**
	 * Index of the NDEF file the pages work on, -1 when the tag has none.
	 */
	public int getCurrentFileIndex()
	{
		return currentFileIndex;
	}

	public MessageWriter getMessageWriter(int index)
	{
		return ((index < 0) || (index >= files.size())) ? null : files.get(index);
	}

	public NdefRecordParser getParser(int index)
	{
		return new NdefRecordParser(getMessageWriter(index));
	}

	/**
	 * The Type 4 capability container as lock table; null for other tags.
	 */
	public TagLockCapabilities getLockTable()
	{
		return lockTable;
	}

	/**
	 * NdefLockTable for Type 4, TypeVTag for Type V, null otherwise.
	 */
	public Object getAccessData()
	{
		return (tagType == TagType.NFC_TAG_TYPE_V) ? typeVTag : lockTable;
	}

	/**
	 * CardInfo from the Type 4 system file, TypeVInfo for Type V, null otherwise. The CardInfo is
	 * parsed on first use, once this tag is the application's current tag, whose type decides its
	 * layout.
	 */
	public CardInfoSource getInfoData()
	{
		if (tagType == TagType.NFC_TAG_TYPE_V)
		{
			return typeVInfo;
		}
		if ((cardInfo == null) && (systemFile != null))
		{
			cardInfo = new CardInfo(systemFile);
		}
		return cardInfo;
	}

	/**
	 * GPO and I2C tags (M24SR): their system file has the access layout.
	 */
	public boolean isAccessTag()
	{
		return partNumber.startsWith("M24SR");
	}

	/**
	 * Tags with an event counter in their system file.
	 */
	public boolean isCounterTag()
	{
		return partNumber.equals("ST25TA02K");
	}

	public boolean isOtherCounterTag()
	{
		return partNumber.equals("ST25TA02K-P");
	}

	/**
	 * Header picture of the maker's tags; 0 (no picture) for unknown makers.
	 */
	public int getHeaderImageResId()
	{
		return manufacturer.equals("Unknown") ? 0 : R.drawable.ic_nfc_black_18dp;
	}

	public NfcTagOperations getOperations()
	{
		return operations;
	}

	public NtagLocker getNtagOperations()
	{
		return locker;
	}
}
