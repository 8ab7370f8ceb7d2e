/*
 * UI tests for the app's message list page, run under Robolectric. A tag tap is simulated by
 * delivering a StubTag intent to the running MainActivity, and then the page's ListView rows, row
 * popups, toolbar menu and the activities started for a result are driven and checked. The helpers
 * chain together: tap fills the page, page and list locate it, row and texts read a row, choose
 * fires a popup item, and started or receiveResult check outgoing intents and return their
 * results. Each UI step is followed by idle(), so posted main-looper work is done before
 * asserting. Persistence is checked through the NFCApplication cache and by recreating or
 * rebuilding the activity.
 */
package com.telrovia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.telrovia.NFC.NFCApplication;
import com.telrovia.demo.BackupActivity;
import com.telrovia.demo.EditMessageActivity;
import com.telrovia.demo.MainActivity;
import com.telrovia.demo.R;
import com.telrovia.demo.SelectMessageTypeActivity;
import com.telrovia.demo.TopicActivity;
import com.telrovia.demo.WaitForNFCTapActivity;
import com.telrovia.ndef.NdefRecordBase;
import com.telrovia.ndef.TextMessage;
import com.telrovia.ndef.UriRecord;
import com.telrovia.ndef.VCardPayload;
import com.telrovia.stub.RealTagTechnology;
import com.telrovia.stub.StubTag;
import com.telrovia.util.StoredNdefRecord;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Jobs 4 and 5: the message page's rows with their popups, its menu, and the list kept across restarts. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTagTechnology.Basic.class, RealTagTechnology.Iso.class})
public class MessageListTest {

    // A card with a name and a cell phone. Rows and the editor show these values with a trailing
    // space.
    private static final String VCARD = "BEGIN:VCARD\nVERSION:3.0\nFN:Ann Lee\nTEL;CELL:+15557654\nEND:VCARD\n";
    private static final NdefRecord TEXT = NdefRecord.createTextRecord("en", "Hello");
    private static final NdefRecord LINK = NdefRecord.createUri("https://example.com");
    // A tel: URI, which the page shows as a phone row without a type label.
    private static final NdefRecord PHONE = NdefRecord.createUri("tel:+15551234");
    private static final NdefRecord CARD = NdefRecord.createMime("text/vcard", VCARD.getBytes());
    /** A card with a name and a 1x1 PNG photo, and no phone. */
    private static final NdefRecord PHOTO_CARD = NdefRecord.createMime("text/vcard", ("BEGIN:VCARD\nVERSION:3.0\nFN:Bo Ng\n"
            + "PHOTO;ENCODING=b;TYPE=PNG:iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==\n"
            + "END:VCARD\n").getBytes());

    // Replaced by openApp when a test destroys the activity and builds a new one.
    private ActivityController<MainActivity> app;

    @Before
    public void openApp() {
        // Declares the NFC system feature before the activity is built, so checks made during
        // setup see NFC present.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        app = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
    }

    // Runs every task queued on the main looper, so work the app posts is finished before the next
    // assertion.
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void tap(NdefRecord... records) {
        tap(StubTag.ntag213(), records);
    }

    // newIntent hands the tag to the already running activity, as a real tap on an open app would.
    private void tap(StubTag tag, NdefRecord... records) {
        app.newIntent(tag.withMessage(new NdefMessage(records)).intent());
        idle();
    }

    // The page is the child fragment tagged "ndefrecord" inside the first NfcTagFragment. If there
    // is no such fragment, the test fails with an AssertionError.
    private MessageListFragment page() {
        for (Fragment f : app.get().getSupportFragmentManager().getFragments())
            if (f instanceof NfcTagFragment)
                return (MessageListFragment) f.getChildFragmentManager().findFragmentByTag("ndefrecord");
        throw new AssertionError("no message page");
    }

    private ListView list() {
        return (ListView) page().getView().findViewById(R.id.listview5);
    }

    // Builds a fresh row view from the adapter with no view to reuse, so it shows the adapter's
    // current data whether or not the ListView has laid out its children.
    private View row(int position) {
        return list().getAdapter().getView(position, null, list());
    }

    /** The texts of a row, in view order. */
    private List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        // Only visible TextViews count, and hidden children are skipped together with their
        // subtrees, so hidden fields never appear in the expected lists.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE)
            out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (((ViewGroup) view).getChildAt(i).getVisibility() == View.VISIBLE)
                    out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return out;
    }

    private String total() {
        return ((TextView) page().getView().findViewById(R.id.total_byte)).getText().toString();
    }

    // The expected size label, computed from the framework's serialization of the same records,
    // for example "(N bytes)".
    private static String bytes(NdefRecord... records) {
        return "(" + new NdefMessage(records).toByteArray().length + " bytes)";
    }

    /** Taps the row and picks the item of its popup; returns the popup. */
    private static PopupMenu choose(View row, int item) {
        // The click opens the row's popup. Its listener is then called directly with the item
        // found by id, instead of going through a shown menu.
        row.performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        idle();
        return popup;
    }

    private Intent started() {
        // Removes and returns the next started intent, or null if nothing was started.
        return shadowOf(app.get()).getNextStartedActivity();
    }

    private void menu(int item) {
        shadowOf(app.get()).clickMenuItem(item);
        idle();
    }

    private static void confirm() {
        // Presses the positive button of the most recent dialog, then idles so the action
        // completes.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void tagRecordsShowAsRowsWithTheirSizesAndTheTotal() {
        tap(TEXT, LINK, PHONE, CARD);

        assertEquals(4, list().getAdapter().getCount());
        // Text and link rows have five visible texts: number, type label, status, size and
        // content. The phone and vCard rows have no label.
        assertEquals(Arrays.asList("1", ". Text ", "Read", bytes(TEXT), "Hello"), texts(row(0)));
        assertEquals(Arrays.asList("2", ". Link ", "Read", bytes(LINK), "https://example.com"), texts(row(1)));
        assertEquals(Arrays.asList("3", "Read", bytes(PHONE), "+15551234"), texts(row(2)));
        assertEquals(Arrays.asList("4", "Read", bytes(CARD), "Ann Lee ", "+15557654 "), texts(row(3)));
        // The total label starts with a space and counts all four records as one message.
        assertEquals(" " + bytes(TEXT, LINK, PHONE, CARD), total());
    }

    @Test
    public void aVCardRowReusedForAnotherCardShowsThatCardsLinesAndNoOldPhoto() {
        tap(StubTag.type4(), PHOTO_CARD, CARD);

        // Passes the photo card's row as the view to reuse for the plain card. The reused view
        // must show only this card's lines, and its photo layout must be gone.
        View reused = list().getAdapter().getView(1, row(0), list());
        assertEquals(Arrays.asList("2", "Read", bytes(CARD), "Ann Lee ", "+15557654 "), texts(reused));
        assertEquals(View.GONE, reused.findViewById(R.id.vcardlayout).getVisibility());
    }

    @Test
    public void aSmartPosterShowsItsRecordsAfterAnActionRecordAndItsVCardsPhoto() {
        // An action record with a one-byte payload that comes first inside the poster; the rows
        // after it must still be shown.
        NdefRecord action = new NdefRecord(NdefRecord.TNF_WELL_KNOWN, "act".getBytes(), new byte[0], new byte[] { 0 });
        tap(StubTag.type4(), new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_SMART_POSTER, new byte[0],
                new NdefMessage(action, LINK, PHOTO_CARD).toByteArray()));

        View poster = row(0);
        assertEquals("https://example.com", ((TextView) poster.findViewById(R.id.txt_url)).getText().toString());
        // The poster row takes its URL from the link record and its photo from the vCard inside
        // the poster.
        assertNotNull(((ImageView) poster.findViewById(R.id.vardmess_photo)).getDrawable());
    }

    @Test
    public void rowPopupsMoveDeleteSaveEditAndAct() {
        tap(TEXT, LINK, PHONE, CARD);

        // Moving row 0 down swaps it with row 1. Index 4 of texts is the content of a text or link
        // row.
        choose(row(0), R.id.movedown);
        assertEquals("https://example.com", texts(row(0)).get(4));
        assertEquals("Hello", texts(row(1)).get(4));
        // Moving the first row up, or the last row down, leaves the order as it was.
        choose(row(0), R.id.moveup);      // the first row stays first
        choose(row(1), R.id.moveup);
        assertEquals("Hello", texts(row(0)).get(4));
        choose(row(3), R.id.movedown);    // the last row stays last
        assertEquals("Ann Lee ", texts(row(3)).get(3));

        choose(row(2), R.id.callrecord);
        Intent dial = started();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+15551234", dial.getDataString());
        choose(row(1), R.id.openrecord);
        assertEquals("https://example.com", started().getDataString());
        // The vCard phone value ends in a space, hence the trim on the dial URI.
        choose(row(3), R.id.vcardcall);
        assertEquals("tel:+15557654", started().getDataString().trim());

        // Saving stores exactly one record in the app cache, typed "TEXT", and shows a toast.
        choose(row(0), R.id.saverecord);
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        List<StoredNdefRecord> saved = NFCApplication.getInstance().getCache().getNdefRecords();
        assertEquals(1, saved.size());
        assertEquals("TEXT", saved.get(0).getType());

        // Edit starts EditMessageActivity for a result, with the row's record serialized as the
        // "editmessage" extra. A result with "flag" = "edit" and a new record in "data" replaces
        // that row in place.
        choose(row(1), R.id.editrecord);
        Intent edit = shadowOf(app.get()).getNextStartedActivityForResult().intent;
        assertEquals(EditMessageActivity.class.getName(), edit.getComponent().getClassName());
        UriRecord sent = (UriRecord) edit.getSerializableExtra("editmessage");
        assertEquals("https://example.com", sent.getPrefix() + sent.getUriText());
        shadowOf(app.get()).receiveResult(edit, Activity.RESULT_OK,
                new Intent().putExtra("flag", "edit").putExtra("data", new UriRecord("https://example.org")));
        idle();
        assertEquals("https://example.org", texts(row(1)).get(4));

        // Delete opens a second popup whose title names the record type. Confirming it removes the
        // row, renumbers the rows from 1 and recomputes the total from the three records left,
        // including the edited link.
        choose(row(0), R.id.deleterecord);
        PopupMenu confirm = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals("Delete Text record ?", confirm.getMenu().getItem(0).getTitle());
        shadowOf(confirm).getOnMenuItemClickListener().onMenuItemClick(confirm.getMenu().findItem(R.id.confirmid));
        idle();
        assertEquals(3, list().getAdapter().getCount());
        assertEquals("1", texts(row(0)).get(0));
        assertEquals(" " + bytes(NdefRecord.createUri("https://example.org"), PHONE, CARD), total());
    }

    /** Picks Edit on the row and opens the editor it starts. */
    private ActivityController<EditMessageActivity> edit(int position) {
        // The editor is built from the very intent the page started, so its fields are filled from
        // the "editmessage" extra.
        choose(row(position), R.id.editrecord);
        Intent intent = shadowOf(app.get()).getNextStartedActivityForResult().intent;
        ActivityController<EditMessageActivity> editor = Robolectric.buildActivity(EditMessageActivity.class, intent).setup();
        idle();
        return editor;
    }

    /** Presses Done in the editor and hands its result back to the message page. */
    private void done(ActivityController<EditMessageActivity> editor) {
        shadowOf(editor.get()).clickMenuItem(R.id.editmessage_done);
        assertEquals(Activity.RESULT_OK, shadowOf(editor.get()).getResultCode());
        // The editor's own intent is handed back as the request, so the result reaches the page's
        // pending request for that row.
        shadowOf(app.get()).receiveResult(editor.getIntent(), Activity.RESULT_OK, shadowOf(editor.get()).getResultIntent());
        idle();
    }

    @Test
    public void editingPhoneAndVCardRowsShowsTheirValuesAndPutsTheEditsBack() {
        // The same card with CRLF line ends, so the parser must not leave '\r' in the values.
        NdefRecord crlfCard = NdefRecord.createMime("text/vcard", VCARD.replace("\n", "\r\n").getBytes());
        tap(TEXT, LINK, PHONE, crlfCard);

        ActivityController<EditMessageActivity> phone = edit(2);
        EditText number = phone.get().findViewById(R.id.edtxtphonenum);
        assertEquals("+15551234", number.getText().toString());
        number.setText("+15559876");
        done(phone);
        // A phone row has no type label, so its content is at index 3.
        assertEquals("+15559876", texts(row(2)).get(3));

        done(edit(3));
        // Pressing Done without any change still rewrites the card as a 2.1 vCard with CRLF line
        // ends. N and FN are both built from the name, and the values keep the trailing space.
        assertEquals("BEGIN:VCARD\r\nVERSION:2.1\r\nN:;Ann Lee ;;;\r\nFN:Ann Lee \r\nTEL;CELL:+15557654 \r\nEND:VCARD",
                new String(((VCardPayload) list().getAdapter().getItem(3)).getPayload()));
    }

    @Test
    public void listMenuAddsSavesOpensBackupClearsAndWrites() {
        // Recreating first checks that the menu still works after a rotation.
        app.recreate();   // a rotation keeps the list's menu working
        ((ViewPager) app.get().findViewById(R.id.pager)).setCurrentItem(1);
        idle();
        tap(TEXT, LINK, PHONE, CARD);   // tapped on the shown message page, whose menu stays its own
        Menu shown = ((Toolbar) app.get().findViewById(R.id.toolbar)).getMenu();
        // All six list actions must be on the toolbar's menu while the message page is shown.
        for (int item : new int[] { R.id.menuphonebook_add_record, R.id.menuphonebook_import_all, R.id.menuphonebook_export_all,
                R.id.menuphonebook_clear_list, R.id.menuphonebook_save_all, R.id.menuphonebook_open_backup })
            assertNotNull(shown.findItem(item));

        // These three items only show a toast and start nothing, which the null check of started
        // confirms.
        menu(R.id.menuphonebook_import_all);
        assertEquals("Only support Pro version !", ShadowToast.getTextOfLatestToast());
        menu(R.id.menuphonebook_export_all);
        assertEquals("Only support Pro version !", ShadowToast.getTextOfLatestToast());
        menu(R.id.open_folder);
        assertEquals("Only support Pro version !", ShadowToast.getTextOfLatestToast());
        assertNull(started());

        menu(R.id.question);
        Intent help = started();
        assertEquals(TopicActivity.class.getName(), help.getComponent().getClassName());
        // Help opens TopicActivity with the string id of this page as "TEXTID".
        assertEquals(R.string.ndef_record_page, help.getIntExtra("TEXTID", 0));

        // Writing asks for confirmation first, then starts the tap-wait screen with all four
        // records in "arrayToWrite".
        page().getView().findViewById(R.id.btnWriteTag).performClick();
        confirm();
        Intent write = started();
        assertEquals(WaitForNFCTapActivity.class.getName(), write.getComponent().getClassName());
        assertEquals(4, ((List<?>) write.getSerializableExtra("arrayToWrite")).size());

        menu(R.id.menuphonebook_save_all);
        confirm();
        assertEquals("All records saved", ShadowToast.getTextOfLatestToast());
        // Saving everything, once confirmed, stores the records in row order with these types.
        assertEquals(Arrays.asList("TEXT", "URI", "PHONE", "VCARD"), types(NFCApplication.getInstance().getCache().getNdefRecords()));

        menu(R.id.menuphonebook_add_record);
        Intent add = shadowOf(app.get()).getNextStartedActivityForResult().intent;
        assertEquals(SelectMessageTypeActivity.class.getName(), add.getComponent().getClassName());
        // The chosen records arrive as the "data" list and are appended after the existing rows.
        shadowOf(app.get()).receiveResult(add, Activity.RESULT_OK, new Intent().putExtra("data", records(new TextMessage("Added"))));
        idle();
        assertEquals(5, list().getAdapter().getCount());
        assertEquals("Added", texts(row(4)).get(4));

        menu(R.id.menuphonebook_open_backup);
        Intent backup = shadowOf(app.get()).getNextStartedActivityForResult().intent;
        assertEquals(BackupActivity.class.getName(), backup.getComponent().getClassName());
        // Records copied from the backup screen are appended in the same way, as row 5.
        shadowOf(app.get()).receiveResult(backup, Activity.RESULT_OK, new Intent().putExtra("data", records(new TextMessage("Copied"))));
        idle();
        assertEquals("Copied", texts(row(5)).get(4));

        menu(R.id.menuphonebook_clear_list);
        confirm();
        assertEquals(0, list().getAdapter().getCount());
        // Clearing empties the list and resets the total to zero. Writing an empty list then gives
        // a toast instead of a confirmation.
        assertEquals(" (0 bytes)", total());
        page().getView().findViewById(R.id.btnWriteTag).performClick();
        assertEquals(" No record to write !", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void listIsKeptWhenThePageGoesMimeRecordsIncluded() {
        NdefRecord mime = NdefRecord.createMime("text/plain", "hi".getBytes());
        tap(TEXT, LINK, PHONE, CARD, mime);
        choose(row(4), R.id.saverecord);
        // A saved MIME record's content is its type, a newline, then its text.
        assertEquals("text/plain\nhi", NFCApplication.getInstance().getCache().getNdefRecords().get(0).getContent());

        app.recreate();   // a rotation keeps the rows, and what is deleted after it stays deleted
        idle();
        assertEquals(5, list().getAdapter().getCount());
        // The link row is deleted after the rotation.
        choose(row(1), R.id.deleterecord);
        PopupMenu confirm = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(confirm).getOnMenuItemClickListener().onMenuItemClick(confirm.getMenu().findItem(R.id.confirmid));
        // The activity is destroyed and a new one is built, so the rows must come back from
        // storage without the deleted link.
        app.pause().stop().destroy();
        openApp();

        assertEquals(4, list().getAdapter().getCount());
        assertEquals("Hello", texts(row(0)).get(4));
        assertEquals("Ann Lee ", texts(row(2)).get(3));
        // The restored MIME row shows the status "New", where rows from a tap showed "Read".
        assertEquals(Arrays.asList("4", "New", bytes(mime), "text/plain", "hi"), texts(row(3)));
        assertEquals(" " + bytes(TEXT, PHONE, CARD, mime), total());
    }

    private static Serializable records(NdefRecordBase... records) {
        // Packs the records into an ArrayList, which is passed as the Serializable "data" extra of
        // the add and backup results.
        return new ArrayList<>(Arrays.asList(records));
    }

    private static List<String> types(List<StoredNdefRecord> rows) {
        // Maps the stored records to their type strings, so their order can be compared in one
        // assertion.
        List<String> out = new ArrayList<>();
        for (StoredNdefRecord r : rows)
            out.add(r.getType());
        return out;
    }
}
