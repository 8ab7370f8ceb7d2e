/*
 * Exercises writing, locking, unlocking and erasing NFC tags through MainActivity and
 * WaitForNFCTapActivity under Robolectric. It uses StubTag objects whose stored message and system
 * file are checked directly. openAppWith opens MainActivity with a tag intent, which fills its
 * fragments. Actions on those fragments start WaitForNFCTapActivity, and tapScreen builds that
 * screen from the started intent and delivers a tag to it with newIntent. Password prompts are
 * answered through the newest dialog, each outcome is read back as the text kept by getLastTagId,
 * and the main looper is idled after each step.
 */
package com.telrovia.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.telrovia.NFC.NFCApplication;
import com.telrovia.ndef.NdefRecordBase;
import com.telrovia.ndef.TextMessage;
import com.telrovia.stub.RealTagTechnology;
import com.telrovia.stub.StubTag;
import com.telrovia.ui.MessageListFragment;
import com.telrovia.ui.NtagPasswordFragment;
import com.telrovia.ui.PasswordFragment;
import com.telrovia.ui.UnlockReadFragment;
import com.telrovia.util.TagAccessCommand;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.util.ArrayList;
import java.util.Arrays;

/** Jobs 10 to 14: writing the list, Type 4 and NTAG passwords, reading a read-locked file, erasing. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTagTechnology.Basic.class, RealTagTechnology.Iso.class})
public class WriteProtectTest {

    // Replaced by each openAppWith; page and tapScreen act on the latest main screen.
    private MainActivity main;
    private ActivityController<MainActivity> mainScreen;

    @Before
    public void phoneHasNfc() {
        // Makes the package manager report FEATURE_NFC as present for every test.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_NFC, true);
    }

    private static void idle() {
        // Runs everything queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The tag is tapped with the phone idle: the system opens the app on it. */
    private void openAppWith(StubTag tag) {
        // The tag's intent is the launch intent, as when a tap opens the app.
        mainScreen = Robolectric.buildActivity(MainActivity.class, tag.intent()).setup();
        main = mainScreen.get();
        idle();
    }

    private <F extends Fragment> F find(FragmentManager fm, Class<F> kind) {
        // Depth-first over each fragment manager: a fragment of the wanted class is returned
        // before any children are searched. Child managers are searched only for added fragments,
        // and the result is null if nothing matches.
        for (Fragment f : fm.getFragments()) {
            if (kind.isInstance(f))
                return kind.cast(f);
            F child = (f.isAdded()) ? find(f.getChildFragmentManager(), kind) : null;
            if (child != null)
                return child;
        }
        return null;
    }

    private <F extends Fragment> F page(Class<F> kind) {
        // Searches from the current main screen's top-level fragments.
        return find(main.getSupportFragmentManager(), kind);
    }

    private void click(Fragment f, int id) {
        // Fails with NullPointerException if the fragment has no view yet or lacks the id.
        f.getView().findViewById(id).performClick();
        idle();
    }

    /** Types the password into the shown password dialog and presses OK (or Cancel). */
    private void answerPassword(String password) {
        // Takes the newest dialog; the password field is looked up by id in the dialog itself.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.pw_password)).setText(password);
        // null means Cancel; any other value is typed and confirmed with OK.
        dialog.getButton(password == null ? DialogInterface.BUTTON_NEGATIVE : DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The intent the main screen sent; the tap screen it opens, and the tag tapped on it. */
    private ActivityController<WaitForNFCTapActivity> tapScreen(StubTag tag) {
        // Pops the oldest started intent from the main screen and fails if it was not meant for
        // the tap screen.
        Intent sent = shadowOf(main).getNextStartedActivity();
        assertEquals(WaitForNFCTapActivity.class.getName(), sent.getComponent().getClassName());
        return tapScreen(sent, tag);
    }

    private ActivityController<WaitForNFCTapActivity> tapScreen(Intent sent, StubTag tag) {
        // setup brings the screen up waiting for a tap; the idle lets its start-up work finish
        // before the tag arrives.
        ActivityController<WaitForNFCTapActivity> c = Robolectric.buildActivity(WaitForNFCTapActivity.class, sent).setup();
        idle();
        // newIntent delivers the tag as a tap on a screen already in front.
        c.newIntent(tag.intent());
        idle();
        return c;
    }

    private static String outcome() {
        // The tests read each result message from this value.
        return NFCApplication.getInstance().getLastTagId();
    }

    private void writeListTo() {
        MessageListFragment list = page(MessageListFragment.class);
        // The write button opens a confirmation dialog. Its OK starts the tap screen that
        // tapScreen then picks up.
        click(list, R.id.btnWriteTag);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static NdefMessage textAndLink() {
        // A new message on each call. NdefMessage equality compares the records, so a fresh copy
        // matches what a tag stored.
        return new NdefMessage(NdefRecord.createTextRecord("en", "Hello"), NdefRecord.createUri("https://example.com/a"));
    }

    /** Picks a lock change on a password page (if not picked yet), gives the password, taps the tag on the tap screen. */
    private void changeLock(Fragment passwordPage, int choice, String password, StubTag tag) {
        // Clicked only if unchecked, so a later call with the same choice leaves it selected.
        if (!((CompoundButton) passwordPage.getView().findViewById(choice)).isChecked())
            click(passwordPage, choice);
        // The page's write button asks for the password and then starts the tap screen.
        click(passwordPage, R.id.btnWriteTag);
        answerPassword(password);
        tapScreen(tag);
    }

    private String shown(Fragment f, int id) {
        // The text a status field of the page shows.
        return ((TextView) f.getView().findViewById(id)).getText().toString();
    }

    @Test
    public void theListIsWrittenToATagAndReadsBackTheSame() {
        // The tag read at start supplies the two records the message list writes.
        openAppWith(StubTag.type4().withMessage(textAndLink()));
        StubTag blank = StubTag.ntag213();
        writeListTo();
        // A successful write closes the tap screen.
        assertTrue(tapScreen(blank).get().isFinishing());

        assertEquals(main.getString(R.string.ndef_simple_msg_write_ok), outcome());
        // Record for record, the blank NTAG213 now holds what the first tag carried.
        assertEquals(textAndLink(), blank.message());
    }

    @Test
    public void aWriteLockedType4TagTakesAWriteOnlyWithItsPassword() {
        StubTag tag = StubTag.type4().withText("old");
        openAppWith(tag);
        PasswordFragment passwords = page(PasswordFragment.class);
        // "Open Tag": no lock yet.
        assertEquals("Open Tag", shown(passwords, R.id.txtremark));
        changeLock(passwords, R.id.rgLockW, "secret-password-1", tag);   // typed with one character too many
        assertEquals("Successfully locked in write", outcome());

        // A second start reads another tag, so the message list now holds textAndLink.
        openAppWith(StubTag.type4().withMessage(textAndLink()));
        writeListTo();
        ActivityController<WaitForNFCTapActivity> tapScreen = tapScreen(tag);
        // A locked tag keeps the tap screen open and brings up the password dialog; nothing is
        // written yet.
        assertFalse(tapScreen.get().isFinishing());
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.pw_password));
        assertEquals(new NdefMessage(NdefRecord.createTextRecord("en", "old")), tag.message());

        answerPassword("secret-password-");   // a Type 4 password has 16 bytes: the 17th wasn't taken
        // After the password, the same tag is tapped again, and this time the write goes through.
        tapScreen.newIntent(tag.intent());
        idle();
        assertTrue(tapScreen.get().isFinishing());
        assertEquals(main.getString(R.string.ndef_simple_msg_write_ok), outcome());
        assertEquals(textAndLink(), tag.message());
    }

    @Test
    public void aWriteThatCannotBeDoneSaysWhyAndLeavesTheTagAsItWas() {
        StubTag type4 = StubTag.type4().withText("old");
        openAppWith(type4);
        // Both tags are write-locked first: the Type 4 tag with "secret", the NTAG213 with "1234".
        changeLock(page(PasswordFragment.class), R.id.rgLockW, "secret", type4);
        StubTag ntag = StubTag.ntag213();
        openAppWith(ntag);
        changeLock(page(NtagPasswordFragment.class), R.id.rgLockW, "1234", ntag);

        // A 200-character text of 'x' is read into the list, which is too big for a blank NTAG213.
        openAppWith(StubTag.type4().withText(new String(new char[200]).replace('\0', 'x')));
        StubTag small = StubTag.ntag213();
        writeListTo();
        tapScreen(small);
        assertTrue(outcome().startsWith("The message needs "));
        // The size error is the text the current tag object holds.
        assertEquals(NFCApplication.getInstance().getCurrentTag().memoryErrorMessage, outcome());
        // Nothing was written to the small tag.
        assertNull(small.message());

        writeListTo();
        tapScreen(ntag);
        // A write-locked NTAG213 gets this message instead of a write.
        assertEquals(main.getString(R.string.ndef_simple_msg_write_err_locked_not_supported), outcome());

        writeListTo();
        ActivityController<WaitForNFCTapActivity> tapScreen = tapScreen(type4);
        // A wrong password, then the tag again: the write is still refused as locked.
        answerPassword("wrong");
        tapScreen.newIntent(type4.intent());
        idle();
        assertEquals(main.getString(R.string.ndef_simple_msg_write_locked), outcome());

        writeListTo();
        tapScreen = tapScreen(type4);
        // Cancel ends the tap screen with a failed result.
        answerPassword(null);
        assertTrue(tapScreen.get().isFinishing());
        assertFalse(NFCApplication.getInstance().getCurrentTag().lastResultOk);
        // Neither locked tag changed.
        assertEquals(new NdefMessage(NdefRecord.createTextRecord("en", "old")), type4.message());
        assertNull(ntag.message());
    }

    @Test
    public void aWriteWithoutAnNdefTagIsAFailure() {
        // Built directly, with no main screen: a write of an empty record list, with the extras
        // the tap screen reads.
        Intent write = new Intent(RuntimeEnvironment.getApplication(), WaitForNFCTapActivity.class)
                .putExtra("WAIT_FOR_TAP_ACTION", TagAccessCommand.Action.WRITE_NDEF_FILE)
                .putExtra("fromMenuphonebookScreen", true).putExtra("arrayToWrite", new ArrayList<NdefRecordBase>());
        ActivityController<WaitForNFCTapActivity> tapScreen = Robolectric.buildActivity(WaitForNFCTapActivity.class, write).setup();
        // a tag without NDEF, such as a bank card
        tapScreen.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, ShadowNfcAdapter.createMockTag()));
        assertEquals("Error on write or tag not supported", outcome());
        assertFalse(NFCApplication.getInstance().getCurrentTag().lastResultOk);

        // Cleared so the next check cannot pass on the message left by the last tap.
        NFCApplication.getInstance().setLastTagId(null);
        tapScreen.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED));   // a discovery that hands over no tag
        assertEquals("Error on write or tag not supported", outcome());
    }

    @Test
    public void aReadLockedMessageIsReadWithItsPasswordOnlyAndUnlocked() {
        StubTag tag = StubTag.type4().withText("private");
        openAppWith(tag);
        // Locks both reading and writing with "secret".
        changeLock(page(PasswordFragment.class), R.id.rgLockRnW, "secret", tag);
        assertEquals("Success in locking read and write", outcome());
        // The message of a read-locked tag cannot be read, so message() gives null.
        assertNull(tag.message());

        openAppWith(tag);
        // "Private Tag" marks the read lock.
        assertEquals("Private Tag", shown(page(PasswordFragment.class), R.id.txtremark));
        UnlockReadFragment unlock = page(UnlockReadFragment.class);
        // The unlock page's button also asks for a password and starts the tap screen.
        click(unlock, R.id.btnWriteTag);
        answerPassword("wrong");
        tapScreen(tag);
        assertEquals("Fail in reading NDEF File", outcome());

        click(unlock, R.id.btnWriteTag);
        answerPassword("secret");
        tapScreen(tag);
        assertEquals("Success in reading NDEF file ", outcome());
        mainScreen.pause().resume();   // back on the main screen, the message page lists what was read
        idle();
        MessageListFragment list = page(MessageListFragment.class);
        // Item 0 of the message list is the TextMessage read from the tag.
        assertEquals("private", ((TextMessage) ((ListView) list.getView().findViewById(R.id.listview5)).getAdapter().getItem(0)).getText());

        PasswordFragment passwords = page(PasswordFragment.class);
        // A wrong password for unlocking: the lock must stay.
        changeLock(passwords, R.id.rgUnlockRnW, "wrong", tag);
        mainScreen.newIntent(tag.intent());   // tapped on the main screen again: the same choice can be picked again
        idle();
        changeLock(passwords, R.id.rgUnlockRnW, "secret", tag);
        assertEquals("Success in unlocking read and write", outcome());
        // Readable again, with the original text.
        assertEquals(new NdefMessage(NdefRecord.createTextRecord("en", "private")), tag.message());
    }

    @Test
    public void anNtag213IsWriteLockedAndUnlockedWithItsPassword() {
        StubTag tag = StubTag.ntag213().withText("ntag");
        openAppWith(tag);
        changeLock(page(NtagPasswordFragment.class), R.id.rgLockW, "1234", tag);
        // This result text ends with a space.
        assertEquals("Write locked success ", outcome());

        openAppWith(tag);
        NtagPasswordFragment ntag = page(NtagPasswordFragment.class);
        // After a new read, the status field reports the lock.
        assertEquals("Locked", shown(ntag, R.id.txtwrite));
        // rgUnlockW is checked now and stays so for the next call.
        changeLock(ntag, R.id.rgUnlockW, "4321", tag);
        assertEquals("Password verification error !", outcome());
        changeLock(ntag, R.id.rgUnlockW, "1234", tag);
        assertEquals("Unlock write success !", outcome());

        openAppWith(tag);
        // Unlocked: a fresh read shows no lock.
        assertEquals("No lock", shown(page(NtagPasswordFragment.class), R.id.txtwrite));
    }

    @Test
    public void eraseEmptiesTheNdefFileAndGpoActionsReachTheSystemFile() {
        StubTag tag = StubTag.type4().withText("gone");
        // Only the action extra is set, because erasing needs no data.
        Intent erase = new Intent(RuntimeEnvironment.getApplication(), WaitForNFCTapActivity.class)
                .putExtra("WAIT_FOR_TAP_ACTION", TagAccessCommand.Action.ERASE_NDEF);
        // Erasing closes the tap screen when it is done.
        assertTrue(tapScreen(erase, tag).get().isFinishing());
        assertEquals("NDEF file erased", outcome());
        assertNull(tag.message());

        // A copy of the erase intent: putExtra replaces the action, and gpoEnabled true asks for
        // GPO set high.
        tapScreen(new Intent(erase).putExtra("WAIT_FOR_TAP_ACTION", TagAccessCommand.Action.SETSTATE_GPO).putExtra("gpoEnabled", true), tag);
        assertEquals("GPO set high", outcome());
        // gpoConfig 0x33 is to be written into the tag's system file.
        Intent configure = new Intent(erase).putExtra("WAIT_FOR_TAP_ACTION", TagAccessCommand.Action.SETSTATE_CFGGPO).putExtra("gpoConfig", 0x33);
        tapScreen(configure, tag);
        // On this Type 4 tag, the GPO configuration lands in system file byte 4.
        assertEquals(0x33, tag.systemFile()[4]);
        tapScreen(new Intent(erase).putExtra("WAIT_FOR_TAP_ACTION", TagAccessCommand.Action.SETUP_COUNTER), tag);
        // Counter setup on a tag without a counter is refused with this message.
        assertEquals("Function not supported by this tag !", outcome());

        StubTag counter = StubTag.counterTag();
        // The same configure intent puts 0x33 in byte 2 on the counter tag instead.
        tapScreen(configure, counter);
        assertEquals(0x33, counter.systemFile()[2]);
        tapScreen(new Intent(erase).putExtra("WAIT_FOR_TAP_ACTION", TagAccessCommand.Action.SETUP_COUNTER).putExtra("counterValue", 0x012345), counter);
        // 0x012345 is 74565 in decimal, the number the message reports.
        assertEquals("Counter set up to 74565", outcome());
        // Bytes 3 to 6 of the system file; the last three, 1, 35 and 69, are 0x01, 0x23 and 0x45,
        // the counter value high byte first.
        assertEquals("[1, 1, 35, 69]", Arrays.toString(Arrays.copyOfRange(counter.systemFile(), 3, 7)));
    }
}
