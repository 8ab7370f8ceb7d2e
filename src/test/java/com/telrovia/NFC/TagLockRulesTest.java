/*
 * Unit tests of the lock and password logic, run on NfcTag, NfcTagOperations, NtagLocker and
 * NdefLockTable without the UI. Each NfcTag comes from a tap of a StubTag, and a later tap of the
 * same StubTag sees what earlier calls wrote or locked, so a new NfcTag is how the tests check the
 * tag's state. Operations answer with a LabelIndexPair whose index is 1 on success and whose label
 * carries the message text.
 */
package com.telrovia.NFC;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.nfc.INfcTag;
import android.nfc.Tag;

import com.telrovia.ndef.MessageWriter;
import com.telrovia.ndef.MultipleRecord;
import com.telrovia.ndef.NdefErrorCode;
import com.telrovia.ndef.NdefRecordBase;
import com.telrovia.ndef.TagWriteStatus;
import com.telrovia.ndef.TextMessage;
import com.telrovia.nfcv.TypeVTag;
import com.telrovia.stub.RealTagTechnology;
import com.telrovia.stub.StubTag;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;

/** The lock and password rules that reading, writing and protecting tags rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTagTechnology.Basic.class, RealTagTechnology.Iso.class})
public class TagLockRulesTest {

    private static final byte[] ZERO_KEY = new byte[16];

    /** A password as the tap screen pads it: UTF-8 bytes, then 0xFF up to 16 bytes. */
    private static byte[] padded(String password) {
        // Filled with 0xFF first, so 1234 gives its four bytes then twelve 0xFF bytes;
        // password.length() bytes are copied, so more than 16 characters throw
        // IndexOutOfBoundsException.
        byte[] p = new byte[16];
        Arrays.fill(p, (byte) 0xFF);
        System.arraycopy(password.getBytes(), 0, p, 0, password.length());
        return p;
    }

    private static MultipleRecord text(String text) {
        // One TextMessage wrapped as a MultipleRecord, the form writeMessage and
        // writeMessageWithPassword take.
        return new MultipleRecord(new MessageWriter(1), Collections.<NdefRecordBase>singletonList(new TextMessage(text)));
    }

    @Test
    public void lockTableReadsEveryFileOfTheCapabilityContainer() {
        // Two NDEF file controls: file 0001 (8 KB, read behind a password), file 0002 (read never).
        byte[] cc = {0x00, 0x17, 0x20, 0x00, (byte) 0xF6, 0x00, (byte) 0xF6,
                0x04, 0x06, 0x00, 0x01, 0x20, 0x00, (byte) 0x80, 0x00,
                0x04, 0x06, 0x00, 0x02, 0x10, 0x00, (byte) 0xFE, (byte) 0xFF};
        // The container is parsed when the table is built; file index 0 and 1 follow the order of
        // the file controls.
        NdefLockTable table = new NdefLockTable(cc);
        assertEquals(2, table.getRecordCount());
        assertEquals(0xF6, table.getReadSize());
        assertEquals(1, table.getFileId(0));
        assertEquals(0x2000, table.getMaxFileSize(0));
        assertEquals(2, table.getFileId(1));
        assertTrue(table.isUnlockable(0));
        assertFalse(table.isUnlockable(1));
        assertTrue(table.isLockable(1));
        // A soft read lock set after a lock command: unlockable, no longer lockable; cleared again.
        table.setReadProtection(1, true, LockType.NDEF_LOCK_SOFT);
        assertTrue(table.isUnlockable(1));
        assertFalse(table.isLockable(1));
        table.clearReadProtection(1);
        assertFalse(table.isUnlockable(1));
        // A buffer shorter than the header still gives one record to index.
        assertEquals(1, new NdefLockTable(new byte[3]).getRecordCount());
    }

    @Test
    public void type4WriteLockNeedsItsPassword() {
        StubTag stub = StubTag.type4().withText("first");
        NfcTag tag = new NfcTag(stub.tap());
        NfcTagOperations ops = tag.getOperations();

        // The first lock succeeds; the second call on the same tag is refused with a label instead
        // of locking again.
        assertEquals(1, ops.lockWrite(tag, padded("1234"), ZERO_KEY).index);
        assertEquals("Tag is already locked in write !", ops.lockWrite(tag, padded("1234"), ZERO_KEY).label);
        assertEquals(TagWriteStatus.WRITE_STATUS_ERR_PASSWORD_REQUIRED, tag.writeMessage(text("second")));
        // A wrong password gives the same status as none at all.
        assertEquals(TagWriteStatus.WRITE_STATUS_ERR_PASSWORD_REQUIRED, tag.writeMessageWithPassword(text("second"), "9999"));
        assertEquals(TagWriteStatus.WRITE_STATUS_OK, tag.writeMessageWithPassword(text("second"), "1234"));
        // A new tap reads back what the stub now holds, showing the password write reached the
        // tag.
        MultipleRecord read = (MultipleRecord) new NfcTag(stub.tap()).getParser(0).getRecord();
        assertEquals("second", ((TextMessage) read.getRecords().get(0)).getText());

        assertEquals("Wrong password !", ops.unlockWrite(tag, padded("9999"), ZERO_KEY).label);
        assertEquals("Successfully unLocked in write", ops.unlockWrite(tag, padded("1234"), ZERO_KEY).label);
        assertEquals(TagWriteStatus.WRITE_STATUS_OK, new NfcTag(stub.tap()).writeMessage(text("third")));
    }

    @Test
    public void type4ReadLockHidesTheMessageUntilItsPassword() {
        StubTag stub = StubTag.type4().withText("secret");
        NfcTag open = new NfcTag(stub.tap());
        assertEquals("Successfully locked in read", open.getOperations().lockRead(open, padded("1234"), padded("1234"), ZERO_KEY).label);

        NfcTag locked = new NfcTag(stub.tap());
        // Once read-locked, a new tap cannot read the message: message writer 0 reports an error
        // and no message is counted.
        assertNotEquals(NdefErrorCode.ERR_NDEF_OK, locked.getMessageWriter(0).getError());
        assertEquals(0, locked.getNdefMessageCount());
        // unlockWithPassword takes the plain string and answers 0 for a wrong and 1 for the right
        // password; after the right one the record can be read.
        assertEquals(0, locked.unlockWithPassword("0000"));
        assertEquals(1, locked.unlockWithPassword("1234"));
        assertEquals(1, locked.getMessageWriter(0).getRecordCount());

        // unlockRead takes the padded bytes and removes the lock itself, so the next tap counts
        // one message with no password.
        assertEquals("Wrong password !", locked.getOperations().unlockRead(locked, padded("0000"), ZERO_KEY).label);
        assertEquals("Successfully unLocked in read", locked.getOperations().unlockRead(locked, padded("1234"), ZERO_KEY).label);
        assertEquals(1, new NfcTag(stub.tap()).getNdefMessageCount());
    }

    @Test
    public void ntagWriteLockWithPassword() {
        StubTag stub = StubTag.ntag213().withText("x");
        NtagLocker locker = new NfcTag(stub.tap()).getNtagOperations();
        assertEquals(NtagLocker.LockStatus.NO_LOCK, locker.getLockStatus());

        // A password of the wrong length is refused before anything is written.
        assertEquals("Set password error !", locker.lockTag(new byte[] {1, 2}).label);
        assertEquals(NtagLocker.LockStatus.NO_LOCK, locker.readLockStatus());

        byte[] pw = "1234".getBytes();
        assertEquals(1, locker.lockTag(pw).index);
        NfcTag locked = new NfcTag(stub.tap());
        assertEquals(NtagLocker.LockStatus.WRITE_LOCKED, locked.getNtagOperations().getLockStatus());
        // A write-locked tag of this kind refuses writes with LOCKED_TAG_NOT_SUPPORTED, not with
        // PASSWORD_REQUIRED as the Type 4 tag does.
        assertEquals(TagWriteStatus.WRITE_STATUS_ERR_LOCKED_TAG_NOT_SUPPORTED, locked.writeMessage(text("y")));
        assertEquals("Tag is already locked !", locked.getNtagOperations().lockTag(pw).label);

        assertEquals("Password verification error !", locked.getNtagOperations().unlockTag("9999".getBytes()).label);
        // A password too short fails the same way as a wrong one, and the tag stays write-locked.
        assertEquals("Password verification error !", locked.getNtagOperations().unlockTag("12".getBytes()).label);
        assertEquals(NtagLocker.LockStatus.WRITE_LOCKED, locked.getNtagOperations().readLockStatus());
        assertEquals(1, locked.getNtagOperations().unlockTag(pw).index);
        assertEquals(TagWriteStatus.WRITE_STATUS_OK, new NfcTag(stub.tap()).writeMessage(text("y")));
    }

    @Test
    public void ntagGoneFromTheFieldAfterConnectIsAnError() {
        StubTag stub = StubTag.ntag213().withText("x");
        Tag tag = stub.tap();
        NtagLocker locker = new NtagLocker(tag, "NTAG213");
        int[] present = {0};   // isConnected() checks the tag still answers before it leaves the field
        // Every call on the replaced tag service except isPresent goes on to the stub. isPresent
        // answers true while the counter is above 0 and lowers it each time, so from 0 the first
        // answer is false; the guard fails the test after 100 false answers.
        ReflectionHelpers.setField(tag, "mTagService", Proxy.newProxyInstance(INfcTag.class.getClassLoader(), new Class<?>[] {INfcTag.class},
                (p, m, a) -> {
                    if (!m.getName().equals("isPresent"))
                        return m.invoke(stub, a);
                    assertTrue("isConnected() asked without end", present[0] > -100);
                    return present[0]-- > 0;
                }));
        byte[] pw = "1234".getBytes();
        // With the counter at 0 the tag is gone from the start, and both lock and unlock stop with
        // their error labels.
        assertEquals("Read Access error !", locker.lockWithPassword(pw).label);
        assertEquals("Read CFG error !", locker.unlockWithPassword(pw).label);
        present[0] = 1;   // gone once the config page is read
        // With one true answer the tag leaves after the config read, and unlockWithPassword
        // returns null.
        assertNull(locker.unlockWithPassword(pw));
    }

    @Test
    public void typeVInfoAndAccessBytes() {
        NfcTag tag = new NfcTag(StubTag.typeV().withText("v").tap());
        assertEquals(NfcTag.TagType.NFC_TAG_TYPE_V, tag.getTagType());
        assertEquals("NXP Semiconductors", tag.getManufacturer());
        // 256 is the user memory that TypeVInfo reports for this tag, block count times block
        // size.
        assertEquals(256, tag.getMemorySize());
        // For a Type V tag getAccessData gives the TypeVTag built from the capability container; 0
        // and 0 mean no read or write restriction.
        TypeVTag access = (TypeVTag) tag.getAccessData();
        assertEquals(0, access.getReadAccess());
        assertEquals(0, access.getWriteAccess());
        assertEquals(1, tag.getNdefMessageCount());
    }
}
