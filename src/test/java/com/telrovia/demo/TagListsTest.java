/*
 * Drives the tag history, registered-name and statistics screens through Robolectric, starting
 * from tag reads that launch MainActivity. Each test reads tags with read and opens screens from
 * the main menu with open. It lays rows out with row so their text can be checked, and acts on
 * rows through popup menus and dialogs with popup and answer. Results are checked on screen and in
 * the NfcDatabaseHelper from the application's getCache, which all screens share. Search tests
 * wait with awaitCount because list filtering finishes off the main thread.
 */
package com.telrovia.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.telrovia.NFC.NFCApplication;
import com.telrovia.util.NfcDatabaseHelper;
import com.telrovia.util.RegisteredTag;
import com.telrovia.stub.RealTagTechnology;
import com.telrovia.stub.StubTag;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCloseGuard;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** Jobs 15, 16, 17: the scan history, the registered tags and the tag statistics. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTagTechnology.Basic.class, RealTagTechnology.Iso.class})
public class TagListsTest {
    /** The UIDs of the two stand-in tags read: an NTAG213 and a Type 4 tag. */
    private static final String A = "04A1B2C3D4E5F6";
    // A's UID contains no run "4001A" while B's does, and both contain "0"; the search test relies
    // on that split.
    private static final String B = "0284001A2B3C4D";

    // The application context that read uses to aim each tag intent at MainActivity.
    private final Context context = NFCApplication.getContext();

    /** A stand-in tag with this UID tapped: Android hands it to the launcher. */
    private MainActivity read(String uid) {
        // The uid only picks the tag kind: A gives an NTAG213, anything else a Type 4 tag. The uid
        // is not passed to the tag, so the UID the screens list comes from the StubTag itself.
        StubTag tag = uid.equals(A) ? StubTag.ntag213().withText("hi") : StubTag.type4().withText("hi");
        // setClass sends the tag's intent straight to MainActivity instead of through intent
        // resolution.
        Intent intent = tag.intent().setClass(context, MainActivity.class);
        // setup runs the activity through create, start and resume, so the tag intent is handled
        // as the activity starts.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** Picks a main menu item and opens the screen it starts. */
    private static <T extends Activity> T open(Activity from, int item, Class<T> screen) {
        // Fires the menu item as if it were chosen from the options menu; its handler is expected
        // to start an activity.
        shadowOf(from).clickMenuItem(item);
        // Pops the oldest intent not yet taken from the activity's started queue, so repeated open
        // calls on the same main screen each get their own.
        Intent started = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        // Robolectric does not launch started activities itself, so the screen is built here from
        // the captured intent, extras included.
        return Robolectric.buildActivity(screen, started).setup().get();
    }

    static View row(ListView list, int position) {
        // A ListView creates no children until it is measured and laid out. An exact 480 by 4000
        // pixels leaves room for the few rows these tests make, so the child index equals the
        // adapter position while the list sits at the top.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        // Returns null if the position is past the rows laid out.
        return list.getChildAt(position);
    }

    static String text(View row, int id) {
        // Fails with ClassCastException if the id is not a TextView, and with NullPointerException
        // if the row lacks it.
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Taps a row and picks an item of the popup menu it opens. */
    private static void popup(View rowLayout, int item) {
        // The row's click listener is expected to open a PopupMenu, and Robolectric keeps the
        // newest one.
        rowLayout.performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the menu's listener directly with the chosen item instead of showing the menu, so
        // the item id must exist in that menu.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
    }

    /** Types into the open dialog's text field, if any, and presses OK. */
    private static void answer(String typed) {
        // Takes the newest dialog shown in this test. Callers reset ShadowDialog where an older
        // dialog could be mistaken for a new one.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // null skips typing, for confirmation dialogs with no text field. Otherwise find returns
        // the first EditText in the dialog's view tree.
        if (typed != null)
            find(dialog.getWindow().getDecorView(), EditText.class).setText(typed);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs work the handler posted to the main looper, such as list refreshes, before the
        // caller checks the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static <V> V find(View view, Class<V> type) {
        // Depth-first, pre-order search: the view itself first, then each child subtree in index
        // order. It returns the first match, or null if there is none.
        if (type.isInstance(view))
            return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                V found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }

    private static SearchView search(Activity activity) {
        // Idles first so work posted to the main looper has run before the toolbar menu is read.
        shadowOf(Looper.getMainLooper()).idle();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        toolbar.getMenu().findItem(R.id.search).expandActionView();   // the search icon tapped
        return (SearchView) toolbar.getMenu().findItem(R.id.search).getActionView();
    }

    /** The list's filter works on its own thread; waits for the count it should reach. */
    private static void awaitCount(ListView list, int count) throws InterruptedException {
        // Polls up to 300 times with 10 ms sleeps, about three seconds in all. It idles the main
        // looper on each pass so filter results posted back to it are applied.
        for (int i = 0; i < 300 && list.getAdapter().getCount() != count; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Repeated after the loop so a timeout fails with both counts shown.
        assertEquals(count, list.getAdapter().getCount());
    }

    @Test
    public void readTagsAreListedThenNamedRenamedAndUnregistered() throws Exception {
        // A is read first, then B, each through a fresh MainActivity; only the second is kept for
        // its menu.
        read(A);
        MainActivity main = read(B);

        UidActivity history = open(main, R.id.tag_history_list, UidActivity.class);
        ListView list = history.findViewById(R.id.listView6);
        assertEquals(2, list.getAdapter().getCount());
        // newest first, both still unnamed
        assertEquals(B, text(row(list, 0), R.id.tag_uid));
        assertEquals(A, text(row(list, 1), R.id.tag_uid));
        // A tag with no registered name shows the name "Undefine".
        assertEquals("Undefine", text(row(list, 1), R.id.tag_name));

        // Registers a name from the history row's popup; answer types the name into the dialog and
        // confirms it.
        popup(row(list, 1).findViewById(R.id.uidItemLinearLayout), R.id.tagRegisterId);
        answer("Front door");
        // The same ListView is read again, so the register action must refresh the history adapter
        // in place, and only A's row changes.
        assertEquals("Front door", text(row(list, 1), R.id.tag_name));
        assertEquals("Undefine", text(row(list, 0), R.id.tag_name));

        TagListActivity registered = open(main, R.id.tag_name_list, TagListActivity.class);
        ListView names = registered.findViewById(R.id.listView6);
        // The registered list holds only named tags, so B is absent.
        assertEquals(1, names.getAdapter().getCount());
        assertEquals("Front door", text(row(names, 0), R.id.tagNameId));
        assertEquals(A, text(row(names, 0), R.id.tagUidId));

        // Rename works from the registered list's own popup.
        popup(row(names, 0).findViewById(R.id.tagNameLinearlayout), R.id.tagRenameId);
        answer("Back door");
        assertEquals("Back door", text(row(names, 0), R.id.tagNameId));

        // the history shows the new name; its row is deleted there
        UidActivity again = open(main, R.id.tag_history_list, UidActivity.class);
        list = again.findViewById(R.id.listView6);
        // A fresh history screen reads the rename from the shared database.
        assertEquals("Back door", text(row(list, 1), R.id.tag_name));
        // Delete asks for no confirmation: the count drops at once.
        popup(row(list, 1).findViewById(R.id.uidItemLinearLayout), R.id.tagDeleteId);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(B, text(row(list, 0), R.id.tag_uid));

        // names still belongs to the first TagListActivity. Unregistering there asks for
        // confirmation, which is answered with OK and no text.
        popup(row(names, 0).findViewById(R.id.tagNameLinearlayout), R.id.tagNameUnregisterId);
        answer(null);
        assertEquals(0, names.getAdapter().getCount());
        // With the name gone, the database reports A as "Undefine" again.
        assertEquals("Undefine", NFCApplication.getInstance().getCache().getTagNameByUid(A));

        // deleteAll on the second history screen asks for confirmation before clearing the scans.
        shadowOf(again).clickMenuItem(R.id.deleteAll);
        answer(null);
        assertEquals(0, list.getAdapter().getCount());
        // An empty getTagUids shows the clear reached the database, not only the adapter.
        assertEquals(0, NFCApplication.getInstance().getCache().getTagUids().size());
    }

    @Test
    public void searchFiltersTheHistoryAndTheRegisteredList() throws Exception {
        read(A);
        MainActivity main = read(B);
        // Names are stored straight into the database, bypassing the dialogs.
        // resolveUndefinedTagUids runs before the history screen opens, and that screen then shows
        // Garage for B.
        NfcDatabaseHelper db = NFCApplication.getInstance().getCache();
        db.insertTagName(new RegisteredTag("Front door", A));
        db.insertTagName(new RegisteredTag("Garage", B));
        db.resolveUndefinedTagUids();

        UidActivity history = open(main, R.id.tag_history_list, UidActivity.class);
        ListView list = history.findViewById(R.id.listView6);
        // typed text matches name, UID or time: here part of a UID
        search(history).setQuery("4001A", false);
        // Only B's UID contains "4001A", so one row stays, and it is named Garage.
        awaitCount(list, 1);
        assertEquals("Garage", text(row(list, 0), R.id.tag_name));
        // the next search looks in all rows again, not in those the last one left
        search(history).setQuery("0", false);
        // Both UIDs contain "0". Had the filter searched only the one row left by the last search,
        // the count would stay 1.
        awaitCount(list, 2);

        TagListActivity registered = open(main, R.id.tag_name_list, TagListActivity.class);
        ListView names = registered.findViewById(R.id.listView6);
        // Before any search, Front door comes first.
        assertEquals("Front door", text(row(names, 0), R.id.tagNameId));
        search(registered).setQuery("Gar", false);
        // "Gar" matches only Garage.
        awaitCount(names, 1);
        assertEquals("Garage", text(row(names, 0), R.id.tagNameId));
        ((Toolbar) registered.findViewById(R.id.toolbar)).collapseActionView();   // search closed
        // Closing the search brings back the full list.
        awaitCount(names, 2);
    }

    @Test
    public void statisticsCountTheScansOfEachTag() {
        read(A);
        read(B);
        // Three scans in all: A twice, B once. The last MainActivity is kept for its menu.
        MainActivity main = read(A);
        // Only A is named, and only after the scans, yet the statistics show that name against
        // them.
        NFCApplication.getInstance().getCache().insertTagName(new RegisteredTag("Front door", A));

        TagStatisticActivity stats = open(main, R.id.tag_statistic_list, TagStatisticActivity.class);

        // 3 scans, 2 distinct UIDs and 1 registered name, one per line.
        assertEquals("Scans: 3\nDifferent tags scanned: 2\nRegistered tags: 1",
                ((TextView) stats.findViewById(R.id.statistic_summary)).getText().toString());
        ListView list = stats.findViewById(R.id.statistic_list);
        // Rows use a two-line layout: text1 holds the name, two spaces and the scan count. A, with
        // 2 scans, is row 0.
        assertEquals("Front door  (2 scans)", text(row(list, 0), android.R.id.text1));
        // text2 ends with the last scan time, which varies, so only its start is checked.
        assertTrue(text(row(list, 0), android.R.id.text2).startsWith("UID - " + A + "\nLast scan - "));
        // The count keeps "scans" for 1 as well; unnamed B shows Undefine.
        assertEquals("Undefine  (1 scans)", text(row(list, 1), android.R.id.text1));
    }

    @Test
    public void aRecycledRowRenamesTheTagItNowShows() {
        NfcDatabaseHelper db = NFCApplication.getInstance().getCache();
        db.insertTagName(new RegisteredTag("Alpha", A));
        db.insertTagName(new RegisteredTag("Beta", B));
        // Built with no intent and no tag read, so the list comes only from the two stored names.
        TagListActivity registered = Robolectric.buildActivity(TagListActivity.class).setup().get();
        ListView names = registered.findViewById(R.id.listView6);
        ListAdapter adapter = names.getAdapter();

        // the row made for "Alpha" scrolls on to show "Beta"
        View recycled = adapter.getView(1, adapter.getView(0, null, names), names);
        // getView(0, null) makes a new row for Alpha. Passing it back as convertView for position
        // 1 rebinds it to Beta, as scrolling would.
        assertEquals("Beta", text(recycled, R.id.tagNameId));
        // The rename must act on the tag the row shows now.
        popup(recycled.findViewById(R.id.tagNameLinearlayout), R.id.tagRenameId);
        answer("Gamma");

        // Alpha stays on A, and the new name Gamma lands on B.
        assertEquals(A, uidOf(db.getTagNames(), "Alpha"));
        assertEquals(B, uidOf(db.getTagNames(), "Gamma"));
    }

    @Test
    public void importPickerOnAFolderThatCannotBeListedShowsNothing() throws Exception {
        File storage = Environment.getExternalStorageDirectory();
        // The write below needs this path free, and delete frees it only if the directory is
        // empty.
        storage.delete();
        Files.write(storage.toPath(), new byte[0]);   // a file in its place: it cannot be listed, as without storage permission
        TagListActivity registered = Robolectric.buildActivity(TagListActivity.class).setup().get();
        registered.showFilePicker();   // the import item, once past the Pro check
        // File.listFiles gives null for a path that is not a directory; the picker must then show
        // no dialog.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void listReadsCloseTheirCursors() {
        NfcDatabaseHelper db = NFCApplication.getInstance().getCache();
        db.insertTagName(new RegisteredTag("Alpha", A));
        db.getTagNameCount();                                   // the database open again
        // Counts the CloseGuard reports so far, so earlier leaks don't count against the reads
        // below.
        int open = ShadowCloseGuard.getErrors().size();
        db.getTagNames();
        db.getTagUids();
        db.getNdefRecords();
        db.getPreviousNdefRecords();
        // Any new CloseGuard report during the four list reads fails the test.
        assertEquals(open, ShadowCloseGuard.getErrors().size());
    }

    private static String uidOf(List<RegisteredTag> tags, String name) {
        // Linear scan that returns the UID of the first tag with exactly this name, or null if
        // none has it.
        for (RegisteredTag tag : tags)
            if (tag.getName().equals(name))
                return tag.getUid();
        return null;
    }

    @Test
    public void proItemsOnlyShowTheirToast() {
        read(A);
        MainActivity main = read(B);
        NfcDatabaseHelper db = NFCApplication.getInstance().getCache();

        UidActivity history = open(main, R.id.tag_history_list, UidActivity.class);
        // Export from the history screen only shows this toast.
        shadowOf(history).clickMenuItem(R.id.export);
        assertEquals("Only support Pro version !", ShadowToast.getTextOfLatestToast());

        TagListActivity registered = open(main, R.id.tag_name_list, TagListActivity.class);
        // Cleared before each click, so the latest toast must come from that click.
        ShadowToast.reset();
        shadowOf(registered).clickMenuItem(R.id.tlexport);
        assertEquals("Only support Pro version !", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        shadowOf(registered).clickMenuItem(R.id.tlimport);
        assertEquals("Only support Pro version !", ShadowToast.getTextOfLatestToast());

        // a third name is refused while two are registered
        db.insertTagName(new RegisteredTag("One", "01"));
        // With One and Two stored, two names are registered, which is the limit the toast states.
        db.insertTagName(new RegisteredTag("Two", "02"));
        ListView list = history.findViewById(R.id.listView6);
        // Cleared so an older dialog from this test cannot pass for one the register item opens.
        ShadowDialog.reset();
        // Row 0 is B, the newest scan, still unnamed.
        popup(row(list, 0).findViewById(R.id.uidItemLinearLayout), R.id.tagRegisterId);
        assertEquals("Max 2 register name for free version !", ShadowToast.getTextOfLatestToast());
        // Refused at the popup: no name dialog opens.
        assertNull(ShadowDialog.getLatestDialog());

        ShadowToast.reset();
        shadowOf(main).clickMenuItem(R.id.open_folder);
        assertEquals("Only support Pro version !", ShadowToast.getTextOfLatestToast());
        // null means open_folder started no activity.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

}
