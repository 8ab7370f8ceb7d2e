/*
 * Tests the add-record screen, the record editor and the location picker under Robolectric. Each
 * test picks a type or passes a record in, fills the editor's fields and presses Done. The records
 * returned under "data" are then written out as framework NdefRecords so their bytes, URIs and
 * MIME types can be checked. The helpers build a fresh SelectMessageTypeActivity per pick, type
 * into fields, press Done and convert records. A test content provider answers contact lookups,
 * and Robolectric's location, Wi-Fi, Bluetooth and toast shadows provide the other inputs. Several
 * tests recreate an activity to check that editors and typed values survive a configuration
 * change.
 */
package com.telrovia.demo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;

import com.telrovia.ndef.BluetoothHandoverRecord;
import com.telrovia.ndef.MessageWriter;
import com.telrovia.ndef.NdefRecordBase;
import com.telrovia.ndef.NdefTnf;
import com.telrovia.ndef.SmartPoster;
import com.telrovia.ndef.TextMessage;
import com.telrovia.ndef.UriRecord;
import com.telrovia.ndef.WifiHandoverRecord;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Jobs 6-8: composing records, editing one, picking a location. */
@RunWith(RobolectricTestRunner.class)
public class ComposeRecordsTest {

    /**
     * The Robolectric application, used for system services, permissions and explicit intents.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void grantPermissions() {
        // Granted before each test so the contact import and the location readers are not refused.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the add-record screen and taps the row of the type. */
    private SelectMessageTypeActivity pick(String type) {
        // Each call builds a new activity, so earlier picks leave no editor behind.
        SelectMessageTypeActivity a = Robolectric.buildActivity(SelectMessageTypeActivity.class,
                new Intent(app, SelectMessageTypeActivity.class)).setup().get();
        ListView list = a.findViewById(R.id.listviewselect);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (type.equals(list.getAdapter().getItem(i))) {
                // Clicks a freshly inflated row for every item equal to the type name; if nothing
                // matches, nothing is clicked.
                list.getAdapter().getView(i, null, list).performClick();
            }
        }
        // Selecting a type swaps in its editor through posted work, which runs here before any
        // field is looked up.
        idle();
        return a;
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    @SuppressWarnings("unchecked")
    private static List<NdefRecordBase> done(SelectMessageTypeActivity a) {
        // Done must finish with RESULT_OK; the records come back as a serialized list under
        // "data".
        shadowOf(a).clickMenuItem(R.id.action_done);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        return (List<NdefRecordBase>) shadowOf(a).getResultIntent().getSerializableExtra("data");
    }

    /** The record as the app writes it to a tag. */
    private static NdefRecord ndef(NdefRecordBase r) {
        MessageWriter writer = new MessageWriter(1);
        // Writing through MessageWriter gives the bytes the app would put on a tag, not the
        // record's in-memory fields.
        r.writeTo(writer);
        return writer.toMessage().getRecords()[0];
    }

    /** The text of a well-known Text record: status byte, language code, then the text. */
    private static String textOf(NdefRecordBase r) {
        byte[] p = ndef(r).getPayload();
        assertArrayEquals(NdefRecord.RTD_TEXT, ndef(r).getType());
        // In a Text record, the low six bits of the status byte give the language code length. For
        // "en" the status is 0x02, so the text starts at 1 + 2 = 3. Bit 7 marks UTF-16, and this
        // decoding assumes it is clear.
        int start = 1 + (p[0] & 0x3F);
        return new String(p, start, p.length - start, StandardCharsets.UTF_8);
    }

    @Test
    public void eachTypeComesBackAsItsRecords() {
        SelectMessageTypeActivity a = pick("Text");
        type(a, R.id.NDEFSimpleTextFragmentTextViewId, "Hello tag");
        List<NdefRecordBase> out = done(a);
        assertEquals(1, out.size());
        assertEquals("Hello tag", textOf(out.get(0)));

        a = pick("Link and title");
        type(a, R.id.edtxturititle, "Example site");
        type(a, R.id.edtxturi, "https://www.example.com/nfc");
        out = done(a);
        // "Link and title" yields two records: the title as text, then the URI.
        assertEquals(2, out.size());
        assertEquals("Example site", textOf(out.get(0)));
        assertEquals(2, ndef(out.get(1)).getPayload()[0]);
        assertEquals("https://www.example.com/nfc", ndef(out.get(1)).toUri().toString());

        a = pick("Phone and name");
        type(a, R.id.edtxtphonename, "Ann Lee");
        type(a, R.id.edtxtphonenum, "+15551234");
        out = done(a);
        assertEquals("Ann Lee", textOf(out.get(0)));
        assertEquals("tel:+15551234", ndef(out.get(1)).toUri().toString());

        a = pick("SMS");
        type(a, R.id.contactEtId, "+15551234");
        type(a, R.id.smsmsgEtId, "See you at 5");
        // The SMS body is percent-encoded, so each space becomes %20.
        assertEquals("sms:+15551234?body=See%20you%20at%205", ndef(done(a).get(0)).toUri().toString());

        a = pick("Email");
        type(a, R.id.contactEtId, "ann@example.com");
        type(a, R.id.subjectEtId, "Hi");
        type(a, R.id.mailmsgEtId, "Tag test");
        assertEquals("mailto:ann@example.com?subject=Hi&body=Tag%20test", ndef(done(a).get(0)).toUri().toString());

        a = pick("Vcard");
        type(a, R.id.Contact_Name, "Ann Lee");
        type(a, R.id.Contact_Number, "+15551234");
        NdefRecord card = ndef(done(a).get(0));
        assertEquals("text/vcard", card.toMimeType());
        // The editor writes vCard 2.1 with CRLF line ends and places the whole typed name in the
        // given-name slot of N.
        assertEquals("BEGIN:VCARD\r\nVERSION:2.1\r\nN:;Ann Lee;;;\r\nFN:Ann Lee\r\nTEL;CELL:+15551234\r\nEND:VCARD",
                new String(card.getPayload(), StandardCharsets.UTF_8));

        a = pick("Wifi");
        type(a, R.id.NDEFWifiHandoverFragmentSSIDId, "HomeNet");
        ((Spinner) a.findViewById(R.id.authTypeList)).setSelection(1);
        ((Spinner) a.findViewById(R.id.encrTypeList)).setSelection(2);
        type(a, R.id.netKeyTxt, "secret12");
        NdefRecord wsc = ndef(done(a).get(0));
        assertEquals("application/vnd.wfa.wsc", wsc.toMimeType());
        WifiHandoverRecord wifi = new WifiHandoverRecord();
        wifi.parse(NdefTnf.media, wsc.getType(), wsc.getPayload());
        assertEquals("HomeNet", wifi.getSsid());
        assertEquals(1, wifi.getAuthType());
        assertEquals(2, wifi.getEncryptionType());
        assertEquals("secret12", wifi.getNetworkKey());

        // The geo editor's "here" button fills in the current fix (LocationHelper).
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.8584);
        fix.setLongitude(2.2945);
        fix.setTime(System.currentTimeMillis());
        // The fix is simulated before the editor opens, so its "here" button can read it at once.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        a = pick("Geo location");
        a.findViewById(R.id.fragmentGeoLocationBtn).performClick();
        // The point goes into the query of a "geo:0,0" URI, labelled "(Here)".
        assertEquals("geo:0,0?q=48.8584,2.2945(Here)", ndef(done(a).get(0)).toUri().toString());

        // App launch: the installed apps are listed and this app is picked.
        a = pick("Launch Application");
        a.findViewById(R.id.aarbutton).performClick();
        ListView apps = a.findViewById(R.id.arrlist);
        int mine = -1;
        // Finds the row whose item equals this app's label; if none matches, mine stays -1.
        for (int i = 0; i < apps.getAdapter().getCount(); i++) {
            if (app.getPackageManager().getApplicationLabel(app.getApplicationInfo()).equals(apps.getAdapter().getItem(i))) {
                mine = i;
            }
        }
        shadowOf(apps).performItemClick(mine);
        NdefRecord aar = ndef(done(a).get(0));
        // An Android Application Record is an external-type record "android.com:pkg" whose payload
        // is the package name.
        assertEquals(NdefRecord.TNF_EXTERNAL_TYPE, aar.getTnf());
        assertEquals("android.com:pkg", new String(aar.getType(), StandardCharsets.US_ASCII));
        assertEquals(app.getPackageName(), new String(aar.getPayload(), StandardCharsets.US_ASCII));
    }

    /** The address book: contact 7, Ann Lee at Acme with no title, two numbers of the custom type 0. */
    public static class Contacts extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The second selection argument is read as the data kind; without it, only rows chosen
            // by path are returned.
            String kind = args != null && args.length > 1 ? args[1] : "";
            MatrixCursor c = new MatrixCursor(new String[] {"_id", "data1", "data2", "data4"});
            // Only contact 7 exists. Any other contact path gets no row from this check.
            if (uri.getPath().equals("/contacts/7"))
                c.addRow(new Object[] {7, null, null, null});
            if (uri.getPath().equals("/data/phones")) {
                // Phone rows carry the number in data1 and type 0 in data2, the custom type, with
                // no label.
                c.addRow(new Object[] {1, "555-0101", 0, null});
                c.addRow(new Object[] {2, "555-0102", 0, null});
            }
            if (kind.equals(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE))
                c.addRow(new Object[] {3, "Ann Lee", null, null});
            if (kind.equals(ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE))
                c.addRow(new Object[] {4, "Acme", null, ""});
            return c;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** Taps the editor's contact button and answers the pick with the given contact. */
    private static void pickContact(SelectMessageTypeActivity a, int button, long contact) {
        // The button starts the contact picker for a result, which is answered with the contact's
        // content URI.
        a.findViewById(button).performClick();
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contact)));
        idle();
    }

    @Test
    public void aPickedContactFillsEachEditor() {
        // Registered under the contacts authority, so the editors' lookups reach this provider in
        // this test.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        String[] types = {"Phone", "Phone and name", "SMS", "SMS and name"};
        // Each pair is the import button and the number field it fills. "SMS and name" uses the
        // same ids as the phone editors.
        int[][] ids = {{R.id.importPhone, R.id.edtxtphonenum}, {R.id.importPhone, R.id.edtxtphonenum},
                {R.id.smsImportPhone, R.id.contactEtId}, {R.id.importPhone, R.id.edtxtphonenum}};
        for (int i = 0; i < types.length; i++) {
            SelectMessageTypeActivity a = pick(types[i]);
            pickContact(a, ids[i][0], 7);
            AlertDialog numbers = ShadowAlertDialog.getLatestAlertDialog();
            // With type 0 and no label, the number's list entry reads "Custom -" followed by the
            // number.
            assertEquals("Custom -555-0102", shadowOf(numbers).getItems()[1].toString());
            shadowOf(numbers).clickOnItem(1);
            // types[i] is the failure message, naming the editor that failed.
            assertEquals(types[i], "555-0102", ((EditText) a.findViewById(ids[i][1])).getText().toString());
        }

        SelectMessageTypeActivity card = pick("Vcard");
        pickContact(card, R.id.button1, 7);
        assertEquals("Acme", ((EditText) card.findViewById(R.id.Contact_Org)).getText().toString());
        // The empty data4 value fills the title field with an empty string.
        assertEquals("", ((EditText) card.findViewById(R.id.Contact_title)).getText().toString());
    }

    @Test
    public void aPickedContactThatIsGoneLeavesTheFieldsAsTyped() {
        SelectMessageTypeActivity a = pick("Phone and name");
        type(a, R.id.edtxtphonename, "Ann Lee");
        type(a, R.id.edtxtphonenum, "+15551234");
        pickContact(a, R.id.importPhone, 42);   // the picker returns a contact deleted meanwhile
        List<NdefRecordBase> out = done(a);
        assertEquals("Ann Lee", textOf(out.get(0)));
        assertEquals("tel:+15551234", ndef(out.get(1)).toUri().toString());

        SelectMessageTypeActivity card = pick("Vcard");   // the full vCard editor also looks up the photo
        type(card, R.id.Contact_Name, "Ann Lee");
        pickContact(card, R.id.button1, 42);
        // Unlike the phone editor, the vCard editor is left with an empty name field after a
        // contact that cannot be found.
        assertEquals("", ((EditText) card.findViewById(R.id.Contact_Name)).getText().toString());
    }

    @Test
    public void anEmptyRequiredFieldIsRefused() {
        // Each screen lacks one required value: the email subject, the link title, and the network
        // key after an authentication type is chosen.
        SelectMessageTypeActivity mail = pick("Email");
        type(mail, R.id.contactEtId, "ann@example.com");
        type(mail, R.id.mailmsgEtId, "No subject");

        SelectMessageTypeActivity linkTitle = pick("Link and title");
        type(linkTitle, R.id.edtxturi, "https://example.com");

        SelectMessageTypeActivity wifi = pick("Wifi");
        type(wifi, R.id.NDEFWifiHandoverFragmentSSIDId, "HomeNet");
        ((Spinner) wifi.findViewById(R.id.authTypeList)).setSelection(1);

        for (SelectMessageTypeActivity a : Arrays.asList(mail, linkTitle, wifi)) {
            // Cleared each time, so the latest toast belongs to this press of Done.
            ShadowToast.reset();
            shadowOf(a).clickMenuItem(R.id.action_done);
            assertEquals("Invalid input", ShadowToast.getTextOfLatestToast());
            assertFalse(a.isFinishing());
            assertNull(shadowOf(a).getResultIntent());
        }
    }

    @Test
    public void addRecordKeepsItsEditorWhenRecreated() {
        ActivityController<SelectMessageTypeActivity> c = Robolectric.buildActivity(SelectMessageTypeActivity.class,
                new Intent(app, SelectMessageTypeActivity.class)).setup();
        // The type is chosen by calling selectType directly instead of tapping its row.
        c.get().selectType("Link and title");
        idle();
        type(c.get(), R.id.edtxturititle, "Example site");
        type(c.get(), R.id.edtxturi, "https://example.org/tag");
        c.recreate();    // as on a rotation
        // After recreation the type list stays hidden, showing that the restored activity kept the
        // editor.
        assertEquals(View.GONE, c.get().findViewById(R.id.listviewselect).getVisibility());

        List<NdefRecordBase> out = done(c.get());
        assertEquals("Example site", textOf(out.get(0)));
        assertEquals("https://example.org/tag", ndef(out.get(1)).toUri().toString());
    }

    @Test
    public void editMessageChangesALinkAndReturnsIt() {
        // As the message list sends it: the record itself under "editmessage".
        Intent intent = new Intent(app, EditMessageActivity.class)
                .putExtra("editmessage", new UriRecord("https://www.example.com"));
        EditMessageActivity a = Robolectric.buildActivity(EditMessageActivity.class, intent).setup().get();
        idle();
        EditText link = a.findViewById(R.id.edtxturi);
        assertEquals("https://www.example.com", link.getText().toString());

        link.setText("https://example.org/tag");
        shadowOf(a).clickMenuItem(R.id.editmessage_done);

        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        Intent result = shadowOf(a).getResultIntent();
        // The result is marked "edit" under "flag" alongside the record.
        assertEquals("edit", result.getStringExtra("flag"));
        NdefRecord edited = ndef((NdefRecordBase) result.getSerializableExtra("data"));
        assertEquals(4, edited.getPayload()[0]);
        assertEquals("https://example.org/tag", edited.toUri().toString());
    }

    @Test
    public void editMessageKeepsTheEditsWhenRecreated() {
        ActivityController<EditMessageActivity> c = Robolectric.buildActivity(EditMessageActivity.class,
                new Intent(app, EditMessageActivity.class).putExtra("editmessage", new UriRecord("https://www.example.com"))).setup();
        idle();
        type(c.get(), R.id.edtxturi, "https://example.org/tag");
        c.recreate();    // as on a rotation
        shadowOf(c.get()).clickMenuItem(R.id.editmessage_done);

        NdefRecordBase edited = (NdefRecordBase) shadowOf(c.get()).getResultIntent().getSerializableExtra("data");
        assertEquals("https://example.org/tag", ndef(edited).toUri().toString());
    }

    @Test
    public void editSmartPosterDropsADeletedChildAndKeepsTheRestInOrder() throws Exception {
        NdefMessage nested = new NdefMessage(NdefRecord.createTextRecord("en", "Poster"),
                NdefRecord.createUri("https://www.example.com"), NdefRecord.createTextRecord("en", "Footer"));
        SmartPoster poster = new SmartPoster();
        poster.setPayload(nested.toByteArray());
        EditMessageActivity a = Robolectric.buildActivity(EditMessageActivity.class,
                new Intent(app, EditMessageActivity.class).putExtra("editmessage", poster)).setup().get();
        idle();
        Fragment sp = a.getSupportFragmentManager().findFragmentByTag("spFragment");
        // Child fragments are tagged by kind plus their index in the poster. The URI holds index
        // 1, so the footer is "sp2".
        Fragment title = sp.getChildFragmentManager().findFragmentByTag("NDEFSimpleMsgTextsp0");
        EditText footer = sp.getChildFragmentManager().findFragmentByTag("NDEFSimpleMsgTextsp2").getView()
                .findViewById(R.id.NDEFSimpleTextFragmentTextViewId);
        assertEquals("Footer", footer.getText().toString());

        // Deleting the title leaves the URI first and the edited footer second.
        title.getView().findViewById(R.id.txtFragmentDeleteBtn).performClick();
        footer.setText("New footer");
        shadowOf(a).clickMenuItem(R.id.editmessage_done);

        SmartPoster edited = (SmartPoster) shadowOf(a).getResultIntent().getSerializableExtra("data");
        NdefRecord[] records = new NdefMessage(edited.getPayload()).getRecords();
        assertEquals(2, records.length);
        assertEquals("https://www.example.com", records[0].toUri().toString());
        TextMessage text = new TextMessage();
        text.parse(NdefTnf.wellknown, records[1].getType(), records[1].getPayload());
        assertEquals("New footer", text.getText());
    }

    @Test
    public void editSmartPosterKeepsTheEditsAndTheOtherRecordsWhenRecreated() throws Exception {
        // An external record that the edited poster must keep unchanged, in its place after the
        // text records.
        NdefRecord other = NdefRecord.createExternal("example.com", "note", new byte[] {1});
        SmartPoster poster = new SmartPoster();
        poster.setPayload(new NdefMessage(NdefRecord.createTextRecord("en", "Poster"),
                NdefRecord.createTextRecord("en", "Footer"), other).toByteArray());
        ActivityController<EditMessageActivity> c = Robolectric.buildActivity(EditMessageActivity.class,
                new Intent(app, EditMessageActivity.class).putExtra("editmessage", poster)).setup();
        idle();
        // findViewById returns the first matching field in the tree, which is the poster's title.
        type(c.get(), R.id.NDEFSimpleTextFragmentTextViewId, "New title");
        c.recreate();    // as on a rotation
        // The footer "sp1" is deleted after recreation, so the result must hold the new title and
        // the external record only.
        c.get().getSupportFragmentManager().findFragmentByTag("spFragment").getChildFragmentManager()
                .findFragmentByTag("NDEFSimpleMsgTextsp1").getView().findViewById(R.id.txtFragmentDeleteBtn).performClick();
        shadowOf(c.get()).clickMenuItem(R.id.editmessage_done);

        SmartPoster edited = (SmartPoster) shadowOf(c.get()).getResultIntent().getSerializableExtra("data");
        assertEquals(new NdefMessage(NdefRecord.createTextRecord("en", "New title"), other),
                new NdefMessage(edited.getPayload()));
    }

    @Test
    public void bluetoothIsComposedOnADeviceWithoutBluetooth() {
        // With no Bluetooth adapter, the editor must still compose a record from the typed name
        // and address.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        SelectMessageTypeActivity a = pick("Bluetooth");
        a.findViewById(R.id.btFragmentBtn).performClick();
        type(a, R.id.NDEFRTDBTHandoverFragmentDeviceNameId, "Headset");
        type(a, R.id.NDEFRTDURIFragmentMacAddrId, "00:11:22:33:44:55");
        assertEquals("application/vnd.bluetooth.ep.oob", ndef(done(a).get(0)).toMimeType());
    }

    @Test
    public void aPostersBluetoothEditorKeepsItsMiniLayoutWhenRecreated() {
        SmartPoster poster = new SmartPoster();
        // A poster holding only a Bluetooth record, so its editor is child "NDEFSimpleMsgBtsp0".
        poster.setPayload(new NdefMessage(ndef(new BluetoothHandoverRecord("Speaker", "00:11:22:33:44:55"))).toByteArray());
        ActivityController<EditMessageActivity> c = Robolectric.buildActivity(EditMessageActivity.class,
                new Intent(app, EditMessageActivity.class).putExtra("editmessage", poster)).setup();
        idle();
        c.recreate();
        idle();
        Fragment restored = c.get().getSupportFragmentManager().getFragments().get(0);
        View bt = restored.getChildFragmentManager().findFragmentByTag("NDEFSimpleMsgBtsp0").getView();
        // The delete button belongs to the mini layout, so finding it shows that layout was
        // restored rather than the full one.
        assertNotNull(bt.findViewById(R.id.btfragmentdelete));
    }

    @Test
    public void wifiScanTappedTwiceBeforeTheResultsLeavesNoReceiver() {
        // no networks around (with some, the stand-in Wi-Fi service would send the results itself)
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(new ArrayList<ScanResult>());
        SelectMessageTypeActivity a = pick("Wifi");
        // Scanning twice before any result may register twice; after one results broadcast, no
        // receiver may be left.
        for (int i = 0; i < 2; i++) {
            a.findViewById(R.id.wifiFragmentBtn).performClick();
            PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
            shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.scanId));
        }
        Intent results = new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        app.sendBroadcast(results);
        idle();
        assertFalse(shadowOf(app).hasReceiverForIntent(results));
    }

    @Test
    public void geoEditorsMapButtonOpensLocationAndTakesBackThePoint() {
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(51.5007);
        fix.setLongitude(-0.1246);
        fix.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The provider is enabled so the map button shows, as the next check requires.
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(manager).simulateLocation(fix);
        SelectMessageTypeActivity a = pick("Geo location");
        View map = a.findViewById(R.id.fragmentSelectLocationBtn);
        assertTrue(map.isShown());
        map.performClick();
        Intent opened = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(LocationActivity.class.getName(), opened.getComponent().getClassName());

        LocationActivity location = Robolectric.buildActivity(LocationActivity.class, opened).setup().get();
        idle();
        // Simulated again once LocationActivity is listening, so the map has a fix to mark.
        shadowOf(manager).simulateLocation(fix);    // the map marks the current fix
        idle();
        location.findViewById(R.id.btnGetLocation).performClick();
        // LocationActivity's result code and intent are replayed into the editor, which then
        // builds the geo record from them.
        shadowOf(a).receiveResult(opened, shadowOf(location).getResultCode(), shadowOf(location).getResultIntent());
        assertEquals("geo:0,0?q=51.5007,-0.1246(Here)", ndef(done(a).get(0)).toUri().toString());
    }

    @Test
    public void locationReturnsTheCurrentFix() {
        LocationActivity a = Robolectric.buildActivity(LocationActivity.class,
                new Intent(app, LocationActivity.class)).setup().get();
        // Idling first lets the activity register its location listener before the fix arrives.
        idle();
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(51.5007);
        fix.setLongitude(-0.1246);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        idle();
        a.findViewById(R.id.btnGetLocation).performClick();

        // The point comes back as string extras "latitude" and "longitude".
        assertEquals("51.5007", shadowOf(a).getResultIntent().getStringExtra("latitude"));
        assertEquals("-0.1246", shadowOf(a).getResultIntent().getStringExtra("longitude"));
    }

    @Test
    public void locateBeforeTheMapIsReadyDoesNothing() {
        LocationActivity a = Robolectric.buildActivity(LocationActivity.class,
                new Intent(app, LocationActivity.class)).create().get();
        a.findViewById(R.id.btnGetLocation).performClick();
        assertFalse(a.isFinishing());
        assertNull(shadowOf(a).getResultIntent());
    }

    @Test
    public void locationClosedBeforeAFixStopsItsUpdates() {
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        ActivityController<LocationActivity> c = Robolectric.buildActivity(LocationActivity.class,
                new Intent(app, LocationActivity.class)).setup();
        idle();
        // One listener after setup; leaving and destroying the activity must remove it.
        assertEquals(1, shadowOf(manager).getLocationUpdateListeners().size());
        c.get().findViewById(R.id.btnbacklocation).performClick();
        c.pause().stop().destroy();
        assertTrue(shadowOf(manager).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void locationReturnsThePointTappedOnTheMap() {
        LocationActivity a = Robolectric.buildActivity(LocationActivity.class,
                new Intent(app, LocationActivity.class)).setup().get();
        idle();
        View map = a.getSupportFragmentManager().findFragmentById(R.id.map).getView();
        // The map must be larger than 100 by 100 pixels so the 20 pixel offsets land on it.
        assertTrue(map.getWidth() > 100 && map.getHeight() > 100);

        // A tap up and right of the centre, where the camera shows (-34, 151).
        float x = map.getWidth() / 2f + 20, y = map.getHeight() / 2f - 20;
        long t = SystemClock.uptimeMillis();
        // A DOWN and an UP 50 ms apart at the same point form a single tap.
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        a.findViewById(R.id.btnGetLocation).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        double lat = Double.parseDouble(shadowOf(a).getResultIntent().getStringExtra("latitude"));
        double lng = Double.parseDouble(shadowOf(a).getResultIntent().getStringExtra("longitude"));
        // A point above the centre lies north, so its latitude exceeds the centre's -34; being
        // right of it, its longitude exceeds 151.
        assertTrue("north of the centre: " + lat, lat > -34 && lat < -20);
        assertTrue("east of the centre: " + lng, lng > 151 && lng < 170);
    }
}
