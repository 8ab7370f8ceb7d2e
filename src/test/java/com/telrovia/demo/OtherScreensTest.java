/*
 * Opens the app's secondary screens with Robolectric, each from its own intent, and checks what
 * they show and return. The screens are the contact picker against a stub address-book provider,
 * the message-type list and its editors, the mail box with a stub NFC tag, and the Wi-Fi scan list
 * fed by the shadow WifiManager. The photo view and the datalog plots are covered too. Helpers
 * build the inputs: phonebook waits for the picker's background load by polling its toast,
 * scanResult makes a network with only a name, and datalog assembles the byte payload the plotting
 * screen parses.
 */
package com.telrovia.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.androidplot.xy.XYPlot;
import com.telrovia.NFC.NFCAppHeaderFragment;
import com.telrovia.NFC.NFCApplication;
import com.telrovia.stub.RealTagTechnology;
import com.telrovia.stub.StubTag;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** Job 20: the extra screens, each opened by its intent. */
@RunWith(RobolectricTestRunner.class)
public class OtherScreensTest {

    /**
     * The application context from Robolectric, used to reach system services, the package
     * manager, the cache directory and broadcasts.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** The phone's address book: two people, each with one number. */
    public static class Phonebook extends ContentProvider {
        /**
         * Each row holds id, display name and number. Carol comes first here, so a list that shows
         * bob first means the screen orders contacts itself.
         */
        private static final String[][] PEOPLE = {{"7", "Carol", "555-0102"}, {"9", "bob", "555-0101"}};

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // A path under /data/phones is treated as a phone-number query; any other path returns
            // the contact list. Phone queries match only a selection written exactly as
            // CONTACT_ID=<id>, such as the one ending in =7 for Carol, and any other selection
            // yields an empty cursor.
            boolean phones = uri.getPath().startsWith("/data/phones");
            MatrixCursor cursor = new MatrixCursor(phones ? new String[] {Phone.CONTACT_ID, Phone.NUMBER}
                    : new String[] {ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME});
            for (String[] p : PEOPLE) {
                if (!phones)
                    cursor.addRow(new Object[] {Long.valueOf(p[0]), p[1]});
                else if (selection.equals(Phone.CONTACT_ID + "=" + p[0]))
                    cursor.addRow(new Object[] {Long.valueOf(p[0]), p[2]});
            }
            return cursor;
        }

        /**
         * Returning true lets setupContentProvider finish registering the provider; the write
         * methods are inert, and only query feeds the tests.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** The same address book with a third contact that has no name. */
    public static class NamelessPhonebook extends Phonebook {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Starts from the parent's cursor so the two named contacts stay, then adds id 8 with
            // a null name to the contact list only, so id 8 has no phone rows.
            MatrixCursor cursor = (MatrixCursor) super.query(uri, projection, selection, args, order);
            if (!uri.getPath().startsWith("/data/phones"))
                cursor.addRow(new Object[] {8L, null});
            return cursor;
        }
    }

    /** Opens the contact picker and waits for the contacts it loads on their own thread. */
    private static PhonebookSelectActivity phonebook(String loaded) throws Exception {
        PhonebookSelectActivity activity = Robolectric.buildActivity(PhonebookSelectActivity.class).setup().get();
        // they are counted in a toast
        for (int i = 0; i < 500 && !loaded.equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(10);
            // Draining the main looper runs whatever the loading thread posted there, including
            // the list update and the toast.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return activity;
    }

    @Test
    public void phonebookListsTheContactsAndReturnsTheTickedOne() throws Exception {
        Robolectric.setupContentProvider(Phonebook.class, ContactsContract.AUTHORITY);
        PhonebookSelectActivity activity = phonebook("2 contacts");
        ListView list = activity.findViewById(R.id.listView4);
        assertEquals(2, list.getCount());
        // ListView creates child rows only during layout, so it is measured and laid out at a
        // fixed 480 by 800 before getChildAt is used.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        View carol = list.getChildAt(1);
        assertEquals("bob", ((TextView) list.getChildAt(0).findViewById(R.id.name1)).getText().toString());
        assertEquals("Carol", ((TextView) carol.findViewById(R.id.name1)).getText().toString());
        // Ticking Carol's box and pressing done must return only her, with the number the provider
        // holds for id 7.
        carol.findViewById(R.id.chkBox).performClick();

        shadowOf(activity).clickMenuItem(R.id.action_done);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        List<Map<String, String>> picked =
                (List<Map<String, String>>) shadowOf(activity).getResultIntent().getSerializableExtra("contacts");
        assertEquals(1, picked.size());
        assertEquals("Carol", picked.get(0).get("name"));
        assertEquals("555-0102", picked.get(0).get("number"));
    }

    @Test
    public void phonebookListsAContactWithoutAName() throws Exception {
        Robolectric.setupContentProvider(NamelessPhonebook.class, ContactsContract.AUTHORITY);
        ListView list = phonebook("3 contacts").findViewById(R.id.listView4);
        assertEquals(3, list.getCount());
        // The nameless contact is listed first, and its null name is shown as an empty string.
        assertEquals("", ((Map<?, ?>) list.getAdapter().getItem(0)).get("name"));
    }

    @Test
    public void phonebookRefillsItsListOnTheUiThread() throws Exception {
        Robolectric.setupContentProvider(Phonebook.class, ContactsContract.AUTHORITY);
        PhonebookSelectActivity activity = phonebook("2 contacts");
        ListView list = activity.findViewById(R.id.listView4);
        Object shown = list.getAdapter().getItem(0);
        // Running loadContacts on a plain thread and joining it shows whether the adapter changes
        // directly or the change is posted: the item must stay the same object until the main
        // looper runs, and only then be replaced.
        Thread load = new Thread(activity::loadContacts);    // as loadContactsAsync runs it
        load.start();
        load.join();
        assertSame(shown, list.getAdapter().getItem(0));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(shown, list.getAdapter().getItem(0));
    }

    @Test
    public void messageTypeListsItsTypesAndOpensTheTextEditor() {
        MessageTypeActivity activity = Robolectric.buildActivity(MessageTypeActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.listviewsmt);
        assertEquals(2, list.getCount());
        // getView builds a row straight from the adapter, with no layout pass, to read the second
        // type's name.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("URL Message", ((TextView) row.findViewById(R.id.messname)).getText().toString());

        // Tapping the first row must hide the list and add the fragment tagged textMessageTag, and
        // back must show the list again.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, list.getVisibility());
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("textMessageTag").isAdded());
        activity.onBackPressed();
        assertEquals(View.VISIBLE, list.getVisibility());
    }

    @Test
    public void messageTypeKeepsItsEditorWhenRecreated() {
        ActivityController<MessageTypeActivity> controller = Robolectric.buildActivity(MessageTypeActivity.class).setup();
        ListView list = controller.get().findViewById(R.id.listviewsmt);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // recreate runs destruction and creation again; the restored screen must still hide the
        // list, and back must show it instead of finishing.
        controller.recreate();    // as on a rotation
        list = controller.get().findViewById(R.id.listviewsmt);
        assertEquals(View.GONE, list.getVisibility());
        controller.get().onBackPressed();
        assertEquals(View.VISIBLE, list.getVisibility());
        assertFalse(controller.get().isFinishing());
    }

    @Test
    public void messageTypeUrlRowOpensTheLinkEditor() {
        MessageTypeActivity activity = Robolectric.buildActivity(MessageTypeActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.listviewsmt);
        // The second row must instead show the link editor, whose edtxturi field has to be
        // visible.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, list.getVisibility());
        assertTrue(activity.findViewById(R.id.edtxturi).isShown());
    }

    @Test
    @Config(shadows = {RealTagTechnology.Basic.class, RealTagTechnology.Iso.class})
    public void mailBoxOpensWithItsHeaderAndShowsATappedTag() {
        // NFC is marked present before the screen is built, so it is set up to receive tags.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ActivityController<MailBoxActivity> controller = Robolectric.buildActivity(MailBoxActivity.class).setup();
        Fragment header = controller.get().getSupportFragmentManager().findFragmentById(R.id.WcActNFCAppHeaderFragmentId);
        assertTrue(header instanceof NFCAppHeaderFragment);
        ImageView image = controller.get().findViewById(R.id.NfcAppHeaderImgId);
        assertEquals(View.GONE, image.getVisibility());          // no tag yet

        // newIntent delivers the stub tag as a tag discovery would; the header image must then
        // show, and the application singleton must hold the current tag.
        controller.newIntent(StubTag.typeV().withText("mail").intent());

        assertEquals(View.VISIBLE, image.getVisibility());
        assertNotNull(NFCApplication.getInstance().getCurrentTag());
    }

    @Test
    public void scanWifiTurnsWifiOnAndListsTheFoundNetworks() {
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi starts off so the test can check that the screen turns it on.
        wifi.setWifiEnabled(false);
        ScanWifiActivity activity = Robolectric.buildActivity(ScanWifiActivity.class).setup().get();

        // the scan the screen asked for finishes with two networks
        shadowOf(wifi).setScanResults(Arrays.asList(scanResult("HomeNet"), scanResult("CafeNet")));
        // This broadcast is what makes the screen read the shadow's scan results.
        context.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(wifi.isWifiEnabled());
        ListView list = activity.findViewById(R.id.listView4);
        assertEquals(2, list.getAdapter().getCount());
        // The scan returned HomeNet then CafeNet, yet the list must hold CafeNet first, so the
        // screen does not keep scan order.
        assertEquals("CafeNet", list.getAdapter().getItem(0));
        assertEquals("HomeNet", list.getAdapter().getItem(1));
    }

    @Test
    public void scanWifiListensOnlyWhileShownAndListsEachScanOnce() {
        ActivityController<ScanWifiActivity> screen = Robolectric.buildActivity(ScanWifiActivity.class).setup();
        ListView list = screen.get().findViewById(R.id.listView4);
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE))
                .setScanResults(Arrays.asList(scanResult("HomeNet"), scanResult("CafeNet")));
        screen.pause();   // left before the scan ended
        context.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // No rows after a broadcast sent while paused shows that the screen listens only between
        // resume and pause.
        assertEquals(0, list.getAdapter().getCount());

        screen.resume();   // each visit's scan ends with the same two networks
        shadowOf(Looper.getMainLooper()).idle();
        screen.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        // Two rows after two visits, not four, so each scan replaces the list instead of adding to
        // it.
        assertEquals(2, list.getAdapter().getCount());

        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setScanResults(new ArrayList<ScanResult>());
        screen.pause().resume();   // a later visit finds no network
        context.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // With an empty scan, the list's android.R.id.empty view must be shown.
        assertEquals(View.VISIBLE, screen.get().findViewById(android.R.id.empty).getVisibility());
    }

    private static ScanResult scanResult(String ssid) {
        // Only SSID is set; every other field keeps its default.
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        return result;
    }

    @Test
    public void photoShowsThePngAtImagePath() throws Exception {
        File png = new File(context.getCacheDir(), "photo.png");
        // The icon is copied from a path relative to the directory the tests run in, and
        // Files.copy fails if the target file already exists.
        Files.copy(Paths.get("src/main/res/drawable/ic_launcher.png"), png.toPath());

        PhotoActivity activity = Robolectric.buildActivity(PhotoActivity.class,
                new Intent(context, PhotoActivity.class).putExtra("ImagePath", png.getPath())).setup().get();

        ImageView image = activity.findViewById(R.id.photoId);
        // The decoded bitmap must be 48 pixels wide, the width the test expects of the copied
        // icon, which ties the shown image to the ImagePath file.
        assertEquals(48, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
    }

    /** A datalog titled "Log" with axes "Time", "Temp" and "Volt", then its sizes and labels. */
    private static byte[] datalog(byte[] sizes, String labels) throws Exception {
        // Each of the four strings is written as one length byte followed by its UTF-8 bytes.
        // write(int) keeps only the low eight bits, so a string longer than 255 bytes would get a
        // wrong length.
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        for (String s : new String[] {"Log", "Time", "Temp", "Volt"}) {
            log.write(s.length());
            log.write(s.getBytes(StandardCharsets.UTF_8));
        }
        // The sizes and labels follow with no length prefix, so the parser must rely on the sizes
        // to split the labels.
        log.write(sizes);
        log.write(labels.getBytes(StandardCharsets.UTF_8));
        return log.toByteArray();
    }

    @Test
    public void plotingDrawsBothSeriesOfADatalog() throws Exception {
        byte[] log = datalog(new byte[] {3, 1, 2, 2}, "123203125333230");

        PlotingActivity activity = Robolectric.buildActivity(PlotingActivity.class,
                new Intent(context, PlotingActivity.class).putExtra("datalogs", log)).setup().get();

        assertFalse(activity.isFinishing());
        XYPlot plot1 = activity.findViewById(R.id.mySimpleXYPlotSerie1);
        XYPlot plot2 = activity.findViewById(R.id.mySimpleXYPlotSerie2);
        // Each plot holds one series. The third point must be 25 in the first plot and 30 in the
        // second, and the first plot's series must be titled Temp.
        assertEquals(25f, plot1.getSeriesSet().iterator().next().getY(2).floatValue(), 0f);
        assertEquals(30f, plot2.getSeriesSet().iterator().next().getY(2).floatValue(), 0f);
        assertEquals("Temp", plot1.getSeriesSet().iterator().next().getTitle());
        plot1.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY));
        plot1.layout(0, 0, 480, 320);
        // Drawing into an offscreen 480 by 320 bitmap after layout checks that rendering both
        // series does not throw.
        plot1.draw(new Canvas(Bitmap.createBitmap(480, 320, Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void plotingClosesOnALabelThatIsNotANumber() throws Exception {
        // The labels contain "--", which cannot be parsed as a number, so the screen must finish
        // instead of plotting.
        byte[] log = datalog(new byte[] {2, 1, 2, 2}, "1220--3031");
        PlotingActivity activity = Robolectric.buildActivity(PlotingActivity.class,
                new Intent(context, PlotingActivity.class).putExtra("datalogs", log)).setup().get();
        assertTrue(activity.isFinishing());
    }
}
