package com.telrovia.ui;

import android.app.Activity;
import android.content.Intent;
import android.nfc.NdefRecord;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telrovia.NFC.NFCApplication;
import com.telrovia.NFC.NfcTag;
import com.telrovia.codec.HexUtil;
import com.telrovia.ndef.AarRecord;
import com.telrovia.ndef.BluetoothHandoverRecord;
import com.telrovia.ndef.GeoLocationRecord;
import com.telrovia.ndef.MailRecord;
import com.telrovia.ndef.MimeRecord;
import com.telrovia.ndef.NdefRecordBase;
import com.telrovia.ndef.NdefSimpleType;
import com.telrovia.ndef.NdefTnf;
import com.telrovia.ndef.PhoneRecord;
import com.telrovia.ndef.SmartPoster;
import com.telrovia.ndef.SmsRecord;
import com.telrovia.ndef.TextMessage;
import com.telrovia.ndef.UriRecord;
import com.telrovia.ndef.VCardPayload;
import com.telrovia.ndef.WifiHandoverRecord;
import com.telrovia.util.NfcDatabaseHelper;
import com.telrovia.util.StoredRecord;
import com.telrovia.util.TagAccessCommand;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MessageListFragment extends Fragment {

    /**
     * Holds one file name with an icon resource. toString returns only the name, so anything that
     * prints an entry shows the name and not the icon.
     */
    private class FileEntry {
        public String fileName;
        public int iconRes;

        /**
         * The Integer is unboxed on assignment, so passing null throws a NullPointerException.
         */
        public FileEntry(String fileName, Integer iconRes) {
            this.fileName = fileName;
            this.iconRes = iconRes;
        }

        @Override
        public String toString() {
            return fileName;
        }
    }

    /**
     * Static, so this one flag is shared by every instance of the fragment.
     */
    static boolean isActive = false;
    private TextView statusText;
    private int editPosition;
    private View pagerTabStrip;
    private RelativeLayout footerLayout;
    private boolean editing;
    private FileEntry[] fileEntries;
    private String selectedFileName;
    private TagAccessCommand.Request accessRequest;
    private RecordAdapter adapter;
    private ListView listView;
    private ImageButton addButton;
    private RelativeLayout headerLayout;
    private TextView titleText;
    private Activity activity;
    private View rootView = null;
    private boolean initialized = false;
    ArrayList<String> fileNames = new ArrayList<>();
    private Boolean firstLoad = true;
    /**
     * Concatenating with a string turns the File into its path, which is read once when the
     * fragment is constructed.
     */
    private File rootDir = new File("" + Environment.getExternalStorageDirectory());
    private String readErrorMessage = "Read error / Tag type not support \n Please tap again to ensure !";
    private List<Map<String, String>> listData = new ArrayList<>();
    private List<NdefRecordBase> records = new ArrayList<>();
    private SparseBooleanArray checkedPositions = new SparseBooleanArray();
    private String tag = getClass().getName();

    // Makes the popup menu show its item icons through its hidden helper.
    public static void forceShowPopupIcon(PopupMenu pm) {

        // Any reflection failure is caught and only printed, such as a missing field, a missing
        // method or a null helper. The menu then shows without icons.
        try {

            Field[] fields = pm.getClass().getDeclaredFields();

            for (Field field : fields) {

                // Stops at the first field with this name. If no field matches, nothing changes
                // and no error is raised.
                if ("mPopup".equals(field.getName())) {

                    // Required to read a field that is not public.
                    field.setAccessible(true);
                    Object menuPopupHelper = field.get(pm);
                    Class<?> cls = Class.forName(menuPopupHelper.getClass().getName());
                    Method setForceIcons = cls.getMethod("setForceShowIcon", new Class[] { boolean.class });
                    setForceIcons.invoke(menuPopupHelper, true);

                    break;

                }

            }

        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    // Saves the current record list to the database.
    @Override
    public void A() {
        if (records != null && records.size() >= 0) {
            NfcDatabaseHelper db = NFCApplication.getInstance().getDatabaseHelper();
            // The table is emptied first, so afterwards it holds exactly the current list. An
            // empty list leaves the table empty.
            db.clearRecords();
            if (records.size() > 0) {
                // Rows are added in list order. The reload switch below rebuilds the list in the
                // order the helper returns them.
                for (int index = 0; index < records.size(); index++) {
                    NdefSimpleType type = records.get(index).getType();
                    switch (type) {
                        case NDEF_SIMPLE_MSG_TYPE_TEXT:
                            {
                                byte[] payload = ((TextMessage) records.get(index)).getPayload();
                                // Each type tag written here must match a case label in the reload
                                // switch. A tag with no match is skipped on reload, so that record
                                // is lost.
                                db.addRecord(new StoredRecord("TEXT", HexUtil.toHex(payload)));
                                break;
                            }
                        case NDEF_SIMPLE_MSG_TYPE_PHONE:
                            {
                                byte[] payload = ((PhoneRecord) records.get(index)).getPayload();
                                db.addRecord(new StoredRecord("PHONE", HexUtil.toHex(payload)));
                                break;
                            }
                        case NDEF_SIMPLE_MSG_TYPE_URI:
                            {
                                byte[] payload = ((UriRecord) records.get(index)).getPayload();
                                db.addRecord(new StoredRecord("URI", HexUtil.toHex(payload)));
                                break;
                            }
                        case NDEF_SIMPLE_MSG_TYPE_MAIL:
                            {
                                byte[] payload = ((MailRecord) records.get(index)).getPayload();
                                db.addRecord(new StoredRecord("MAIL", HexUtil.toHex(payload)));
                                break;
                            }
                        case NDEF_SIMPLE_MSG_TYPE_SMS:
                            {
                                byte[] payload = ((SmsRecord) records.get(index)).getPayload();
                                db.addRecord(new StoredRecord("SMS", HexUtil.toHex(payload)));
                                break;
                            }
                        case NDEF_SIMPLE_MSG_TYPE_VCARD:
                            {
                                byte[] payload = ((VCardPayload) records.get(index)).getPayload();
                                db.addRecord(new StoredRecord("VCARD", HexUtil.toHex(payload)));
                                break;
                            }
                        case NDEF_SIMPLE_MSG_TYPE_BTHANDOVER:
                            {
                                byte[] payload = ((BluetoothHandoverRecord) records.get(index)).getPayload();
                                db.addRecord(new StoredRecord("BT", HexUtil.toHex(payload)));
                                break;
                            }
                        case NDEF_SIMPLE_MSG_TYPE_AAR:
                            {
                                byte[] payload = ((AarRecord) records.get(index)).getPayload();
                                db.addRecord(new StoredRecord("AAR", HexUtil.toHex(payload)));
                                break;
                            }
                        case NDEF_SIMPLE_MSG_MIME:
                            {
                                byte[] payload = ((MimeRecord) records.get(index)).getPayload();
                                String mainType = ((MimeRecord) records.get(index)).getMainType();
                                String subType = ((MimeRecord) records.get(index)).getSubType();
                                String text;
                                try {
                                    // UTF-8 is supported on every Java platform, so this catch
                                    // branch does not run in practice.
                                    text = new String(payload, "UTF-8");
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                    text = null;
                                }
                                // MIME rows are stored as text rather than hex. A slash goes only
                                // between main type and subtype, so "text", "plain" and payload
                                // "hi" give "text/plainhi".
                                String data = mainType + "/" + subType + text;
                                db.addRecord(new StoredRecord("MIME", data));
                                break;
                            }
                        case NDEF_SIMPLE_MSG_TYPE_WIFIHANDOVER:
                            {
                                byte[] payload = ((WifiHandoverRecord) records.get(index)).getPayload();
                                db.addRecord(new StoredRecord("WIFI", HexUtil.toHex(payload)));
                                break;
                            }
                        case NDEF_SIMPLE_MSG_TYPE_SP:
                            {
                                byte[] payload = ((SmartPoster) records.get(index)).getPayload();
                                db.addRecord(new StoredRecord("SP", HexUtil.toHex(payload)));
                                break;
                            }
                        case NDEF_SIMPLE_MSG_TYPE_GEOLOCATION:
                            {
                                byte[] payload = ((GeoLocationRecord) records.get(index)).getPayload();
                                db.addRecord(new StoredRecord("GEO", HexUtil.toHex(payload)));
                                break;
                            }
                        // Record types not listed here are not written, so they are gone after the
                        // next reload.
                        default:
                            break;
                    }
                }
            }
        }
        // Called only after the database has been rewritten.
        super.A();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle bundle) {
        // The view is inflated once and kept. Later calls return the same view, and initViews does
        // not run again.
        if (rootView == null) {
            rootView = inflater.inflate(com.telrovia.demo.R.layout.fragment_menu_edit_phonebook, group, false);
            initViews();
        }
        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Used only by request code 6.
        int addIndex = 0;
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
            case 4:
                // -1 is Activity.RESULT_OK. Cancelled or failed results leave the list unchanged.
                if (resultCode == -1) {
                    List serializableExtra = (List) intent.getSerializableExtra("data");
                    // An empty result leaves the list and the adapter untouched.
                    if (serializableExtra.size() > 0) {
                        for (int index = 0; index < serializableExtra.size(); index++) {
                            NdefRecordBase record = (NdefRecordBase) serializableExtra.get(index);
                            records.add(record);
                        }
                        // A new adapter is built over the same records list, so it shows the items
                        // just appended.
                        adapter = new RecordAdapter(activity, records);
                        listView.setAdapter(null);
                        listView.setAdapter(adapter);
                        adapter.refresh();
                    }
                }
                break;
            case 5:
                // The edited record comes back either changed or marked for deletion.
                if (resultCode == -1) {
                    NdefRecordBase serializableExtra = (NdefRecordBase) intent.getSerializableExtra("data");
                    String stringExtra = intent.getStringExtra("flag");
                    // The "flag" extra must be present, or equals throws on null. Only "delete"
                    // and "edit" change the list.
                    if (stringExtra.equals("delete")) {
                        // editPosition must still be a valid index into records. Removing shifts
                        // every later item down by one.
                        records.remove(editPosition);
                        listView.setAdapter(adapter);
                        adapter.refresh();
                    }
                    if (stringExtra.equals("edit")) {
                        records.set(editPosition, serializableExtra);
                        listView.setAdapter(adapter);
                        adapter.refresh();
                    }
                }
                break;
            case 6:
                if (resultCode == -1) {
                    List serializableExtra = (List) intent.getSerializableExtra("data");
                    // Unlike request 4, an empty result still rebuilds the adapter. Items are
                    // added through a raw List with no type check.
                    for (; addIndex < serializableExtra.size(); addIndex++) {
                        ((List) records).add(serializableExtra.get(addIndex));
                    }
                    adapter = new RecordAdapter(activity, records);
                    listView.setAdapter(adapter);
                    adapter.refresh();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        // findViewById returns null when the activity layout has no view with this id.
        pagerTabStrip = activity.findViewById(com.telrovia.demo.R.id.pager_tab_strip);
    }

    // Reloads the saved records from the database into the record list.
    @Override
    public void a(Bundle bundle) {
        super.a(bundle);
        if (records != null) {
            // Cleared first, so database rows replace the in-memory list instead of being appended
            // to it.
            records.clear();
        }
        List<StoredRecord> list = NFCApplication.getInstance().getDatabaseHelper().getRecords();
        if (list != null && list.size() > 0) {
            for (int index = 0; index < list.size(); index++) {
                switch (list.get(index).getType()) {
                    case "TEXT":
                        {
                            byte[] payload = HexUtil.fromHex(list.get(index).getData());
                            TextMessage textRecord = new TextMessage();
                            textRecord.setRecord(NdefTnf.wellknown, NdefRecord.RTD_TEXT, payload);
                            records.add(textRecord);
                            break;
                        }
                    case "PHONE":
                        {
                            byte[] payload = HexUtil.fromHex(list.get(index).getData());
                            PhoneRecord phoneRecord = new PhoneRecord();
                            // Phone, URI, SMS, mail and geo records are all rebuilt with the same
                            // well-known URI type. Only the stored type tag decides which class
                            // each one becomes.
                            phoneRecord.setRecord(NdefTnf.wellknown, NdefRecord.RTD_URI, payload);
                            records.add(phoneRecord);
                            break;
                        }
                    case "URI":
                        {
                            byte[] payload = HexUtil.fromHex(list.get(index).getData());
                            UriRecord uriRecord = new UriRecord();
                            uriRecord.setRecord(NdefTnf.wellknown, NdefRecord.RTD_URI, payload);
                            records.add(uriRecord);
                            break;
                        }
                    case "SMS":
                        {
                            byte[] payload = HexUtil.fromHex(list.get(index).getData());
                            SmsRecord smsRecord = new SmsRecord();
                            smsRecord.setRecord(NdefTnf.wellknown, NdefRecord.RTD_URI, payload);
                            records.add(smsRecord);
                            break;
                        }
                    case "MAIL":
                        {
                            byte[] payload = HexUtil.fromHex(list.get(index).getData());
                            MailRecord mailRecord = new MailRecord();
                            mailRecord.setRecord(NdefTnf.wellknown, NdefRecord.RTD_URI, payload);
                            records.add(mailRecord);
                            break;
                        }
                    case "GEO":
                        {
                            byte[] payload = HexUtil.fromHex(list.get(index).getData());
                            GeoLocationRecord geoRecord = new GeoLocationRecord();
                            geoRecord.setRecord(NdefTnf.wellknown, NdefRecord.RTD_URI, payload);
                            records.add(geoRecord);
                            break;
                        }
                    case "BT":
                        {
                            byte[] payload = HexUtil.fromHex(list.get(index).getData());
                            BluetoothHandoverRecord btRecord = new BluetoothHandoverRecord();
                            // Bluetooth and Wi-Fi handover records are rebuilt as media records
                            // whose type is the fixed MIME string given here.
                            btRecord.setRecord(NdefTnf.media, "application/vnd.bluetooth.ep.oob".getBytes(), payload);
                            records.add(btRecord);
                            break;
                        }
                    case "AAR":
                        {
                            byte[] payload = HexUtil.fromHex(list.get(index).getData());
                            AarRecord aarRecord = new AarRecord();
                            // Rebuilt as an external-type record with this fixed type name.
                            aarRecord.setRecord(NdefTnf.external, "android.com:pkg".getBytes(), payload);
                            records.add(aarRecord);
                            break;
                        }
                    case "MIME":
                        {
                            String data = list.get(index).getData();
                            // Splits after the third character, so "abcdef" gives type "abc" and
                            // payload "def". Data shorter than three characters makes substring
                            // throw.
                            String[] parts = {data.substring(0, 3), data.substring(3)};
                            byte[] typeBytes;
                            try {
                                typeBytes = parts[0].getBytes("UTF-8");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                                typeBytes = null;
                            }
                            byte[] payloadBytes;
                            try {
                                payloadBytes = parts[1].getBytes("UTF-8");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                                payloadBytes = null;
                            }
                            MimeRecord mimeRecord = new MimeRecord();
                            mimeRecord.setRecord(NdefTnf.media, typeBytes, payloadBytes);
                            records.add(mimeRecord);
                            break;
                        }
                    case "WIFI":
                        {
                            byte[] payload = HexUtil.fromHex(list.get(index).getData());
                            WifiHandoverRecord wifiRecord = new WifiHandoverRecord();
                            wifiRecord.setRecord(NdefTnf.media, "application/vnd.wfa.wsc".getBytes(), payload);
                            records.add(wifiRecord);
                            break;
                        }
                    case "VCARD":
                        {
                            byte[] payload = HexUtil.fromHex(list.get(index).getData());
                            VCardPayload vCardRecord = new VCardPayload();
                            // vCard and smart poster rows get only their payload back, with no TNF
                            // or type set here.
                            vCardRecord.setPayload(payload);
                            records.add(vCardRecord);
                            break;
                        }
                    case "SP":
                        {
                            byte[] payload = HexUtil.fromHex(list.get(index).getData());
                            SmartPoster smartPoster = new SmartPoster();
                            smartPoster.setPayload(payload);
                            records.add(smartPoster);
                            break;
                        }
                    // ALARM rows and any unrecognised tag are skipped, so they do not appear in
                    // the list.
                    case "ALARM":
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    public void onTagDiscovered(NfcTag nfcTag) {
        // Tags that arrive before the view exists are ignored.
        if (rootView != null) {
            handleTag(nfcTag);
        }
    }
}
