/*
 * Keeps an editable list of NDEF records for one message, shows each record as a typed row with
 * its own popup of actions, and shows the summed byte size of all rows. The list is reloaded from
 * the database's previous-records table in onCreate and written back to it in onDestroy, using one
 * tag string per record type and hex text for payloads, except MIME records, which are stored as
 * type text and payload text. Records enter the list from the add and backup screens through
 * onActivityResult, from .ndef files chosen in a folder picker, and from a discovered tag through
 * handleTag. They leave through export to a serialized file, through single or bulk saves to the
 * database, and through a write screen that receives the whole list as an intent extra. Every
 * RecordAdapter here is built over the same records list object, so changes go into that list and
 * are then shown by notifying or rebinding an adapter and recounting the bytes.
 */
package com.telrovia.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.ContactsContract.Intents;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View.OnClickListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu.OnDismissListener;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telrovia.NFC.NFCApplication;
import com.telrovia.NFC.NfcTag;
import com.telrovia.codec.HexUtil;
import com.telrovia.demo.BackupActivity;
import com.telrovia.demo.EditMessageActivity;
import com.telrovia.demo.R;
import com.telrovia.demo.SelectMessageTypeActivity;
import com.telrovia.demo.TopicActivity;
import com.telrovia.demo.ViewFolderActivity;
import com.telrovia.demo.WaitForNFCTapActivity;
import com.telrovia.ndef.AarRecord;
import com.telrovia.ndef.BluetoothHandoverRecord;
import com.telrovia.ndef.GeoLocationRecord;
import com.telrovia.ndef.MailRecord;
import com.telrovia.ndef.MimeRecord;
import com.telrovia.ndef.MultipleRecord;
import com.telrovia.ndef.NdefRecordBase;
import com.telrovia.ndef.NdefRecordParser;
import com.telrovia.ndef.NdefSimpleType;
import com.telrovia.ndef.NdefTnf;
import com.telrovia.ndef.PhoneRecord;
import com.telrovia.ndef.ProductRecord;
import com.telrovia.ndef.SmartPoster;
import com.telrovia.ndef.SmsRecord;
import com.telrovia.ndef.TextMessage;
import com.telrovia.ndef.UriRecord;
import com.telrovia.ndef.VCardContact;
import com.telrovia.ndef.VCardParser;
import com.telrovia.ndef.VCardPayload;
import com.telrovia.ndef.WifiHandoverRecord;
import com.telrovia.util.FileNameUtil;
import com.telrovia.util.StoredNdefRecord;
import com.telrovia.util.NfcDatabaseHelper;
import com.telrovia.util.TagAccessCommand;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Shows the working list of NDEF records and lets the user add, import, export, save, clear and
 * write them to a tag. The one records list is handed by reference to every RecordAdapter built
 * here, so changes to it show after the adapter is notified.
 *
 * This fragment lists the records of one NDEF message, one row per record. Tapping a row opens a
 * popup with actions for that record type.
 */
public class MessageListFragment extends Fragment {

    /**
     * One item of the file picker: the name of a file or folder in the current folder plus the
     * drawable shown beside it; the made-up "Up" entry that scanFolder puts first below the
     * starting level uses the same type.
     */
    private class FileEntry {
        public String fileName;
        /**
         * Drawable resource drawn to the left of the name in the picker row; scanFolder gives
         * every entry the file icon first and swaps in the folder icon for directories, and the Up
         * entry gets the back arrow.
         */
        public int iconRes;

        public FileEntry(String fileName, Integer iconRes) {
            this.fileName = fileName;
            this.iconRes = iconRes;
        }

        /**
         * ArrayAdapter shows each item's toString() in the text view, so returning the bare name
         * makes the picker rows show names only, with the icon added in getView.
         */
        @Override
        public String toString() {
            return fileName;
        }
    }
	/**
	 * Static, so one flag is shared by every instance of this fragment; handleTag does nothing
	 * while it is false and sets it back to false after handling one tag, so each time it is set
	 * allows one tag to fill the list.
	 */
	static boolean handleNextTag = false;
    /**
     * Inflated on the first onCreateView call and kept, so later calls return the same view and
     * initViews, with its listeners and first adapter, runs once per fragment instance.
     */
    private View rootView = null;
    private RecordAdapter adapter;
    private Activity activity;
    /**
     * The working message, in display and write order. The field is never reassigned, so the
     * adapters, the export, the write intent, the bulk save and onDestroy all read this one list
     * object; changes must go into it, not into a new list.
     */
    private List<NdefRecordBase> records = new ArrayList<NdefRecordBase>();
    /**
     * True while the picker lists its starting folder; when false, scanFolder puts an Up entry at
     * the top of the list. Set false on entering a folder and true again when folderStack empties.
     */
    private Boolean atRootFolder = true;
    private RelativeLayout headerLayout;
    private TextView emptyView;
    /**
     * Names of the folders entered in the picker, most recent last; choosing Up removes the last
     * name and trims that name off the end of currentFolder's path.
     */
    ArrayList<String> folderStack = new ArrayList<String>();
    /**
     * Row index of the record handed to EditMessageActivity; when the request code 5 result
     * arrives, the record at this index is replaced or removed, so it has to still point at that
     * record then.
     */
    private int editPosition;

    private RelativeLayout contentLayout;
    /**
     * Written by the global layout listener set up in initViews on every layout pass and read in
     * onResume to decide whether to bring the soft keyboard back.
     */
    private boolean keyboardVisible;
    /**
     * Folder the picker lists; it starts at the external storage root and moves down when a folder
     * is chosen and back up when Up is chosen.
     */
    private File currentFolder = new File(Environment.getExternalStorageDirectory() + "" );
    private String selectedFileName;
    private TextView totalBytesView;
    /**
     * Action handed to WaitForNFCTapActivity in the WAIT_FOR_TAP_ACTION extra; it is set to
     * WRITE_NDEF_FILE just before the write screen starts.
     */
    private TagAccessCommand.Action pendingNfcAction;

    /**
     * Text put in the empty-list view when handleTag gets a tag whose current file index is -1, so
     * the blank list reads as a failed read.
     */
    private String errorMessage = "Read error / Tag type not support \n Please tap again to ensure !";
    /**
     * Current picker items, in the same order as the dialog's list so onClick's which argument
     * indexes straight into it; rebuilt by scanFolder and set to null before each re-scan when
     * moving between folders.
     */
    private FileEntry[] entries;
    private boolean pendingReload = false;
    private ImageButton actionButton;
    private ListView listView;
	/**
	 * View the row popups are anchored to: the pager tab strip of the host activity, looked up in
	 * onAttach and again in onActivityCreated.
	 */
	private View anchorView;
    private List<Map<String, String>> listData = new ArrayList<>();
    private SparseBooleanArray checkedPositions = new SparseBooleanArray();
    private String tag = getClass().getName();

    // Makes the popup menu show its item icons through its hidden helper.
    public static void forceShowPopupIcon(PopupMenu pm) {

        // Walks the fields declared by the popup's own class, looking for the one named mPopup,
        // and calls setForceShowIcon(true) on the helper object it holds; getDeclaredFields lists
        // only fields declared on that class itself, not inherited ones.
        try {

            Field[] fields = pm.getClass().getDeclaredFields();

            for (Field field : fields) {

                if ("mPopup".equals(field.getName())) {

                    // The field is private, so access checks are turned off before its value is
                    // read.
                    field.setAccessible(true);
                    Object menuPopupHelper = field.get(pm);
                    Class<?> cls = Class.forName(menuPopupHelper.getClass().getName());
                    // The method is looked up by name on the helper's runtime class with a single
                    // boolean parameter, so any helper class that has a public
                    // setForceShowIcon(boolean) is handled the same way.
                    Method setForceIcons = cls.getMethod("setForceShowIcon", new Class[] { boolean.class });
                    setForceIcons.invoke(menuPopupHelper, true);

                    break;

                }

            }

        } catch (Throwable e) {
            // Any failure, such as a missing field or method or a null helper, is printed and
            // ignored; the popup is then shown as usual, without forced icons.
            e.printStackTrace();
        }

    }

    // Saves the current record list to the database.
    @Override
    public void onDestroy() {
        // Replaces the previous-records table with the current list: the old rows are cleared
        // first, then one row per record is inserted in list order, so onCreate reloads them in
        // the same order. An empty list leaves the table empty.
        if (records != null && records.size() >= 0) {
            NfcDatabaseHelper db = NFCApplication.getInstance().getCache();
            db.clearPreviousNdefRecords();
            if (records.size() > 0) {
                for (int index = 0; index < records.size(); index++) {
                    // The record type decides both the cast and the tag string stored with the
                    // row; onCreate switches on the same strings, so a URI record stored as "URI"
                    // comes back as a UriRecord. A new type needs a matching case in both places.
                    NdefSimpleType type = records.get(index).getType();
                    switch (type) {
                        case NDEF_SIMPLE_MSG_TYPE_TEXT:
                            {
                                // Payload bytes are stored as hex text, and onCreate turns them
                                // back into bytes with HexUtil.fromHex before parsing.
                                byte[] payload = ((TextMessage) records.get(index)).getPayload();
                                db.insertPreviousNdefRecord(new StoredNdefRecord("TEXT", HexUtil.toHex(payload)));
                                break;
                            }
                        case NDEF_SIMPLE_MSG_TYPE_PHONE:
                            {
                                byte[] payload = ((PhoneRecord) records.get(index)).getPayload();
                                db.insertPreviousNdefRecord(new StoredNdefRecord("PHONE", HexUtil.toHex(payload)));
                                break;
                            }
                        case NDEF_SIMPLE_MSG_TYPE_URI:
                            {
                                byte[] payload = ((UriRecord) records.get(index)).getPayload();
                                db.insertPreviousNdefRecord(new StoredNdefRecord("URI", HexUtil.toHex(payload)));
                                break;
                            }
                        case NDEF_SIMPLE_MSG_TYPE_MAIL:
                            {
                                byte[] payload = ((MailRecord) records.get(index)).getPayload();
                                db.insertPreviousNdefRecord(new StoredNdefRecord("MAIL", HexUtil.toHex(payload)));
                                break;
                            }
                        case NDEF_SIMPLE_MSG_TYPE_SMS:
                            {
                                byte[] payload = ((SmsRecord) records.get(index)).getPayload();
                                db.insertPreviousNdefRecord(new StoredNdefRecord("SMS", HexUtil.toHex(payload)));
                                break;
                            }
                        case NDEF_SIMPLE_MSG_TYPE_VCARD:
                            {
                                byte[] payload = ((VCardPayload) records.get(index)).getPayload();
                                db.insertPreviousNdefRecord(new StoredNdefRecord("VCARD", HexUtil.toHex(payload)));
                                break;
                            }
                        case NDEF_SIMPLE_MSG_TYPE_BTHANDOVER:
                            {
                                byte[] payload = ((BluetoothHandoverRecord) records.get(index)).getPayload();
                                db.insertPreviousNdefRecord(new StoredNdefRecord("BT", HexUtil.toHex(payload)));
                                break;
                            }
                        case NDEF_SIMPLE_MSG_TYPE_AAR:
                            {
                                byte[] payload = ((AarRecord) records.get(index)).getPayload();
                                db.insertPreviousNdefRecord(new StoredNdefRecord("AAR", HexUtil.toHex(payload)));
                                break;
                            }
                        case NDEF_SIMPLE_MSG_MIME:
                            {
                                byte[] payload = ((MimeRecord) records.get(index)).getPayload();
                                String mainType = ((MimeRecord) records.get(index)).getMainType();
                                String subType = ((MimeRecord) records.get(index)).getSubType();
                                String text;
                                try {
                                    text = new String(payload, "UTF-8");
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                    text = null;
                                }
                                // MIME rows are stored as text rather than hex. A line break marks
                                // where the payload starts, so "text", "plain" and payload "hi"
                                // give "text/plain\nhi".
                                String data = mainType + "/" + subType + "\n" + text;
                                db.insertPreviousNdefRecord(new StoredNdefRecord("MIME", data));
                                break;
                            }
                        case NDEF_SIMPLE_MSG_TYPE_WIFIHANDOVER:
                            {
                                byte[] payload = ((WifiHandoverRecord) records.get(index)).getPayload();
                                db.insertPreviousNdefRecord(new StoredNdefRecord("WIFI", HexUtil.toHex(payload)));
                                break;
                            }
                        case NDEF_SIMPLE_MSG_TYPE_SP:
                            {
                                byte[] payload = ((SmartPoster) records.get(index)).getPayload();
                                db.insertPreviousNdefRecord(new StoredNdefRecord("SP", HexUtil.toHex(payload)));
                                break;
                            }
                        case NDEF_SIMPLE_MSG_TYPE_GEOLOCATION:
                            {
                                byte[] payload = ((GeoLocationRecord) records.get(index)).getPayload();
                                db.insertPreviousNdefRecord(new StoredNdefRecord("GEO", HexUtil.toHex(payload)));
                                break;
                            }
                        // Types without a case here, such as product, alarm, task, empty or
                        // multiple, are not stored and so are missing after the fragment is
                        // created again.
                        default:
                            break;
                    }
                }
            }
        }
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle bundle) {
        // Only the first call inflates and wires the views; later calls return the same rootView,
        // so the listeners and adapter set in initViews stay as they are.
        if (rootView == null) {
            rootView = inflater.inflate(com.telrovia.demo.R.layout.fragment_menu_edit_phonebook, group, false);
            initViews();
        }
        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        int addIndex = 0;
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
            // Result of SelectMessageTypeActivity, which the add-record menu item starts with
            // request code 4; its data extra holds a list of new records.
            case 4:
                // Cancelled or failed results leave the list unchanged.
                if (resultCode == Activity.RESULT_OK) {
                    List addedRecords = (List) intent.getSerializableExtra("data");
                    // New records go to the end of the list in the order received, so two records
                    // added to a list of three become rows 4 and 5. An empty returned list changes
                    // nothing and skips the rebind.
                    if (addedRecords.size() > 0) {
                        for (int index = 0; index < addedRecords.size(); index++) {
                            NdefRecordBase record = (NdefRecordBase) addedRecords.get(index);
                            records.add(record);
                        }
                        // A new adapter over the same list is attached and the byte total
                        // recounted; setAdapter(null) detaches the old adapter before the new one
                        // is set.
                        adapter = new RecordAdapter(activity, records);
                        listView.setAdapter(null);
                        listView.setAdapter(adapter);
                        adapter.updateTotalBytes();
                    }
                }
                break;
            // Result of EditMessageActivity, which a row's edit item starts with request code 5
            // after setting editPosition to that row's index.
            case 5:
                // The edited record comes back either changed or marked for deletion.
                if (resultCode == Activity.RESULT_OK) {
                    NdefRecordBase editedRecord = (NdefRecordBase) intent.getSerializableExtra("data");
                    String flag = intent.getStringExtra("flag");
                    // The flag extra chooses the change: "delete" drops the record at editPosition
                    // and "edit" puts the returned record there. Any other flag value changes
                    // nothing.
                    if (flag.equals("delete")) {
                        records.remove(editPosition);
                        // The existing adapter already wraps the same list, so rebinding it and
                        // recounting is enough to show the change.
                        listView.setAdapter(adapter);
                        adapter.updateTotalBytes();
                    }
                    if (flag.equals("edit")) {
                        records.set(editPosition, editedRecord);
                        listView.setAdapter(adapter);
                        adapter.updateTotalBytes();
                    }
                }
                break;
            // Result of BackupActivity, which the backup menu item starts with request code 6.
            // Like code 4 it appends the returned records to the end of the list, but it rebuilds
            // the adapter even when no records came back.
            case 6:
                if (resultCode == Activity.RESULT_OK) {
                    List addedRecords = (List) intent.getSerializableExtra("data");
                    for (; addIndex < addedRecords.size(); addIndex++) {
                        ((List) records).add(addedRecords.get(addIndex));
                    }
                    adapter = new RecordAdapter(activity, records);
                    listView.setAdapter(adapter);
                    adapter.updateTotalBytes();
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
        // The activity is kept for the adapters, dialogs and intents built later; the tab strip
        // found here is where the row popups are anchored.
        anchorView = activity.findViewById(com.telrovia.demo.R.id.pager_tab_strip);
    }

    // Reloads the saved records from the database into the record list.
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Starts from an empty list, so the table's rows become the whole working list rather than
        // being added to what the list held before.
        if (records != null) {
            records.clear();
        }
        // Rows come back in the order onDestroy inserted them, and each row's type string picks
        // the record class and how its content is decoded.
        List<StoredNdefRecord> list = NFCApplication.getInstance().getCache().getPreviousNdefRecords();
        if (list != null && list.size() > 0) {
            for (int index = 0; index < list.size(); index++) {
                switch (list.get(index).getType()) {
                    case "TEXT":
                        {
                            byte[] payload = HexUtil.fromHex(list.get(index).getContent());
                            TextMessage textRecord = new TextMessage();
                            // Restored records are rebuilt by parsing the stored payload with the
                            // TNF and type they would have on a tag: well-known text here, and
                            // well-known URI for phone, URI, SMS, mail and geo rows.
                            textRecord.parse(NdefTnf.wellknown, NdefRecord.RTD_TEXT, payload);
                            records.add(textRecord);
                            break;
                        }
                    case "PHONE":
                        {
                            byte[] payload = HexUtil.fromHex(list.get(index).getContent());
                            PhoneRecord phoneRecord = new PhoneRecord();
                            phoneRecord.parse(NdefTnf.wellknown, NdefRecord.RTD_URI, payload);
                            records.add(phoneRecord);
                            break;
                        }
                    case "URI":
                        {
                            byte[] payload = HexUtil.fromHex(list.get(index).getContent());
                            UriRecord uriRecord = new UriRecord();
                            uriRecord.parse(NdefTnf.wellknown, NdefRecord.RTD_URI, payload);
                            records.add(uriRecord);
                            break;
                        }
                    case "SMS":
                        {
                            byte[] payload = HexUtil.fromHex(list.get(index).getContent());
                            SmsRecord smsRecord = new SmsRecord();
                            smsRecord.parse(NdefTnf.wellknown, NdefRecord.RTD_URI, payload);
                            records.add(smsRecord);
                            break;
                        }
                    case "MAIL":
                        {
                            byte[] payload = HexUtil.fromHex(list.get(index).getContent());
                            MailRecord mailRecord = new MailRecord();
                            mailRecord.parse(NdefTnf.wellknown, NdefRecord.RTD_URI, payload);
                            records.add(mailRecord);
                            break;
                        }
                    case "GEO":
                        {
                            byte[] payload = HexUtil.fromHex(list.get(index).getContent());
                            GeoLocationRecord geoRecord = new GeoLocationRecord();
                            geoRecord.parse(NdefTnf.wellknown, NdefRecord.RTD_URI, payload);
                            records.add(geoRecord);
                            break;
                        }
                    case "BT":
                        {
                            byte[] payload = HexUtil.fromHex(list.get(index).getContent());
                            BluetoothHandoverRecord btRecord = new BluetoothHandoverRecord();
                            // Bluetooth and Wi-Fi handover rows are parsed as media records with
                            // their MIME type, and the AAR row as an external record with the
                            // android.com:pkg type.
                            btRecord.parse(NdefTnf.media, "application/vnd.bluetooth.ep.oob".getBytes(), payload);
                            records.add(btRecord);
                            break;
                        }
                    case "AAR":
                        {
                            byte[] payload = HexUtil.fromHex(list.get(index).getContent());
                            AarRecord aarRecord = new AarRecord();
                            aarRecord.parse(NdefTnf.external, "android.com:pkg".getBytes(), payload);
                            records.add(aarRecord);
                            break;
                        }
                    case "MIME":
                        {
                            String data = list.get(index).getContent();
                            // Splits at the first line break, so "text/plain\nhi" gives type
                            // "text/plain" and payload "hi".
                            String[] parts = data.split("\n", 2);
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
                            // The text before the line break goes in as the media type, for
                            // example "text/plain", and the text after it as the payload bytes.
                            mimeRecord.parse(NdefTnf.media, typeBytes, payloadBytes);
                            records.add(mimeRecord);
                            break;
                        }
                    case "WIFI":
                        {
                            byte[] payload = HexUtil.fromHex(list.get(index).getContent());
                            WifiHandoverRecord wifiRecord = new WifiHandoverRecord();
                            wifiRecord.parse(NdefTnf.media, "application/vnd.wfa.wsc".getBytes(), payload);
                            records.add(wifiRecord);
                            break;
                        }
                    case "VCARD":
                        {
                            byte[] payload = HexUtil.fromHex(list.get(index).getContent());
                            VCardPayload vCardRecord = new VCardPayload();
                            // vCard and smart poster rows are not parsed; the stored bytes are set
                            // directly as the new record's payload.
                            vCardRecord.setPayload(payload);
                            records.add(vCardRecord);
                            break;
                        }
                    case "SP":
                        {
                            byte[] payload = HexUtil.fromHex(list.get(index).getContent());
                            SmartPoster smartPoster = new SmartPoster();
                            smartPoster.setPayload(payload);
                            records.add(smartPoster);
                            break;
                        }
                    // Alarm rows and any type string without a case are skipped, so they are not
                    // in the list after a reload.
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
        // Adds this screen's items from the fragment_menu_edit_phonebook menu resource;
        // onOptionsItemSelected handles their clicks.
        inflater.inflate(R.menu.fragment_menu_edit_phonebook, menu);
    }

    public void onTagDiscovered(NfcTag nfcTag) {
        // A tag that arrives before onCreateView has built the views is ignored, because handleTag
        // writes to the list view, the header and the empty view.
        if (rootView != null) {
            handleTag(nfcTag);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        AlertDialog.Builder dialogBuilder;
        AlertDialog alertDialog;

        // Handle item selection
        switch (item.getItemId()) {
            // Opens the record type chooser; the records made there come back in onActivityResult
            // under request code 4.
            case R.id.menuphonebook_add_record:
                intent = new Intent(getActivity(), SelectMessageTypeActivity.class);
                startActivityForResult(intent,4);
                return true;
            case R.id.menuphonebook_import_all:
                // When isReady() returns true, import is refused with a toast; only when it
                // returns false does the file picker open. The folder view and export items use
                // the same check.
                if(NFCApplication.getInstance().isReady() == true) {
                    Toast.makeText(getContext(), "Only support Pro version !", Toast.LENGTH_LONG).show();
                } else {
                    showFilePicker();
                }
                return true;
            case R.id.open_folder:
                if(NFCApplication.getInstance().isReady() == true) {
                    Toast.makeText(getContext(), "Only support Pro version !", Toast.LENGTH_LONG).show();
                } else {
                    intent = new Intent(getContext(), ViewFolderActivity.class);
                    startActivity(intent);
                }
                return true;
            case R.id.question:
                // The TEXTID extra tells TopicActivity which string resource to show, here the
                // help text for this record page.
                Intent detailIntent = new Intent(getContext(), TopicActivity.class);
                detailIntent.putExtra("TEXTID",R.string.ndef_record_page);
                startActivity(detailIntent);
                return true;
            case R.id.type_not_support_question:
                Toast.makeText(getContext(), "type not support",Toast.LENGTH_SHORT).show();
                return true;
            case R.id.close_program:
                // finish your activity here
                getActivity().finish();
                return true;

            // Clearing an empty list does nothing; otherwise a confirmation that cannot be
            // cancelled by tapping outside is shown first.
            case R.id.menuphonebook_clear_list:
                if(records.size() == 0){
                    return true;
                } else {
                    dialogBuilder = new AlertDialog.Builder(activity);
                    dialogBuilder.setCancelable(false).setTitle("Confirm clear records ?")
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The list is cleared in place, so notifying the current
                                    // adapter is enough; the total is set straight to zero bytes
                                    // instead of being recounted.
                                    records.clear();
                                    adapter.notifyDataSetChanged();
                                    totalBytesView.setText(" (0 bytes)");
                                    dialog.cancel();
                                }
                            }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    alertDialog = dialogBuilder.create();
                    alertDialog.show();
                }
                break;
            case R.id.menuphonebook_export_all:
                if(NFCApplication.getInstance().isReady() == true) {
                    Toast.makeText(getContext(), "Only support Pro version !", Toast.LENGTH_LONG).show();
                    return true;
                }
                // Export needs at least one record; the isReady check above comes first.
                if(records == null || records.size() <= 0) {
                    Toast.makeText(getContext(), "No record to export !", Toast.LENGTH_SHORT).show();
                    return true;
                }
                // Each export gets a newly generated base name with the .ndef extension, which is
                // the extension the import picker accepts.
                String baseName = FileNameUtil.generateFileBaseName();
                String fileName = baseName + ".ndef";
                // The full path is shown in the confirmation so the user sees where the file goes;
                // the file sits in a subfolder directly under the external storage root.
                final String exportPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/NFC eSuper/" + fileName;

                dialogBuilder = new AlertDialog.Builder(activity);
                dialogBuilder.setCancelable(true).setTitle("Confirm export all to file ?")
                        .setMessage("File path: " + exportPath)
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        }).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        File fileToSave = new File(exportPath);
                        FileOutputStream os;
                        ObjectOutputStream oos;
                        try {
                            // The subfolder is made on the first export.
                            fileToSave.getParentFile().mkdirs();
                            os = new FileOutputStream(fileToSave);
                            oos= new ObjectOutputStream(os);
                            // The whole list is written as one serialized object; import reads it
                            // back as an ArrayList and checks every class name in it with
                            // isImportableClass. Any failure is printed and the success toast is
                            // not shown.
                            oos.writeObject(records);
                            os.close();
                            Toast.makeText(getContext(), "File exported successfully", Toast.LENGTH_SHORT).show();
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        dialog.cancel();
                    }
                });
                alertDialog = dialogBuilder.create();
                alertDialog.show();
                break;
            // Bulk save copies the records into the saved-records store through insertNdefRecord,
            // not the previous-records calls used by onDestroy and onCreate; nothing is cleared
            // before the inserts.
            case R.id.menuphonebook_save_all:
                if(records.size() == 0){
                    return true;
                } else {
                    dialogBuilder = new AlertDialog.Builder(activity);
                    dialogBuilder.setCancelable(false).setTitle("Confirm save all records ?")
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Runs over the list as it stands when Yes is tapped; an empty
                                    // list cannot reach here because the menu item returns early
                                    // for it.
                                    for(int i=0;i<records.size();i++) {
                                        NfcDatabaseHelper cache = NFCApplication.getInstance().getCache();
                                        NdefSimpleType type = records.get(i).getType();
                                        byte[] payload;
                                        // Each type is stored as its tag string plus hex payload,
                                        // the same strings the rows' save items use; types without
                                        // a case are skipped and not counted in any way.
                                        switch (type) {
                                            case NDEF_SIMPLE_MSG_TYPE_TEXT:
                                                payload = ((TextMessage) records.get(i)).getPayload();
                                                cache.insertNdefRecord(new StoredNdefRecord("TEXT",HexUtil.toHex(payload)));
                                                break;
                                            case NDEF_SIMPLE_MSG_TYPE_URI:
                                                payload = ((UriRecord) records.get(i)).getPayload();
                                                cache.insertNdefRecord(new StoredNdefRecord("URI",HexUtil.toHex(payload)));
                                                break;
                                            case NDEF_SIMPLE_MSG_TYPE_PHONE:
                                                payload = ((PhoneRecord) records.get(i)).getPayload();
                                                cache.insertNdefRecord(new StoredNdefRecord("PHONE",HexUtil.toHex(payload)));
                                                break;
                                            case NDEF_SIMPLE_MSG_TYPE_SMS:
                                                payload = ((SmsRecord) records.get(i)).getPayload();
                                                cache.insertNdefRecord(new StoredNdefRecord("SMS",HexUtil.toHex(payload)));
                                                break;
                                            case NDEF_SIMPLE_MSG_TYPE_MAIL:
                                                payload = ((MailRecord) records.get(i)).getPayload();
                                                cache.insertNdefRecord(new StoredNdefRecord("MAIL",HexUtil.toHex(payload)));
                                                break;
                                            case NDEF_SIMPLE_MSG_TYPE_VCARD:
                                                payload = ((VCardPayload) records.get(i)).getPayload();
                                                cache.insertNdefRecord(new StoredNdefRecord("VCARD",HexUtil.toHex(payload)));
                                                break;
                                            case NDEF_SIMPLE_MSG_TYPE_SP:
                                                payload = ((SmartPoster) records.get(i)).getPayload();
                                                cache.insertNdefRecord(new StoredNdefRecord("SP",HexUtil.toHex(payload)));
                                                break;
                                            case NDEF_SIMPLE_MSG_MIME:
                                                payload = ((MimeRecord) records.get(i)).getPayload();

                                                // MIME rows hold text, not hex: type, "/", subtype,
                                                // a line break, then the payload read as UTF-8. For
                                                // example "text" + "/" + "plain" + "hi" gives
                                                // "text/plain\nhi".
                                                String mainType = ((MimeRecord) records.get(i)).getMainType();
                                                String subType = ((MimeRecord) records.get(i)).getSubType();
                                                String dataStr = null;
                                                try {
                                                    dataStr = new String(payload, "UTF-8");
                                                } catch (UnsupportedEncodingException e) {
                                                    e.printStackTrace();
                                                }
                                                String concat = mainType +"/"+ subType + "\n" + dataStr;
                                                cache.insertNdefRecord(new StoredNdefRecord("MIME",concat));
                                                break;
                                            case NDEF_SIMPLE_MSG_TYPE_GEOLOCATION:
                                                payload = ((GeoLocationRecord) records.get(i)).getPayload();
                                                cache.insertNdefRecord(new StoredNdefRecord("GEO",HexUtil.toHex(payload)));
                                                break;
                                            case NDEF_SIMPLE_MSG_TYPE_AAR:
                                                payload = ((AarRecord) records.get(i)).getPayload();
                                                cache.insertNdefRecord(new StoredNdefRecord("AAR",HexUtil.toHex(payload)));
                                                break;
                                            case NDEF_SIMPLE_MSG_TYPE_BTHANDOVER:
                                                payload = ((BluetoothHandoverRecord) records.get(i)).getPayload();
                                                cache.insertNdefRecord(new StoredNdefRecord("BT",HexUtil.toHex(payload)));
                                                break;
                                            case NDEF_SIMPLE_MSG_TYPE_WIFIHANDOVER:
                                                payload = ((WifiHandoverRecord) records.get(i)).getPayload();
                                                cache.insertNdefRecord(new StoredNdefRecord("WIFI",HexUtil.toHex(payload)));
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                    Toast.makeText(getContext(), "All records saved", Toast.LENGTH_SHORT).show();
                                    dialog.cancel();
                                }
                            }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    alertDialog = dialogBuilder.create();
                    alertDialog.show();
                }
                break;
            // BackupActivity returns the chosen records under request code 6, and onActivityResult
            // appends them.
            case R.id.menuphonebook_open_backup:
                intent = new Intent(getActivity(), BackupActivity.class);
                startActivityForResult(intent,6);
                return true;
            default:
                break;
        }
        // Every item, handled or not, reports the selection as consumed, so no other handler sees
        // it.
        return true;
    }


    public void showFilePicker() {
        // Rescans currentFolder each time, so the dialog shows files made since the last visit. If
        // the scan finds nothing, the method returns without a dialog; below the starting level
        // the Up entry keeps the count at one or more.
        scanFolder();
        if ((entries != null) && (entries.length > 0)) {
            ArrayAdapter<FileEntry> fileAdapter = new ArrayAdapter<FileEntry>(
                    getActivity(),
                    android.R.layout.simple_list_item_1,
                    android.R.id.text1,
                    entries
            ) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View cv =  super.getView(position, convertView, parent);
                    TextView tv = (TextView) cv.findViewById(android.R.id.text1);
                    tv.setCompoundDrawablesWithIntrinsicBounds(entries[position].iconRes, 0, 0, 0);
                    // Icon padding of 3dp turned into pixels and rounded by adding 0.5 before the
                    // cast; at density 2.0 that is 3 × 2 + 0.5 = 6.5, cast to 6 pixels.
                    tv.setCompoundDrawablePadding((int) ((3 * MessageListFragment.this.getResources().getDisplayMetrics().density) + 0.5f));
                    return cv;
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Select file");
            builder.setAdapter(fileAdapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // which is the tapped row, and entries is in the dialog's order, so this names
                    // the chosen item; the name is joined to the current folder path with a slash.
                    selectedFileName = entries[which].fileName;

                    File selectedFile = new File(currentFolder + "/" + selectedFileName);
                    // A folder is entered: its name is pushed on folderStack, currentFolder moves
                    // into it, and the picker opens again on its contents.
                    if (selectedFile.isDirectory() == true) {
                        atRootFolder = false;
                        folderStack.add(selectedFileName);
                        entries = null;
                        currentFolder = new File(selectedFile + "");
                        showFilePicker();
                    } else {
                        // The Up row is recognised by its name, in any letter case, and only when
                        // no real item of that name exists in the folder; a real folder named Up
                        // is entered by the branch above, and a real file named Up goes on to the
                        // import path.
                        if (selectedFileName.equalsIgnoreCase("Up") && !selectedFile.exists()) {
                            String folderName = folderStack.remove(folderStack.size() - 1);
                            // Cuts currentFolder's path at the last place the removed name
                            // appears, so a path ending in /a/b with b removed becomes the same
                            // path ending in /a/, and the picker opens again there.
                            currentFolder = new File(currentFolder.toString().substring(0,
                                    currentFolder.toString().lastIndexOf(folderName)));
                            entries = null;
                            // An empty stack means the picker is back at its starting folder, so
                            // the Up entry is no longer added.
                            if (folderStack.isEmpty()) {
                                atRootFolder = true;
                            }
                            showFilePicker();
                        } else {
                            String selectedPath = selectedFile.getAbsolutePath().toString();
                            if (selectedPath.length() <= 0) {
                                return;
                            } else {
                                String fileName = selectedFile.getName();
                                // The extension is the text after the last dot and is compared
                                // case-sensitively: backup.ndef passes and backup.NDEF does not. A
                                // name with no dot has lastIndexOf -1, so the whole name is
                                // compared.
                                String extension = fileName.substring(fileName.lastIndexOf(".") + 1);
                                if(extension.equals("ndef")) {
                                    FileInputStream is;
                                    ObjectInputStream ois;
                                    List<NdefRecordBase> importedRecords;
                                    try {
                                        is = new FileInputStream(selectedPath);
                                        // The stream checks each class name in the file with
                                        // isImportableClass before loading the class, so a file
                                        // naming any other class fails with InvalidClassException
                                        // and nothing is added.
                                        ois = new ObjectInputStream(is) {
                                            @Override
                                            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                                                if (!isImportableClass(desc.getName())) {
                                                    throw new InvalidClassException(desc.getName(), "Unexpected class in record file");
                                                }
                                                return super.resolveClass(desc);
                                            }
                                        };
                                        // The file must hold a list, as the export item writes;
                                        // any other object type makes the cast fail, which the
                                        // catch below prints.
                                        importedRecords = (ArrayList<NdefRecordBase>) ois.readObject();
                                        is.close();
                                        // Imported records go after the existing ones in file
                                        // order; a null or empty list adds nothing, but the list
                                        // is still rebound and the toast shown.
                                        if (importedRecords != null && importedRecords.size() > 0) {
                                            for (int i=0; i< importedRecords.size(); i++) {
                                                records.add(importedRecords.get(i));
                                            }
                                        }
                                        adapter = new RecordAdapter(activity, records);
                                        listView.setAdapter(null);
                                        listView.setAdapter(adapter);
                                        adapter.updateTotalBytes();
                                        Toast.makeText(getContext(), "File imported successfully", Toast.LENGTH_SHORT).show();
                                    } catch (FileNotFoundException e) {
                                        // A file that cannot be opened or read is printed; the
                                        // list stays as it was and no toast is shown.
                                        e.printStackTrace();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    Toast.makeText(getContext(), "File format not match !", Toast.LENGTH_SHORT).show();
                                }

                            }
                        }
                    }
                }
            });

            builder.show();
        }
    }

    /**
     * Decides whether a class named inside an import file may be loaded: classes under
     * com.telrovia., ArrayList, Enum, String, Number, the eight boxed primitive types, arrays of
     * any of these, and arrays of primitives.
     */
    private static boolean isImportableClass(String name) {
        String element = name;
        boolean isArray = false;
        // Strips every leading [ so nested arrays are judged by their element type, for example
        // [[B becomes B.
        while (element.startsWith("[")) {
            element = element.substring(1);
            isArray = true;
        }
        if (isArray) {
            if (element.length() == 1) {
                return true;
            }
            // Object array names are wrapped as L...; and are unwrapped here, so
            // [Ljava.lang.String; gives java.lang.String.
            if (element.startsWith("L") && element.endsWith(";")) {
                element = element.substring(1, element.length() - 1);
            }
        }
        // Names must match exactly, apart from the package prefix test, so java.util.HashMap or
        // java.util.LinkedList is refused while any class under com.telrovia. passes.
        return element.startsWith("com.telrovia.")
                || element.equals("java.util.ArrayList")
                || element.equals("java.lang.Enum")
                || element.equals("java.lang.String")
                || element.equals("java.lang.Number")
                || element.equals("java.lang.Boolean")
                || element.equals("java.lang.Character")
                || element.equals("java.lang.Byte")
                || element.equals("java.lang.Short")
                || element.equals("java.lang.Integer")
                || element.equals("java.lang.Long")
                || element.equals("java.lang.Float")
                || element.equals("java.lang.Double");
    }

    public void scanFolder() {
        try {
            // Creates the folder if it is missing; a SecurityException is ignored and the exists()
            // test below decides whether anything is listed.
            currentFolder.mkdirs();
        }
        catch(SecurityException e) { }

        if (currentFolder.exists() == true) {
            FilenameFilter filter = new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    File sel = new File(dir, filename);
                    // Hidden entries are left out; the rest are files or folders.
                    return ((sel.isFile() || sel.isDirectory()) && !sel.isHidden());
                }
            };

            String[] fileNames = currentFolder.list(filter);
            // A folder that cannot be listed, e.g. without storage permission, counts as empty.
            if (fileNames == null) {
                fileNames = new String[0];
            }
            entries = new FileEntry[fileNames.length];
            for (int i = 0; i < fileNames.length; i++) {
                // Each entry first gets the file icon, and folders get the folder icon instead.
                // list() gives names in no set order, so the picker's order is the file system's.
                entries[i] = new FileEntry(fileNames[i], R.drawable.ic_inbox_grey_600_24dp);

                File sel = new File(currentFolder, fileNames[i]);
                if (sel.isDirectory()) {
                    entries[i].iconRes = R.drawable.ic_folder_open_grey_600_24dp;
                }
            }

            // Below the starting folder the entries move down by one and the Up entry is put at
            // index 0, so files a and b become Up, a, b.
            if (!atRootFolder) {
                FileEntry[] tmpList = new FileEntry[entries.length + 1];
                for (int i = 0; i < entries.length; i++) {
                    tmpList[i + 1] = entries[i];
                }
                tmpList[0] = new FileEntry("Up", R.drawable.ic_arrow_back_grey_600_24dp);
                entries = tmpList;
            }
        }
    }

    public void initViews() {
        totalBytesView = (TextView)rootView.findViewById(R.id.total_byte);
        listView = (ListView)rootView.findViewById(R.id.listview5);
        contentLayout = (RelativeLayout)rootView.findViewById(R.id.relativelayout2);
        // Watches layout passes to tell whether the soft keyboard is open: the gap between the
        // root view's height and the bottom of the visible frame counts as keyboard when it is
        // more than 15% of that height. For example, a 2000 px root with the frame ending at 1400
        // gives 600 > 300, so keyboardVisible becomes true.
        contentLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                contentLayout.getWindowVisibleDisplayFrame(r);

                int screenHeight = contentLayout.getRootView().getHeight();
                int keypadHeight = screenHeight - r.bottom;
                if (keypadHeight > screenHeight * 0.15) {
                    // keyboard is opened
                    keyboardVisible = true;
                } else {
                    // keyboard is closed
                    keyboardVisible = false;
                }
            }
        });
        actionButton = (ImageButton) rootView.findViewById(R.id.btnimg1);
        headerLayout = (RelativeLayout) rootView.findViewById(R.id.btnWriteTag);
        // Devices without the NFC feature do not get the write header at all, so the write flow
        // cannot start from them.
        if (!getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC)) {
            headerLayout.setVisibility(View.GONE);
        } else {
            headerLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The count comes from the current adapter, which wraps the same list as
                    // records; with zero rows a toast is shown and nothing is written.
                    int count = adapter.getCount();
                    if (count == 0) {
                        Toast.makeText(activity, " No record to write !", Toast.LENGTH_LONG).show();
                    } else {
                        AlertDialog alertDialog;
                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
                        dialogBuilder.setCancelable(false).setTitle("Confirm overwrite tag with new data?")
                                .setMessage("It will delete all old data in tag and cannot recover.")
                                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // After Yes, the write screen starts with the action, a
                                        // flag naming this screen as the caller and the whole
                                        // records list as a Serializable extra.
                                        pendingNfcAction = TagAccessCommand.Action.WRITE_NDEF_FILE;
                                        Intent intent = new Intent(getActivity(), WaitForNFCTapActivity.class);
                                        intent.putExtra("WAIT_FOR_TAP_ACTION", pendingNfcAction);
                                        intent.putExtra("fromMenuphonebookScreen",true);
                                        intent.putExtra("arrayToWrite",(Serializable)records);
                                        MessageListFragment.this.startActivity(intent);
                                        dialog.cancel();
                                    }
                                }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                        alertDialog = dialogBuilder.create();
                        alertDialog.show();
                    }
                }
            });
        }

        // Builds the first adapter and binds the empty view; it has to run after the lookups
        // above, since refreshList uses listView and, through updateTotalBytes, totalBytesView.
        refreshList();

    }

    /**
     * Loads the records of the tag's selected parser into the list. It runs only while handleNextTag
     * is set, and at most once each time it is set.
     */
    public void handleTag(NfcTag tag) {
    	if(handleNextTag) {
    		NdefRecordBase parsedRecord = null;
	        // A current file index of -1 is treated as a failed read: the list is emptied, the
	        // error text shown in the empty view, and the write header hidden.
	        if (tag.getCurrentFileIndex() == -1) {
	            records.clear();
	            emptyView.setText(errorMessage);
	            adapter = new RecordAdapter(activity, records);
	            listView.setAdapter(adapter);
	            adapter.updateTotalBytes();
	            headerLayout.setVisibility(View.GONE);
	        } else {
	            // Otherwise the header is shown again, and the record parsed from the tag's
	            // current file decides what the list holds.
	            headerLayout.setVisibility(View.VISIBLE);
	            NdefRecordParser parser = tag.getParser(tag.getCurrentFileIndex());
	            if (parser != null) {
	                parsedRecord = parser.getRecord();
	            }
	            // A missing parser or record is handled as an empty message.
	            NdefSimpleType type = NdefSimpleType.NDEF_SIMPLE_MSG_TYPE_EMPTY;
	
	            if (parsedRecord != null) {
	                type = parsedRecord.getType();
	                NdefRecordParser.findTypeName(type);
	            }
	
	            switch (type) {
	                // An empty message leaves the list empty and rebinds it, so the previous rows
	                // disappear.
	                case NDEF_SIMPLE_MSG_TYPE_EMPTY:
	                    records.clear();
	                    refreshList();
	                    break;
	                // A multiple-record message replaces the list with its child records.
	                // refreshList runs before addAll, but the new adapter holds the same list, so
	                // the updateTotalBytes call after addAll shows the children and their byte
	                // total.
	                case NDEF_SIMPLE_MULTIPLE_RECORD:
	                    emptyView.setText("- No record -");
	                    records.clear();
	                    List<NdefRecordBase> childRecords = ((MultipleRecord) parsedRecord).getRecords();
	                    refreshList();
	                    records.addAll(childRecords);
	                    adapter.updateTotalBytes();
	                    break;
	                // Any single-record type leaves the list as it was.
	                default:
	
	                    break;
	            }
	        }

	        // Cleared on both paths, so each time the flag is set it lets one tag through.
	        handleNextTag =false;
    	}
    }

    public void refreshList() {
        // The empty view is looked up on every call so handleTag can set its text; the list shows
        // it whenever the adapter has no rows.
        emptyView = (TextView) rootView.findViewById(android.R.id.empty);
        // A new adapter over the same list replaces whatever was bound, and the byte total is
        // recounted.
        adapter = new RecordAdapter(activity, records);
        listView.setAdapter(adapter);
        listView.setEmptyView(emptyView);
        adapter.updateTotalBytes();
    }

    /**
     * Turns a numeric code into its label from a string-array resource, falling back to the number
     * itself when the index is out of range, for example index 7 in a five-item array gives "7"
     * and -1 gives "-1".
     */
    public static String arrayEntry(Resources resources, int arrayRes, int index)
    {
        String[] values = resources.getStringArray(arrayRes);
        return (index >= 0 && index < values.length) ? values[index] : String.valueOf(index);
    }

    /**
     * Adapter over the list it is given. It keeps that list object, so the fragment's later
     * changes to records reach it.
     *
     * This adapter renders records of many types, each with its own layout and holder. Move
     * actions reorder the shared records list in place.
     */
    public class RecordAdapter extends BaseAdapter {
        /**
         * The list handed in by the fragment, kept as is; rows, view types and the byte total all
         * read it when they are asked for.
         */
        private List<NdefRecordBase> records = null;
        private Context context;
        private LayoutInflater inflater;

        public RecordAdapter(Context context, List<NdefRecordBase> records) {
            this.context = context;
            this.records = records;
            inflater = LayoutInflater.from(this.context);
        }

        /**
         * Notifies and counts through the fragment's adapter field but reads sizes from this
         * adapter's list; it is only ever called through that field, so both refer to the same
         * adapter. Sizes are summed into the header, for example records of 12 and 30 bytes give "
         * (42 bytes)", and an empty list gives " (0 bytes)".
         */
        public void updateTotalBytes() {
            adapter.notifyDataSetChanged();
            int count = adapter.getCount();
            int totalSize = 0;
            for (int i=0; i<count; i++) {
                int recordSize = records.get(i).getSize();
                totalSize += recordSize;
            }
            totalBytesView.setText(" (" + String.valueOf(totalSize) + " bytes)");
        }

        public int getCount() {
            return records.size();
        }

        public Object getItem(int position) {
            return records.get(position);
        }

        public long getItemId(int position) {
            return records.indexOf(getItem(position));
        }

        /**
         * Each record type gets its own view type, its enum ordinal, so ListView only hands back a
         * recycled row that was built for the same type, and the holder casts in getView match.
         */
        @Override
        public int getItemViewType(int position) {
            return records.get(position).getType().ordinal();
        }

        /**
         * One view type per NdefSimpleType constant, which keeps every ordinal returned above
         * within range.
         */
        @Override
        public int getViewTypeCount() {
            return NdefSimpleType.values().length;
        }

		/**
		 * Empty base type; besides being the parent of the per-type holders, a bare instance fills
		 * the slot of a smart poster child record that has no view.
		 */
		private class RecordHolder
		{

		}

		/**
		 * Keeps the views of a text row so a recycled row is rebound without findViewById; the
		 * same holder type also serves a text child inside a smart poster.
		 */
		private class TextHolder extends RecordHolder
		{
			TextView textView;
			TextView sizeView;
			TextView nameView;
			TextView statusView;
			TextView numberView;
			ImageView iconView;
			LinearLayout layout;
		}

		/**
		 * Views of a phone row; phoneView shows the number that the call and SMS actions use.
		 */
		private class PhoneHolder extends RecordHolder
		{
			TextView phoneView;
			TextView sizeView;
			TextView statusView;
			TextView numberView;
			LinearLayout layout;
		}

		/**
		 * Views of an SMS row; contactView and contentView hold the number and body that the send
		 * action reads back.
		 */
		private class SmsHolder extends RecordHolder
		{
			TextView numberView;
			TextView statusView;
			TextView contactView;
			TextView contentView;
			TextView sizeView;
			LinearLayout layout;
		}

		/**
		 * Views of a link row; urlView holds the full link that the open action parses.
		 */
		private class UriHolder extends RecordHolder
		{
			TextView urlView;
			TextView sizeView;
			TextView nameView;
			TextView statusView;
			TextView numberView;
			ImageView iconView;
			LinearLayout layout;
		}

		/**
		 * Views of a Bluetooth handover row: device name, address, size, number and status.
		 */
		private class BtHolder extends RecordHolder
		{
			TextView deviceView;
			TextView addressView;
			TextView sizeView;
			TextView numberView;
			TextView statusView;
			LinearLayout layout;
		}

		/**
		 * Views of a mail row; address, subject and body are read back by the send action.
		 */
		private class MailHolder extends RecordHolder
		{
			TextView contactView;
			TextView subjectView;
			TextView contentView;
			TextView sizeView;
			TextView numberView;
			TextView statusView;
			LinearLayout layout;
		}

		/**
		 * Holds every line of a vCard row and the layout around each line, so lines without a
		 * value can be hidden and shown again when the row is reused for another card.
		 */
		private class VcardHolder extends RecordHolder
		{
			TextView nameView;
			TextView phoneView;
			TextView phone2View;
			TextView workPhoneView;
			TextView homePhoneView;
			TextView faxView;
			TextView sizeView;
			TextView numberView;
			TextView statusView;
			TextView emailView;
			TextView homeEmailView;
			TextView otherEmailView;
			TextView customEmailView;
			TextView addressView;
			TextView websiteView;
			TextView orgView;
			TextView titleView;
			ImageView photoView;
			LinearLayout rootLayout;
			LinearLayout orgLayout;
			LinearLayout titleLayout;
			LinearLayout mobileLayout;
			LinearLayout mobile2Layout;
			LinearLayout workLayout;
			LinearLayout homeLayout;
			LinearLayout workMailLayout;
			LinearLayout homeMailLayout;
			LinearLayout otherMailLayout;
			LinearLayout customMailLayout;
			LinearLayout websiteLayout;
			LinearLayout addressLayout;
			LinearLayout faxLayout;
			LinearLayout cardLayout;
		}

		/**
		 * Views of an app record row; nameView shows the package name that the launch action uses.
		 */
		private class AarHolder extends RecordHolder
		{
			TextView nameView;
			TextView sizeView;
			TextView numberView;
			TextView statusView;
			LinearLayout layout;
		}

		/**
		 * Used for geolocation rows: latitudeView holds the latitude, contentView the longitude
		 * and extraView the geo URI.
		 */
		private class DetailHolder extends RecordHolder
		{
			TextView extraView;
			TextView sizeView;
			TextView contentView;
			TextView latitudeView;
			TextView numberView;
			TextView statusView;
			LinearLayout layout;
		}

		/**
		 * Views of a MIME row: typeView shows main and sub type, contentView the payload as text.
		 */
		private class MimeHolder extends RecordHolder
		{
			TextView typeView;
			TextView contentView;
			TextView sizeView;
			TextView numberView;
			TextView statusView;
			LinearLayout layout;
		}

		/**
		 * Holder for a smart poster row. It does not extend RecordHolder; items holds one holder
		 * per embedded record in record order, and position is the list position the row was last
		 * bound to.
		 */
		private class SpHolder
		{
			TextView statusView;
			TextView countView;
			TextView sizeView;
			TextView numberView;
			ArrayList<RecordHolder> items;
			TextView actionView;
			LinearLayout layout;
			/**
			 * Compared in getView: a recycled poster row is built again unless it was last bound
			 * to this same position, since its child views depend on that poster's records.
			 */
			int position;

			public SpHolder()
			{
				items = new ArrayList<RecordHolder>();
			}
		}

		/**
		 * Views of a product row; only the number and size are filled in getView.
		 */
		private class ProductHolder extends RecordHolder
		{
			TextView sizeView;
			TextView statusView;
			TextView numberView;
			TextView payloadView;
			ImageView iconView;
			LinearLayout layout;
		}

		/**
		 * Views of a Wi-Fi handover row: SSID, key, auth and encryption labels, size, number and
		 * status.
		 */
		private class WifiHolder extends RecordHolder
		{
			TextView statusView;
			TextView ssidView;
			TextView authView;
			TextView passwordView;
			TextView encryptView;
			TextView numberView;
			TextView sizeView;
			LinearLayout layout;
		}

		/**
		 * Views of an alarm row, built in getView but not filled from the record.
		 */
		private class AlarmHolder extends RecordHolder
		{
			TextView nameView;
			TextView textView;
			TextView sizeView;
			TextView numberView;
			TextView statusView;
			ImageView iconView;
			LinearLayout layout;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			// Chooses layout, holder and popup actions by the record's type. Each branch builds
			// its row on first use and keeps the holder in the view's tag, then binds the record
			// and installs a click listener that opens a popup of actions for that row.
			switch (records.get(position).getType())
			{
			case NDEF_SIMPLE_MSG_TYPE_TEXT:
			{
				TextHolder holder;
				// A null convertView means there is no recycled row to use; since getItemViewType
				// keys on type, a non-null one was built by this same branch and its tag is a
				// TextHolder.
				if (convertView == null)
				{
					convertView = inflater.inflate(R.layout.textmessage_item_layout, null);
					holder = new TextHolder();
					holder.textView = (TextView) convertView.findViewById(R.id.txt_txtmess);
					holder.iconView = (ImageView) convertView.findViewById(R.id.messicon);
					holder.numberView = (TextView) convertView.findViewById(R.id.mess_recnum);
					holder.nameView = (TextView) convertView.findViewById(R.id.mess_name);
					holder.sizeView = (TextView) convertView.findViewById(R.id.mess_byte);
					holder.statusView = (TextView) convertView.findViewById(R.id.mess_status);
					holder.layout = (LinearLayout) convertView.findViewById(R.id.txtmessLinearLayout);
					convertView.setTag(holder);
				}
				else
				{
					holder = (TextHolder) convertView.getTag();
				}
				final TextMessage textMessage = (TextMessage) records.get(position);
				textMessage.getText();
				String size = "(" + String.valueOf(textMessage.getSize()) + " bytes)";

				holder.statusView.setText(textMessage.getLabel());
				holder.textView.setText(textMessage.getText());
				// Rows show one-based numbers, so position 0 shows 1; the popup actions read this
				// text back to find the record's index.
				holder.numberView.setText(String.valueOf(position + 1));
				// The label follows the number, so the first row reads "1. Text ".
				holder.nameView.setText(". Text ");
				holder.sizeView.setText(size);
				holder.iconView.setImageResource(R.drawable.ic_text_format_grey_600_36dp);
				// A new listener is set on every bind, replacing the one left from the row's
				// previous record.
				holder.layout.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(final View v)
					{
						// The row is highlighted while its popup is open; dismissing the popup, or
						// picking an action that resets the colour, returns it to white.
						holder.layout.setBackgroundColor(getResources().getColor(R.color.start_blue));
						// Anchored to the tab strip at its right edge rather than to the row.
						PopupMenu popup = new PopupMenu(getActivity(), anchorView, Gravity.RIGHT);
						MenuInflater inflater = popup.getMenuInflater();
						inflater.inflate(R.menu.textmess_menu, popup.getMenu());
						popup.setOnDismissListener(new OnDismissListener()
						{
							@Override
							public void onDismiss(PopupMenu menu)
							{
								holder.layout.setBackgroundColor(getResources().getColor(R.color.white));
							}
						});
						popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
						{
							@Override
							public boolean onMenuItemClick(MenuItem item)
							{
								// The index comes from the number text of the clicked row at the
								// moment of the click, so "3" gives 2; if the text cannot be
								// parsed, the error is printed and the index stays 0.
								TextView numberView = (TextView) v.findViewById(R.id.mess_recnum);
								int index = 0;
								try
								{
									index = Integer.parseInt(numberView.getText().toString()) - 1;
								}
								catch (Throwable t)
								{
									t.printStackTrace();
								}
								switch (item.getItemId())
								{
								case R.id.editrecord:
								{
									holder.layout.setBackgroundColor(getResources().getColor(R.color.white));
									// editPosition has to be set before the edit screen starts,
									// because onActivityResult puts the returned record at that
									// index.
									editPosition = index;
									Intent intent = new Intent(activity, EditMessageActivity.class);
									intent.putExtra("editmessage", (Serializable) records.get(index));
									startActivityForResult(intent, 5);
								}
								break;
								case R.id.saverecord:
								{
									// Stores the payload as hex in a TEXT row through
									// insertNdefRecord; the working list is not changed.
									byte[] payload = textMessage.getPayload();
									holder.layout.setBackgroundColor(getResources().getColor(R.color.white));
									NFCApplication.getInstance().getCache().insertNdefRecord(new StoredNdefRecord("TEXT", HexUtil.toHex(payload)));
									Toast.makeText(getContext(), "Saved", Toast.LENGTH_SHORT).show();
								}
								break;
								case R.id.deleterecord:
								{
									// Asks for confirmation in a second popup anchored to the row;
									// its first item is the question text itself, which has no
									// case in the handler, so only the confirm item deletes.
									PopupMenu popup = new PopupMenu(getActivity(), v, Gravity.RIGHT);
									popup.getMenu().add("Delete Text record ?");
									MenuInflater inflater = popup.getMenuInflater();
									inflater.inflate(R.menu.confirm_menu, popup.getMenu());
									popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
									{
										@Override
										public boolean onMenuItemClick(MenuItem item)
										{
											switch (item.getItemId())
											{
											case R.id.confirmid:
												TextView numberView = (TextView) v.findViewById(R.id.mess_recnum);
												// Deletes by the row number shown when the confirm
												// item is picked, and removeRecord rebinds the list
												// and recounts the total.
												removeRecord(Integer.parseInt(numberView.getText().toString()) - 1);
												break;
											}
											return true;
										}
									});
									popup.show();

								}
								break;
								case R.id.moveup:
								{
									// Moving up swaps the record with the one above, so [A, B, C]
									// with index 2 becomes [A, C, B]; the first row, or a one-row
									// list, stays as it is.
									if (records.size() > 1 && index > 0)
									{
										NdefRecordBase curr = records.get(index);
										NdefRecordBase next = records.get(index - 1);
										records.set(index - 1, curr);
										records.set(index, next);
										// A new adapter is bound after the swap so every row is
										// rebound with its new number, which the next popup action
										// reads.
										adapter = new RecordAdapter(activity, records);
										listView.setAdapter(adapter);
										adapter.updateTotalBytes();
									}
								}
								break;
								case R.id.movedown:
								{
									// Moving down swaps with the record below, so [A, B, C] with
									// index 0 becomes [B, A, C]; the last row stays as it is.
									if (records.size() > 1 && index != records.size() - 1)
									{
										NdefRecordBase curr = records.get(index);
										NdefRecordBase next = records.get(index + 1);
										records.set(index + 1, curr);
										records.set(index, next);
										adapter = new RecordAdapter(activity, records);
										listView.setAdapter(adapter);
										adapter.updateTotalBytes();
									}
								}
								break;
								// Cancel only clears the highlight; the record is untouched.
								case R.id.cancelaction:
								{
									holder.layout.setBackgroundColor(getResources().getColor(R.color.white));
								}
								break;
								}
								return true;
							}
						});
						// Icons are forced on through the reflection helper before the popup is
						// shown.
						forceShowPopupIcon(popup);
						popup.show();
					}
				});
			}
				break;

			// Phone rows add call and SMS actions on the shown number to the shared edit, save,
			// delete and move actions.
			case NDEF_SIMPLE_MSG_TYPE_PHONE:
			{
				PhoneHolder holder;
				if (convertView == null)
				{
					convertView = inflater.inflate(R.layout.phonemessage_item_layout, null);
					holder = new PhoneHolder();
					holder.sizeView = (TextView) convertView.findViewById(R.id.phonemess_byte);
					holder.numberView = (TextView) convertView.findViewById(R.id.phonemess_recnum);
					holder.phoneView = (TextView) convertView.findViewById(R.id.phonemess_num);
					holder.statusView = (TextView) convertView.findViewById(R.id.phonemess_status);
					holder.layout = (LinearLayout) convertView.findViewById(R.id.phonemessLinearlayout);
					convertView.setTag(holder);
				}
				else
				{
					holder = (PhoneHolder) convertView.getTag();
				}
				PhoneRecord phoneRecord = (PhoneRecord) records.get(position);
				String size = "(" + String.valueOf(phoneRecord.getSize()) + " bytes)";

				holder.statusView.setText(phoneRecord.getLabel());
				holder.phoneView.setText(phoneRecord.getPhoneNumber());
				holder.numberView.setText(String.valueOf(position + 1));
				holder.sizeView.setText(size);
				holder.layout.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(final View v)
					{
						holder.layout.setBackgroundColor(getResources().getColor(R.color.start_blue));
						PopupMenu popup = new PopupMenu(getActivity(), anchorView, Gravity.RIGHT);
						MenuInflater inflater = popup.getMenuInflater();
						inflater.inflate(R.menu.phonemess_menu, popup.getMenu());
						popup.setOnDismissListener(new OnDismissListener()
						{
							@Override
							public void onDismiss(PopupMenu menu)
							{
								holder.layout.setBackgroundColor(getResources().getColor(R.color.white));
							}
						});
						popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
						{
							@Override
							public boolean onMenuItemClick(MenuItem item)
							{
								TextView numberView = (TextView) v.findViewById(R.id.phonemess_recnum);
								int index = 0;
								try
								{
									index = Integer.parseInt(numberView.getText().toString()) - 1;
								}
								catch (Throwable t)
								{
									t.printStackTrace();
								}
								switch (item.getItemId())
								{
								case R.id.editrecord:
								{
									// Unlike the text row, the phone row's edit leaves the
									// highlight to the popup's dismiss listener.
									editPosition = index;
									Intent intent = new Intent(activity, EditMessageActivity.class);
									intent.putExtra("editmessage", (Serializable) records.get(index));
									startActivityForResult(intent, 5);
								}
								break;
								case R.id.smsrecord:
								{
									TextView phoneView = (TextView) v.findViewById(R.id.phonemess_num);
									Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
									// The SMS action opens a compose screen through ACTION_VIEW
									// with the smsto scheme and the SMS MIME type, passing the
									// shown number in the address extra.
									intent.setData(Uri.parse("smsto:"));
									intent.setType("vnd.android-dir/mms-sms");
									intent.putExtra("address", phoneView.getText().toString());
									startActivity(intent);
								}
								break;
								case R.id.saverecord:
								{
									// Stored as a PHONE row with the payload in hex.
									byte[] payload = phoneRecord.getPayload();
									holder.layout.setBackgroundColor(getResources().getColor(R.color.white));
									NFCApplication.getInstance().getCache().insertNdefRecord(new StoredNdefRecord("PHONE", HexUtil.toHex(payload)));
									Toast.makeText(getContext(), "Saved", Toast.LENGTH_SHORT).show();
								}
								break;
								case R.id.deleterecord:
								{
									PopupMenu popup = new PopupMenu(getActivity(), v, Gravity.RIGHT);
									popup.getMenu().add("Delete Phone record ?");
									MenuInflater inflater = popup.getMenuInflater();
									inflater.inflate(R.menu.confirm_menu, popup.getMenu());
									popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
									{
										@Override
										public boolean onMenuItemClick(MenuItem item)
										{
											switch (item.getItemId())
											{
											case R.id.confirmid:
												TextView numberView = (TextView) v.findViewById(R.id.phonemess_recnum);
												removeRecord(Integer.parseInt(numberView.getText().toString()) - 1);
												break;
											}
											return true;
										}
									});
									popup.show();
								}
								break;
								case R.id.moveup:
								{
									if (records.size() > 1 && index > 0)
									{
										NdefRecordBase curr = records.get(index);
										NdefRecordBase next = records.get(index - 1);
										records.set(index - 1, curr);
										records.set(index, next);
										adapter = new RecordAdapter(activity, records);
										// Phone rows use the same swap as the other types; the
										// rebuilt adapter renumbers every row.
										listView.setAdapter(adapter);
										adapter.updateTotalBytes();
									}
								}
								break;
								case R.id.movedown:
								{
									if (records.size() > 1 && index != records.size() - 1)
									{
										NdefRecordBase curr = records.get(index);
										NdefRecordBase next = records.get(index + 1);
										records.set(index + 1, curr);
										records.set(index, next);
										adapter = new RecordAdapter(activity, records);
										listView.setAdapter(adapter);
										adapter.updateTotalBytes();
									}
								}
								break;
								case R.id.callrecord:
								{
									TextView phoneView = (TextView) v.findViewById(R.id.phonemess_num);
									// The dial action builds a tel URI from the shown number, so
									// 12345 gives tel:12345, and ACTION_DIAL opens the dialer with
									// that number without placing the call.
									String numberstring = "tel:" + phoneView.getText().toString();
									Intent intent = new Intent(android.content.Intent.ACTION_DIAL);
									intent.setData(Uri.parse(numberstring));
									startActivity(intent);
								}
								break;
								case R.id.cancelaction:
								{
									holder.layout.setBackgroundColor(getResources().getColor(R.color.white));
								}
								break;
								}
								return true;
							}
						});
						forceShowPopupIcon(popup);
						popup.show();
					}
				});
			}
				break;

			case NDEF_SIMPLE_MSG_TYPE_URI:
			{
				UriHolder holder;
				if (convertView == null)
				{
					convertView = inflater.inflate(R.layout.urimessage_item_layout, null);
					holder = new UriHolder();
					holder.statusView = (TextView) convertView.findViewById(R.id.urimess_status);
					holder.iconView = (ImageView) convertView.findViewById(R.id.urimessicon);
					holder.nameView = (TextView) convertView.findViewById(R.id.urimess_name);
					holder.numberView = (TextView) convertView.findViewById(R.id.urimess_recnum);
					holder.sizeView = (TextView) convertView.findViewById(R.id.urimess_byte);
					holder.urlView = (TextView) convertView.findViewById(R.id.txt_url);
					holder.layout = (LinearLayout) convertView.findViewById(R.id.urimessLinearLayout);
					convertView.setTag(holder);
				}
				else
				{
					holder = (UriHolder) convertView.getTag();
				}
				UriRecord uriRecord = (UriRecord) records.get(position);
				String byteCount = String.valueOf(uriRecord.getSize());
				String sizeText = "(" + byteCount + " bytes)";
				// The shown link is the record's prefix followed by the rest of its text; the open
				// action parses this exact text as the URI for ACTION_VIEW.
				String urlText = uriRecord.getPrefix() + uriRecord.getUriText();

				holder.statusView.setText(uriRecord.getTitle());
				holder.urlView.setText(urlText);
				holder.numberView.setText(String.valueOf(position + 1));
				// The first link row reads "1. Link ".
				holder.nameView.setText(". Link ");
				holder.sizeView.setText(sizeText);
				holder.iconView.setImageResource(R.drawable.ic_link_grey_600_36dp);
				holder.layout.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(final View v)
					{
						holder.layout.setBackgroundColor(getResources().getColor(R.color.start_blue));
						PopupMenu popup = new PopupMenu(getActivity(), anchorView, Gravity.RIGHT);
						MenuInflater inflater = popup.getMenuInflater();
						inflater.inflate(R.menu.urimess_menu, popup.getMenu());
						popup.setOnDismissListener(new OnDismissListener()
						{
							@Override
							public void onDismiss(PopupMenu menu)
							{
								holder.layout.setBackgroundColor(getResources().getColor(R.color.white));
							}
						});
						popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
						{
							@Override
							public boolean onMenuItemClick(MenuItem item)
							{
								TextView numberView = (TextView) v.findViewById(R.id.urimess_recnum);
								int index = 0;
								try
								{
									index = Integer.parseInt(numberView.getText().toString()) - 1;
								}
								catch (Throwable t)
								{
									t.printStackTrace();
								}
								switch (item.getItemId())
								{
								case R.id.editrecord:
								{
									editPosition = index;
									Intent intent = new Intent(activity, EditMessageActivity.class);
									intent.putExtra("editmessage", (Serializable) records.get(index));
									startActivityForResult(intent, 5);
								}
								break;
								case R.id.saverecord:
								{
									// Stored as a URI row with the payload in hex.
									byte[] payload = uriRecord.getPayload();
									holder.layout.setBackgroundColor(getResources().getColor(R.color.white));
									NFCApplication.getInstance().getCache().insertNdefRecord(new StoredNdefRecord("URI", HexUtil.toHex(payload)));
									Toast.makeText(getContext(), "Saved", Toast.LENGTH_SHORT).show();
								}
								break;
								case R.id.openrecord:
								{
									TextView urlView = (TextView) v.findViewById(R.id.txt_url);
									Intent intent = new Intent(Intent.ACTION_VIEW);
									// Opens whatever app handles the shown link; the link is taken
									// from the row's text, not from the record.
									intent.setData(Uri.parse(urlView.getText().toString()));
									startActivity(intent);
								}
								break;
								case R.id.deleterecord:
								{
									PopupMenu popup = new PopupMenu(getActivity(), v, Gravity.RIGHT);
									popup.getMenu().add("Delete Url record ?");
									MenuInflater inflater = popup.getMenuInflater();
									inflater.inflate(R.menu.confirm_menu, popup.getMenu());
									popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
									{
										@Override
										public boolean onMenuItemClick(MenuItem item)
										{
											switch (item.getItemId())
											{
											case R.id.confirmid:
												TextView numberView = (TextView) v.findViewById(R.id.urimess_recnum);
												removeRecord(Integer.parseInt(numberView.getText().toString()) - 1);
												break;
											}
											return true;
										}
									});
									popup.show();
								}
								break;
								case R.id.moveup:
								{
									if (records.size() > 1 && index > 0)
									{
										NdefRecordBase curr = records.get(index);
										NdefRecordBase next = records.get(index - 1);
										records.set(index - 1, curr);
										records.set(index, next);
										adapter = new RecordAdapter(activity, records);
										listView.setAdapter(adapter);
										adapter.updateTotalBytes();
									}
								}
								break;
								case R.id.movedown:
								{
									if (records.size() > 1 && index != records.size() - 1)
									{
										NdefRecordBase curr = records.get(index);
										NdefRecordBase next = records.get(index + 1);
										records.set(index + 1, curr);
										records.set(index, next);
										adapter = new RecordAdapter(activity, records);
										listView.setAdapter(adapter);
										adapter.updateTotalBytes();
									}
								}
								break;
								case R.id.cancelaction:
								{
									holder.layout.setBackgroundColor(getResources().getColor(R.color.white));
								}
								break;
								}
								return true;
							}
						});
						forceShowPopupIcon(popup);
						popup.show();
					}
				});
			}
				break;

			case NDEF_SIMPLE_MSG_TYPE_MAIL:
			{
				MailHolder holder;
				if (convertView == null)
				{
					convertView = inflater.inflate(R.layout.mailmessage_item_layout, null);
					holder = new MailHolder();
					holder.contactView = (TextView) convertView.findViewById(R.id.mailmess_contact);
					holder.subjectView = (TextView) convertView.findViewById(R.id.mailmess_subject);
					holder.contentView = (TextView) convertView.findViewById(R.id.mailmess_content);
					holder.statusView = (TextView) convertView.findViewById(R.id.mailmess_status);
					holder.numberView = (TextView) convertView.findViewById(R.id.mailmess_recnum);
					holder.sizeView = (TextView) convertView.findViewById(R.id.mailmess_byte);
					holder.layout = (LinearLayout) convertView.findViewById(R.id.mailmessLinearLayout);
					convertView.setTag(holder);
				}
				else
				{
					holder = (MailHolder) convertView.getTag();
				}

				MailRecord mailRecord = (MailRecord) records.get(position);
				String byteCount = String.valueOf(mailRecord.getSize());
				String sizeText = "(" + byteCount + " bytes)";

				holder.statusView.setText(mailRecord.getTitle());
				// The address, subject and body shown here are what the send action reads back
				// from the row.
				holder.contactView.setText(mailRecord.getAddress());
				holder.subjectView.setText(mailRecord.getSubject());
				holder.contentView.setText(mailRecord.getBody());
				holder.numberView.setText(String.valueOf(position + 1));
				holder.sizeView.setText(sizeText);
				holder.layout.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(final View v)
					{
						holder.layout.setBackgroundColor(getResources().getColor(R.color.start_blue));
						PopupMenu popup = new PopupMenu(getActivity(), anchorView, Gravity.RIGHT);
						MenuInflater inflater = popup.getMenuInflater();
						inflater.inflate(R.menu.mailmess_menu, popup.getMenu());
						popup.setOnDismissListener(new OnDismissListener()
						{
							@Override
							public void onDismiss(PopupMenu menu)
							{
								holder.layout.setBackgroundColor(getResources().getColor(R.color.white));
							}
						});
						popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
						{
							@Override
							public boolean onMenuItemClick(MenuItem item)
							{
								TextView numberView = (TextView) v.findViewById(R.id.mailmess_recnum);
								int index = 0;
								try
								{
									index = Integer.parseInt(numberView.getText().toString()) - 1;
								}
								catch (Throwable t)
								{
									t.printStackTrace();
								}
								switch (item.getItemId())
								{
								case R.id.editrecord:
								{
									editPosition = index;
									Intent intent = new Intent(activity, EditMessageActivity.class);
									intent.putExtra("editmessage", (Serializable) records.get(index));
									startActivityForResult(intent, 5);
								}
								break;
								case R.id.saverecord:
								{
									// Stored as a MAIL row with the payload in hex.
									byte[] payload = mailRecord.getPayload();
									holder.layout.setBackgroundColor(getResources().getColor(R.color.white));
									NFCApplication.getInstance().getCache().insertNdefRecord(new StoredNdefRecord("MAIL", HexUtil.toHex(payload)));
									Toast.makeText(getContext(), "Saved", Toast.LENGTH_SHORT).show();
								}
								break;
								case R.id.mailrecord:
								{
									TextView mailView = (TextView) v.findViewById(R.id.mailmess_contact);
									TextView subjectView = (TextView) v.findViewById(R.id.mailmess_subject);
									TextView contentView = (TextView) v.findViewById(R.id.mailmess_content);
									String[] recipients =
										{
											mailView.getText().toString()
										};
									// Sends through ACTION_SEND with the row's address, subject
									// and body, typed message/rfc822 and wrapped in a chooser; if
									// no app can take it, a toast says no email client is
									// installed.
									Intent intent = new Intent(Intent.ACTION_SEND);
									intent.putExtra(Intent.EXTRA_EMAIL, recipients);
									intent.putExtra(Intent.EXTRA_SUBJECT, subjectView.getText().toString());
									intent.putExtra(Intent.EXTRA_TEXT, contentView.getText().toString());
									intent.setType("message/rfc822");
									try
									{
										startActivity(Intent.createChooser(intent, "Send mail..."));
									}
									catch (android.content.ActivityNotFoundException ex)
									{
										Toast.makeText(getContext(), "There is no email client installed.", Toast.LENGTH_SHORT).show();
									}
								}
								break;
								case R.id.deleterecord:
								{
									PopupMenu popup = new PopupMenu(getActivity(), v, Gravity.RIGHT);
									popup.getMenu().add("Delete Mail record ?");
									MenuInflater inflater = popup.getMenuInflater();
									inflater.inflate(R.menu.confirm_menu, popup.getMenu());
									popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
									{
										@Override
										public boolean onMenuItemClick(MenuItem item)
										{
											switch (item.getItemId())
											{
											case R.id.confirmid:
												TextView numberView = (TextView) v.findViewById(R.id.mailmess_recnum);
												removeRecord(Integer.parseInt(numberView.getText().toString()) - 1);
												break;
											}
											return true;
										}
									});
									popup.show();

								}
								break;
								case R.id.moveup:
								{
									if (records.size() > 1 && index > 0)
									{
										NdefRecordBase curr = records.get(index);
										NdefRecordBase next = records.get(index - 1);
										records.set(index - 1, curr);
										records.set(index, next);
										adapter = new RecordAdapter(activity, records);
										listView.setAdapter(adapter);
										adapter.updateTotalBytes();
									}
								}
								break;
								case R.id.movedown:
								{
									if (records.size() > 1 && index != records.size() - 1)
									{
										NdefRecordBase curr = records.get(index);
										NdefRecordBase next = records.get(index + 1);
										records.set(index + 1, curr);
										records.set(index, next);
										adapter = new RecordAdapter(activity, records);
										listView.setAdapter(adapter);
										adapter.updateTotalBytes();
									}
								}
								break;
								case R.id.cancelaction:
								{
									holder.layout.setBackgroundColor(getResources().getColor(R.color.white));
								}
								break;
								}
								return true;
							}
						});
						forceShowPopupIcon(popup);
						popup.show();
					}
				});
			}
				break;

			case NDEF_SIMPLE_MSG_TYPE_SMS:
			{
				SmsHolder holder;
				if (convertView == null)
				{
					convertView = inflater.inflate(R.layout.smsmessage_item_layout, null);
					holder = new SmsHolder();
					holder.contactView = (TextView) convertView.findViewById(R.id.smsmess_contact);
					holder.contentView = (TextView) convertView.findViewById(R.id.smsmess_content);
					holder.statusView = (TextView) convertView.findViewById(R.id.smsmess_status);
					holder.numberView = (TextView) convertView.findViewById(R.id.smsmess_recnum);
					holder.sizeView = (TextView) convertView.findViewById(R.id.smsmess_byte);
					holder.layout = (LinearLayout) convertView.findViewById(R.id.smsmessLinearLayout);
					convertView.setTag(holder);
				}
				else
				{
					holder = (SmsHolder) convertView.getTag();
				}
				SmsRecord smsRecord = (SmsRecord) records.get(position);
				String byteCount = String.valueOf(smsRecord.getSize());
				String sizeText = "(" + byteCount + " bytes)";

				holder.numberView.setText(String.valueOf(position + 1));
				holder.statusView.setText(smsRecord.getTitle());
				// The contact and body shown here are what the send action reads back.
				holder.contactView.setText(smsRecord.getContact());
				holder.contentView.setText(smsRecord.getBody());
				holder.sizeView.setText(sizeText);
				holder.layout.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(final View v)
					{
						holder.layout.setBackgroundColor(getResources().getColor(R.color.start_blue));
						PopupMenu popup = new PopupMenu(getActivity(), anchorView, Gravity.RIGHT);
						MenuInflater inflater = popup.getMenuInflater();
						inflater.inflate(R.menu.smsmess_menu, popup.getMenu());
						popup.setOnDismissListener(new OnDismissListener()
						{
							@Override
							public void onDismiss(PopupMenu menu)
							{
								holder.layout.setBackgroundColor(getResources().getColor(R.color.white));
							}
						});
						popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
						{
							@Override
							public boolean onMenuItemClick(MenuItem item)
							{
								TextView numberView = (TextView) v.findViewById(R.id.smsmess_recnum);
								int index = 0;
								try
								{
									index = Integer.parseInt(numberView.getText().toString()) - 1;
								}
								catch (Throwable t)
								{
									t.printStackTrace();
								}
								switch (item.getItemId())
								{
								case R.id.editrecord:
								{
									editPosition = index;
									Intent intent = new Intent(activity, EditMessageActivity.class);
									intent.putExtra("editmessage", (Serializable) records.get(index));
									startActivityForResult(intent, 5);
								}
								break;
								case R.id.sendrecord:
								{
									TextView contactView = (TextView) v.findViewById(R.id.smsmess_contact);
									TextView contentView = (TextView) v.findViewById(R.id.smsmess_content);
									Intent intent = new Intent();
									intent.setData(Uri.parse("smsto:"));
									intent.putExtra("address", contactView.getText().toString());
									intent.putExtra("sms_body", contentView.getText().toString());
									// From KitKat on, the compose intent uses ACTION_SENDTO and is
									// aimed at the default SMS app when one is set; earlier
									// versions use ACTION_VIEW with the SMS MIME type.
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
									{
										intent.setAction(Intent.ACTION_SENDTO);
										String defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(getContext());
										if (defaultSmsPackageName != null)
										{
											intent.setPackage(defaultSmsPackageName);
										}
									}
									else
									{
										intent.setAction(android.content.Intent.ACTION_VIEW);
										intent.setType("vnd.android-dir/mms-sms");
									}
									try
									{
										// Started on the activity; if no app takes the intent, the
										// exception is printed and nothing else happens.
										activity.startActivity(intent);
									}
									catch (ActivityNotFoundException e1)
									{
										e1.printStackTrace();
									}
								}
								break;
								case R.id.saverecord:
								{
									// Stored as an SMS row with the payload in hex.
									byte[] payload = smsRecord.getPayload();
									holder.layout.setBackgroundColor(getResources().getColor(R.color.white));
									NFCApplication.getInstance().getCache().insertNdefRecord(new StoredNdefRecord("SMS", HexUtil.toHex(payload)));
									Toast.makeText(getContext(), "Saved", Toast.LENGTH_SHORT).show();
								}
								break;
								case R.id.deleterecord:
								{
									PopupMenu popup = new PopupMenu(getActivity(), v, Gravity.RIGHT);
									popup.getMenu().add("Delete SMS record ?");
									MenuInflater inflater = popup.getMenuInflater();
									inflater.inflate(R.menu.confirm_menu, popup.getMenu());
									popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
									{
										@Override
										public boolean onMenuItemClick(MenuItem item)
										{
											switch (item.getItemId())
											{
											case R.id.confirmid:
												TextView numberView = (TextView) v.findViewById(R.id.smsmess_recnum);
												removeRecord(Integer.parseInt(numberView.getText().toString()) - 1);
												break;
											}
											return true;
										}
									});
									popup.show();

								}
								break;
								case R.id.moveup:
								{
									if (records.size() > 1 && index > 0)
									{
										NdefRecordBase curr = records.get(index);
										NdefRecordBase next = records.get(index - 1);
										records.set(index - 1, curr);
										records.set(index, next);
										adapter = new RecordAdapter(activity, records);
										listView.setAdapter(adapter);
										adapter.updateTotalBytes();
									}
								}
								break;
								case R.id.movedown:
								{
									if (records.size() > 1 && index != records.size() - 1)
									{
										NdefRecordBase curr = records.get(index);
										NdefRecordBase next = records.get(index + 1);
										records.set(index + 1, curr);
										records.set(index, next);
										adapter = new RecordAdapter(activity, records);
										listView.setAdapter(adapter);
										adapter.updateTotalBytes();
									}
								}
								break;
								case R.id.cancelaction:
								{
									holder.layout.setBackgroundColor(getResources().getColor(R.color.white));
								}
								break;
								}
								return true;
							}

						});
						forceShowPopupIcon(popup);
						popup.show();
					}
				});
			}
				break;

			case NDEF_SIMPLE_MSG_TYPE_VCARD:
			{
				VcardHolder holder;
				if (convertView == null)
				{
					convertView = inflater.inflate(R.layout.vcardmessage_item_layout, null);
					holder = new VcardHolder();
					holder.numberView = (TextView) convertView.findViewById(R.id.vcardmess_recnum);
					holder.sizeView = (TextView) convertView.findViewById(R.id.vcardmess_byte);
					holder.statusView = (TextView) convertView.findViewById(R.id.vcardmess_status);
					holder.orgView = (TextView) convertView.findViewById(R.id.vcardmess_org);
					holder.titleView = (TextView) convertView.findViewById(R.id.vcardmess_title);
					holder.nameView = (TextView) convertView.findViewById(R.id.vcardmess_name);
					holder.phoneView = (TextView) convertView.findViewById(R.id.vcardmess_number);
					holder.phone2View = (TextView) convertView.findViewById(R.id.vcardmess_number2);
					holder.workPhoneView = (TextView) convertView.findViewById(R.id.vcardmess_worknumber);
					holder.homePhoneView = (TextView) convertView.findViewById(R.id.vcardmess_homenumber);
					holder.faxView = (TextView) convertView.findViewById(R.id.vcardmess_faxnumber);
					holder.addressView = (TextView) convertView.findViewById(R.id.vcardmess_address);
					holder.emailView = (TextView) convertView.findViewById(R.id.vcardmess_email);
					holder.homeEmailView = (TextView) convertView.findViewById(R.id.vcardmess_homeemail);
					holder.otherEmailView = (TextView) convertView.findViewById(R.id.vcardmess_otheremail);
					holder.customEmailView = (TextView) convertView.findViewById(R.id.vcardmess_customemail);
					holder.websiteView = (TextView) convertView.findViewById(R.id.vcardmess_website);
					holder.photoView = (ImageView) convertView.findViewById(R.id.vardmess_photo);
					holder.rootLayout = (LinearLayout) convertView.findViewById(R.id.vcardmessLinearLayout);
					holder.orgLayout = (LinearLayout) convertView.findViewById(R.id.orglinearlayout);
					holder.titleLayout = (LinearLayout) convertView.findViewById(R.id.titlelinearlayout);
					holder.mobileLayout = (LinearLayout) convertView.findViewById(R.id.mobilelinearlayout);
					holder.mobile2Layout = (LinearLayout) convertView.findViewById(R.id.mobile2linearlayout);
					holder.homeLayout = (LinearLayout) convertView.findViewById(R.id.homelinearlayout);
					holder.workLayout = (LinearLayout) convertView.findViewById(R.id.worklinearlayout);
					holder.faxLayout = (LinearLayout) convertView.findViewById(R.id.faxlinearlayout);
					holder.workMailLayout = (LinearLayout) convertView.findViewById(R.id.workmaillinearlayout);
					holder.homeMailLayout = (LinearLayout) convertView.findViewById(R.id.homemaillinearlayout);
					holder.otherMailLayout = (LinearLayout) convertView.findViewById(R.id.othermaillinearlayout);
					holder.customMailLayout = (LinearLayout) convertView.findViewById(R.id.custommaillinearlayout);
					holder.addressLayout = (LinearLayout) convertView.findViewById(R.id.addresslinearlayout);
					holder.websiteLayout = (LinearLayout) convertView.findViewById(R.id.websitelinearlayout);
					holder.cardLayout = (LinearLayout) convertView.findViewById(R.id.vcardlayout);
					convertView.setTag(holder);
				}
				else
				{
					holder = (VcardHolder) convertView.getTag();
				}

				VCardPayload vcardRecord = (VCardPayload) records.get(position);
				byte[] payload = vcardRecord.getPayload();
				// The payload is turned into text with the platform default charset and parsed
				// into a contact on every bind.
				String messageText = new String(payload);
				VCardParser parser = new VCardParser(messageText);
				VCardContact vcard = new VCardContact();
				parser.parseVCard(vcard);
				String byteCount = String.valueOf(vcardRecord.getSize());
				String sizeText = "(" + byteCount + " bytes)";

				holder.numberView.setText(String.valueOf(position + 1));
				holder.sizeView.setText(sizeText);
				holder.statusView.setText(vcardRecord.getTitle());
				// A reused row keeps what the last card hid or showed, so every line starts shown
				// and the photo row hidden and empty, as in a fresh row.
				for (View line : new View[] { holder.orgLayout, holder.titleLayout, holder.mobileLayout, holder.mobile2Layout,
						holder.workLayout, holder.homeLayout, holder.faxLayout, holder.workMailLayout, holder.homeMailLayout,
						holder.otherMailLayout, holder.customMailLayout, holder.addressLayout, holder.websiteLayout })
				{
					line.setVisibility(View.VISIBLE);
				}
				holder.cardLayout.setVisibility(View.GONE);
				holder.photoView.setImageDrawable(null);
				// Each contact field either fills its line or hides that line's layout; a null
				// value is what hides the line.
				if (vcard.getOrganization() != null)
				{
					holder.orgView.setText(vcard.getOrganization());
				}
				else
				{
					holder.orgLayout.setVisibility(View.GONE);
				}
				if (vcard.getTitle() != null)
				{
					holder.titleView.setText(vcard.getTitle());
				}
				else
				{
					holder.titleLayout.setVisibility(View.GONE);
				}
				holder.statusView.setText(vcardRecord.getTitle());
				// The top-level vCard row shows the formatted name, which the add-contact action
				// also uses.
				holder.nameView.setText(vcard.getFormattedName());
				if (vcard.getCellPhone() != null)
				{
					holder.phoneView.setText(vcard.getCellPhone());
				}
				else
				{
					holder.mobileLayout.setVisibility(View.GONE);
				}
				if (vcard.getCellPhone2() != null)
				{
					holder.phone2View.setText(vcard.getCellPhone2());
				}
				else
				{
					holder.mobile2Layout.setVisibility(View.GONE);
				}
				if (vcard.getWorkPhone() != null)
				{
					holder.workPhoneView.setText(vcard.getWorkPhone());
				}
				else
				{
					holder.workLayout.setVisibility(View.GONE);
				}
				if (vcard.getHomePhone() != null)
				{
					holder.homePhoneView.setText(vcard.getHomePhone());
				}
				else
				{
					holder.homeLayout.setVisibility(View.GONE);
				}
				if (vcard.getFaxNumber() != null)
				{
					holder.faxView.setText(vcard.getFaxNumber());
				}
				else
				{
					holder.faxLayout.setVisibility(View.GONE);
				}
				if (vcard.getWorkEmail() != null)
				{
					holder.emailView.setText(vcard.getWorkEmail());
				}
				else
				{
					holder.workMailLayout.setVisibility(View.GONE);
				}
				if (vcard.getHomeEmail() != null)
				{
					holder.homeEmailView.setText(vcard.getHomeEmail());
				}
				else
				{
					holder.homeMailLayout.setVisibility(View.GONE);
				}
				if (vcard.getEmail() != null)
				{
					holder.otherEmailView.setText(vcard.getEmail());
				}
				else
				{
					holder.otherMailLayout.setVisibility(View.GONE);
				}
				if (vcard.getOtherEmail() != null)
				{
					holder.customEmailView.setText(vcard.getOtherEmail());
				}
				else
				{
					holder.customMailLayout.setVisibility(View.GONE);
				}
				if (vcard.getAddress() != null)
				{
					holder.addressView.setText(vcard.getAddress());
				}
				else
				{
					holder.addressLayout.setVisibility(View.GONE);
				}
				if (vcard.getUrl() != null)
				{
					holder.websiteView.setText(vcard.getUrl());
				}
				else
				{
					holder.websiteLayout.setVisibility(View.GONE);
				}
				holder.rootLayout.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(final View v)
					{
						holder.rootLayout.setBackgroundColor(getResources().getColor(R.color.start_blue));
						PopupMenu popup = new PopupMenu(getActivity(), anchorView, Gravity.RIGHT);
						MenuInflater inflater = popup.getMenuInflater();
						inflater.inflate(R.menu.vcardmess_menu, popup.getMenu());
						popup.setOnDismissListener(new OnDismissListener()
						{
							@Override
							public void onDismiss(PopupMenu menu)
							{
								holder.rootLayout.setBackgroundColor(getResources().getColor(R.color.white));
							}
						});
						popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
						{
							@Override
							public boolean onMenuItemClick(MenuItem item)
							{
								TextView numberView = (TextView) v.findViewById(R.id.vcardmess_recnum);
								int index = 0;
								try
								{
									index = Integer.parseInt(numberView.getText().toString()) - 1;
								}
								catch (Throwable t)
								{
									t.printStackTrace();
								}
								switch (item.getItemId())
								{
								case R.id.editrecord:
								{
									editPosition = index;
									Intent intent = new Intent(activity, EditMessageActivity.class);
									intent.putExtra("editmessage", (Serializable) records.get(index));
									startActivityForResult(intent, 5);
								}
								break;
								case R.id.saverecord:
								{
									// Stored as a VCARD row with the raw payload in hex.
									byte[] payload = vcardRecord.getPayload();
									holder.rootLayout.setBackgroundColor(getResources().getColor(R.color.white));
									NFCApplication.getInstance().getCache().insertNdefRecord(new StoredNdefRecord("VCARD", HexUtil.toHex(payload)));
									Toast.makeText(getContext(), "Saved", Toast.LENGTH_SHORT).show();
								}
								break;
								case R.id.deleterecord:
								{
									PopupMenu popup = new PopupMenu(getActivity(), v, Gravity.RIGHT);
									popup.getMenu().add("Delete Vcard record ?");
									MenuInflater inflater = popup.getMenuInflater();
									inflater.inflate(R.menu.confirm_menu, popup.getMenu());
									popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
									{
										@Override
										public boolean onMenuItemClick(MenuItem item)
										{
											switch (item.getItemId())
											{
											case R.id.confirmid:
												TextView numberView = (TextView) v.findViewById(R.id.vcardmess_recnum);
												removeRecord(Integer.parseInt(numberView.getText().toString()) - 1);
												break;
											}
											return true;
										}
									});
									popup.show();

								}
								break;
								case R.id.moveup:
								{
									if (records.size() > 1 && index > 0)
									{
										NdefRecordBase curr = records.get(index);
										NdefRecordBase next = records.get(index - 1);
										records.set(index - 1, curr);
										records.set(index, next);
										adapter = new RecordAdapter(activity, records);
										listView.setAdapter(adapter);
										adapter.updateTotalBytes();
									}
								}
								break;
								case R.id.movedown:
								{
									if (records.size() > 1 && index != records.size() - 1)
									{
										NdefRecordBase curr = records.get(index);
										NdefRecordBase next = records.get(index + 1);
										records.set(index + 1, curr);
										records.set(index, next);
										adapter = new RecordAdapter(activity, records);
										listView.setAdapter(adapter);
										adapter.updateTotalBytes();
									}
								}
								break;
								case R.id.vcardcall:
								{
									// Call action: no numbers does nothing, one number goes
									// straight to the dialer, and two or more open a list to
									// choose which number to dial.
									List<String> numberList = vcard.getPhoneNumbers();
									if (numberList == null || numberList.size() == 0)
									{
										break;
									}
									final String numbers[] = numberList.toArray(new String[numberList.size()]);
									if (numberList.size() == 1)
									{
										String numberstring = "tel:" + numbers[0];
										Intent intent = new Intent(android.content.Intent.ACTION_DIAL);
										intent.setData(Uri.parse(numberstring));
										startActivity(intent);
									}
									else
									{
										AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
										builder.setTitle("Select number to call :");
										builder.setItems(numbers, new DialogInterface.OnClickListener()
										{
											@Override
											public void onClick(DialogInterface dialog, int which)
											{
												String numberstring = "tel:" + numbers[which];
												Intent intent = new Intent(android.content.Intent.ACTION_DIAL);
												intent.setData(Uri.parse(numberstring));
												startActivity(intent);
											}
										});
										AlertDialog alertDialog = builder.create();
										alertDialog.show();
									}
								}
								break;
								case R.id.vcardmail:
								{
									// Mail action: the same rule over the contact's email
									// addresses, ending in an ACTION_SEND chooser for the chosen
									// address.
									List<String> addressList = vcard.getEmailAddresses();
									if (addressList == null || addressList.size() == 0)
									{
										break;
									}
									final String addresses[] = addressList.toArray(new String[addressList.size()]);
									if (addressList.size() == 1)
									{
										String[] recipients =
											{
												addresses[0]
											};
										Intent intent = new Intent(Intent.ACTION_SEND);
										intent.putExtra(Intent.EXTRA_EMAIL, recipients);
										intent.setType("message/rfc822");
										try
										{
											startActivity(Intent.createChooser(intent, "Send mail..."));
										}
										catch (android.content.ActivityNotFoundException ex)
										{
											Toast.makeText(getContext(), "There is no email client installed.", Toast.LENGTH_SHORT).show();
										}
									}
									else
									{
										AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
										builder.setTitle("Select email address :");
										builder.setItems(addresses, new DialogInterface.OnClickListener()
										{
											@Override
											public void onClick(DialogInterface dialog, int which)
											{
												String[] recipients =
													{
														addresses[which]
													};
												Intent intent = new Intent(Intent.ACTION_SEND);
												intent.putExtra(Intent.EXTRA_EMAIL, recipients);
												intent.setType("message/rfc822");
												try
												{
													startActivity(Intent.createChooser(intent, "Send mail..."));
												}
												catch (android.content.ActivityNotFoundException ex)
												{
													Toast.makeText(getContext(), "There is no email client installed.", Toast.LENGTH_SHORT).show();
												}
											}
										});
										AlertDialog alertDialog = builder.create();
										alertDialog.show();
									}
								}
								break;
								case R.id.vcardbrowse:
								{
									TextView webView = (TextView) v.findViewById(R.id.vcardmess_website);
									String urlstring = webView.getText().toString();
									// The site line is skipped when it is empty or still shows the
									// placeholder text "website content"; otherwise the http
									// scheme is put in front of the shown text.
									if (urlstring.isEmpty() || urlstring == null || urlstring.equals("website content"))
										break;
									String httpstring = "http://" + urlstring;
									Intent intent = new Intent(Intent.ACTION_VIEW);
									intent.setData(Uri.parse(httpstring));
									startActivity(intent);
								}
								break;
								case R.id.vcardsms:
								{
									// SMS action: the same rule as the call action, opening a
									// compose screen for the chosen number.
									List<String> numberList = vcard.getPhoneNumbers();
									if (numberList == null || numberList.size() == 0)
									{
										break;
									}
									final String numbers[] = numberList.toArray(new String[numberList.size()]);
									if (numberList.size() == 1)
									{
										Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
										intent.setData(Uri.parse("smsto:"));
										intent.setType("vnd.android-dir/mms-sms");
										intent.putExtra("address", numbers[0]);
										startActivity(intent);
									}
									else
									{
										AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
										builder.setTitle("Select number for SMS :");
										builder.setItems(numbers, new DialogInterface.OnClickListener()
										{
											@Override
											public void onClick(DialogInterface dialog, int which)
											{
												Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
												intent.setData(Uri.parse("smsto:"));
												intent.setType("vnd.android-dir/mms-sms");
												intent.putExtra("address", numbers[which]);
												startActivity(intent);
											}
										});
										AlertDialog alertDialog = builder.create();
										alertDialog.show();
									}
								}
								break;
								case R.id.vcardadd:
								{
									// Opens the contacts insert screen filled in with the
									// formatted name, the work phone and the work email only;
									// other fields of the card are not passed.
									Intent intent = new Intent(Intents.Insert.ACTION);
									intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
									intent.putExtra(Intents.Insert.NAME, vcard.getFormattedName());
									intent.putExtra(Intents.Insert.PHONE, vcard.getWorkPhone());
									intent.putExtra(Intents.Insert.EMAIL, vcard.getWorkEmail());
									getActivity().startActivity(intent);
								}
								break;
								case R.id.cancelaction:
								{
									holder.rootLayout.setBackgroundColor(getResources().getColor(R.color.white));
								}
								break;
								}
								return true;
							}

						});
						forceShowPopupIcon(popup);
						popup.show();
					}
				});
				// A photo, when present, is Base64 text; the card layout is shown and the decoded
				// bitmap set on the photo view.
				String imageData = vcard.getPhoto();
				if (imageData != null)
				{
					LinearLayout layout = (LinearLayout) convertView.findViewById(R.id.vcardlayout);
					layout.setVisibility(View.VISIBLE);
					byte[] buffer = Base64.decode(imageData, Base64.DEFAULT);
					Bitmap bmp = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
					// A null or empty bitmap means the bytes are not a decodable image. The photo
					// view then stays empty.
					if (bmp != null && bmp.getByteCount() != 0)
					{
						holder.photoView.setImageBitmap(bmp);
					}
				}

			}
				break;

			case NDEF_SIMPLE_MSG_TYPE_BTHANDOVER:
			{
				BtHolder holder;
				if (convertView == null)
				{
					convertView = inflater.inflate(R.layout.btmessage_item_layout, null);
					holder = new BtHolder();
					holder.sizeView = (TextView) convertView.findViewById(R.id.btmess_byte);
					holder.numberView = (TextView) convertView.findViewById(R.id.btmess_recnum);
					holder.deviceView = (TextView) convertView.findViewById(R.id.btmess_device);
					holder.addressView = (TextView) convertView.findViewById(R.id.btmess_address);
					holder.statusView = (TextView) convertView.findViewById(R.id.btmess_status);
					holder.layout = (LinearLayout) convertView.findViewById(R.id.btmessLinearLayout);
					convertView.setTag(holder);
				}
				else
				{
					holder = (BtHolder) convertView.getTag();
				}

				BluetoothHandoverRecord btRecord = (BluetoothHandoverRecord) records.get(position);
				String byteCount = String.valueOf(btRecord.getSize());
				String sizeText = "(" + byteCount + " bytes)";

				// The status line shows the record's name, and the device name and address come
				// from the parsed handover data.
				holder.statusView.setText(btRecord.getName());
				holder.deviceView.setText(btRecord.getDeviceName());
				holder.addressView.setText(btRecord.getAddress());
				holder.numberView.setText(String.valueOf(position + 1));
				holder.sizeView.setText(sizeText);
				holder.layout.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(final View v)
					{
						holder.layout.setBackgroundColor(getResources().getColor(R.color.start_blue));
						PopupMenu popup = new PopupMenu(getActivity(), anchorView, Gravity.RIGHT);
						MenuInflater inflater = popup.getMenuInflater();
						inflater.inflate(R.menu.btmess_menu, popup.getMenu());
						popup.setOnDismissListener(new OnDismissListener()
						{
							@Override
							public void onDismiss(PopupMenu menu)
							{
								holder.layout.setBackgroundColor(getResources().getColor(R.color.white));
							}
						});
						popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
						{
							@Override
							public boolean onMenuItemClick(MenuItem item)
							{
								TextView numberView = (TextView) v.findViewById(R.id.btmess_recnum);
								int index = 0;
								try
								{
									index = Integer.parseInt(numberView.getText().toString()) - 1;
								}
								catch (Throwable t)
								{
									t.printStackTrace();
								}
								switch (item.getItemId())
								{
								case R.id.editrecord:
								{
									editPosition = index;
									Intent intent = new Intent(activity, EditMessageActivity.class);
									intent.putExtra("editmessage", (Serializable) records.get(index));
									startActivityForResult(intent, 5);
								}
								break;
								case R.id.saverecord:
								{
									// Stored as a BT row with the payload in hex.
									byte[] payload = btRecord.getPayload();
									holder.layout.setBackgroundColor(getResources().getColor(R.color.white));
									NFCApplication.getInstance().getCache().insertNdefRecord(new StoredNdefRecord("BT", HexUtil.toHex(payload)));
									Toast.makeText(getContext(), "Saved", Toast.LENGTH_SHORT).show();
								}
								break;
								case R.id.deleterecord:
								{
									PopupMenu popup = new PopupMenu(getActivity(), v, Gravity.RIGHT);
									popup.getMenu().add("Delete Bluetooth record ?");
									MenuInflater inflater = popup.getMenuInflater();
									inflater.inflate(R.menu.confirm_menu, popup.getMenu());
									popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
									{
										@Override
										public boolean onMenuItemClick(MenuItem item)
										{
											switch (item.getItemId())
											{
											case R.id.confirmid:
												TextView numberView = (TextView) v.findViewById(R.id.btmess_recnum);
												removeRecord(Integer.parseInt(numberView.getText().toString()) - 1);
												break;
											}
											return true;
										}
									});
									popup.show();

								}
								break;
								case R.id.moveup:
								{
									if (records.size() > 1 && index > 0)
									{
										NdefRecordBase curr = records.get(index);
										NdefRecordBase next = records.get(index - 1);
										records.set(index - 1, curr);
										records.set(index, next);
										adapter = new RecordAdapter(activity, records);
										listView.setAdapter(adapter);
										adapter.updateTotalBytes();
									}
								}
								break;
								case R.id.movedown:
								{
									if (records.size() > 1 && index != records.size() - 1)
									{
										NdefRecordBase curr = records.get(index);
										NdefRecordBase next = records.get(index + 1);
										records.set(index + 1, curr);
										records.set(index, next);
										adapter = new RecordAdapter(activity, records);
										listView.setAdapter(adapter);
										adapter.updateTotalBytes();
									}
								}
								break;
								case R.id.cancelaction:
								{
									holder.layout.setBackgroundColor(getResources().getColor(R.color.white));
								}
								break;
								}
								return true;
							}

						});
						forceShowPopupIcon(popup);
						popup.show();
					}
				});
			}
				break;

			case NDEF_SIMPLE_MSG_TYPE_AAR:
			{
				AarHolder holder;
				if (convertView == null)
				{
					convertView = inflater.inflate(R.layout.aarmessage_item_layout, null);
					holder = new AarHolder();
					holder.sizeView = (TextView) convertView.findViewById(R.id.aarmess_byte);
					holder.numberView = (TextView) convertView.findViewById(R.id.aarmess_recnum);
					holder.statusView = (TextView) convertView.findViewById(R.id.aarmess_status);
					holder.nameView = (TextView) convertView.findViewById(R.id.aarmess_name);
					holder.layout = (LinearLayout) convertView.findViewById(R.id.aarmessLinearLayout);
					convertView.setTag(holder);
				}
				else
				{
					holder = (AarHolder) convertView.getTag();
				}

				AarRecord aarRecord = (AarRecord) records.get(position);
				String byteCount = String.valueOf(aarRecord.getSize());
				String sizeText = "(" + byteCount + " bytes)";

				holder.sizeView.setText(sizeText);
				holder.numberView.setText(String.valueOf(position + 1));
				// The status line shows the handover name and the name line the package name that
				// the launch action reads.
				holder.statusView.setText(aarRecord.getHandoverName());
				holder.nameView.setText(aarRecord.getPackageName());
				holder.layout.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(final View v)
					{
						holder.layout.setBackgroundColor(getResources().getColor(R.color.start_blue));
						PopupMenu popup = new PopupMenu(getActivity(), anchorView, Gravity.RIGHT);
						MenuInflater inflater = popup.getMenuInflater();
						inflater.inflate(R.menu.aarmess_menu, popup.getMenu());
						popup.setOnDismissListener(new OnDismissListener()
						{
							@Override
							public void onDismiss(PopupMenu menu)
							{
								holder.layout.setBackgroundColor(getResources().getColor(R.color.white));
							}
						});
						popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
						{
							@Override
							public boolean onMenuItemClick(MenuItem item)
							{
								TextView numberView = (TextView) v.findViewById(R.id.aarmess_recnum);
								int index = 0;
								try
								{
									index = Integer.parseInt(numberView.getText().toString()) - 1;
								}
								catch (Throwable t)
								{
									t.printStackTrace();
								}
								switch (item.getItemId())
								{
								case R.id.editrecord:
								{
									editPosition = index;
									Intent intent = new Intent(activity, EditMessageActivity.class);
									intent.putExtra("editmessage", (Serializable) records.get(index));
									startActivityForResult(intent, 5);
								}
								break;
								case R.id.saverecord:
								{
									// Stored as an AAR row with the payload in hex.
									byte[] payload = aarRecord.getPayload();
									holder.layout.setBackgroundColor(getResources().getColor(R.color.white));
									NFCApplication.getInstance().getCache().insertNdefRecord(new StoredNdefRecord("AAR", HexUtil.toHex(payload)));
									Toast.makeText(getContext(), "Saved", Toast.LENGTH_SHORT).show();
								}
								break;
								case R.id.deleterecord:
								{
									PopupMenu popup = new PopupMenu(getActivity(), v, Gravity.RIGHT);
									popup.getMenu().add("Delete Application record ?");
									MenuInflater inflater = popup.getMenuInflater();
									inflater.inflate(R.menu.confirm_menu, popup.getMenu());
									popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
									{
										@Override
										public boolean onMenuItemClick(MenuItem item)
										{
											switch (item.getItemId())
											{
											case R.id.confirmid:
												TextView numberView = (TextView) v.findViewById(R.id.aarmess_recnum);
												removeRecord(Integer.parseInt(numberView.getText().toString()) - 1);
												break;
											}
											return true;
										}
									});
									popup.show();

								}
								break;
								case R.id.moveup:
								{
									if (records.size() > 1 && index > 0)
									{
										NdefRecordBase curr = records.get(index);
										NdefRecordBase next = records.get(index - 1);
										records.set(index - 1, curr);
										records.set(index, next);
										adapter = new RecordAdapter(activity, records);
										listView.setAdapter(adapter);
										adapter.updateTotalBytes();
									}
								}
								break;
								case R.id.movedown:
								{
									if (records.size() > 1 && index != records.size() - 1)
									{
										NdefRecordBase curr = records.get(index);
										NdefRecordBase next = records.get(index + 1);
										records.set(index + 1, curr);
										records.set(index, next);
										adapter = new RecordAdapter(activity, records);
										listView.setAdapter(adapter);
										adapter.updateTotalBytes();
									}
								}
								break;
								case R.id.aarrecord:
								{
									TextView packageView = (TextView) v.findViewById(R.id.aarmess_name);
									// Opens the app named on the row through its launch intent; if
									// the package has no launch intent, nothing happens.
									Intent intent = getActivity().getPackageManager().getLaunchIntentForPackage(packageView.getText().toString());
									if (intent != null)
									{
										// The app is started in its own task.
										intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										startActivity(intent);
									}
								}
								break;
								case R.id.cancelaction:
								{
									holder.layout.setBackgroundColor(getResources().getColor(R.color.white));
								}
								break;
								}
								return true;
							}

						});
						forceShowPopupIcon(popup);
						popup.show();
					}
				});
			}
				break;

			case NDEF_SIMPLE_MSG_MIME:
			{
				MimeHolder holder;
				if (convertView == null)
				{
					convertView = inflater.inflate(R.layout.mimemessage_item_layout, null);
					holder = new MimeHolder();
					holder.sizeView = (TextView) convertView.findViewById(R.id.mimemess_byte);
					holder.numberView = (TextView) convertView.findViewById(R.id.mimemess_recnum);
					holder.statusView = (TextView) convertView.findViewById(R.id.mimemess_status);
					holder.typeView = (TextView) convertView.findViewById(R.id.mimemess_type);
					holder.contentView = (TextView) convertView.findViewById(R.id.mimemess_payload);
					holder.layout = (LinearLayout) convertView.findViewById(R.id.mimemessLinearLayout);
					convertView.setTag(holder);
				}
				else
				{
					holder = (MimeHolder) convertView.getTag();
				}

				MimeRecord mimeRecord = (MimeRecord) records.get(position);
				String byteCount = String.valueOf(mimeRecord.getSize());
				String sizeText = "(" + byteCount + " bytes)";

				holder.sizeView.setText(sizeText);
				holder.numberView.setText(String.valueOf(position + 1));
				holder.statusView.setText(mimeRecord.getTitle());
				// The type line joins main and sub type, so "text" and "plain" show as
				// "text/plain".
				String contentTypeText = mimeRecord.getMainType() + "/" + mimeRecord.getSubType();
				holder.typeView.setText(contentTypeText);
				byte[] payload = mimeRecord.getPayload();
				String textStr = null;
				try
				{
					// The payload is shown as UTF-8 text whatever the MIME type is.
					textStr = new String(payload, "UTF-8");
				}
				catch (UnsupportedEncodingException e)
				{
					e.printStackTrace();
				}
				holder.contentView.setText(textStr);
				holder.layout.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(final View v)
					{
						holder.layout.setBackgroundColor(getResources().getColor(R.color.start_blue));
						PopupMenu popup = new PopupMenu(getActivity(), anchorView, Gravity.RIGHT);
						MenuInflater inflater = popup.getMenuInflater();
						inflater.inflate(R.menu.mime_mess_menu, popup.getMenu());
						// Set while the delete confirmation is open, so the highlight stays until it closes
						final boolean popupDeleteConfirm[] =
							{
								false
							};
						popup.setOnDismissListener(new OnDismissListener()
						{
							@Override
							public void onDismiss(PopupMenu menu)
							{
								if (!popupDeleteConfirm[0])
									holder.layout.setBackgroundColor(getResources().getColor(R.color.white));
							}
						});
						popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
						{
							@Override
							public boolean onMenuItemClick(MenuItem item)
							{
								TextView numberView = (TextView) v.findViewById(R.id.mimemess_recnum);
								int index = 0;
								try
								{
									index = Integer.parseInt(numberView.getText().toString()) - 1;
								}
								catch (Throwable t)
								{
									t.printStackTrace();
								}
								switch (item.getItemId())
								{
								case R.id.editrecord:
								{
									editPosition = index;
									Intent intent = new Intent(activity, EditMessageActivity.class);
									intent.putExtra("editmessage", (Serializable) records.get(index));
									startActivityForResult(intent, 5);
								}
								break;
								case R.id.saverecord:
								{
									byte[] payload = mimeRecord.getPayload();
									String type = mimeRecord.getMainType();
									String subtype = mimeRecord.getSubType();
									String content = null;
									try
									{
										content = new String(payload, "UTF-8");
									}
									catch (UnsupportedEncodingException e)
									{
										e.printStackTrace();
									}
									// MIME entries are saved as text, not hex, with a line break
									// between subtype and content. Type "text", subtype "plain"
									// and payload "hi" give "text/plain\nhi".
									content = type + "/" + subtype + "\n" + content;
									holder.layout.setBackgroundColor(getResources().getColor(R.color.white));
									NFCApplication.getInstance().getCache().insertNdefRecord(new StoredNdefRecord("MIME", content));
									Toast.makeText(getContext(), "Saved", Toast.LENGTH_SHORT).show();
								}
								break;
								case R.id.deleterecord:
								{
									popupDeleteConfirm[0] = true;
									// Unlike the other types, this confirmation is anchored to the
									// tab strip, and its own dismiss listener clears the highlight
									// whether or not the record was deleted.
									PopupMenu confirmPopup = new PopupMenu(getActivity(), anchorView, Gravity.RIGHT);
									confirmPopup.getMenu().add("Delete Mime record ?");
									MenuInflater inflater = confirmPopup.getMenuInflater();
									inflater.inflate(R.menu.confirm_menu, confirmPopup.getMenu());
									confirmPopup.setOnDismissListener(new OnDismissListener()
									{
										@Override
										public void onDismiss(PopupMenu menu)
										{
											holder.layout.setBackgroundColor(getResources().getColor(R.color.white));
										}
									});
									confirmPopup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
									{
										@Override
										public boolean onMenuItemClick(MenuItem item)
										{
											switch (item.getItemId())
											{
											case R.id.confirmid:
												TextView numberView = (TextView) v.findViewById(R.id.mimemess_recnum);
												removeRecord(Integer.parseInt(numberView.getText().toString()) - 1);
												break;
											}
											return true;
										}
									});
									confirmPopup.show();
								}
								break;
								case R.id.moveup:
								{
									if (records.size() > 1 && index > 0)
									{
										NdefRecordBase curr = records.get(index);
										NdefRecordBase next = records.get(index - 1);
										records.set(index - 1, curr);
										records.set(index, next);
										adapter = new RecordAdapter(activity, records);
										listView.setAdapter(adapter);
										adapter.updateTotalBytes();
									}
								}
								break;
								case R.id.movedown:
								{
									if (records.size() > 1 && index != records.size() - 1)
									{
										NdefRecordBase curr = records.get(index);
										NdefRecordBase next = records.get(index + 1);
										records.set(index + 1, curr);
										records.set(index, next);
										adapter = new RecordAdapter(activity, records);
										listView.setAdapter(adapter);
										adapter.updateTotalBytes();
									}
								}
								break;
								case R.id.cancelaction:
								{
									holder.layout.setBackgroundColor(getResources().getColor(R.color.white));
								}
								break;
								}
								return true;
							}

						});
						forceShowPopupIcon(popup);
						popup.show();
					}
				});
			}
				break;

			case NDEF_SIMPLE_MSG_TYPE_WIFIHANDOVER:
			{
				WifiHolder holder;
				if (convertView == null)
				{
					convertView = inflater.inflate(R.layout.wifimessage_item_layout, null);
					holder = new WifiHolder();
					holder.sizeView = (TextView) convertView.findViewById(R.id.wifimess_byte);
					holder.authView = (TextView) convertView.findViewById(R.id.wifimess_authtype);
					holder.encryptView = (TextView) convertView.findViewById(R.id.wifimess_encrytype);
					holder.numberView = (TextView) convertView.findViewById(R.id.wifimess_recnum);
					holder.ssidView = (TextView) convertView.findViewById(R.id.wifimess_ssid);
					holder.passwordView = (TextView) convertView.findViewById(R.id.wifimess_password);
					holder.statusView = (TextView) convertView.findViewById(R.id.wifimess_status);
					holder.layout = (LinearLayout) convertView.findViewById(R.id.wifimessLinearLayout);
					convertView.setTag(holder);
				}
				else
				{
					holder = (WifiHolder) convertView.getTag();
				}

				WifiHandoverRecord wifiRecord = (WifiHandoverRecord) records.get(position);
				String byteCount = String.valueOf(wifiRecord.getSize());
				// The status line shows the record's carrier id.
				holder.statusView.setText(wifiRecord.getCarrierId());
				String sizeText = "(" + byteCount + " bytes)";
				holder.numberView.setText(String.valueOf(position + 1));
				holder.passwordView.setText(wifiRecord.getNetworkKey());
				holder.ssidView.setText(wifiRecord.getSsid());
				// Numeric auth and encryption codes become labels from string arrays through
				// arrayEntry; a code outside its array shows as the number itself.
				String authType = arrayEntry(getResources(), R.array.wifi_security, wifiRecord.getAuthType());
				String encryptionType = arrayEntry(getResources(), R.array.wifi_encryptionType, wifiRecord.getEncryptionType());
				holder.authView.setText(authType);
				holder.encryptView.setText(encryptionType);
				holder.sizeView.setText(sizeText);
				holder.layout.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(final View v)
					{
						holder.layout.setBackgroundColor(getResources().getColor(R.color.start_blue));
						PopupMenu popup = new PopupMenu(getActivity(), anchorView, Gravity.RIGHT);
						MenuInflater inflater = popup.getMenuInflater();
						inflater.inflate(R.menu.wifimess_menu, popup.getMenu());
						popup.setOnDismissListener(new OnDismissListener()
						{
							@Override
							public void onDismiss(PopupMenu menu)
							{
								holder.layout.setBackgroundColor(getResources().getColor(R.color.white));
							}
						});
						popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
						{
							@Override
							public boolean onMenuItemClick(MenuItem item)
							{
								TextView numberView = (TextView) v.findViewById(R.id.wifimess_recnum);
								int index = 0;
								try
								{
									index = Integer.parseInt(numberView.getText().toString()) - 1;
								}
								catch (Throwable t)
								{
									t.printStackTrace();
								}
								switch (item.getItemId())
								{
								case R.id.editrecord:
								{
									editPosition = index;
									Intent intent = new Intent(activity, EditMessageActivity.class);
									intent.putExtra("editmessage", (Serializable) records.get(index));
									startActivityForResult(intent, 5);
								}
								break;
								case R.id.saverecord:
								{
									// Stored as a WIFI row with the payload in hex.
									byte[] payload = wifiRecord.getPayload();
									holder.layout.setBackgroundColor(getResources().getColor(R.color.white));
									NFCApplication.getInstance().getCache().insertNdefRecord(new StoredNdefRecord("WIFI", HexUtil.toHex(payload)));
									Toast.makeText(getContext(), "Saved", Toast.LENGTH_SHORT).show();
								}
								break;
								case R.id.deleterecord:
								{
									PopupMenu popup = new PopupMenu(getActivity(), v, Gravity.RIGHT);
									popup.getMenu().add("Delete Wifi record ?");
									MenuInflater inflater = popup.getMenuInflater();
									inflater.inflate(R.menu.confirm_menu, popup.getMenu());
									popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
									{
										@Override
										public boolean onMenuItemClick(MenuItem item)
										{
											switch (item.getItemId())
											{
											case R.id.confirmid:
												TextView numberView = (TextView) v.findViewById(R.id.wifimess_recnum);
												removeRecord(Integer.parseInt(numberView.getText().toString()) - 1);
												break;
											}
											return true;
										}
									});
									popup.show();

								}
								break;
								case R.id.moveup:
								{
									if (records.size() > 1 && index > 0)
									{
										NdefRecordBase curr = records.get(index);
										NdefRecordBase next = records.get(index - 1);
										records.set(index - 1, curr);
										records.set(index, next);
										adapter = new RecordAdapter(activity, records);
										listView.setAdapter(adapter);
										adapter.updateTotalBytes();
									}
								}
								break;
								case R.id.movedown:
								{
									if (records.size() > 1 && index != records.size() - 1)
									{
										NdefRecordBase curr = records.get(index);
										NdefRecordBase next = records.get(index + 1);
										records.set(index + 1, curr);
										records.set(index, next);
										adapter = new RecordAdapter(activity, records);
										listView.setAdapter(adapter);
										adapter.updateTotalBytes();
									}
								}
								break;
								case R.id.cancelaction:
								{
									holder.layout.setBackgroundColor(getResources().getColor(R.color.white));
								}
								break;
								}
								return true;
							}
						});
						forceShowPopupIcon(popup);
						popup.show();
					}
				});
			}
				break;

			case NDEF_SIMPLE_MSG_TYPE_SP:
			{
				SpHolder holder;
				// A recycled smart poster view is only reused when it was built for the same position
				if (convertView == null || ((SpHolder) convertView.getTag()).position != position)
				{
					// Building the row inflates a fresh poster layout and adds one child view per
					// embedded record, so the row's contents follow this poster's record list.
					convertView = inflater.inflate(R.layout.spmessage2_item_layout, null);
					holder = new SpHolder();
					holder.sizeView = (TextView) convertView.findViewById(R.id.mess_byte);
					holder.numberView = (TextView) convertView.findViewById(R.id.mess_recnum);
					holder.countView = (TextView) convertView.findViewById(R.id.spmessage_recnum);
					holder.statusView = (TextView) convertView.findViewById(R.id.mess_status);
					holder.actionView = (TextView) convertView.findViewById(R.id.sp_action);
					holder.layout = (LinearLayout) convertView.findViewById(R.id.spmessLinearLayout);
					// The embedded records are the poster's payload read as a complete NDEF
					// message.
					final SmartPoster smartPoster = (SmartPoster) records.get(position);
					byte[] payload = smartPoster.getPayload();
					NdefMessage ndefMessage = null;
					try
					{
						ndefMessage = new NdefMessage(payload);
					}
					catch (FormatException e)
					{
						e.printStackTrace();
					}
					// A payload that does not parse as a message gives no embedded records, so the
					// poster row shows no children instead of failing the bind.
					NdefRecord[] ndefRecords = ndefMessage != null ? ndefMessage.getRecords() : new NdefRecord[0];
					NdefRecord rec = null;
					// One child view per embedded record, appended to the item's root layout
					for (int j = 0; j < ndefRecords.length; j++)
					{
						rec = ndefRecords[j];
						View itemView;
						// Child views are chosen by TNF and then by type bytes, in the same order
						// as the second pass below, which casts holder.items.get(i) to the holder
						// type this pass made for record i.
						switch (rec.getTnf())
						{
						case NdefRecord.TNF_WELL_KNOWN:
							// A well-known T record gets a text child view.
							if (Arrays.equals(rec.getType(), "T".getBytes()))
							{
								TextHolder textHolder = new TextHolder();
								itemView = inflater.inflate(R.layout.sptextmessage_item_layout, null);
								textHolder.numberView = (TextView) itemView.findViewById(R.id.mess_recnum);
								textHolder.statusView = (TextView) itemView.findViewById(R.id.mess_status);
								textHolder.sizeView = (TextView) itemView.findViewById(R.id.mess_byte);
								textHolder.textView = (TextView) itemView.findViewById(R.id.txt_txtmess);
								textHolder.layout = (LinearLayout) itemView.findViewById(R.id.sptxtmessLinearLayout);
								holder.items.add(textHolder);
								((LinearLayout) convertView).addView(itemView);
							}
							else if (Arrays.equals(rec.getType(), "U".getBytes()))
							{
								// For well-known U records, the first payload byte and the text
								// after it choose among SMS, geo, mail, phone and plain link
								// children.
								byte[] uriPayload = rec.getPayload().clone();
								// new String(uriPayload) keeps the leading byte as one character, which
								// ".?" absorbs before "sms:". matches() must cover the whole
								// string and "." does not match line breaks, so text containing a
								// newline falls through to the later branches.
								if (uriPayload[0] == 0x0 && (new String(uriPayload)).matches(".?(sms:).*"))
								{
									SmsHolder smsHolder = new SmsHolder();
									itemView = inflater.inflate(R.layout.smsmessage_layout, null);
									smsHolder.contactView = (TextView) itemView.findViewById(R.id.smsmess_contact);
									smsHolder.contentView = (TextView) itemView.findViewById(R.id.smsmess_content);
									smsHolder.numberView = (TextView) itemView.findViewById(R.id.smsmess_recnum);
									smsHolder.sizeView = (TextView) itemView.findViewById(R.id.smsmess_byte);
									smsHolder.statusView = (TextView) itemView.findViewById(R.id.smsmess_status);
									smsHolder.layout = (LinearLayout) itemView.findViewById(R.id.spsmsmessLinearLayout);
									holder.items.add(smsHolder);
									((LinearLayout) convertView).addView(itemView);
								}
								else if (uriPayload[0] == 0x0 && (new String(uriPayload)).matches(".?(geo:).*"))
								{
									itemView = inflater.inflate(R.layout.geomessage_layout, null);
									DetailHolder geoHolder = new DetailHolder();
									geoHolder.sizeView = (TextView) itemView.findViewById(R.id.geomess_byte);
									geoHolder.numberView = (TextView) itemView.findViewById(R.id.geomess_recnum);
									geoHolder.statusView = (TextView) itemView.findViewById(R.id.geomess_status);
									geoHolder.latitudeView = (TextView) itemView.findViewById(R.id.geomess_latitude);
									geoHolder.contentView = (TextView) itemView.findViewById(R.id.geomess_longitude);
									geoHolder.layout = (LinearLayout) itemView.findViewById(R.id.spgeomessLinearLayout);
									holder.items.add(geoHolder);
									((LinearLayout) convertView).addView(itemView);
								}
								else if (uriPayload[0] == 0x6)
								{
									// A first byte of 0x6 gives a mail child view.
									itemView = inflater.inflate(R.layout.mailmessage_layout, null);
									MailHolder mailHolder = new MailHolder();
									mailHolder.contactView = (TextView) itemView.findViewById(R.id.mailmess_contact);
									mailHolder.subjectView = (TextView) itemView.findViewById(R.id.mailmess_subject);
									mailHolder.contentView = (TextView) itemView.findViewById(R.id.mailmess_content);
									mailHolder.sizeView = (TextView) itemView.findViewById(R.id.mailmess_byte);
									mailHolder.numberView = (TextView) itemView.findViewById(R.id.mailmess_recnum);
									mailHolder.statusView = (TextView) itemView.findViewById(R.id.mailmess_status);
									mailHolder.layout = (LinearLayout) itemView.findViewById(R.id.spmailmessLinearLayout);
									holder.items.add(mailHolder);
									((LinearLayout) convertView).addView(itemView);
								}
								else if (uriPayload[0] == 0x5)
								{
									// A first byte of 0x5 gives a phone child view.
									itemView = inflater.inflate(R.layout.phonemessage_layout, null);
									PhoneHolder phoneHolder = new PhoneHolder();
									phoneHolder.phoneView = (TextView) itemView.findViewById(R.id.txt_phonenum);
									phoneHolder.sizeView = (TextView) itemView.findViewById(R.id.phonemess_byte);
									phoneHolder.statusView = (TextView) itemView.findViewById(R.id.phonemess_status);
									phoneHolder.numberView = (TextView) itemView.findViewById(R.id.phonemess_recnum);
									phoneHolder.layout = (LinearLayout) itemView.findViewById(R.id.spphonemessLinearLayout);
									holder.items.add(phoneHolder);
									((LinearLayout) convertView).addView(itemView);
								}
								else
								{
									// Any other U record is shown as a plain link.
									UriHolder uriHolder = new UriHolder();
									itemView = inflater.inflate(R.layout.urimessage_layout, null);
									uriHolder.urlView = (TextView) itemView.findViewById(R.id.txt_url);
									uriHolder.sizeView = (TextView) itemView.findViewById(R.id.urimess_byte);
									uriHolder.statusView = (TextView) itemView.findViewById(R.id.urimess_status);
									uriHolder.numberView = (TextView) itemView.findViewById(R.id.urimess_recnum);
									uriHolder.layout = (LinearLayout) itemView.findViewById(R.id.spurimessLinearLayout);
									holder.items.add(uriHolder);
									((LinearLayout) convertView).addView(itemView);
								}
							}
							break;

						case NdefRecord.TNF_MIME_MEDIA:
							// Media records get a vCard child for any of these three type
							// spellings, or a Bluetooth or Wi-Fi child for those handover types;
							// any other media type gets no view.
							if (Arrays.equals(rec.getType(), "text/vcard".getBytes()) || Arrays.equals(rec.getType(), "text/x-vCard".getBytes())
									|| Arrays.equals(rec.getType(), "text/x-vcard".getBytes()))
							{
								itemView = inflater.inflate(R.layout.vcardmessage_layout, null);
								VcardHolder vcardHolder = new VcardHolder();
								vcardHolder.numberView = (TextView) itemView.findViewById(R.id.vcardmess_recnum);
								vcardHolder.sizeView = (TextView) itemView.findViewById(R.id.vcardmess_byte);
								vcardHolder.statusView = (TextView) itemView.findViewById(R.id.vcardmess_status);
								vcardHolder.nameView = (TextView) itemView.findViewById(R.id.vcardmess_name);
								vcardHolder.phoneView = (TextView) itemView.findViewById(R.id.vcardmess_number);
								vcardHolder.addressView = (TextView) itemView.findViewById(R.id.vcardmess_address);
								vcardHolder.emailView = (TextView) itemView.findViewById(R.id.vcardmess_email);
								vcardHolder.websiteView = (TextView) itemView.findViewById(R.id.vcardmess_website);
								vcardHolder.photoView = (ImageView) itemView.findViewById(R.id.vardmess_photo);
								vcardHolder.rootLayout = (LinearLayout) itemView.findViewById(R.id.spvcardmessLinearLayout);
								holder.items.add(vcardHolder);
								((LinearLayout) convertView).addView(itemView);
							}
							else if (Arrays.equals(rec.getType(), "application/vnd.bluetooth.ep.oob".getBytes()))
							{
								itemView = inflater.inflate(R.layout.bluetoothmessage_layout, null);
								BtHolder btHolder = new BtHolder();
								btHolder.sizeView = (TextView) itemView.findViewById(R.id.btmess_byte);
								btHolder.numberView = (TextView) itemView.findViewById(R.id.btmess_recnum);
								btHolder.deviceView = (TextView) itemView.findViewById(R.id.btmess_contact);
								btHolder.addressView = (TextView) itemView.findViewById(R.id.btmess_content);
								btHolder.statusView = (TextView) itemView.findViewById(R.id.btmess_status);
								btHolder.layout = (LinearLayout) itemView.findViewById(R.id.spbtmessLinearLayout);
								holder.items.add(btHolder);
								((LinearLayout) convertView).addView(itemView);
							}
							else if (Arrays.equals(rec.getType(), "application/vnd.wfa.wsc".getBytes()))
							{
								itemView = inflater.inflate(R.layout.wifimessage_layout, null);
								WifiHolder wifiHolder = new WifiHolder();
								wifiHolder.sizeView = (TextView) itemView.findViewById(R.id.wifimess_byte);
								wifiHolder.authView = (TextView) itemView.findViewById(R.id.wifimess_authtype);
								wifiHolder.encryptView = (TextView) itemView.findViewById(R.id.wifimess_encrytype);
								wifiHolder.numberView = (TextView) itemView.findViewById(R.id.wifimess_recnum);
								wifiHolder.ssidView = (TextView) itemView.findViewById(R.id.wifimess_ssid);
								wifiHolder.passwordView = (TextView) itemView.findViewById(R.id.wifimess_password);
								wifiHolder.statusView = (TextView) itemView.findViewById(R.id.wifimess_status);
								wifiHolder.layout = (LinearLayout) itemView.findViewById(R.id.spwifimessLinearLayout);
								holder.items.add(wifiHolder);
								((LinearLayout) convertView).addView(itemView);
							}

							break;

						case NdefRecord.TNF_EXTERNAL_TYPE:
							// External records get a child only for the android.com:pkg type.
							if (Arrays.equals(rec.getType(), "android.com:pkg".getBytes()))
							{
								itemView = inflater.inflate(R.layout.aarmessage_layout, null);
								AarHolder aarHolder = new AarHolder();
								aarHolder.sizeView = (TextView) itemView.findViewById(R.id.aarmess_byte);
								aarHolder.numberView = (TextView) itemView.findViewById(R.id.aarmess_recnum);
								aarHolder.statusView = (TextView) itemView.findViewById(R.id.aarmess_status);
								aarHolder.nameView = (TextView) itemView.findViewById(R.id.aarmess_packagename);
								aarHolder.layout = (LinearLayout) itemView.findViewById(R.id.spaarmessLinearLayout);
								holder.items.add(aarHolder);
								((LinearLayout) convertView).addView(itemView);
							}
							break;
						}
						// A record no branch shows, such as an action record, gets an empty
						// holder, so holder.items.get(i) below still belongs to record i.
						if (holder.items.size() == j)
						{
							holder.items.add(new RecordHolder());
						}
					}
					// The holder is stored only for a freshly built row; a reused row keeps the
					// holder it was built with.
					convertView.setTag(holder);
				}
				else
				{
					holder = (SpHolder) convertView.getTag();
				}
				// Taken on every bind, fresh or reused, for the popup's save item and the second
				// pass below.
				final SmartPoster smartPoster = (SmartPoster) records.get(position);
				// Records which position this row now shows, for the reuse test on the next bind.
				holder.position = position;

				holder.layout.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(final View v)
					{
						// The poster row's popup acts on the whole poster: edit, save, delete and
						// move, like the single-record rows.
						holder.layout.setBackgroundColor(getResources().getColor(R.color.start_blue));
						PopupMenu popup = new PopupMenu(getActivity(), anchorView, Gravity.RIGHT);
						// A plain title item is added above the inflated actions; it has no case
						// in the handler.
						popup.getMenu().add("Smart poster record :");
						MenuInflater inflater = popup.getMenuInflater();
						inflater.inflate(R.menu.spmess_menu, popup.getMenu());
						popup.setOnDismissListener(new OnDismissListener()
						{
							@Override
							public void onDismiss(PopupMenu menu)
							{
								// Dismissing returns the poster row to transparent rather than
								// white.
								holder.layout.setBackgroundColor(getResources().getColor(R.color.transparent));
							}
						});
						popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
						{
							@Override
							public boolean onMenuItemClick(MenuItem item)
							{
								TextView numberView = (TextView) v.findViewById(R.id.mess_recnum);
								int index = 0;
								try
								{
									index = Integer.parseInt(numberView.getText().toString()) - 1;
								}
								catch (Throwable t)
								{
									t.printStackTrace();
								}
								switch (item.getItemId())
								{
								case R.id.editrecord:
								{
									editPosition = index;
									Intent intent = new Intent(activity, EditMessageActivity.class);
									intent.putExtra("editmessage", (Serializable) records.get(index));
									startActivityForResult(intent, 5);
								}
								break;
								case R.id.saverecord:
								{
									// Stored as an SP row with the whole poster payload in hex.
									byte[] payload = smartPoster.getPayload();
									holder.layout.setBackgroundColor(getResources().getColor(R.color.white));
									NFCApplication.getInstance().getCache().insertNdefRecord(new StoredNdefRecord("SP", HexUtil.toHex(payload)));
									Toast.makeText(getContext(), "Saved", Toast.LENGTH_SHORT).show();
								}
								break;
								case R.id.deleterecord:
								{
									PopupMenu popup = new PopupMenu(getActivity(), v, Gravity.RIGHT);
									popup.getMenu().add("Delete Smart poster record ?");
									MenuInflater inflater = popup.getMenuInflater();
									inflater.inflate(R.menu.confirm_menu, popup.getMenu());
									popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
									{
										@Override
										public boolean onMenuItemClick(MenuItem item)
										{
											switch (item.getItemId())
											{
											case R.id.confirmid:
												TextView numberView = (TextView) v.findViewById(R.id.mess_recnum);
												removeRecord(Integer.parseInt(numberView.getText().toString()) - 1);
												break;
											}
											return true;
										}
									});
									popup.show();

								}
								break;
								case R.id.moveup:
								{
									if (records.size() > 1 && index > 0)
									{
										NdefRecordBase curr = records.get(index);
										NdefRecordBase next = records.get(index - 1);
										records.set(index - 1, curr);
										records.set(index, next);
										adapter = new RecordAdapter(activity, records);
										listView.setAdapter(adapter);
										adapter.updateTotalBytes();
									}
								}
								break;
								case R.id.movedown:
								{
									if (records.size() > 1 && index != records.size() - 1)
									{
										NdefRecordBase curr = records.get(index);
										NdefRecordBase next = records.get(index + 1);
										records.set(index + 1, curr);
										records.set(index, next);
										adapter = new RecordAdapter(activity, records);
										listView.setAdapter(adapter);
										adapter.updateTotalBytes();
									}
								}
								break;
								case R.id.cancelaction:
								{
									holder.layout.setBackgroundColor(getResources().getColor(R.color.transparent));
								}
								break;
								}
								return true;
							}
						});
						// This popup is shown without forcing icons.
						popup.show();
					}
				});

				// Second pass: the payload is parsed again and each embedded record is decoded
				// into its own record object to fill the holder the first pass made for it.
				byte[] posterPayload = smartPoster.getPayload();
				NdefMessage ndefMessage = null;
				try
				{
					ndefMessage = new NdefMessage(posterPayload);
				}
				catch (FormatException e)
				{
					e.printStackTrace();
				}
				NdefRecord[] ndefRecords = ndefMessage != null ? ndefMessage.getRecords() : new NdefRecord[0];
				// Read before the loop; the header's size text at the end shows this value.
				int totalSize = smartPoster.getSize();
				for (int i = 0; i < ndefRecords.length; i++)
				{
					NdefRecord record = ndefRecords[i];
					switch (record.getTnf())
					{
					case NdefRecord.TNF_WELL_KNOWN:
						if (Arrays.equals(record.getType(), "T".getBytes()))
						{
							// The cast relies on the first pass having put a TextHolder at index i
							// for this same record.
							TextHolder textHolder = (TextHolder) holder.items.get(i);
							TextMessage textMessage = new TextMessage();
							textMessage.parse(NdefTnf.wellknown, NdefRecord.RTD_TEXT, record.getPayload());
							String sizeText = "(" + String.valueOf(textMessage.getSize()) + " bytes)";
							String text = textMessage.getText();
							textHolder.textView.setText(text);
							textHolder.statusView.setText("new");
							textHolder.sizeView.setText(sizeText);
							textHolder.numberView.setText(String.valueOf(i + 1));
							// Text children get a listener that does nothing.
							textHolder.layout.setOnClickListener(new OnClickListener()
							{
								@Override
								public void onClick(final View v)
								{
								}
							});
						}
						else if (Arrays.equals(record.getType(), "U".getBytes()))
						{
							byte[] uriPayload = record.getPayload().clone();
							if (uriPayload[0] == 0x0 && (new String(uriPayload)).matches(".?(sms:).*"))
							{
								// Embedded SMS children offer one action that opens a compose
								// screen with the shown contact and body.
								SmsHolder smsHolder = (SmsHolder) holder.items.get(i);
								SmsRecord smsRecord = new SmsRecord();
								smsRecord.parse(NdefTnf.wellknown, NdefRecord.RTD_URI, record.getPayload());
								String byteCount = String.valueOf(smsRecord.getSize());
								String sizeText = "(" + byteCount + " bytes)";
								String contact = smsRecord.getContact();
								String content = smsRecord.getBody();
								smsHolder.statusView.setText("new");
								smsHolder.sizeView.setText(sizeText);
								smsHolder.numberView.setText(String.valueOf(i + 1));
								smsHolder.contactView.setText(contact);
								smsHolder.contentView.setText(content);
								smsHolder.layout.setOnClickListener(new OnClickListener()
								{
									@Override
									public void onClick(final View v)
									{
										smsHolder.layout.setBackgroundColor(getResources().getColor(R.color.start_blue));
										PopupMenu popup = new PopupMenu(getActivity(), anchorView, Gravity.RIGHT);
										MenuInflater inflater = popup.getMenuInflater();
										inflater.inflate(R.menu.spsmsmess_menu, popup.getMenu());
										popup.setOnDismissListener(new OnDismissListener()
										{
											@Override
											public void onDismiss(PopupMenu menu)
											{
												smsHolder.layout.setBackgroundColor(getResources().getColor(R.color.transparent));
											}
										});
										popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
										{
											@Override
											public boolean onMenuItemClick(MenuItem item)
											{
												switch (item.getItemId())
												{
												case R.id.cancelaction:
												{
													smsHolder.layout.setBackgroundColor(getResources().getColor(R.color.transparent));
												}
												break;
												case R.id.spsmsrecord:
												{
													TextView contactView = (TextView) v.findViewById(R.id.smsmess_contact);
													TextView contentView = (TextView) v.findViewById(R.id.smsmess_content);
													Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
													intent.setData(Uri.parse("smsto:"));
													intent.setType("vnd.android-dir/mms-sms");
													intent.putExtra("address", contactView.getText().toString());
													intent.putExtra("sms_body", contentView.getText().toString());
													startActivity(intent);
												}
												break;
												}
												return true;
											}
										});
										forceShowPopupIcon(popup);
										popup.show();
									}
								});
							}
							else if (uriPayload[0] == 0x0 && (new String(uriPayload)).matches(".?(geo:).*"))
							{
								// Embedded geo children offer a map view action built from the
								// shown latitude and longitude.
								DetailHolder geoHolder = (DetailHolder) holder.items.get(i);
								GeoLocationRecord geoRecord = new GeoLocationRecord();
								geoRecord.parse(NdefTnf.wellknown, NdefRecord.RTD_URI, record.getPayload());
								String byteCount = String.valueOf(geoRecord.getSize());
								String sizeText = "(" + byteCount + " bytes)";
								geoHolder.sizeView.setText(sizeText);
								geoHolder.numberView.setText(String.valueOf(i + 1));
								geoHolder.statusView.setText("new");
								geoHolder.latitudeView.setText(geoRecord.getLatitude());
								geoHolder.contentView.setText(geoRecord.getLongitude());
								geoHolder.layout.setOnClickListener(new OnClickListener()
								{
									@Override
									public void onClick(final View v)
									{
										geoHolder.layout.setBackgroundColor(getResources().getColor(R.color.start_blue));
										PopupMenu popup = new PopupMenu(getActivity(), anchorView, Gravity.RIGHT);
										MenuInflater inflater = popup.getMenuInflater();
										inflater.inflate(R.menu.spgeomess_menu, popup.getMenu());
										popup.setOnDismissListener(new OnDismissListener()
										{
											@Override
											public void onDismiss(PopupMenu menu)
											{
												geoHolder.layout.setBackgroundColor(getResources().getColor(R.color.transparent));
											}
										});
										popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
										{
											@Override
											public boolean onMenuItemClick(MenuItem item)
											{
												switch (item.getItemId())
												{
												case R.id.georecord:
												{
													TextView latitude = (TextView) v.findViewById(R.id.geomess_latitude);
													TextView longitude = (TextView) v.findViewById(R.id.geomess_longitude);
													String latstring = latitude.getText().toString();
													String lngstring = longitude.getText().toString();
													// The URI repeats the coordinates as a labelled
													// query, so latitude 1.5 and longitude 2.5 give
													// geo:1.5,2.5?q=(label location)@1.5,2.5.
													Uri gmmIntentUri = Uri.parse("geo:" + latstring + "," + lngstring
															+ "?q=(label location)@" + latstring + "," + lngstring);
													Intent intent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
													startActivity(intent);
												}
												break;
												}
												return true;
											}
										});
										forceShowPopupIcon(popup);
										popup.show();
									}
								});
							}
							else if (uriPayload[0] == 0x6)
							{
								// Embedded mail children offer one send action with the shown
								// address, subject and body.
								MailHolder mailHolder = (MailHolder) holder.items.get(i);
								MailRecord mailRecord = new MailRecord();
								mailRecord.parse(NdefTnf.wellknown, NdefRecord.RTD_URI, record.getPayload());
								String byteCount = String.valueOf(mailRecord.getSize());
								String sizeText = "(" + byteCount + " bytes)";
								String email = mailRecord.getAddress();
								String subject = mailRecord.getSubject();
								String content = mailRecord.getBody();
								mailHolder.statusView.setText("new");
								mailHolder.numberView.setText(String.valueOf(i + 1));
								mailHolder.sizeView.setText(sizeText);
								mailHolder.contactView.setText(email);
								mailHolder.subjectView.setText(subject);
								mailHolder.contentView.setText(content);
								mailHolder.layout.setOnClickListener(new OnClickListener()
								{
									@Override
									public void onClick(final View v)
									{
										mailHolder.layout.setBackgroundColor(getResources().getColor(R.color.start_blue));
										PopupMenu popup = new PopupMenu(getActivity(), anchorView, Gravity.RIGHT);
										MenuInflater inflater = popup.getMenuInflater();
										inflater.inflate(R.menu.spmailmess_menu, popup.getMenu());
										popup.setOnDismissListener(new OnDismissListener()
										{
											@Override
											public void onDismiss(PopupMenu menu)
											{
												mailHolder.layout.setBackgroundColor(getResources().getColor(R.color.transparent));
											}
										});
										popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
										{
											@Override
											public boolean onMenuItemClick(MenuItem item)
											{
												switch (item.getItemId())
												{
												case R.id.spmailrecord:
												{
													TextView mailView = (TextView) v.findViewById(R.id.mailmess_contact);
													TextView subjectView = (TextView) v.findViewById(R.id.mailmess_subject);
													TextView contentView = (TextView) v.findViewById(R.id.mailmess_content);
													String[] recipients =
														{
															mailView.getText().toString()
														};
													Intent intent = new Intent(Intent.ACTION_SEND);
													intent.putExtra(Intent.EXTRA_EMAIL, recipients);
													intent.putExtra(Intent.EXTRA_SUBJECT, subjectView.getText().toString());
													intent.putExtra(Intent.EXTRA_TEXT, contentView.getText().toString());
													intent.setType("message/rfc822");
													try
													{
														startActivity(Intent.createChooser(intent, "Send mail..."));
													}
													catch (android.content.ActivityNotFoundException ex)
													{
														Toast.makeText(getContext(), "There is no email client installed.", Toast.LENGTH_SHORT)
																.show();
													}
												}
												break;
												}
												return true;
											}
										});
										forceShowPopupIcon(popup);
										popup.show();

									}
								});
							}
							else if (uriPayload[0] == 0x5)
							{
								// Embedded phone children offer call and SMS actions on the shown
								// number.
								PhoneHolder phoneHolder = (PhoneHolder) holder.items.get(i);
								PhoneRecord phoneRecord = new PhoneRecord();
								phoneRecord.parse(NdefTnf.wellknown, NdefRecord.RTD_URI, record.getPayload());
								String byteCount = String.valueOf(phoneRecord.getSize());
								String sizeText = "(" + byteCount + " bytes)";
								String phone = phoneRecord.getPhoneNumber();
								phoneHolder.statusView.setText("new");
								phoneHolder.sizeView.setText(sizeText);
								phoneHolder.numberView.setText(String.valueOf(i + 1));
								phoneHolder.phoneView.setText(phone);
								phoneHolder.layout.setOnClickListener(new OnClickListener()
								{
									@Override
									public void onClick(final View v)
									{
										phoneHolder.layout.setBackgroundColor(getResources().getColor(R.color.start_blue));
										PopupMenu popup = new PopupMenu(getActivity(), anchorView, Gravity.RIGHT);
										MenuInflater inflater = popup.getMenuInflater();
										inflater.inflate(R.menu.spphonemess_menu, popup.getMenu());
										popup.setOnDismissListener(new OnDismissListener()
										{
											@Override
											public void onDismiss(PopupMenu menu)
											{
												phoneHolder.layout.setBackgroundColor(getResources().getColor(R.color.transparent));
											}
										});
										popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
										{
											@Override
											public boolean onMenuItemClick(MenuItem item)
											{
												switch (item.getItemId())
												{
												case R.id.callrecord:
												{
													TextView phoneView = (TextView) v.findViewById(R.id.txt_phonenum);
													String numberstring = "tel:" + phoneView.getText().toString();
													// ACTION_CALL places the call at once, unlike the
													// top-level phone row's ACTION_DIAL, which only
													// opens the dialer.
													Intent intent = new Intent(android.content.Intent.ACTION_CALL);
													intent.setData(Uri.parse(numberstring));
													startActivity(intent);
												}
												break;
												case R.id.smsrecord:
												{
													TextView phoneView = (TextView) v.findViewById(R.id.txt_phonenum);
													Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
													intent.setData(Uri.parse("smsto:"));
													intent.setType("vnd.android-dir/mms-sms");
													intent.putExtra("address", phoneView.getText().toString());
													startActivity(intent);
												}
												break;
												}
												return true;
											}
										});
										forceShowPopupIcon(popup);
										popup.show();
									}
								});

							}
							else
							{
								// Plain link children offer one action that opens the shown link
								// with ACTION_VIEW.
								UriHolder uriHolder = (UriHolder) holder.items.get(i);
								UriRecord uriRecord = new UriRecord();
								uriRecord.parse(NdefTnf.wellknown, NdefRecord.RTD_URI, record.getPayload());
								String byteCount = String.valueOf(uriRecord.getSize());
								String sizeText = "(" + byteCount + " bytes)";
								String urlText = uriRecord.getPrefix() + uriRecord.getUriText();
								uriHolder.statusView.setText("new");
								uriHolder.sizeView.setText(sizeText);
								uriHolder.numberView.setText(String.valueOf(i + 1));
								uriHolder.urlView.setText(urlText);
								uriHolder.layout.setOnClickListener(new OnClickListener()
								{
									@Override
									public void onClick(final View v)
									{
										uriHolder.layout.setBackgroundColor(getResources().getColor(R.color.start_blue));
										PopupMenu popup = new PopupMenu(getActivity(), anchorView, Gravity.RIGHT);
										MenuInflater inflater = popup.getMenuInflater();
										inflater.inflate(R.menu.spurimess_menu, popup.getMenu());
										popup.setOnDismissListener(new OnDismissListener()
										{
											@Override
											public void onDismiss(PopupMenu menu)
											{
												uriHolder.layout.setBackgroundColor(getResources().getColor(R.color.transparent));
											}
										});
										popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
										{
											@Override
											public boolean onMenuItemClick(MenuItem item)
											{
												switch (item.getItemId())
												{
												case R.id.spurirecord:
													TextView urlView = (TextView) v.findViewById(R.id.txt_url);
													Intent intent = new Intent(Intent.ACTION_VIEW);
													intent.setData(Uri.parse(urlView.getText().toString()));
													startActivity(intent);
													break;
												}
												return true;
											}
										});
										forceShowPopupIcon(popup);
										popup.show();
									}
								});

							}
						}
						else if (Arrays.equals(record.getType(), "act".getBytes()))
						{
							// An action record sets the poster's action label from its first
							// payload byte: 0 gives "-Action ", 1 "-Save ", 2 "-Edit "; any other
							// value leaves the label as it was.
							byte[] actionPayload = record.getPayload().clone();
							if (actionPayload[0] == 0x0)
							{
								holder.actionView.setText("-Action ");
							}
							else if (actionPayload[0] == 0x1)
							{
								holder.actionView.setText("-Save ");
							}
							else if (actionPayload[0] == 0x2)
							{
								holder.actionView.setText("-Edit ");
							}
						}
						// Writes the size read before the loop back to the poster after each
						// well-known child, so those children do not change the poster's size.
						smartPoster.setSize(totalSize);
						break;

					case NdefRecord.TNF_MIME_MEDIA:
						if (Arrays.equals(record.getType(), "text/vcard".getBytes()) || Arrays.equals(record.getType(), "text/x-vCard".getBytes())
								|| Arrays.equals(record.getType(), "text/x-vcard".getBytes()))
						{
							// Embedded vCards are parsed through VCardPayload with the text/vcard
							// type, whichever of the three spellings the record used.
							VcardHolder vcardHolder = (VcardHolder) holder.items.get(i);
							VCardPayload vcardRecord = new VCardPayload();
							byte[] recordType = "text/vcard".getBytes();
							vcardRecord.parse(NdefTnf.media, recordType, record.getPayload());
							byte[] payload = vcardRecord.getPayload();
							String messageText = new String(payload);
							VCardParser parser = new VCardParser(messageText);
							VCardContact vcard = new VCardContact();
							parser.parseVCard(vcard);
							String byteCount = String.valueOf(vcardRecord.getSize());
							String sizeText = "(" + byteCount + " bytes)";
							vcardHolder.numberView.setText(String.valueOf(i + 1));
							vcardHolder.sizeView.setText(sizeText);
							vcardHolder.statusView.setText("new");
							// Embedded vCards show getLastName(), whereas the top-level vCard row
							// shows getFormattedName().
							vcardHolder.nameView.setText(vcard.getLastName());
							vcardHolder.phoneView.setText(vcard.getCellPhone());
							vcardHolder.emailView.setText(vcard.getWorkEmail());
							vcardHolder.addressView.setText(vcard.getAddress());
							vcardHolder.websiteView.setText(vcard.getUrl());
							vcardHolder.rootLayout.setOnClickListener(new OnClickListener()
							{
								@Override
								public void onClick(final View v)
								{
									vcardHolder.rootLayout.setBackgroundColor(getResources().getColor(R.color.start_blue));
									PopupMenu popup = new PopupMenu(getActivity(), anchorView, Gravity.RIGHT);
									MenuInflater inflater = popup.getMenuInflater();
									inflater.inflate(R.menu.spvcardmess_menu, popup.getMenu());
									popup.setOnDismissListener(new OnDismissListener()
									{
										@Override
										public void onDismiss(PopupMenu menu)
										{
											vcardHolder.rootLayout.setBackgroundColor(getResources().getColor(R.color.transparent));
										}
									});
									popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
									{
										@Override
										public boolean onMenuItemClick(MenuItem item)
										{
											switch (item.getItemId())
											{
											case R.id.vcardcall:
											{
												// The embedded vCard's call action calls the shown
												// cell phone through ACTION_CALL.
												TextView phoneView = (TextView) v.findViewById(R.id.vcardmess_number);
												String numberstring = "tel:" + phoneView.getText().toString();
												Intent intent = new Intent(android.content.Intent.ACTION_CALL);
												intent.setData(Uri.parse(numberstring));
												startActivity(intent);
											}
											break;
											case R.id.vcardmail:
											{
												TextView emailView = (TextView) v.findViewById(R.id.vcardmess_email);
												String[] recipients =
													{
														emailView.getText().toString()
													};
												Intent intent = new Intent(Intent.ACTION_SEND);
												intent.putExtra(Intent.EXTRA_EMAIL, recipients);
												intent.setType("message/rfc822");
												try
												{
													startActivity(Intent.createChooser(intent, "Send mail..."));
												}
												catch (android.content.ActivityNotFoundException ex)
												{
													Toast.makeText(getContext(), "There is no email client installed.", Toast.LENGTH_SHORT).show();
												}
											}
											break;
											case R.id.vcardsms:
											{
												TextView contactView = (TextView) v.findViewById(R.id.vcardmess_number);
												Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
												intent.setData(Uri.parse("smsto:"));
												intent.setType("vnd.android-dir/mms-sms");
												intent.putExtra("address", contactView.getText().toString());
												startActivity(intent);
											}
											break;
											case R.id.vcardbrowse:
											{
												TextView webView = (TextView) v.findViewById(R.id.vcardmess_website);
												// Browse puts the http scheme in front of whatever
												// site text is shown.
												String httpstring = "http://" + webView.getText().toString();
												Intent intent = new Intent(Intent.ACTION_VIEW);
												intent.setData(Uri.parse(httpstring));
												startActivity(intent);
											}
											break;
											}
											return true;
										}
									});

									forceShowPopupIcon(popup);
									popup.show();

								}
							});

							// A photo makes the row's card layout visible and shows the decoded
							// image in this child's photo view.
							String imageData = vcard.getPhoto();
							if (imageData != null)
							{
								LinearLayout layout = (LinearLayout) convertView.findViewById(R.id.vcardlayout);
								layout.setVisibility(View.VISIBLE);
								byte[] buffer = Base64.decode(imageData, Base64.DEFAULT);
								Bitmap bmp = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
								if (bmp != null && bmp.getByteCount() != 0)
								{
									vcardHolder.photoView.setImageBitmap(bmp);
								}
							}
						}
						else if (Arrays.equals(record.getType(), "application/vnd.bluetooth.ep.oob".getBytes()))
						{
							// Bluetooth and Wi-Fi children show their decoded fields, and their
							// click listeners do nothing.
							BtHolder btHolder = (BtHolder) holder.items.get(i);
							BluetoothHandoverRecord btRecord = new BluetoothHandoverRecord();
							byte[] recordType = "application/vnd.bluetooth.ep.oob".getBytes();
							btRecord.parse(NdefTnf.media, recordType, record.getPayload());
							String byteCount = String.valueOf(btRecord.getSize());
							String sizeText = "(" + byteCount + " bytes)";
							btHolder.statusView.setText("new");
							btHolder.deviceView.setText(btRecord.getDeviceName());
							btHolder.addressView.setText(btRecord.getAddress());
							btHolder.numberView.setText(String.valueOf(i + 1));
							btHolder.sizeView.setText(sizeText);
							btHolder.layout.setOnClickListener(new OnClickListener()
							{
								@Override
								public void onClick(final View v)
								{
								}
							});
						}
						else if (Arrays.equals(record.getType(), "application/vnd.wfa.wsc".getBytes()))
						{
							WifiHolder wifiHolder = (WifiHolder) holder.items.get(i);
							WifiHandoverRecord wifiRecord = new WifiHandoverRecord();
							byte[] recordType = "application/vnd.wfa.wsc".getBytes();
							wifiRecord.parse(NdefTnf.media, recordType, record.getPayload());
							int size = wifiRecord.getSize();
							wifiHolder.statusView.setText("new");
							String byteCount = String.valueOf(size);
							String sizeText = "(" + byteCount + " bytes)";
							wifiHolder.numberView.setText(String.valueOf(i + 1));
							wifiHolder.passwordView.setText(wifiRecord.getNetworkKey());
							wifiHolder.ssidView.setText(wifiRecord.getSsid());
							// Labels come from the same string arrays as the top-level Wi-Fi row.
							String authType = arrayEntry(getResources(), R.array.wifi_security, wifiRecord.getAuthType());
							String encryptionType = arrayEntry(getResources(), R.array.wifi_encryptionType, wifiRecord.getEncryptionType());
							wifiHolder.authView.setText(authType);
							wifiHolder.encryptView.setText(encryptionType);
							wifiHolder.sizeView.setText(sizeText);
							wifiHolder.layout.setOnClickListener(new OnClickListener()
							{
								@Override
								public void onClick(final View v)
								{
								}
							});
						}

						break;

					case NdefRecord.TNF_EXTERNAL_TYPE:
						if (Arrays.equals(record.getType(), "android.com:pkg".getBytes()))
						{
							// App record children offer launching the named app through its launch
							// intent, as the top-level app record row does.
							AarHolder aarHolder = (AarHolder) holder.items.get(i);
							AarRecord aarRecord = new AarRecord();
							byte[] recordType = "android.com:pkg".getBytes();
							aarRecord.parse(NdefTnf.external, recordType, record.getPayload());
							String byteCount = String.valueOf(aarRecord.getSize());
							String sizeText = "(" + byteCount + " bytes)";
							aarHolder.sizeView.setText(sizeText);
							aarHolder.numberView.setText(String.valueOf(i + 1));
							aarHolder.statusView.setText("new");
							aarHolder.nameView.setText(aarRecord.getPackageName());
							aarHolder.layout.setOnClickListener(new OnClickListener()
							{
								@Override
								public void onClick(final View v)
								{
									aarHolder.layout.setBackgroundColor(getResources().getColor(R.color.start_blue));
									PopupMenu popup = new PopupMenu(getActivity(), anchorView, Gravity.RIGHT);
									MenuInflater inflater = popup.getMenuInflater();
									inflater.inflate(R.menu.sparrmess_menu, popup.getMenu());
									popup.setOnDismissListener(new OnDismissListener()
									{
										@Override
										public void onDismiss(PopupMenu menu)
										{
											aarHolder.layout.setBackgroundColor(getResources().getColor(R.color.transparent));
										}
									});
									popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
									{
										@Override
										public boolean onMenuItemClick(MenuItem item)
										{
											switch (item.getItemId())
											{
											case R.id.sparrrecord:
												TextView packageView = (TextView) v.findViewById(R.id.aarmess_packagename);
												Intent intent = getActivity().getPackageManager()
														.getLaunchIntentForPackage(packageView.getText().toString());
												if (intent != null)
												{
													intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
													startActivity(intent);
												}
												break;
											}
											return true;
										}
									});
									forceShowPopupIcon(popup);
									popup.show();
								}
							});
						}
						break;
					}
				}
				// The header shows the poster title, its one-based row number, how many embedded
				// records it holds, for example "contain 3 records", and the size read before the
				// loop.
				holder.statusView.setText(smartPoster.getTitle());
				holder.numberView.setText(String.valueOf(position + 1));
				holder.countView.setText("contain " + String.valueOf(ndefRecords.length) + " records");
				holder.sizeView.setText(" (" + String.valueOf(totalSize) + "  bytes)");
			}
				break;

			case NDEF_SIMPLE_MSG_TYPE_GEOLOCATION:
			{
				DetailHolder holder;
				if (convertView == null)
				{
					convertView = inflater.inflate(R.layout.geomessage_item_layout, null);
					holder = new DetailHolder();
					holder.sizeView = (TextView) convertView.findViewById(R.id.geomess_byte);
					holder.numberView = (TextView) convertView.findViewById(R.id.geomess_recnum);
					holder.statusView = (TextView) convertView.findViewById(R.id.geomess_status);
					holder.extraView = (TextView) convertView.findViewById(R.id.geomess_uri);
					holder.latitudeView = (TextView) convertView.findViewById(R.id.geomess_latitude);
					holder.contentView = (TextView) convertView.findViewById(R.id.geomess_longitude);
					holder.layout = (LinearLayout) convertView.findViewById(R.id.geomessLinearLayout);
					convertView.setTag(holder);
				}
				else
				{
					holder = (DetailHolder) convertView.getTag();
				}
				// Geo rows show latitude, longitude and the full geo URI, and add a map view
				// action to the shared ones.
				GeoLocationRecord record = (GeoLocationRecord) records.get(position);
				String byteCount = String.valueOf(record.getSize());
				String sizeText = "(" + byteCount + " bytes)";
				holder.sizeView.setText(sizeText);
				holder.numberView.setText(String.valueOf(position + 1));
				holder.statusView.setText(record.getTitle());
				holder.latitudeView.setText(record.getLatitude());
				holder.contentView.setText(record.getLongitude());
				holder.extraView.setText(record.getGeoUri());
				holder.layout.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(final View v)
					{
						holder.layout.setBackgroundColor(getResources().getColor(R.color.start_blue));
						PopupMenu popup = new PopupMenu(getActivity(), anchorView, Gravity.RIGHT);
						MenuInflater inflater = popup.getMenuInflater();
						inflater.inflate(R.menu.geomess_menu, popup.getMenu());
						popup.setOnDismissListener(new OnDismissListener()
						{
							@Override
							public void onDismiss(PopupMenu menu)
							{
								holder.layout.setBackgroundColor(getResources().getColor(R.color.white));
							}
						});
						popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
						{
							@Override
							public boolean onMenuItemClick(MenuItem item)
							{
								TextView numberView = (TextView) v.findViewById(R.id.geomess_recnum);
								int index = 0;
								try
								{
									index = Integer.parseInt(numberView.getText().toString()) - 1;
								}
								catch (Throwable t)
								{
									t.printStackTrace();
								}
								switch (item.getItemId())
								{
								case R.id.editrecord:
								{
									editPosition = index;
									Intent intent = new Intent(activity, EditMessageActivity.class);
									intent.putExtra("editmessage", (Serializable) records.get(index));
									startActivityForResult(intent, 5);
								}
								break;
								case R.id.saverecord:
								{
									byte[] payload = record.getPayload();
									holder.layout.setBackgroundColor(getResources().getColor(R.color.white));
									// Stored as a GEO row with the payload in hex.
									NFCApplication.getInstance().getCache().insertNdefRecord(new StoredNdefRecord("GEO", HexUtil.toHex(payload)));
									Toast.makeText(getContext(), "Saved", Toast.LENGTH_SHORT).show();
								}
								break;
								case R.id.deleterecord:
								{
									PopupMenu popup = new PopupMenu(getActivity(), v, Gravity.RIGHT);
									popup.getMenu().add("Delete Geolocation record ?");
									MenuInflater inflater = popup.getMenuInflater();
									inflater.inflate(R.menu.confirm_menu, popup.getMenu());
									popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
									{
										@Override
										public boolean onMenuItemClick(MenuItem item)
										{
											switch (item.getItemId())
											{
											case R.id.confirmid:
												TextView numberView = (TextView) v.findViewById(R.id.geomess_recnum);
												removeRecord(Integer.parseInt(numberView.getText().toString()) - 1);
												break;
											}
											return true;
										}
									});
									popup.show();

								}
								break;
								case R.id.moveup:
								{
									if (records.size() > 1 && index > 0)
									{
										NdefRecordBase curr = records.get(index);
										NdefRecordBase next = records.get(index - 1);
										records.set(index - 1, curr);
										records.set(index, next);
										adapter = new RecordAdapter(activity, records);
										listView.setAdapter(adapter);
										adapter.updateTotalBytes();
									}
								}
								break;
								case R.id.movedown:
								{
									if (records.size() > 1 && index != records.size() - 1)
									{
										NdefRecordBase curr = records.get(index);
										NdefRecordBase next = records.get(index + 1);
										records.set(index + 1, curr);
										records.set(index, next);
										adapter = new RecordAdapter(activity, records);
										listView.setAdapter(adapter);
										adapter.updateTotalBytes();
									}
								}
								break;
								case R.id.georecord:
								{
									TextView latitude = (TextView) v.findViewById(R.id.geomess_latitude);
									TextView longitude = (TextView) v.findViewById(R.id.geomess_longitude);
									String latstring = latitude.getText().toString();
									String lngstring = longitude.getText().toString();
									// Same labelled geo URI as the embedded geo child, built from
									// the row's shown latitude and longitude.
									Uri gmmIntentUri = Uri
											.parse("geo:" + latstring + "," + lngstring + "?q=(label location)@" + latstring + "," + lngstring);
									Intent intent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
									startActivity(intent);
								}
								break;
								case R.id.cancelaction:
								{
									holder.layout.setBackgroundColor(getResources().getColor(R.color.white));
								}
								break;
								}
								return true;
							}
						});
						forceShowPopupIcon(popup);
						popup.show();
					}
				});
			}
				break;

			case NDEF_SIMPLE_MSG_PRODUCT:
			{
				ProductHolder holder;
				if (convertView == null)
				{
					convertView = inflater.inflate(R.layout.productrecord_item_layout, null);
					holder = new ProductHolder();
					holder.payloadView = (TextView) convertView.findViewById(R.id.productmess_payload);
					holder.iconView = (ImageView) convertView.findViewById(R.id.productmessicon);
					holder.numberView = (TextView) convertView.findViewById(R.id.productmess_recnum);
					holder.sizeView = (TextView) convertView.findViewById(R.id.productmess_byte);
					holder.statusView = (TextView) convertView.findViewById(R.id.productmess_status);
					holder.layout = (LinearLayout) convertView.findViewById(R.id.productmessLinearLayout);
					convertView.setTag(holder);
				}
				else
				{
					holder = (ProductHolder) convertView.getTag();
				}
				// Product rows show only their number and size and get no click listener.
				ProductRecord productRecord = (ProductRecord) records.get(position);
				String byteCount = String.valueOf(productRecord.getSize());
				String sizeText = "(" + byteCount + " bytes)";

				holder.numberView.setText(String.valueOf(position + 1));
				holder.sizeView.setText(sizeText);
			}
				break;

			case NDEF_SIMPLE_MSG_TYPE_EMPTY:
			{

			}
				break;

			// Alarm rows get their layout and holder, but nothing from the record is bound and no
			// actions are attached.
			case NDEF_SIMPLE_MSG_ALARM:
			{
				AlarmHolder holder;
				if (convertView == null)
				{
					convertView = inflater.inflate(R.layout.alarmtask_item_layout, null);
					holder = new AlarmHolder();
					holder.textView = (TextView) convertView.findViewById(R.id.alarmtask_txtmess);
					holder.iconView = (ImageView) convertView.findViewById(R.id.alarmtaskmessicon);
					holder.numberView = (TextView) convertView.findViewById(R.id.alarmtask_recnum);
					holder.nameView = (TextView) convertView.findViewById(R.id.alarmtask_name);
					holder.sizeView = (TextView) convertView.findViewById(R.id.alarmtask_byte);
					holder.statusView = (TextView) convertView.findViewById(R.id.alarmtask_status);
					holder.layout = (LinearLayout) convertView.findViewById(R.id.alarmtaskmessLinearLayout);
					convertView.setTag(holder);
				}
				else
				{
					holder = (AlarmHolder) convertView.getTag();
				}

			}
				break;

			case NDEF_SIMPLE_MSG_TASK:
			{
			}
				break;

			default:
				break;
			}
			// Empty and task records, and types without a case, have no layout of their own and
			// get a blank row, as ListView takes no null view.
			if (convertView == null)
			{
				convertView = new View(context);
			}
			return convertView;
		}
    }

    @Override
	public void onDetach() {
		super.onDetach();

	}

    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// A restored fragment is attached before the activity has its views; its anchor is found now.
		anchorView = activity.findViewById(com.telrovia.demo.R.id.pager_tab_strip);
    	// A tag the application already holds when the views exist is handled now; handleTag still
    	// acts only when handleNextTag is set.
    	NfcTag tag = NFCApplication.getInstance().getCurrentTag();
		if (tag != null) {
			handleTag(tag);
		}
	}

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

    }

	@Override
	public void onResume() {
		super.onResume();
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // Brings the soft keyboard back if the layout listener last saw it open.
            if (keyboardVisible) {
                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
        }

	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Removes by index and binds a fresh adapter over the same list, which renumbers every row and
	 * recounts the total; pos has to be within the list.
	 */
	public void removeRecord(int pos) {
		records.remove(pos);
        adapter = new RecordAdapter(activity, records);
        listView.setAdapter(null);
        listView.setAdapter(adapter);
        adapter.updateTotalBytes();
    }

}
