package com.telrovia.stub;

import android.content.Intent;
import android.nfc.FormatException;
import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.TransceiveResult;
import android.os.Bundle;

import java.util.Arrays;

/**
 * Stand-in for NFC tag hardware, for runs without a phone and a tag (Robolectric). It is the
 * android.nfc.INfcTag service behind an android.nfc.Tag, so the app's own Ndef, NfcA, IsoDep and
 * NfcV calls reach it unchanged, and it answers them from its own memory and state:
 * - type4(): an ST M24SR64-like Type 4 tag: NDEF application, capability container (E103), system
 *   file (E101) and one NDEF file (0001) of 8 KB, with a write and a read password (16 bytes,
 *   default all zero) and their locks, as described in com.telrovia.NFC.NfcCommandBase;
 *   counterTag() is the same tag as an ST25TA02K, whose system file holds a GPO configuration and
 *   an event counter;
 * - ntag213(): an NXP NTAG213 (Type 2, 45 pages of 4 bytes): GET_VERSION, READ, FAST_READ, WRITE
 *   and PWD_AUTH, with AUTH0 write protection and static lock bits;
 * - typeV(): an ISO 15693 tag with 64 blocks of 4 bytes: Get System Information and Read Single
 *   Block.
 * Password rights last until the next connect or reconnect, as a tag loses them when reselected.
 * Each tap() gives a fresh Tag and intent(), the discovered-tag intent of the current content.
 */
public class StubTag extends INfcTag.Stub
{
    private static final int NFC_A = 1, ISO_DEP = 3, NFC_V = 5, NDEF = 6, MIFARE_ULTRALIGHT = 9;
    private static final byte[] OK = { (byte) 0x90, 0x00 };
    private static final byte[] ACK = { 0x0A };
    private static final byte[] NAK = { 0x00 };
    private static final int NDEF_FILE = 0x0001, CC_FILE = 0xE103, SYSTEM_FILE = 0xE101;

    private enum Kind { TYPE4, NTAG213, TYPEV }

    private final Kind kind;
    private final byte[] uid;
    private final int[] techs;
    private int connected = -1;

    // Type 4: files and password state
    private final byte[] cc = { 0x00, 0x0F, 0x20, 0x00, (byte) 0xF6, 0x00, (byte) 0xF6, 0x04, 0x06,
            0x00, 0x01, 0x20, 0x00, 0x00, 0x00 };
    private byte[] systemFile;
    private final byte[] ndefFile = new byte[0x2000];
    private byte[] writePassword = new byte[16];
    private byte[] readPassword = new byte[16];
    private boolean writeLocked, readLocked, writeGranted, readGranted, appSelected;
    private int selectedFile = -1;
    private boolean gpoHigh;

    // NTAG213 pages or Type V blocks; the NDEF TLV area starts at dataStart
    private byte[] memory;
    private int dataStart;
    private boolean authenticated;

    private StubTag(Kind kind, byte[] uid, int[] techs)
    {
        this.kind = kind;
        this.uid = uid;
        this.techs = techs;
    }

    public static StubTag type4()
    {
        // Length, I2C protect, I2C watchdog, GPO, reserved, RF enable, NDEF file count - 1, UID,
        // memory size (8192), product code.
        StubTag t = type4((byte) 0x84);
        t.systemFile[4] = 0x11;
        t.systemFile[6] = 0x01;
        return t;
    }

    /**
     * type4() as an ST25TA02K, a counter tag: its system file reads length, GPO configuration,
     * counter configuration, 24-bit counter, reserved, UID, memory size, product code.
     */
    public static StubTag counterTag()
    {
        return type4((byte) 0xE2);
    }

    private static StubTag type4(byte product)
    {
        StubTag t = new StubTag(Kind.TYPE4, new byte[] { 0x02, product, 0x00, 0x1A, 0x2B, 0x3C, 0x4D },
                new int[] { NFC_A, ISO_DEP, NDEF });
        t.systemFile = new byte[18];
        t.systemFile[1] = 0x12;
        System.arraycopy(t.uid, 0, t.systemFile, 8, 7);
        t.systemFile[15] = 0x20;
        t.systemFile[17] = product;
        return t;
    }

    public static StubTag ntag213()
    {
        byte[] id = { 0x04, (byte) 0xA1, (byte) 0xB2, (byte) 0xC3, (byte) 0xD4, (byte) 0xE5, (byte) 0xF6 };
        StubTag t = new StubTag(Kind.NTAG213, id, new int[] { NFC_A, MIFARE_ULTRALIGHT, NDEF });
        t.memory = new byte[45 * 4];
        System.arraycopy(id, 0, t.memory, 0, 3);
        t.memory[3] = (byte) (0x88 ^ id[0] ^ id[1] ^ id[2]);
        System.arraycopy(id, 3, t.memory, 4, 4);
        t.memory[8] = (byte) (id[3] ^ id[4] ^ id[5] ^ id[6]);
        t.memory[9] = 0x48;
        System.arraycopy(new byte[] { (byte) 0xE1, 0x10, 0x12, 0x00 }, 0, t.memory, 12, 4);
        t.memory[0x28 * 4 + 3] = (byte) 0xBD;
        System.arraycopy(new byte[] { 0x04, 0x00, 0x00, (byte) 0xFF }, 0, t.memory, 0x29 * 4, 4);
        t.memory[0x2A * 4 + 1] = 0x05;
        Arrays.fill(t.memory, 0x2B * 4, 0x2C * 4, (byte) 0xFF);
        t.dataStart = 16;
        t.writeTlv(null);
        return t;
    }

    public static StubTag typeV()
    {
        // NfcV ids hold the UID least significant byte first.
        StubTag t = new StubTag(Kind.TYPEV, new byte[] { 0x11, 0x22, 0x33, 0x44, 0x01, 0x01, 0x04, (byte) 0xE0 },
                new int[] { NFC_V, NDEF });
        t.memory = new byte[64 * 4];
        System.arraycopy(new byte[] { (byte) 0xE1, 0x40, 0x20, 0x00 }, 0, t.memory, 0, 4);
        t.dataStart = 4;
        t.writeTlv(null);
        return t;
    }

    public StubTag withText(String text)
    {
        return withMessage(new NdefMessage(NdefRecord.createTextRecord("en", text)));
    }

    public StubTag withUri(String uri)
    {
        return withMessage(new NdefMessage(NdefRecord.createUri(uri)));
    }

    public StubTag withMessage(NdefMessage message)
    {
        if (writeNdef(message) != 0)
            throw new IllegalStateException("message does not fit or tag is locked");
        return this;
    }

    /**
     * The NDEF message the tag holds, null when empty or unreadable without a password.
     */
    public NdefMessage message()
    {
        try
        {
            if (kind == Kind.TYPE4)
            {
                int length = ((ndefFile[0] & 0xff) << 8) + (ndefFile[1] & 0xff);
                return (readLocked || length == 0) ? null : new NdefMessage(Arrays.copyOfRange(ndefFile, 2, 2 + length));
            }
            int p = dataStart;
            if (memory[p] != 0x03)
                return null;
            int length = memory[p + 1] & 0xff;
            if (length == 0xFF)
            {
                length = ((memory[p + 2] & 0xff) << 8) + (memory[p + 3] & 0xff);
                p += 2;
            }
            return (length == 0) ? null : new NdefMessage(Arrays.copyOfRange(memory, p + 2, p + 2 + length));
        }
        catch (FormatException e)
        {
            return null;
        }
    }

    /**
     * The Type 4 system file as the tag holds it.
     */
    public byte[] systemFile()
    {
        return systemFile.clone();
    }

    /**
     * A freshly discovered Tag for this stand-in.
     */
    public Tag tap()
    {
        Bundle[] extras = new Bundle[techs.length];
        for (int i = 0; i < techs.length; i++)
        {
            Bundle b = new Bundle();
            switch (techs[i])
            {
                case NFC_A:
                    b.putShort("sak", (short) (kind == Kind.TYPE4 ? 0x20 : 0x00));
                    b.putByteArray("atqa", new byte[] { 0x44, 0x00 });
                    break;
                case ISO_DEP:
                    b.putByteArray("histbytes", new byte[0]);
                    break;
                case NFC_V:
                    b.putByte("respflags", (byte) 0);
                    b.putByte("dsfid", (byte) 0);
                    break;
                case NDEF:
                    b.putParcelable("ndefmsg", message());
                    b.putInt("ndefmaxlength", capacity());
                    // Ndef's card state: read-write (2), or read-only (1) while writing is locked.
                    b.putInt("ndefcardstate", ndefIsWritable(0) ? 2 : 1);
                    b.putInt("ndeftype", kind == Kind.TYPE4 ? 4 : kind == Kind.NTAG213 ? 2 : 102);
                    break;
                default:
                    break;
            }
            extras[i] = b;
        }
        return new Tag(uid, techs, extras, 1, 1L, this);
    }

    /**
     * The intent the system sends when this tag is tapped: NDEF_DISCOVERED with the message it
     * holds, or TECH_DISCOVERED when it has none to give.
     */
    public Intent intent()
    {
        NdefMessage message = message();
        Intent intent = new Intent(message != null ? NfcAdapter.ACTION_NDEF_DISCOVERED : NfcAdapter.ACTION_TECH_DISCOVERED);
        intent.putExtra(NfcAdapter.EXTRA_TAG, tap());
        intent.putExtra(NfcAdapter.EXTRA_ID, uid);
        if (message != null)
            intent.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] { message });
        return intent;
    }

    // ---- NDEF in memory ----

    private int capacity()
    {
        if (kind == Kind.TYPE4)
            return ndefFile.length - 2;
        // The TLV takes a type byte, a 1- or 3-byte length and the terminator.
        int area = ((kind == Kind.NTAG213) ? 0x28 * 4 : memory.length) - dataStart;
        return (area - 3 < 0xFF) ? area - 3 : area - 5;
    }

    private void writeTlv(byte[] bytes)
    {
        int end = (kind == Kind.NTAG213) ? 0x28 * 4 : memory.length;
        Arrays.fill(memory, dataStart, end, (byte) 0);
        int p = dataStart;
        memory[p++] = 0x03;
        int length = (bytes == null) ? 0 : bytes.length;
        if (length < 0xFF)
        {
            memory[p++] = (byte) length;
        }
        else
        {
            memory[p++] = (byte) 0xFF;
            memory[p++] = (byte) (length >> 8);
            memory[p++] = (byte) length;
        }
        if (bytes != null)
            System.arraycopy(bytes, 0, memory, p, length);
        memory[p + length] = (byte) 0xFE;
    }

    /**
     * What the NFC stack does for Ndef.writeNdefMessage: 0 (success) or -1 (I/O error).
     */
    private int writeNdef(NdefMessage message)
    {
        byte[] bytes = message.toByteArray();
        if (bytes.length > capacity())
            return -1;
        if (kind == Kind.TYPE4)
        {
            if (writeLocked)
                return -1;
            ndefFile[0] = (byte) (bytes.length >> 8);
            ndefFile[1] = (byte) bytes.length;
            System.arraycopy(bytes, 0, ndefFile, 2, bytes.length);
            return 0;
        }
        // An NTAG refuses page writes in its NDEF area behind AUTH0 (unless authenticated) or a
        // static lock bit.
        if ((kind == Kind.NTAG213) && ((((memory[0x29 * 4 + 3] & 0xff) < 0x28) && !authenticated)
                || ((memory[10] & 0xf0) != 0) || (memory[11] != 0)))
            return -1;
        writeTlv(bytes);
        return 0;
    }

    // ---- Type 4 APDUs ----

    private static byte[] sw(int sw1, int sw2)
    {
        return new byte[] { (byte) sw1, (byte) sw2 };
    }

    private static byte[] withOk(byte[] data)
    {
        byte[] answer = Arrays.copyOf(data, data.length + 2);
        answer[data.length] = (byte) 0x90;
        return answer;
    }

    private byte[] file(int id)
    {
        return id == NDEF_FILE ? ndefFile : id == CC_FILE ? cc : id == SYSTEM_FILE ? systemFile : null;
    }

    private byte[] apdu(byte[] a)
    {
        if (a.length < 4)
            return sw(0x67, 0x00);
        int ins = a[1] & 0xff, p1 = a[2] & 0xff, p2 = a[3] & 0xff;
        int lc = (a.length > 4) ? (a[4] & 0xff) : 0;
        byte[] data = (a.length > 5) ? Arrays.copyOfRange(a, 5, Math.min(a.length, 5 + lc)) : new byte[0];
        int offset = (p1 << 8) + p2;

        if (ins == 0xA4)
        {
            if (p1 == 0x04)
            {
                appSelected = Arrays.equals(data, new byte[] { (byte) 0xD2, 0x76, 0x00, 0x00, (byte) 0x85, 0x01, 0x01 });
                selectedFile = -1;
                return appSelected ? OK : sw(0x6A, 0x82);
            }
            int id = (data.length == 2) ? ((data[0] & 0xff) << 8) + (data[1] & 0xff) : -1;
            if (!appSelected || file(id) == null)
                return sw(0x6A, 0x82);
            selectedFile = id;
            return OK;
        }
        if (selectedFile == -1)
            return sw(0x69, 0x86);
        byte[] f = file(selectedFile);
        boolean ndef = selectedFile == NDEF_FILE;
        switch (ins)
        {
            case 0xB0:
            {
                int le = (lc == 0) ? 256 : lc;
                if (ndef && readLocked && !readGranted)
                    return sw(0x69, 0x82);
                if (offset + le > f.length)
                    return sw(0x6B, 0x00);
                return withOk(Arrays.copyOfRange(f, offset, offset + le));
            }
            case 0xD6:
                if (selectedFile == SYSTEM_FILE)
                {
                    // Offset 0x1F is the GPO state control; bytes 2 to 7 hold the settings.
                    if ((offset == 0x1F) && (data.length == 1))
                    {
                        gpoHigh = data[0] != 0;
                        return OK;
                    }
                    if ((offset < 2) || (offset + data.length > 8))
                        return sw(0x69, 0x82);
                }
                else if (!ndef || (writeLocked && !writeGranted))
                    return sw(0x69, 0x82);
                if (offset + data.length > f.length)
                    return sw(0x6A, 0x84);
                System.arraycopy(data, 0, f, offset, data.length);
                return OK;
            default:
                break;
        }
        if (!ndef)
            return sw(0x69, 0x86);
        if ((ins == 0x20) && (lc == 0))
            return (writeLocked && !writeGranted) ? sw(0x63, 0x00) : OK;
        if (((ins == 0x20) || (ins == 0x24)) && (data.length != 16))
            return sw(0x67, 0x00);
        if (((ins == 0x20) || (ins == 0x24)) && (p2 == 0x02))
        {
            // Present a password: the right one opens that direction for this session.
            boolean right = Arrays.equals(data, ins == 0x20 ? writePassword : readPassword);
            if (ins == 0x20)
                writeGranted = right;
            else
                readGranted = right;
            return right ? OK : sw(0x63, 0x00);
        }
        if ((p2 != 0x01) && (p2 != 0x02))
            return sw(0x6A, 0x86);
        boolean on = p2 == 0x01;
        // Setting passwords and locks needs the write password; lifting the read lock also the
        // read password.
        if (!writeGranted && !((ins == 0x26) && !on && readGranted))
            return sw(0x69, 0x82);
        switch (ins)
        {
            case 0x20:
                writePassword = data;
                return OK;
            case 0x24:
                readPassword = data;
                return OK;
            case 0x28:
                writeLocked = on;
                cc[14] = (byte) (on ? 0x80 : 0x00);
                return OK;
            case 0x26:
                readLocked = on;
                cc[13] = (byte) (on ? 0x80 : 0x00);
                return OK;
            default:
                return sw(0x6D, 0x00);
        }
    }

    // ---- NTAG213 commands ----

    private byte[] ntag(byte[] c)
    {
        int pages = memory.length / 4;
        int auth0 = memory[0x29 * 4 + 3] & 0xff;
        switch (c[0])
        {
            case 0x60:
                return new byte[] { 0x00, 0x04, 0x04, 0x02, 0x01, 0x00, 0x0F, 0x03 };
            case 0x30:
            case 0x3A:
            {
                int start = c[1] & 0xff;
                int end = (c[0] == 0x30) ? start + 3 : (c[2] & 0xff);
                if ((start >= pages) || (end < start) || ((c[0] == 0x3A) && (end >= pages)))
                    return NAK;
                boolean prot = (memory[0x2A * 4] & 0x80) != 0;
                byte[] answer = new byte[(end - start + 1) * 4];
                for (int i = 0; i < answer.length / 4; i++)
                {
                    int page = (start + i) % pages;
                    if (prot && (page >= auth0) && !authenticated)
                        return NAK;
                    // The password and PACK read as zeros.
                    if (page < 0x2B)
                        System.arraycopy(memory, page * 4, answer, i * 4, 4);
                }
                return answer;
            }
            case (byte) 0xA2:
            {
                int page = c[1] & 0xff;
                if ((c.length != 6) || (page < 2) || (page >= pages) || ((page >= auth0) && !authenticated))
                    return NAK;
                int lockBit = (page < 8) ? (memory[10] >> page) & 1 : (page < 16) ? (memory[11] >> (page - 8)) & 1 : 0;
                if ((page >= 3) && (lockBit != 0))
                    return NAK;
                for (int i = 0; i < 4; i++)
                {
                    // Lock bytes and the capability container are one-time programmable.
                    if (page == 3 || (page == 2 && i >= 2))
                        memory[page * 4 + i] |= c[2 + i];
                    else if (page != 2)
                        memory[page * 4 + i] = c[2 + i];
                }
                return ACK;
            }
            case 0x1B:
                authenticated = (c.length == 5) && Arrays.equals(Arrays.copyOfRange(c, 1, 5),
                        Arrays.copyOfRange(memory, 0x2B * 4, 0x2C * 4));
                return authenticated ? Arrays.copyOfRange(memory, 0x2C * 4, 0x2C * 4 + 2) : NAK;
            default:
                return NAK;
        }
    }

    // ---- Type V commands ----

    private byte[] typeVCommand(byte[] c)
    {
        int blocks = memory.length / 4;
        int at = ((c[0] & 0x20) != 0) ? 10 : 2;
        switch (c[1])
        {
            case 0x2B:
            {
                byte[] answer = new byte[15];
                answer[1] = 0x0F;
                System.arraycopy(uid, 0, answer, 2, 8);
                answer[12] = (byte) (blocks - 1);
                answer[13] = 0x03;
                answer[14] = 0x01;
                return answer;
            }
            case 0x20:
            {
                int block = (c.length > at) ? (c[at] & 0xff) : blocks;
                if (block >= blocks)
                    return new byte[] { 0x01, 0x10 };
                byte[] answer = new byte[5];
                System.arraycopy(memory, block * 4, answer, 1, 4);
                return answer;
            }
            default:
                return new byte[] { 0x01, 0x01 };
        }
    }

    // ---- INfcTag ----

    private boolean has(int tech)
    {
        for (int t : techs)
            if (t == tech)
                return true;
        return false;
    }

    @Override
    public int connect(int handle, int technology)
    {
        if (!has(technology))
            return -21;
        connected = technology;
        return reconnect(handle);
    }

    @Override
    public int reconnect(int handle)
    {
        writeGranted = readGranted = appSelected = authenticated = false;
        selectedFile = -1;
        return 0;
    }

    @Override
    public TransceiveResult transceive(int handle, byte[] data, boolean raw)
    {
        byte[] answer = null;
        if ((connected == ISO_DEP) && (kind == Kind.TYPE4))
            answer = apdu(data);
        else if ((connected == NFC_A) && (kind == Kind.NTAG213) && (data.length > 0))
            answer = ntag(data);
        else if ((connected == NFC_V) && (data.length > 1))
            answer = typeVCommand(data);
        // A tag that does not speak the protocol does not answer at all.
        return (answer == null) ? new TransceiveResult(TransceiveResult.RESULT_FAILURE, null)
                : new TransceiveResult(TransceiveResult.RESULT_SUCCESS, answer);
    }

    @Override
    public int[] getTechList(int handle)
    {
        return techs.clone();
    }

    @Override
    public boolean isNdef(int handle)
    {
        return true;
    }

    @Override
    public boolean isPresent(int handle)
    {
        return true;
    }

    @Override
    public NdefMessage ndefRead(int handle)
    {
        return message();
    }

    @Override
    public int ndefWrite(int handle, NdefMessage message)
    {
        return writeNdef(message);
    }

    @Override
    public int ndefMakeReadOnly(int handle)
    {
        return -21;
    }

    @Override
    public boolean ndefIsWritable(int handle)
    {
        return !writeLocked;
    }

    @Override
    public int formatNdef(int handle, byte[] key)
    {
        return -21;
    }

    @Override
    public Tag rediscover(int handle)
    {
        return tap();
    }

    @Override
    public int setTimeout(int technology, int timeout)
    {
        return 0;
    }

    @Override
    public int getTimeout(int technology)
    {
        return 0;
    }

    @Override
    public void resetTimeouts()
    {
    }

    @Override
    public boolean canMakeReadOnly(int ndefType)
    {
        return false;
    }

    @Override
    public int getMaxTransceiveLength(int technology)
    {
        return 253;
    }

    @Override
    public boolean getExtendedLengthApdusSupported()
    {
        return false;
    }

    @Override
    public boolean isTagUpToDate(long cookie)
    {
        return true;
    }
}
