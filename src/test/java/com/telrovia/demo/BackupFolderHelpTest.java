/*
 * Drives the backup list, the app's file folder, the help page and the information screen through
 * their UI under Robolectric. The backup tests read a stub tag on the main screen and store its
 * records with the message page's "save all". Some instead write straight into the application's
 * cache database. They then check the rows the backup screen draws and the record it hands back to
 * the message list. The folder tests write files under external storage and work the row popup
 * menus. Most steps are followed by idling the main looper, because clicks, dialogs and results
 * run as posted tasks.
 */
package com.telrovia.demo;

import static java.nio.charset.StandardCharsets.UTF_8;
import static com.telrovia.demo.TagListsTest.row;
import static com.telrovia.demo.TagListsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.telrovia.NFC.NFCApplication;
import com.telrovia.codec.HexUtil;
import com.telrovia.ndef.MimeRecord;
import com.telrovia.ndef.TextMessage;
import com.telrovia.ndef.WifiHandoverRecord;
import com.telrovia.stub.RealTagTechnology;
import com.telrovia.stub.StubTag;
import com.telrovia.ui.NfcTagFragment;
import com.telrovia.util.StoredNdefRecord;
import com.telrovia.util.NfcDatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** Jobs 9, 18, 19: the backup of saved records, the app's folder, help and information. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTagTechnology.Basic.class, RealTagTechnology.Iso.class})
public class BackupFolderHelpTest {
    // The application context, used for the package manager, string resources and explicit
    // intents.
    private final Context context = NFCApplication.getContext();

    /** Presses OK (or Yes) on the dialog just shown. */
    private static void confirm() {
        // Screens may show either a framework or a support AlertDialog, so the type is checked
        // before casting; casting to the wrong class would throw ClassCastException.
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof android.app.AlertDialog)
            ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        else
            ((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button's handler is posted, so its effects on lists, the database or
        // results exist only after the looper runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** As the message list's "save all" stores them: a text record as hex, a MIME record as type, line break, payload. */
    private static void saveTwoRecords() {
        // Writes to the cache database without any UI. The text record is inserted first, and the
        // backup lists newest first, so the MIME row is row 0 and the text row is row 1.
        NfcDatabaseHelper db = NFCApplication.getInstance().getCache();
        db.insertNdefRecord(new StoredNdefRecord("TEXT", HexUtil.toHex(new TextMessage("hello").getPayload())));
        db.insertNdefRecord(new StoredNdefRecord("MIME", "text/plain\nline one\nline two"));
    }

    /** The records the message page lists. */
    private static ListView messageList(MainActivity main) {
        // The message list sits in the NfcTagFragment's child fragment tagged "ndefrecord". If no
        // such page is attached, the test fails with an AssertionError rather than a null pointer.
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof NfcTagFragment)
                return (ListView) f.getChildFragmentManager().findFragmentByTag("ndefrecord").getView()
                        .findViewById(R.id.listview5);
        throw new AssertionError("no message page");
    }

    @Test
    public void savedRecordsAreListedInBackupAndDoneCopiesTheSelectedOneToTheList() {
        // a tag with a text and a MIME record is read; its message page saves both
        NdefMessage message = new NdefMessage(NdefRecord.createTextRecord("en", "hello"),
                NdefRecord.createMime("text/plain", "line one\nline two".getBytes(UTF_8)));
        // Robolectric reports no NFC feature unless it is set here, before MainActivity is built.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // Delivers the stub NTAG213 tag intent to the running activity, as a tag scan would.
        app.newIntent(StubTag.ntag213().withMessage(message).intent());
        MainActivity main = app.get();
        shadowOf(Looper.getMainLooper()).idle();
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        // "Save all" asks first; the confirm below stores both records in the cache.
        shadowOf(main).clickMenuItem(R.id.menuphonebook_save_all);
        shadowOf(Looper.getMainLooper()).idle();
        confirm();
        shadowOf(main).clickMenuItem(R.id.menuphonebook_open_backup);
        // The backup screen is started for a result. The captured intent both builds
        // BackupActivity and routes its result back to the main screen.
        Intent opened = shadowOf(main).getNextStartedActivityForResult().intent;

        BackupActivity backup = Robolectric.buildActivity(BackupActivity.class, opened).setup().get();
        ListView list = backup.findViewById(R.id.backuplistview);
        assertEquals(2, list.getAdapter().getCount());
        // Row 0 is the MIME record because it was saved last and the list is newest first.
        View mime = row(list, 0);
        assertEquals("text/plain", text(mime, R.id.mimemess_type));
        assertEquals("line one\nline two", text(mime, R.id.mimemess_payload));
        assertEquals("hello", text(row(list, 1), R.id.mess_text));

        // Tapping a row's layout selects that record for the Done action.
        mime.findViewById(R.id.mimemessLinearLayout).performClick();
        shadowOf(backup).clickMenuItem(R.id.action_done);
        confirm();
        assertEquals(Activity.RESULT_OK, shadowOf(backup).getResultCode());
        // Replays the backup's result into MainActivity as onActivityResult would receive it.
        shadowOf(main).receiveResult(opened, Activity.RESULT_OK, shadowOf(backup).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();

        ListAdapter records = messageList(main).getAdapter();
        // The tag held two records, so the copied MIME record is appended as the third, at index
        // 2.
        assertEquals(3, records.getCount());
        MimeRecord copy = (MimeRecord) records.getItem(2);
        // The stored type "text/plain" comes back split at the slash into main type "text" and
        // subtype "plain".
        assertEquals("text", copy.getMainType());
        assertEquals("plain", copy.getSubType());
        assertEquals("line one\nline two", new String(copy.getPayload(), UTF_8));
    }

    @Test
    public void backupShowsAStandardWifiRecordAloneAndInASmartPosterWithTheListsFallback() {
        // standard WSC codes (authentication 0x0020, encryption 0x0008) lie outside the app's arrays
        NdefRecord wifi = new WifiHandoverRecord("HomeNet", 0x20, 0x08, "secret12").toMessage().getRecords()[0];
        // The poster nests a text title and the same Wi-Fi record, so both the standalone row and
        // the poster row must show the raw codes.
        NdefRecord poster = new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_SMART_POSTER, new byte[0],
                new NdefMessage(NdefRecord.createTextRecord("en", "Home"), wifi).toByteArray());
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        app.newIntent(StubTag.type4().withMessage(new NdefMessage(wifi, poster)).intent());
        shadowOf(Looper.getMainLooper()).idle();
        ((ViewPager) app.get().findViewById(R.id.pager)).setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(app.get()).clickMenuItem(R.id.menuphonebook_save_all);
        shadowOf(Looper.getMainLooper()).idle();
        confirm();
        shadowOf(app.get()).clickMenuItem(R.id.menuphonebook_open_backup);

        BackupActivity backup = Robolectric.buildActivity(BackupActivity.class,
                shadowOf(app.get()).getNextStartedActivityForResult().intent).setup().get();
        ListView list = backup.findViewById(R.id.backuplistview);
        // Both rows expect the same values, so the loop does not depend on which row comes first.
        for (int i = 0; i < 2; i++) {
            assertEquals("32", text(row(list, i), R.id.wifimess_authtype));
            assertEquals("8", text(row(list, i), R.id.wifimess_encrytype));
        }
    }

    @Test
    public void backupDeletesTheSelectedRecordAndClearsTheRest() {
        // The records are seeded before BackupActivity is built, so its first listing already
        // holds both.
        saveTwoRecords();
        BackupActivity backup = Robolectric.buildActivity(BackupActivity.class).setup().get();
        ListView list = backup.findViewById(R.id.backuplistview);

        // Row 1 is the text record, the older of the two.
        row(list, 1).findViewById(R.id.txtmessLinearLayout).performClick();
        shadowOf(backup).clickMenuItem(R.id.action_delete);
        confirm();
        list = backup.findViewById(R.id.backuplistview);
        // After the delete, both the visible list and the database keep only the MIME record.
        assertEquals(1, list.getAdapter().getCount());
        List<StoredNdefRecord> left = NFCApplication.getInstance().getCache().getNdefRecords();
        assertEquals(1, left.size());
        assertEquals("MIME", left.get(0).getType());

        shadowOf(backup).clickMenuItem(R.id.action_clear);
        confirm();
        // The list looked up before the clear is asserted empty, so the clear has to empty the
        // adapter that list already holds.
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(0, NFCApplication.getInstance().getCache().getNdefRecords().size());
    }

    @Test
    public void backupShowsAPosterAfterItsActionRecordAndAReusedVCardRowWithItsOwnLines() {
        NfcDatabaseHelper db = NFCApplication.getInstance().getCache();
        // Seeded in this order, the list shows the poster first, then the photo card, then the
        // phone card.
        db.insertNdefRecord(new StoredNdefRecord("VCARD", HexUtil.toHex("BEGIN:VCARD\nN:Lee\nTEL;CELL:+15557654\nEND:VCARD\n".getBytes(UTF_8))));
        db.insertNdefRecord(new StoredNdefRecord("VCARD", HexUtil.toHex(("BEGIN:VCARD\nN:Ng\nPHOTO;ENCODING=b;TYPE=PNG:iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAf"
                + "FcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==\nEND:VCARD\n").getBytes(UTF_8))));
        NdefRecord action = new NdefRecord(NdefRecord.TNF_WELL_KNOWN, "act".getBytes(), new byte[0], new byte[] { 0 });
        // The smart poster is stored as the hex of a nested message whose first record is an "act"
        // action and whose second is the URI the row should show.
        db.insertNdefRecord(new StoredNdefRecord("SP", HexUtil.toHex(new NdefMessage(action, NdefRecord.createUri("https://example.com")).toByteArray())));

        BackupActivity backup = Robolectric.buildActivity(BackupActivity.class).setup().get();
        ListView list = backup.findViewById(R.id.backuplistview);   // newest first: poster, photo card, phone card
        assertEquals("https://example.com", text(row(list, 0), R.id.txt_url));
        ListAdapter adapter = list.getAdapter();
        // The row built for the photo card is passed as the recycled view for the phone card. The
        // phone line must then be visible and no photo may be left over.
        View reused = adapter.getView(2, adapter.getView(1, null, list), list);
        assertEquals(View.VISIBLE, reused.findViewById(R.id.mobilelinearlayout).getVisibility());
        assertNull(((ImageView) reused.findViewById(R.id.vardmess_photo)).getDrawable());
    }

    // Tapping a row layout opens a PopupMenu. Robolectric does not draw it, so the chosen item is
    // handed straight to its click listener.
    private static void pick(View rowLayout, int item) {
        rowLayout.performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
    }

    @Test
    public void folderListsTheAppFilesNewestFirstOpensAndDeletes() throws Exception {
        // The folder and files are created before the activity starts, so its first listing
        // includes them.
        File folder = new File(Environment.getExternalStorageDirectory(), "NFC eSuper");
        folder.mkdirs();
        File sheet = new File(folder, "R01020304.xls");
        Files.write(sheet.toPath(), new byte[100]);
        sheet.setLastModified(1_500_000_000_000L);
        File note = new File(folder, "note.txt");
        Files.write(note.toPath(), "hi".getBytes(UTF_8));
        // The note is given the later modification time, so newest first puts it in row 0.
        note.setLastModified(1_600_000_000_000L);

        ViewFolderActivity activity = Robolectric.buildActivity(ViewFolderActivity.class,
                new Intent(context, ViewFolderActivity.class)).setup().get();
        ListView list = activity.findViewById(R.id.listView6);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(View.GONE, activity.findViewById(android.R.id.empty).getVisibility());   // no "No record"
        assertEquals("note.txt", text(row(list, 0), R.id.tag_name));
        // The size comes from the two bytes of "hi".
        assertEquals("2 Bytes", text(row(list, 0), R.id.tag_uid));
        assertEquals("R01020304.xls", text(row(list, 1), R.id.tag_name));

        pick(row(list, 0).findViewById(R.id.uidItemLinearLayout), R.id.folderopenId);
        // Open starts a chooser; the ACTION_VIEW intent it wraps sits under EXTRA_INTENT.
        Intent open = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(Uri.fromFile(note), open.getData());
        // The MIME type follows the ".txt" extension.
        assertEquals("text/plain", open.getType());

        // the row made for the note, scrolled on to show the sheet, deletes the sheet
        ListAdapter adapter = list.getAdapter();
        // The position is what counts. Reusing the note's row for position 1 must delete the
        // sheet, not the note.
        View recycled = adapter.getView(1, adapter.getView(0, null, list), list);
        pick(recycled.findViewById(R.id.uidItemLinearLayout), R.id.folderdeleteId);
        confirm();

        assertFalse(sheet.exists());
        assertTrue(note.exists());
        // Once the file is gone, the list drops to the note alone.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("note.txt", text(row(list, 0), R.id.tag_name));
    }

    @Test
    public void folderOpensAndSharesASavedMessageAsText() throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), "NFC eSuper");
        folder.mkdirs();
        // Ten zero bytes with a ".ndef" name; both open and share are expected to send it as
        // text/plain.
        Files.write(new File(folder, "tag.ndef").toPath(), new byte[10]);
        ViewFolderActivity activity = Robolectric.buildActivity(ViewFolderActivity.class).setup().get();
        View row = row((ListView) activity.findViewById(R.id.listView6), 0).findViewById(R.id.uidItemLinearLayout);

        pick(row, R.id.folderopenId);
        assertEquals("text/plain", ((Intent) shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        pick(row, R.id.foldershareId);
        assertEquals("text/plain", ((Intent) shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT)).getType());
    }

    @Test
    public void helpShowsItsPageText() {
        // TEXTID carries a string resource id, and the page's text view must show that string.
        TopicActivity topic = Robolectric.buildActivity(TopicActivity.class,
                new Intent(context, TopicActivity.class).putExtra("TEXTID", R.string.ndef_record_page)).setup().get();
        assertEquals(context.getString(R.string.ndef_record_page),
                ((TextView) topic.findViewById(R.id.topic_text)).getText().toString());
    }

    @Test
    public void informationShowsTheVersionAndSharesTheApp() {
        InformationActivity info = Robolectric.buildActivity(InformationActivity.class).setup().get();
        ListView list = info.findViewById(R.id.listviewselect);
        // The information list has seven rows; row 0 is the version, row 1 is share and row 4 is
        // rate.
        assertEquals(7, list.getAdapter().getCount());

        row(list, 0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog is a support AlertDialog, so its title is found under the appcompat
        // alertTitle id.
        TextView title = ShadowDialog.getLatestDialog().findViewById(android.support.v7.appcompat.R.id.alertTitle);
        assertEquals("NFC eSuper version 1.0", title.getText().toString());

        row(list, 1).performClick();
        Intent share = shadowOf(info).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text ends with a store link query naming this app's package.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("?id=" + context.getPackageName()));
    }

    @Test
    public void informationRateRowWithoutAStoreAppKeepsTheScreen() {
        InformationActivity info = Robolectric.buildActivity(InformationActivity.class).setup().get();
        shadowOf(info.getApplication()).checkActivities(true);    // nothing takes the market: link
        // With no activity able to take the link, tapping rate must leave the screen open rather
        // than crash or close it.
        row(info.findViewById(R.id.listviewselect), 4).performClick();
        assertFalse(info.isFinishing());
    }
}
