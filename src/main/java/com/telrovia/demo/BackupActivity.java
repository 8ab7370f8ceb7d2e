/*
 * Lists the NDEF records saved in the application's database cache, lets the user mark rows, and
 * then deletes the marked ones, clears all of them, or returns the marked ones to the calling
 * activity as parsed record objects. loadRecords fills the records list once in onCreate, and
 * BackupAdapter draws that same list. The menu actions and the row click handlers read and write
 * one selection flag kept on each StoredNdefRecord. Each row is built in two passes of getView:
 * the first gets or inflates the row and its holder, and the second decodes the stored hex and
 * fills the views.
 */
package com.telrovia.demo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.telrovia.NFC.NFCApplication;
import com.telrovia.codec.HexUtil;
import com.telrovia.ndef.AarRecord;
import com.telrovia.ndef.BluetoothHandoverRecord;
import com.telrovia.ndef.GeoLocationRecord;
import com.telrovia.ndef.MailRecord;
import com.telrovia.ndef.MimeRecord;
import com.telrovia.ndef.NdefRecordBase;
import com.telrovia.ndef.NdefTnf;
import com.telrovia.ndef.PhoneRecord;
import com.telrovia.ndef.SmsRecord;
import com.telrovia.ndef.SmartPoster;
import com.telrovia.ndef.TextMessage;
import com.telrovia.ndef.UriRecord;
import com.telrovia.ndef.VCardContact;
import com.telrovia.ndef.VCardParser;
import com.telrovia.ndef.VCardPayload;
import com.telrovia.ndef.WifiHandoverRecord;
import com.telrovia.ui.MessageListFragment;
import com.telrovia.util.StoredNdefRecord;
import com.telrovia.util.NfcDatabaseHelper;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Screen that owns the record list, the toolbar and the options menu. The inner BackupAdapter is a
 * non-static class, so it reads typeNames and calls getResources through this activity. The menu
 * handlers change the same list the adapter draws.
 */
public class BackupActivity extends AppCompatActivity {
    /**
     * Toolbar from the activity layout, installed as the support action bar in onCreate so the
     * menu and the home arrow show on it.
     */
    private Toolbar toolbar;
    /**
     * View from the layout with the platform id android.R.id.empty; the list shows it whenever the
     * adapter reports zero rows.
     */
    private TextView emptyView;
    /**
     * Replaced by a new adapter over the same list after a confirmed delete, so it always refers
     * to the adapter currently set on listView.
     */
    BackupAdapter adapter;
    /**
     * List view that shows the backup rows; its adapter is set in onCreate and set again after a
     * delete.
     */
    ListView listView;

    /**
     * One list of stored records shared by reference with BackupAdapter, so clearing or removing
     * entries here changes what the adapter counts and draws once it is notified. The selected
     * flag of each element is the only selection state; the copy and delete actions read it from
     * here.
     */
    List<StoredNdefRecord> records = new ArrayList<>();
    private String className = this.getClass().getName();
    /**
     * Record types this screen accepts, in a fixed order. loadRecords keeps only records whose
     * type is in this list, and the adapter uses the index here as the row view type and the size
     * as the number of view types. For example, "TEXT" is index 2 and "MIME" index 16, out of 17
     * entries. Changing the order or the length changes the view type numbers the list view
     * recycles by.
     */
    private List<String> typeNames = Arrays.asList("EMPTY", "ALARM", "TEXT", "VCARD", "URI", "BT", "WIFI", "EXT",
            "MAIL", "SMS", "AAR", "SP", "MULTI", "PHONEBOOK", "PHONE", "GEO", "MIME");


    /**
     * Builds one parsed record object per stored record, in the same order, for the copy result.
     * Each stored record's hex content is decoded to bytes, handed to the record class for its
     * type, and labelled "Copy". Types with no case here, such as ALARM or EXT, add nothing, so
     * the result can be shorter than the input. The input is the selected records in display
     * order, so the output keeps the screen's order.
     */
    public List<NdefRecordBase> convertRecords(List<StoredNdefRecord> records)
    {
        List<NdefRecordBase> ndefRecords = new ArrayList<>();

        // Indexing instead of an iterator leaves the input list unchanged; the loop reads only the
        // type and content of each entry.
        for (int i = 0; i < records.size(); i++) {
            String type = records.get(i).getType();
            // The types that arrive here passed the typeNames filter in loadRecords, so none of
            // them is null when the string switch runs.
            switch (type) {

                // The SMS, PHONE, MAIL, URI and GEO cases each parse their bytes as a well-known
                // record with the URI record type; which of these is meant comes only from the
                // stored type string, not from the bytes.
                case "SMS":
                    // Stored content for this type is the record payload written as hex text;
                    // fromHex turns it back into the raw payload bytes.
                    byte[] data = HexUtil.fromHex(records.get(i).getContent());
                    SmsRecord smsRecord = new SmsRecord();
                    smsRecord.setTitle("Copy");
                    smsRecord.parse(NdefTnf.wellknown, NdefRecord.RTD_URI, data);
                    ndefRecords.add(smsRecord);
                    break;

                case "PHONE":
                    byte[] phoneData = HexUtil.fromHex(records.get(i).getContent());
                    PhoneRecord phoneRecord = new PhoneRecord();
                    phoneRecord.setLabel("Copy");
                    phoneRecord.parse(NdefTnf.wellknown, NdefRecord.RTD_URI, phoneData);
                    ndefRecords.add(phoneRecord);
                    break;

                // Same decode and parse pattern as SMS, with the mail record class and its title
                // set to "Copy".
                case "MAIL":
                      byte[] mailData = HexUtil.fromHex(records.get(i).getContent());
                      MailRecord mailRecord = new MailRecord();
                      mailRecord.setTitle("Copy");
                      mailRecord.parse(NdefTnf.wellknown, NdefRecord.RTD_URI, mailData);
                      ndefRecords.add(mailRecord);
                    break;

                // A plain link record: the same URI record type, parsed by the generic URI class.
                case "URI":
                     byte[] uriData = HexUtil.fromHex(records.get(i).getContent());
                     UriRecord uriRecord = new UriRecord();
                     uriRecord.setTitle("Copy");
                     uriRecord.parse(NdefTnf.wellknown, NdefRecord.RTD_URI, uriData);
                     ndefRecords.add(uriRecord);

                    break;

                // An Android application record is an external-type record whose type is the text
                // "android.com:pkg"; the payload carries the package name that AarRecord reads
                // back.
                case "AAR":
                      byte[] aarData = HexUtil.fromHex(records.get(i).getContent());
                      AarRecord aarRecord = new AarRecord();
                      aarRecord.setHandoverName("Copy");
                      aarRecord.parse(NdefTnf.external, "android.com:pkg".getBytes(), aarData);
                      ndefRecords.add(aarRecord);
                    break;

                // Text records use the well-known text record type instead of the URI type, so
                // TextMessage parses its own language and encoding layout from the payload.
                case "TEXT":
                     byte[] textData = HexUtil.fromHex(records.get(i).getContent());
                     TextMessage textMessage = new TextMessage();
                     textMessage.setLabel("Copy");
                     textMessage.parse(NdefTnf.wellknown, NdefRecord.RTD_TEXT, textData);
                     ndefRecords.add(textMessage);
                    break;

                // The vCard bytes are stored on the payload object as they are instead of being
                // parsed here; getView parses the same bytes with VCardParser to show the fields.
                case "VCARD":
                      byte[] vcardData = HexUtil.fromHex(records.get(i).getContent());
                      VCardPayload vcardPayload = new VCardPayload();
                      vcardPayload.setTitle("Copy");
                      vcardPayload.setPayload(vcardData);
                      ndefRecords.add(vcardPayload);
                    break;

                // Geo records are parsed from a URI record payload, just as getView does when it
                // shows the latitude and longitude.
                case "GEO":
                      byte[] geoData = HexUtil.fromHex(records.get(i).getContent());
                      GeoLocationRecord geoLocationRecordMessage = new GeoLocationRecord();
                      geoLocationRecordMessage.setTitle("Copy");
                      geoLocationRecordMessage.parse(NdefTnf.wellknown, NdefRecord.RTD_URI, geoData);
                      ndefRecords.add(geoLocationRecordMessage);
                    break;

                // Bluetooth handover records are media-type records, identified by the MIME type
                // string passed here as bytes.
                case "BT":
                       byte[] btData = HexUtil.fromHex(records.get(i).getContent());
                       BluetoothHandoverRecord bluetoothHandoverRecord = new BluetoothHandoverRecord();
                       bluetoothHandoverRecord.setName("Copy");
                       bluetoothHandoverRecord.parse(NdefTnf.media, "application/vnd.bluetooth.ep.oob".getBytes(), btData);
                       ndefRecords.add(bluetoothHandoverRecord);
                    break;

                // Wi-Fi handover records are media-type records too; the carrier id setter is
                // where this class takes the "Copy" label.
                case "WIFI":
                        byte[] wifiData = HexUtil.fromHex(records.get(i).getContent());
                        WifiHandoverRecord wifiHandoverRecordMessage = new WifiHandoverRecord();
                        wifiHandoverRecordMessage.setCarrierId("Copy");
                        wifiHandoverRecordMessage.parse(NdefTnf.media, "application/vnd.wfa.wsc".getBytes(), wifiData);
                        ndefRecords.add(wifiHandoverRecordMessage);
                    break;

                // A smart poster's stored content is a whole NDEF message; getView parses it with
                // NdefMessage. Here the full message bytes become the poster's payload without
                // being split into inner records.
                case "SP":
                      byte[]  smartposterData = HexUtil.fromHex(records.get(i).getContent());
                      SmartPoster smartPoster = new SmartPoster();
                      smartPoster.setTitle("Copy");
                      smartPoster.setPayload(smartposterData);
                      ndefRecords.add(smartPoster);

                      break;

                case "MIME":
                    // MIME content is split as characters and never passed through fromHex.
                    String content = records.get(i).getContent();
                    // saved as type + "\n" + payload: the type ends at the first line break
                    String[] parts = content.split("\n", 2);

                    // Stays null only if UTF-8 were missing, which cannot happen because every
                    // Java platform must support UTF-8; the catch block is never reached in
                    // practice.
                    byte[] typeBytes = null;

                        try {
                            typeBytes = parts[0].getBytes("UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                    // The content must contain at least one line break: with none, split returns a
                    // single element and there is no parts[1] to read. For "text/plain\nHello" the
                    // payload bytes are the five bytes of "Hello".
                    byte[] payload = null;

                        try {
                            payload = parts[1].getBytes("UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                     // The type and payload bytes go through the same parse call used for the
                     // other media records, with the media TNF.
                     MimeRecord mimeRecord = new MimeRecord();
                       mimeRecord.parse(NdefTnf.media, typeBytes, payload);
                       ndefRecords.add(mimeRecord);

                    break;

                // An alarm entry can be selected and passed in, but this case adds no object, so
                // it is left out of the copy result.
                case "ALARM":

                    break;

            }
        }
        // Returned list may hold fewer entries than were selected, for the reasons given in the
        // ALARM case.
        return ndefRecords;
    }
    /**
     * Copies the cached records into records in reverse order, so the last entry returned by
     * getNdefRecords becomes the first row. It appends without clearing; onCreate calls it once on
     * the empty list, and a second call would list every record twice.
     */
    public void loadRecords() {

        List<StoredNdefRecord> temp = NFCApplication.getInstance().getCache().getNdefRecords();

        // A null or empty result from the cache leaves records empty, and the list then shows
        // emptyView instead of rows.
        if(temp != null && temp.size() > 0) {
            // Counting down from the last index is what reverses the order; with cached entries A,
            // B, C the rows read C, B, A.
            for (int i = (temp.size() - 1); i >= 0; i--) {
                String type = temp.get(i).getType();
                // Dropping types outside typeNames ensures getItemViewType never gets -1 from
                // indexOf for a row in this list.
                if (typeNames.contains(type)) {
                    records.add(temp.get(i));
                }
            }
        }
    }

    /**
     * Sets up the screen in a fixed order: layout first, so every findViewById below can find its
     * view, then the toolbar, then the record list, then the adapter over that list.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_backup);

        // Below API level 26 (Android O) the screen is locked to portrait; on 26 and above the
        // orientation is left to the system and the manifest.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        toolbar = (Toolbar)findViewById(R.id.toolbar);
        toolbar.setTitle("Backup ");
        // The toolbar must be set as the support action bar before getSupportActionBar is called,
        // or that call returns no bar to enable the up arrow on.
        setSupportActionBar(toolbar);
        // The up arrow sends android.R.id.home to onOptionsItemSelected, which finishes the
        // activity.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Filled before the adapter is made, so the first layout pass already sees every record.
        loadRecords();

        emptyView = (TextView) findViewById(android.R.id.empty);


        listView = (ListView)findViewById(R.id.backuplistview);
        // The adapter gets this activity's records list itself, not a copy, which is why
        // records.clear() followed by notifyDataSetChanged empties the visible list.
        adapter = new BackupAdapter(this, records);
        listView.setAdapter(adapter);
        // With this set, the list view toggles between itself and the empty view as the adapter
        // count moves between zero and non-zero.
        listView.setEmptyView(emptyView);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_backup_menu, menu);
        // Returning true makes the inflated menu show on the toolbar.
        return true;
    }

    /**
     * Handles the four toolbar actions. Clear and delete change both the on-screen list and the
     * database cache, but only after the user confirms; done returns the selected records to the
     * caller. Every branch falls through to the superclass, whose return value is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            // Clear removes every listed record, selected or not. With an empty list no dialog is
            // shown and nothing happens.
            case R.id.action_clear:
                if (records.size() != 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(BackupActivity.this);
                    // A non-cancelable dialog cannot be dismissed with the back key or by touching
                    // outside it, so the user must press Yes or No.
                    builder.setCancelable(false)
                            .setTitle("Confirm delete all records ?")
                            .setPositiveButton("Yes",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The in-memory list is cleared and the adapter told
                                            // before the cache is cleared, so the rows disappear
                                            // at once whatever the cache call takes. The toast
                                            // uses the application context because it does not
                                            // belong to the dialog.
                                            records.clear();
                                            adapter.notifyDataSetChanged();
                                            NFCApplication.getInstance().getCache().clearNdefRecords();
                                            Toast.makeText(getApplicationContext(), "All records deleted !", Toast.LENGTH_LONG).show();
                                            dialog.cancel();
                                        }
                                    })
                            .setNegativeButton("No",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.cancel();
                                        }
                                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
                break;
            // Collects the selected records in display order. When none are selected no dialog
            // opens and the tap has no visible effect.
            case R.id.action_done:
                // Final so the Yes handler can capture it; it holds the records as selected at the
                // moment done was tapped.
                final List<StoredNdefRecord> chooseRecords = new ArrayList<>();
                boolean copyEnable = false;
                for (int i = 0; i < records.size(); i++) {
                    if (records.get(i).isSelected()) {
                        chooseRecords.add(records.get(i));
                        copyEnable = true;
                    }
                }
                // copyEnable is true exactly when chooseRecords has at least one entry.
                if (copyEnable) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setCancelable(false)
                            .setTitle("Confirm copy ?")
                            .setPositiveButton("Yes",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Conversion runs only after the user presses Yes, so
                                            // a cancelled copy parses nothing.
                                            List<NdefRecordBase> selectRecords = convertRecords(chooseRecords);
                                            Intent intent = new Intent();
                                            // The list from convertRecords is an ArrayList, which
                                            // implements Serializable, so the cast holds; the
                                            // caller reads it back under the key "data" from the
                                            // result intent.
                                            intent.putExtra("data", (Serializable) selectRecords);
                                            // RESULT_OK together with finish hands the intent to
                                            // the activity that started this one, in its
                                            // onActivityResult.
                                            setResult(Activity.RESULT_OK, intent);
                                            finish();
                                        }
                                    })
                            .setNegativeButton("No",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.cancel();
                                        }
                                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
                break;

            // Delete removes only selected records. An empty list gets a toast instead of a
            // dialog; a non-empty list with nothing selected still shows the dialog, and Yes then
            // removes nothing.
            case R.id.action_delete:

                if(records.size() == 0)
                {
                    Toast.makeText(getApplicationContext(), "No record", Toast.LENGTH_LONG).show();
                }
                else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setCancelable(false)
                            .setTitle("Confirm delete ?")
                            .setPositiveButton("Yes",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            NfcDatabaseHelper dbhelper = NFCApplication.getInstance().getCache();

                                            // Walks from the end so that removing index i does not
                                            // shift the entries not yet visited. With rows [a, b,
                                            // c] and b and c selected, c at index 2 goes first and
                                            // then b at index 1; a forward walk would skip the
                                            // entry that slides into a removed slot.
                                            for(int i = (records.size() - 1); i >= 0; i--)
                                            {
                                                if(records.get(i).isSelected())
                                                {
                                                    // The database row is deleted before the list entry,
                                                    // while records.get(i) still returns that record.
                                                    dbhelper.deleteNdefRecord(records.get(i));
                                                    records.remove(i);
                                                }

                                            }

                                            // A new adapter over the same list is set, so the list
                                            // view drops every recycled row and builds all rows
                                            // again from the shortened list. The dialog closes by
                                            // itself after a button click, so this handler does
                                            // not cancel it.
                                            adapter = new BackupAdapter(BackupActivity.this, records);
                                            listView.setAdapter(adapter);
                                            adapter.notifyDataSetChanged();

                                        }
                                    })
                            .setNegativeButton("No",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.cancel();
                                        }
                                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                }

                break;
            // Finishing without calling setResult returns RESULT_CANCELED to the caller, so no
            // copy data is delivered.
            case android.R.id.home:
                finish();
                break;
            default:

        }

        // Reached by every branch, handled or not, so the superclass result is what gets returned.
        return super.onOptionsItemSelected(item);
    }


    /**
     * Draws the shared list with one layout per record type and binds selection toggles. getView
     * first takes a recycled row or inflates one and tags the current record on a chosen view,
     * then decodes the record's hex content on every call and fills the views. Smart poster rows
     * contain nested child views, one per recognised inner record.
     */
    public class BackupAdapter extends BaseAdapter {
        /**
         * Same list object as the activity's records field; it shadows that field inside this
         * class.
         */
        private List<StoredNdefRecord> records;
        private Context context;
        /**
         * Layout inflater from the constructor's context, used for every row and every smart
         * poster child.
         */
        LayoutInflater inflater = null;

        public BackupAdapter(Context context, List<StoredNdefRecord> records) {
            this.context = context;
            this.records = records;
            // LAYOUT_INFLATER_SERVICE is a static constant, here read through the context
            // instance; the service returned is cast to LayoutInflater.
            inflater = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Empty common supertype, so the smart poster holder can keep child holders of any kind in
         * one list and can add a bare instance as a placeholder for an inner record that gets no
         * child view.
         */
        private class BaseViewHolder {
        }

        /**
         * Holder for alarm rows; only textView is used here, to carry the record tag.
         */
        private class AlarmViewHolder extends BackupActivity.BackupAdapter.BaseViewHolder {
            ImageView iconView;
            TextView statusView;
            TextView recnumView;
            TextView nameView;
            TextView byteView;
            TextView textView;
            LinearLayout layout;
        }

        /**
         * Used for standalone text rows and for text children inside a smart poster; statusView is
         * looked up and filled only for a poster child.
         */
        private class TextViewHolder extends BaseViewHolder {
            TextView statusView;
            TextView recnumView;
            TextView byteView;
            TextView textView;
            LinearLayout layout;
        }

        /**
         * For standalone link rows and poster link children; nameView is the record tag carrier
         * and iconView is looked up only for standalone rows.
         */
        private class UriViewHolder extends BaseViewHolder {
            ImageView iconView;
            TextView statusView;
            TextView recnumView;
            TextView nameView;
            TextView byteView;
            TextView urlView;
            LinearLayout layout;
        }

        /**
         * For Bluetooth rows; deviceView carries the record tag on standalone rows, and a poster
         * child maps deviceView and addressView to differently named views in its own layout.
         */
        private class BtViewHolder extends BaseViewHolder {
            TextView statusView;
            TextView recnumView;
            TextView byteView;
            TextView deviceView;
            TextView addressView;
            LinearLayout layout;
        }

        /**
         * For mail rows and poster mail children; contactView carries the record tag on standalone
         * rows.
         */
        private class MailViewHolder extends BaseViewHolder {
            TextView contactView;
            TextView subjectView;
            TextView contentView;
            TextView byteView;
            TextView statusView;
            TextView recnumView;
            LinearLayout layout;
        }

        /**
         * For SMS rows and poster SMS children; contactView carries the record tag on standalone
         * rows.
         */
        private class SmsViewHolder extends BaseViewHolder {
            TextView statusView;
            TextView recnumView;
            TextView byteView;
            TextView contactView;
            TextView contentView;
            LinearLayout layout;
        }

        /**
         * For phone rows and poster phone children; numberView carries the record tag on
         * standalone rows, and the poster child finds it under a different id.
         */
        private class PhoneViewHolder extends BaseViewHolder {
            TextView recnumView;
            TextView statusView;
            TextView byteView;
            TextView numberView;
            LinearLayout layout;
        }

        /**
         * For Wi-Fi rows and poster Wi-Fi children; ssidView carries the record tag on standalone
         * rows.
         */
        private class WifiViewHolder extends BaseViewHolder {
            TextView recnumView;
            TextView statusView;
            TextView byteView;
            TextView ssidView;
            TextView authTypeView;
            TextView encryptTypeView;
            TextView passwordView;
            LinearLayout layout;
        }

        /**
         * For geo rows and poster geo children; latitudeView carries the record tag, and uriView
         * is looked up only for standalone rows.
         */
        private class GeoViewHolder extends BaseViewHolder {
            TextView recnumView;
            TextView byteView;
            TextView statusView;
            TextView latitudeView;
            TextView longitudeView;
            TextView uriView;
            LinearLayout layout;
        }

        /**
         * For application record rows and poster children; nameView carries the record tag and
         * shows the package name.
         */
        private class AarViewHolder extends BaseViewHolder {
            TextView recnumView;
            TextView byteView;
            TextView statusView;
            TextView nameView;
            LinearLayout layout;
        }

        /**
         * For vCard rows and poster vCard children. Standalone rows use every field and each
         * per-line layout to hide absent values; a poster child looks up only the name, one
         * number, the address, the work email, the website and the photo.
         */
        private class VcardViewHolder extends BaseViewHolder {
            TextView recnumView;
            TextView byteView;
            TextView statusView;
            TextView nameView;
            TextView numberView;
            TextView number2View;
            TextView workNumberView;
            TextView homeNumberView;
            TextView faxNumberView;
            TextView emailView;
            TextView homeEmailView;
            TextView otherEmailView;
            TextView customEmailView;
            TextView addressView;
            TextView websiteView;
            TextView orgView;
            TextView titleView;
            /**
             * Shows a bitmap decoded from the contact's Base64 photo; it is cleared on each
             * standalone bind.
             */
            ImageView photoView;


            LinearLayout orgLayout;
            LinearLayout titleLayout;
            LinearLayout mobileLayout;
            LinearLayout mobile2Layout;
            LinearLayout homeLayout;
            LinearLayout workLayout;
            LinearLayout faxLayout;
            LinearLayout workMailLayout;
            LinearLayout homeMailLayout;
            LinearLayout otherMailLayout;
            LinearLayout customMailLayout;
            LinearLayout addressLayout;
            LinearLayout layout;
            LinearLayout websiteLayout;
            LinearLayout vcardLayout;
        }

        /**
         * For MIME rows; payloadView carries the record tag and typeView shows the stored type
         * text.
         */
        private class MimeViewHolder extends BaseViewHolder {
            TextView recnumView;
            TextView statusView;
            TextView byteView;
            TextView typeView;
            TextView payloadView;
            LinearLayout layout;
        }

        /**
         * Holder for a smart poster row. It keeps the position it was built for and one child
         * holder per record (an empty one for a record not shown), in record order.
         */
        private class SpViewHolder extends BaseViewHolder {
            TextView byteView;
            TextView recnumView;
            TextView countView;
            TextView statusView;
            LinearLayout layout;
            /**
             * Set in the fill pass on every bind of a poster row and compared in the first pass to
             * decide whether the row can be reused.
             */
            int position;
            ArrayList<BaseViewHolder> items = new ArrayList<>();
        }


        @Override
        public int getCount() {
            // Reads the live list size, so removals done by the menu actions show after
            // notifyDataSetChanged or a new adapter.
            return records.size();
        }

        @Override
        public Object getItem(int i) {
            return records.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Every row reports id 0; nothing in this screen looks rows up by id.
            return 0;
        }

        @Override
        public int getItemViewType(int position) {

            // The view type is the record type's index in typeNames, so the list view recycles a
            // row only into a position of the same type. The first pass of getView depends on this
            // when it casts view.getTag() to that type's holder. For a "SMS" record the value is
            // 9.
            return typeNames.indexOf(records.get(position).getType());
        }

        @Override
        public int getViewTypeCount() {
            // Seventeen view types, one per typeNames entry; this number must stay fixed while the
            // adapter is attached.
            return typeNames.size();
        }

        /**
         * Two passes over the same type string. The first switch sets exactly one holder variable
         * for the type and tags the current record on one of its views. The second switch decodes
         * the content, fills the text, sets the click listener and sets the background from the
         * record's selected flag. A type with no case in either switch returns the view as it was
         * passed in.
         */
        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {
            // Read once and used for both switches, so both passes always handle the same type.
            final String type = records.get(position).getType();
            // the recycled row as it was passed in, before any inflation below
            final View convertView = view;

            // Only the holder variable for this row's type is assigned in the first pass; the
            // second pass uses only that same variable.
            TextViewHolder textViewHolder = null;
            UriViewHolder uriViewHolder = null;
            BtViewHolder btViewHolder = null;
            SmsViewHolder smsViewHolder = null;
            MailViewHolder mailViewHolder = null;
            PhoneViewHolder phoneViewHolder = null;
            WifiViewHolder wifiViewHolder = null;
            AarViewHolder aarViewHolder = null;
            MimeViewHolder mimeViewHolder = null;
            GeoViewHolder geoViewHolder = null;
            VcardViewHolder vcardViewHolder = null;
            SpViewHolder spViewHolder = null;

            switch (type) {
                case "ALARM":
                    AlarmViewHolder alarmViewHolder;
                    // With no recycled row, the layout is inflated with no parent, its views are
                    // looked up once and stored in a new holder, and the holder goes into the
                    // row's tag for later reuse.
                    if (view == null) {
                        view = inflater.inflate(R.layout.alarmtask_item_layout, null);
                        alarmViewHolder = new AlarmViewHolder();
                        alarmViewHolder.textView = (TextView) view.findViewById(R.id.alarmtask_txtmess);
                        alarmViewHolder.iconView = (ImageView) view.findViewById(R.id.alarmtaskmessicon);
                        alarmViewHolder.recnumView = (TextView) view.findViewById(R.id.alarmtask_recnum);
                        alarmViewHolder.nameView = (TextView) view.findViewById(R.id.alarmtask_name);
                        alarmViewHolder.byteView = (TextView) view.findViewById(R.id.alarmtask_byte);
                        alarmViewHolder.statusView = (TextView) view.findViewById(R.id.alarmtask_status);
                        alarmViewHolder.layout = (LinearLayout) view.findViewById(R.id.alarmtaskmessLinearLayout);
                        view.setTag(alarmViewHolder);
                    } else {
                        // A recycled row always comes from a position of the same view type, so
                        // its tag is the alarm holder.
                        alarmViewHolder = (AlarmViewHolder) view.getTag();
                    }

                    // The second switch has no ALARM case, so an alarm row keeps its layout's own
                    // text and gets no click handler.
                    alarmViewHolder.textView.setTag(records.get(position));
                    break;

                case "TEXT":
                    if (view == null) {
                        view = inflater.inflate(R.layout.text_backup_layout, null);
                        textViewHolder = new TextViewHolder();
                        textViewHolder.textView = (TextView) view.findViewById(R.id.mess_text);
                        textViewHolder.byteView = (TextView) view.findViewById(R.id.mess_byte);
                        textViewHolder.recnumView = (TextView) view.findViewById(R.id.mess_recnum);
                        textViewHolder.layout = (LinearLayout) view.findViewById(R.id.txtmessLinearLayout);
                        view.setTag(textViewHolder);
                    } else {
                        textViewHolder = (TextViewHolder) view.getTag();
                    }

                    // The record is tagged again on every bind, including recycled rows, so the
                    // click handler set later finds the record for this position instead of the
                    // one the row was first built for.
                    textViewHolder.textView.setTag(records.get(position));
                    break;

                case "PHONE":
                    if (view == null) {
                        view = inflater.inflate(R.layout.phone_backup_layout, null);
                        phoneViewHolder = new PhoneViewHolder();
                        phoneViewHolder.byteView = (TextView) view.findViewById(R.id.phonemess_byte);
                        phoneViewHolder.recnumView = (TextView) view.findViewById(R.id.phonemess_recnum);
                        phoneViewHolder.numberView = (TextView) view.findViewById(R.id.phonemess_num);
                        phoneViewHolder.statusView = (TextView) view.findViewById(R.id.phonemess_status);
                        phoneViewHolder.layout = (LinearLayout) view.findViewById(R.id.phonemessLinearlayout);
                        view.setTag(phoneViewHolder);
                    } else {
                        phoneViewHolder = (PhoneViewHolder) view.getTag();
                    }

                    // Phone rows keep their record on numberView; the click handler and the
                    // background check in the fill pass read it from there.
                    phoneViewHolder.numberView.setTag(records.get(position));
                    break;

                case "SMS":


                    if (view == null) {
                        view = inflater.inflate(R.layout.sms_backup_layout, null);
                        smsViewHolder = new SmsViewHolder();
                        smsViewHolder.contactView = (TextView) view.findViewById(R.id.smsmess_contact);
                        smsViewHolder.contentView = (TextView) view.findViewById(R.id.smsmess_content);
                        smsViewHolder.statusView = (TextView) view.findViewById(R.id.smsmess_status);
                        smsViewHolder.recnumView = (TextView) view.findViewById(R.id.smsmess_recnum);
                        smsViewHolder.byteView = (TextView) view.findViewById(R.id.smsmess_byte);
                        smsViewHolder.layout = (LinearLayout) view.findViewById(R.id.smsmessLinearLayout);
                        view.setTag(smsViewHolder);
                    } else {
                        smsViewHolder = (SmsViewHolder) view.getTag();
                    }

                    // SMS and mail rows both keep their record on contactView.
                    smsViewHolder.contactView.setTag(records.get(position));
                    break;

                case "MAIL":
                    if (view == null) {
                        view = inflater.inflate(R.layout.mail_backup_layout, null);
                        mailViewHolder = new MailViewHolder();
                        mailViewHolder.contactView = (TextView) view.findViewById(R.id.mailmess_contact);
                        mailViewHolder.subjectView = (TextView) view.findViewById(R.id.mailmess_subject);
                        mailViewHolder.contentView = (TextView) view.findViewById(R.id.mailmess_content);
                        mailViewHolder.statusView = (TextView) view.findViewById(R.id.mailmess_status);
                        mailViewHolder.recnumView = (TextView) view.findViewById(R.id.mailmess_recnum);
                        mailViewHolder.byteView = (TextView) view.findViewById(R.id.mailmess_byte);
                        mailViewHolder.layout = (LinearLayout) view.findViewById(R.id.mailmessLinearLayout);
                        view.setTag(mailViewHolder);
                    } else {
                        mailViewHolder = (MailViewHolder) view.getTag();
                    }

                    mailViewHolder.contactView.setTag(records.get(position));
                    break;

                case "URI":
                    if (view == null) {
                        view = inflater.inflate(R.layout.uri_backup_layout, null);
                        uriViewHolder = new UriViewHolder();
                        uriViewHolder.statusView = (TextView) view.findViewById(R.id.urimess_status);
                        uriViewHolder.iconView = (ImageView) view.findViewById(R.id.urimessicon);
                        uriViewHolder.nameView = (TextView) view.findViewById(R.id.urimess_name);
                        uriViewHolder.recnumView = (TextView) view.findViewById(R.id.urimess_recnum);
                        uriViewHolder.byteView = (TextView) view.findViewById(R.id.urimess_byte);
                        uriViewHolder.urlView = (TextView) view.findViewById(R.id.txt_url);
                        uriViewHolder.layout = (LinearLayout) view.findViewById(R.id.urimessLinearLayout);
                        view.setTag(uriViewHolder);
                    } else {
                        uriViewHolder = (UriViewHolder) view.getTag();
                    }

                    // Link rows keep the record on nameView, which the fill pass then sets to the
                    // fixed text ". Link ".
                    uriViewHolder.nameView.setTag(records.get(position));
                    break;
                case "AAR":
                    if (view == null) {
                        view = inflater.inflate(R.layout.aar_backup_layout, null);
                        aarViewHolder = new AarViewHolder();
                        aarViewHolder.byteView = (TextView) view.findViewById(R.id.aarmess_byte);
                        aarViewHolder.recnumView = (TextView) view.findViewById(R.id.aarmess_recnum);
                        aarViewHolder.statusView = (TextView) view.findViewById(R.id.aarmess_status);
                        aarViewHolder.nameView = (TextView) view.findViewById(R.id.aarmess_name);
                        aarViewHolder.layout = (LinearLayout) view.findViewById(R.id.aarmessLinearLayout);
                        view.setTag(aarViewHolder);
                    } else {
                        aarViewHolder = (AarViewHolder) view.getTag();
                    }

                    aarViewHolder.nameView.setTag(records.get(position));
                    break;
                case "BT":
                    if (view == null) {
                        view = inflater.inflate(R.layout.bt_backup_layout, null);
                        btViewHolder = new BtViewHolder();
                        btViewHolder.byteView = (TextView) view.findViewById(R.id.btmess_byte);
                        btViewHolder.recnumView = (TextView) view.findViewById(R.id.btmess_recnum);
                        btViewHolder.deviceView = (TextView) view.findViewById(R.id.btmess_device);
                        btViewHolder.addressView = (TextView) view.findViewById(R.id.btmess_address);
                        btViewHolder.statusView = (TextView) view.findViewById(R.id.btmess_status);
                        btViewHolder.layout = (LinearLayout) view.findViewById(R.id.btmessLinearLayout);
                        view.setTag(btViewHolder);
                    } else {
                        btViewHolder = (BtViewHolder) view.getTag();
                    }

                    // Bluetooth rows keep their record on deviceView.
                    btViewHolder.deviceView.setTag(records.get(position));
                    break;
                case "WIFI":
                    if (view == null) {
                        view = inflater.inflate(R.layout.wifi_backup_layout, null);
                        wifiViewHolder = new WifiViewHolder();
                        wifiViewHolder.byteView = (TextView) view.findViewById(R.id.wifimess_byte);
                        wifiViewHolder.authTypeView = (TextView) view.findViewById(R.id.wifimess_authtype);
                        wifiViewHolder.encryptTypeView = (TextView) view.findViewById(R.id.wifimess_encrytype);
                        wifiViewHolder.recnumView = (TextView) view.findViewById(R.id.wifimess_recnum);
                        wifiViewHolder.ssidView = (TextView) view.findViewById(R.id.wifimess_ssid);
                        wifiViewHolder.passwordView = (TextView) view.findViewById(R.id.wifimess_password);
                        wifiViewHolder.statusView = (TextView) view.findViewById(R.id.wifimess_status);
                        wifiViewHolder.layout = (LinearLayout) view.findViewById(R.id.wifimessLinearLayout);
                        view.setTag(wifiViewHolder);
                    } else {
                        wifiViewHolder = (WifiViewHolder) view.getTag();
                    }

                    // Wi-Fi rows keep their record on ssidView.
                    wifiViewHolder.ssidView.setTag(records.get(position));
                    break;

                case "VCARD":
                    // vCard rows look up every field view and its surrounding line layout once, so
                    // the fill pass can show or hide each line without more lookups.
                    if (view == null) {
                        view = inflater.inflate(R.layout.vcard_backup_layout, null);
                        vcardViewHolder = new VcardViewHolder();
                        vcardViewHolder.recnumView = (TextView) view.findViewById(R.id.vcardmess_recnum);
                        vcardViewHolder.byteView = (TextView) view.findViewById(R.id.vcardmess_byte);
                        vcardViewHolder.statusView = (TextView) view.findViewById(R.id.vcardmess_status);
                        vcardViewHolder.orgView = (TextView) view.findViewById(R.id.vcardmess_org);
                        vcardViewHolder.titleView = (TextView) view.findViewById(R.id.vcardmess_title);
                        vcardViewHolder.nameView = (TextView) view.findViewById(R.id.vcardmess_name);
                        vcardViewHolder.numberView = (TextView) view.findViewById(R.id.vcardmess_number);
                        vcardViewHolder.number2View = (TextView) view.findViewById(R.id.vcardmess_number2);
                        vcardViewHolder.workNumberView = (TextView) view.findViewById(R.id.vcardmess_worknumber);
                        vcardViewHolder.homeNumberView = (TextView) view.findViewById(R.id.vcardmess_homenumber);
                        vcardViewHolder.faxNumberView = (TextView) view.findViewById(R.id.vcardmess_faxnumber);
                        vcardViewHolder.addressView = (TextView) view.findViewById(R.id.vcardmess_address);
                        vcardViewHolder.emailView = (TextView) view.findViewById(R.id.vcardmess_email);
                        vcardViewHolder.homeEmailView = (TextView) view.findViewById(R.id.vcardmess_homeemail);
                        vcardViewHolder.otherEmailView = (TextView) view.findViewById(R.id.vcardmess_otheremail);
                        vcardViewHolder.customEmailView = (TextView) view.findViewById(R.id.vcardmess_customemail);
                        vcardViewHolder.websiteView = (TextView) view.findViewById(R.id.vcardmess_website);
                        vcardViewHolder.photoView = (ImageView) view.findViewById(R.id.vardmess_photo);
                        vcardViewHolder.layout = (LinearLayout) view.findViewById(R.id.vcardmessLinearLayout);
                        vcardViewHolder.orgLayout = (LinearLayout) view.findViewById(R.id.orglinearlayout);
                        vcardViewHolder.titleLayout = (LinearLayout) view.findViewById(R.id.titlelinearlayout);
                        vcardViewHolder.mobileLayout = (LinearLayout) view.findViewById(R.id.mobilelinearlayout);
                        vcardViewHolder.mobile2Layout = (LinearLayout) view.findViewById(R.id.mobile2linearlayout);
                        vcardViewHolder.homeLayout = (LinearLayout) view.findViewById(R.id.homelinearlayout);
                        vcardViewHolder.workLayout = (LinearLayout) view.findViewById(R.id.worklinearlayout);
                        vcardViewHolder.faxLayout = (LinearLayout) view.findViewById(R.id.faxlinearlayout);
                        vcardViewHolder.workMailLayout = (LinearLayout) view.findViewById(R.id.workmaillinearlayout);
                        vcardViewHolder.homeMailLayout = (LinearLayout) view.findViewById(R.id.homemaillinearlayout);
                        vcardViewHolder.otherMailLayout = (LinearLayout) view.findViewById(R.id.othermaillinearlayout);
                        vcardViewHolder.customMailLayout = (LinearLayout) view.findViewById(R.id.custommaillinearlayout);
                        vcardViewHolder.addressLayout = (LinearLayout) view.findViewById(R.id.addresslinearlayout);
                        vcardViewHolder.websiteLayout = (LinearLayout) view.findViewById(R.id.websitelinearlayout);
                        vcardViewHolder.vcardLayout = (LinearLayout) view.findViewById(R.id.vcardlayout);

                        view.setTag(vcardViewHolder);
                    } else {
                        vcardViewHolder = (VcardViewHolder) view.getTag();
                    }

                    // vCard rows keep their record on nameView.
                    vcardViewHolder.nameView.setTag(records.get(position));
                    break;
                case "GEO":
                    if (view == null) {
                        view = inflater.inflate(R.layout.geo_backup_layout, null);
                        geoViewHolder = new GeoViewHolder();
                        geoViewHolder.byteView = (TextView) view.findViewById(R.id.geomess_byte);
                        geoViewHolder.recnumView = (TextView) view.findViewById(R.id.geomess_recnum);
                        geoViewHolder.statusView = (TextView) view.findViewById(R.id.geomess_status);
                        geoViewHolder.uriView = (TextView) view.findViewById(R.id.geomess_uri);
                        geoViewHolder.latitudeView = (TextView) view.findViewById(R.id.geomess_latitude);
                        geoViewHolder.longitudeView = (TextView) view.findViewById(R.id.geomess_longitude);
                        geoViewHolder.layout = (LinearLayout) view.findViewById(R.id.geomessLinearLayout);
                        view.setTag(geoViewHolder);
                    } else {
                        geoViewHolder = (GeoViewHolder) view.getTag();
                    }

                    // Geo rows keep their record on latitudeView.
                    geoViewHolder.latitudeView.setTag(records.get(position));
                    break;

                case "MIME":
                    if (view == null) {
                        view = inflater.inflate(R.layout.mime_backup_layout, null);
                        mimeViewHolder = new MimeViewHolder();
                        mimeViewHolder.byteView = (TextView) view.findViewById(R.id.mimemess_byte);
                        mimeViewHolder.recnumView = (TextView) view.findViewById(R.id.mimemess_recnum);
                        mimeViewHolder.statusView = (TextView) view.findViewById(R.id.mimemess_status);
                        mimeViewHolder.typeView = (TextView) view.findViewById(R.id.mimemess_type);
                        mimeViewHolder.payloadView = (TextView) view.findViewById(R.id.mimemess_payload);
                        mimeViewHolder.layout = (LinearLayout) view.findViewById(R.id.mimemessLinearLayout);
                        view.setTag(mimeViewHolder);
                    } else {
                        mimeViewHolder = (MimeViewHolder) view.getTag();
                    }

                    // MIME rows keep their record on payloadView.
                    mimeViewHolder.payloadView.setTag(records.get(position));
                    break;

                case "SP"://smartPoster
                    boolean refresh = false;
                    if (view != null) {
                        spViewHolder = (SpViewHolder) view.getTag();
                        // A poster row's child views depend on the inner records of the message it
                        // was built for, so a row offered back for another position is rebuilt.
                        // For example, a row built for position 3 and offered for position 5 is
                        // dropped and a new one is inflated; a row offered again for position 3 is
                        // kept with its children.
                        if (spViewHolder.position != position) {
                            refresh = true;
                        }
                    }
                    // a smart poster row is only reused for the same position; otherwise it is rebuilt
                    if (refresh || view == null) {
                        // The children are later added to the inflated root by casting it to
                        // LinearLayout, so the root of this layout must be a LinearLayout.
                        view = inflater.inflate(R.layout.sp_backup_layout, null);
                        spViewHolder = new SpViewHolder();
                        spViewHolder.byteView = (TextView) view.findViewById(R.id.mess_byte);
                        spViewHolder.recnumView = (TextView) view.findViewById(R.id.mess_recnum);
                        spViewHolder.countView = (TextView) view.findViewById(R.id.spmessage_recnum);
                        spViewHolder.statusView = (TextView) view.findViewById(R.id.mess_status);
                        spViewHolder.layout = (LinearLayout) view.findViewById(R.id.spmessLinearLayout);

                        // Stored poster content is the hex form of a full NDEF message. The
                        // NdefMessage byte constructor parses it into its records, and a
                        // FormatException on malformed bytes is caught and printed.
                        byte[] data = HexUtil.fromHex(records.get(position).getContent());
                        NdefMessage msg = null;
                        try {
                            msg = new NdefMessage(data);
                        } catch (FormatException e) {
                            msg = null;
                            e.printStackTrace();
                        }
                        NdefRecord[] spRecords = msg.getRecords();
                        View spView;
                        // Each record appends exactly one holder to items, and each recognised one
                        // a child view to the row, in record order. The fill step relies on
                        // items.get(i) belonging to record i.
                        for (int i = 0; i < spRecords.length; i++) {
                            // The TNF and type tests here must match the fill pass exactly,
                            // because the fill pass casts items.get(i) to the holder class chosen
                            // here for record i.
                            switch (spRecords[i].getTnf()) {
                                case NdefRecord.TNF_WELL_KNOWN:
                                    if (Arrays.equals(spRecords[i].getType(), NdefRecord.RTD_TEXT)) {
                                        spView = inflater.inflate(R.layout.sptext_backup_layout, null);
                                        TextViewHolder viewHolder = new TextViewHolder();
                                        viewHolder.recnumView = (TextView) spView.findViewById(R.id.mess_recnum);
                                        viewHolder.statusView = (TextView) spView.findViewById(R.id.mess_status);
                                        viewHolder.byteView = (TextView) spView.findViewById(R.id.mess_byte);
                                        viewHolder.textView = (TextView) spView.findViewById(R.id.txt_txtmess);
                                        viewHolder.layout = (LinearLayout) spView.findViewById(R.id.sptxtmessLinearLayout);

                                        spViewHolder.items.add(viewHolder);
                                        ((LinearLayout) view).addView(spView);

                                    } else if (Arrays.equals(spRecords[i].getType(), NdefRecord.RTD_URI)) {
                                        //Uri parsing
                                        byte content[] = spRecords[i].getPayload().clone();
                                        // The first payload byte of a URI record is its prefix
                                        // code. A 0x00 byte followed by text starting with "sms:"
                                        // gives an SMS child: the leading ".?" lets the pattern
                                        // skip that one byte. For the bytes 0x00 then "sms:123"
                                        // the string matches. matches must cover the whole string,
                                        // and "." does not match line terminators by default, so a
                                        // payload with a line break fails this test.
                                        if (content[0] == 0x00 && new String(content).matches(".?(sms:).*")) {

                                            SmsViewHolder vh = new SmsViewHolder();
                                            spView = inflater.inflate(R.layout.spsms_backup_layout, null);
                                            vh.contactView = (TextView) spView.findViewById(R.id.smsmess_contact);
                                            vh.contentView = (TextView) spView.findViewById(R.id.smsmess_content);
                                            vh.recnumView = (TextView) spView.findViewById(R.id.smsmess_recnum);
                                            vh.byteView = (TextView) spView.findViewById(R.id.smsmess_byte);
                                            vh.statusView = (TextView) spView.findViewById(R.id.smsmess_status);
                                            vh.layout = (LinearLayout) spView.findViewById(R.id.spsmsmessLinearLayout);

                                            spViewHolder.items.add(vh);
                                            ((LinearLayout) view).addView(spView);

                                        } else if (content[0] == 0x00 && new String(content).matches(".?(geo:).*")) {

                                            spView = inflater.inflate(R.layout.spgeo_backup_layout, null);
                                            GeoViewHolder holder = new GeoViewHolder();
                                            holder.byteView = (TextView) spView.findViewById(R.id.geomess_byte);
                                            holder.recnumView = (TextView) spView.findViewById(R.id.geomess_recnum);
                                            holder.statusView = (TextView) spView.findViewById(R.id.geomess_status);
                                            holder.latitudeView = (TextView) spView.findViewById(R.id.geomess_latitude);
                                            holder.longitudeView = (TextView) spView.findViewById(R.id.geomess_longitude);
                                            holder.layout = (LinearLayout) spView.findViewById(R.id.spgeomessLinearLayout);

                                            spViewHolder.items.add(holder);
                                            ((LinearLayout) view).addView(spView);

                                        } else if (content[0] == 0x06) {
                                            spView = inflater.inflate(R.layout.spmail_backup_layout, null);

                                            MailViewHolder emailHolder = new MailViewHolder();
                                            emailHolder.contactView = (TextView) spView.findViewById(R.id.mailmess_contact);
                                            emailHolder.subjectView = (TextView) spView.findViewById(R.id.mailmess_subject);
                                            emailHolder.contentView = (TextView) spView.findViewById(R.id.mailmess_content);
                                            emailHolder.byteView = (TextView) spView.findViewById(R.id.mailmess_byte);
                                            emailHolder.recnumView = (TextView) spView.findViewById(R.id.mailmess_recnum);
                                            emailHolder.statusView = (TextView) spView.findViewById(R.id.mailmess_status);
                                            emailHolder.layout = (LinearLayout) spView.findViewById(R.id.spmailmessLinearLayout);

                                            spViewHolder.items.add(emailHolder);
                                            ((LinearLayout) view).addView(spView);
                                        } else if (content[0] == 0x05) {

                                            spView = inflater.inflate(R.layout.spphone_backup_layout, null);

                                            PhoneViewHolder pHolder = new PhoneViewHolder();
                                            pHolder.numberView = (TextView) spView.findViewById(R.id.txt_phonenum);
                                            pHolder.byteView = (TextView) spView.findViewById(R.id.phonemess_byte);
                                            pHolder.statusView = (TextView) spView.findViewById(R.id.phonemess_status);
                                            pHolder.recnumView = (TextView) spView.findViewById(R.id.phonemess_recnum);
                                            pHolder.layout = (LinearLayout) spView.findViewById(R.id.spphonemessLinearLayout);

                                            spViewHolder.items.add(pHolder);
                                            ((LinearLayout) view).addView(spView);
                                        } else {
                                            // Any other URI payload, including a 0x00 prefix whose
                                            // text matches neither pattern, gets the generic link
                                            // child.
                                            spView = inflater.inflate(R.layout.spuri_backup_layout, null);
                                            UriViewHolder uriHolder = new UriViewHolder();
                                            uriHolder.urlView = (TextView) spView.findViewById(R.id.txt_url);
                                            uriHolder.byteView = (TextView) spView.findViewById(R.id.urimess_byte);
                                            uriHolder.statusView = (TextView) spView.findViewById(R.id.urimess_status);
                                            uriHolder.recnumView = (TextView) spView.findViewById(R.id.urimess_recnum);
                                            uriHolder.layout = (LinearLayout) spView.findViewById(R.id.spurimessLinearLayout);

                                            spViewHolder.items.add(uriHolder);
                                            ((LinearLayout) view).addView(spView);
                                        }
                                    }
                                    break;
                                // The three vCard type spellings are compared byte for byte, so
                                // the case matters; that is why both "text/x-vCard" and
                                // "text/x-vcard" appear. A media type outside these and the two
                                // handover types gets no child.
                                case NdefRecord.TNF_MIME_MEDIA:
                                    if (Arrays.equals(spRecords[i].getType(), "text/vcard".getBytes()) || Arrays.equals(spRecords[i].getType(), "text/x-vCard".getBytes())
                                            || Arrays.equals(spRecords[i].getType(), "text/x-vcard".getBytes())) {

                                        spView = inflater.inflate(R.layout.spvcard_backup_layout, null);
                                        VcardViewHolder spVcardHolder = new VcardViewHolder();

                                        spVcardHolder.recnumView = (TextView) spView.findViewById(R.id.vcardmess_recnum);
                                        spVcardHolder.byteView = (TextView) spView.findViewById(R.id.vcardmess_byte);
                                        spVcardHolder.statusView = (TextView) spView.findViewById(R.id.vcardmess_status);
                                        spVcardHolder.nameView = (TextView) spView.findViewById(R.id.vcardmess_name);
                                        spVcardHolder.numberView = (TextView) spView.findViewById(R.id.vcardmess_number);
                                        spVcardHolder.addressView = (TextView) spView.findViewById(R.id.vcardmess_address);
                                        spVcardHolder.emailView = (TextView) spView.findViewById(R.id.vcardmess_email);
                                        spVcardHolder.websiteView = (TextView) spView.findViewById(R.id.vcardmess_website);
                                        spVcardHolder.photoView = (ImageView) spView.findViewById(R.id.vardmess_photo);
                                        spVcardHolder.layout = (LinearLayout) spView.findViewById(R.id.spvcardmessLinearLayout);

                                        spViewHolder.items.add(spVcardHolder);
                                        ((LinearLayout) view).addView(spView);

                                    } else if (Arrays.equals(spRecords[i].getType(), "application/vnd.bluetooth.ep.oob".getBytes())) {

                                        spView = inflater.inflate(R.layout.spbt_backup_layout, null);

                                        BtViewHolder btHolder = new BtViewHolder();
                                        btHolder.byteView = (TextView) spView.findViewById(R.id.btmess_byte);
                                        btHolder.recnumView = (TextView) spView.findViewById(R.id.btmess_recnum);
                                        // The poster Bluetooth layout names its views contact and
                                        // content; they are kept here under the device and address
                                        // fields.
                                        btHolder.deviceView = (TextView) spView.findViewById(R.id.btmess_contact);
                                        btHolder.addressView = (TextView) spView.findViewById(R.id.btmess_content);
                                        btHolder.statusView = (TextView) spView.findViewById(R.id.btmess_status);
                                        btHolder.layout = (LinearLayout) spView.findViewById(R.id.spbtmessLinearLayout);

                                        spViewHolder.items.add(btHolder);
                                        ((LinearLayout) view).addView(spView);

                                    } else if (Arrays.equals(spRecords[i].getType(), "application/vnd.wfa.wsc".getBytes())) {

                                        spView = inflater.inflate(R.layout.spwifi_backup_layout, null);

                                        WifiViewHolder wifiHolder = new WifiViewHolder();
                                        wifiHolder.byteView = (TextView) spView.findViewById(R.id.wifimess_byte);
                                        wifiHolder.authTypeView = (TextView) spView.findViewById(R.id.wifimess_authtype);
                                        wifiHolder.encryptTypeView = (TextView) spView.findViewById(R.id.wifimess_encrytype);
                                        wifiHolder.recnumView = (TextView) spView.findViewById(R.id.wifimess_recnum);
                                        wifiHolder.ssidView = (TextView) spView.findViewById(R.id.wifimess_ssid);
                                        wifiHolder.passwordView = (TextView) spView.findViewById(R.id.wifimess_password);
                                        wifiHolder.statusView = (TextView) spView.findViewById(R.id.wifimess_status);
                                        wifiHolder.layout = (LinearLayout) spView.findViewById(R.id.spwifimessLinearLayout);

                                        spViewHolder.items.add(wifiHolder);
                                        ((LinearLayout) view).addView(spView);
                                    }

                                    break;
                                // Among external-type records only the Android application record
                                // gets a child; any other external type gets only the placeholder
                                // holder.
                                case NdefRecord.TNF_EXTERNAL_TYPE:
                                    byte[] externalType = spRecords[i].getType();
                                    if (Arrays.equals(externalType, "android.com:pkg".getBytes())) {

                                        spView = inflater.inflate(R.layout.spaar_backup_layout, null);

                                        AarViewHolder aarHolder = new AarViewHolder();
                                        aarHolder.byteView = (TextView) spView.findViewById(R.id.aarmess_byte);
                                        aarHolder.recnumView = (TextView) spView.findViewById(R.id.aarmess_recnum);
                                        aarHolder.statusView = (TextView) spView.findViewById(R.id.aarmess_status);
                                        aarHolder.nameView = (TextView) spView.findViewById(R.id.aarmess_packagename);
                                        aarHolder.layout = (LinearLayout) spView.findViewById(R.id.spaarmessLinearLayout);

                                        spViewHolder.items.add(aarHolder);
                                        ((LinearLayout) view).addView(spView);

                                    }
                                    break;

                            }
                            // A record no branch shows, such as an action record, gets an empty
                            // holder and no child view.
                            if (spViewHolder.items.size() == i) {
                                spViewHolder.items.add(new BaseViewHolder());
                            }

                        }

                        // The holder is stored on the row only after all children are added, and
                        // the record is tagged on byteView, which the poster's click handler
                        // reads.
                        view.setTag(spViewHolder);
                        spViewHolder.byteView.setTag(records.get(position));

                    } // end refresh

                    break;

            } // end switch


            // Second pass: every bind decodes the record's hex content again, so nothing parsed is
            // cached between binds. The row number is the 1-based position, so the first row shows
            // 1. The size label shows the parsed record's size, for example 12 becomes "(12
            // bytes)".
            switch (type) {
                case "TEXT":
                    // TEXT content is the payload of a well-known text record; TextMessage takes
                    // the language and encoding from it and returns the plain text.
                    byte[] data = HexUtil.fromHex(records.get(position).getContent());
                    TextMessage textMessage = new TextMessage();
                    textMessage.parse(NdefTnf.wellknown, NdefRecord.RTD_TEXT, data);

                    int textSize = textMessage.getSize();
                    String textSizeLabel = "(" + String.valueOf(textSize) + " bytes)";
                    String text = textMessage.getText();
                    textViewHolder.textView.setText(text);
                    textViewHolder.byteView.setText(textSizeLabel);
                    textViewHolder.recnumView.setText(String.valueOf(position + 1));

                    // Selection lives on the StoredNdefRecord itself, not on the view. A recycled row
                    // therefore shows the state of the record it is bound to now.
                    final TextViewHolder textRowHolder = textViewHolder;

                    // The holder is copied into a final local because the anonymous listener may
                    // capture only final or effectively final locals, and textViewHolder is
                    // assigned in several places. A new listener is set on each bind and looks up
                    // the record through the tag when clicked, so a recycled row toggles the
                    // record it now shows.
                    textViewHolder.layout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            StoredNdefRecord record = (StoredNdefRecord)textRowHolder.textView.getTag();
                            if(record.isSelected())
                            {
                                record.setSelected(false);
                                // v is the row layout the listener is on, so its background
                                // changes at once without notifying the adapter.
                                v.setBackgroundColor(getResources().getColor(R.color.white));
                            }
                            else
                            {
                                record.setSelected(true);
                                v.setBackgroundColor(getResources().getColor(R.color.start_blue));
                            }
                        }
                    });

                    // Set on every bind because a recycled layout still has the background color
                    // of the record it showed before.
                    if(((StoredNdefRecord)textViewHolder.textView.getTag()).isSelected())
                    {
                        textViewHolder.layout.setBackgroundColor(getResources().getColor(R.color.start_blue));
                    }
                    else
                    {
                        textViewHolder.layout.setBackgroundColor(getResources().getColor(R.color.white));
                    }

                    break;

                // Same decode, fill and toggle steps as TEXT; the phone number comes from the URI
                // record and the tag is read from numberView.
                case "PHONE":
                    byte[] phoneData = HexUtil.fromHex(records.get(position).getContent());
                    PhoneRecord phoneRecord = new PhoneRecord();
                    phoneRecord.parse(NdefTnf.wellknown, NdefRecord.RTD_URI, phoneData);

                    int phoneSize = phoneRecord.getSize();
                    String phoneSizeLabel = "(" + String.valueOf(phoneSize) + " bytes)";

                    String phoneNumber = phoneRecord.getPhoneNumber();

                    phoneViewHolder.numberView.setText(phoneNumber);
                    phoneViewHolder.recnumView.setText(String.valueOf(position + 1));
                    phoneViewHolder.byteView.setText(phoneSizeLabel);


                    final PhoneViewHolder phoneRowHolder = phoneViewHolder;
                    phoneViewHolder.layout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            StoredNdefRecord record = (StoredNdefRecord)phoneRowHolder.numberView.getTag();

                            if(record.isSelected())
                            {
                                record.setSelected(false);
                                v.setBackgroundColor(getResources().getColor(R.color.white));
                            }
                            else
                            {
                                record.setSelected(true);
                                v.setBackgroundColor(getResources().getColor(R.color.start_blue));
                            }

                        }
                    });

                    if(((StoredNdefRecord)phoneViewHolder.numberView.getTag()).isSelected())
                    {
                        phoneViewHolder.layout.setBackgroundColor(getResources().getColor(R.color.start_blue));
                    }
                    else
                    {
                        phoneViewHolder.layout.setBackgroundColor(getResources().getColor(R.color.white));
                    }

                    break;

                // The SMS record splits the URI into a contact and a message body, shown in
                // separate views.
                case "SMS":
                    byte[] smsData = HexUtil.fromHex(records.get(position).getContent());
                    SmsRecord smsRecord = new SmsRecord();
                    smsRecord.parse(NdefTnf.wellknown, NdefRecord.RTD_URI, smsData);

                    int smsSize = smsRecord.getSize();
                    String smsSizeLabel = "(" + String.valueOf(smsSize) + " bytes)";

                    smsViewHolder.recnumView.setText(String.valueOf(position + 1));
                    smsViewHolder.contactView.setText(smsRecord.getContact());
                    smsViewHolder.contentView.setText(smsRecord.getBody());
                    smsViewHolder.byteView.setText(smsSizeLabel);

                    final SmsViewHolder smsRowHolder = smsViewHolder;
                    smsViewHolder.layout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            StoredNdefRecord ndefrecord = (StoredNdefRecord)smsRowHolder.contactView.getTag();

                            if(ndefrecord.isSelected())
                            {
                                ndefrecord.setSelected(false);
                                v.setBackgroundColor(getResources().getColor(R.color.white));
                            }
                            else
                            {
                                ndefrecord.setSelected(true);
                                v.setBackgroundColor(getResources().getColor(R.color.start_blue));
                            }
                        }
                    });

                    if(((StoredNdefRecord)smsViewHolder.contactView.getTag()).isSelected())
                    {
                        smsViewHolder.layout.setBackgroundColor(getResources().getColor(R.color.start_blue));
                    }
                    else
                    {
                        smsViewHolder.layout.setBackgroundColor(getResources().getColor(R.color.white));
                    }

                    break;

                // The mail record gives address, subject and body separately; each goes to its own
                // view.
                case "MAIL":
                    byte[] mailData = HexUtil.fromHex(records.get(position).getContent());
                    MailRecord mailRecord = new MailRecord();
                    mailRecord.parse(NdefTnf.wellknown, NdefRecord.RTD_URI, mailData);

                    int mailSize = mailRecord.getSize();
                    String mailSizeLabel = "(" + String.valueOf(mailSize) + " bytes)";


                    mailViewHolder.contactView.setText(mailRecord.getAddress());
                    mailViewHolder.subjectView.setText(mailRecord.getSubject());
                    mailViewHolder.contentView.setText(mailRecord.getBody());
                    mailViewHolder.recnumView.setText(String.valueOf(position + 1));
                    mailViewHolder.byteView.setText(mailSizeLabel);


                    final MailViewHolder mailRowHolder = mailViewHolder;
                    mailViewHolder.layout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            StoredNdefRecord ndefrecord = (StoredNdefRecord)mailRowHolder.contactView.getTag();

                            if(ndefrecord.isSelected())
                            {
                                ndefrecord.setSelected(false);
                                v.setBackgroundColor(getResources().getColor(R.color.white));
                            }
                            else
                            {
                                ndefrecord.setSelected(true);
                                v.setBackgroundColor(getResources().getColor(R.color.start_blue));
                            }
                        }
                    });

                    if(((StoredNdefRecord)mailViewHolder.contactView.getTag()).isSelected())
                    {
                        mailViewHolder.layout.setBackgroundColor(getResources().getColor(R.color.start_blue));
                    }
                    else
                    {
                        mailViewHolder.layout.setBackgroundColor(getResources().getColor(R.color.white));
                    }

                    break;


                // Standalone link row; the tag is read back from nameView when the row is clicked.
                case "URI":

                    byte[] uriData = HexUtil.fromHex(records.get(position).getContent());
                    UriRecord uriRecord = new UriRecord();
                    uriRecord.parse(NdefTnf.wellknown, NdefRecord.RTD_URI, uriData);

                    int uriSize = uriRecord.getSize();
                    String uriSizeLabel = "(" + String.valueOf(uriSize) + " bytes)";

                    String url = uriRecord.getPrefix() + uriRecord.getUriText();

                    uriViewHolder.urlView.setText(url);
                    uriViewHolder.recnumView.setText(String.valueOf(position + 1));
                    uriViewHolder.nameView.setText(". Link ");
                    uriViewHolder.byteView.setText(uriSizeLabel);

                    final UriViewHolder uriRowHolder = uriViewHolder;
                    uriViewHolder.layout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            StoredNdefRecord ndefrecord = (StoredNdefRecord)uriRowHolder.nameView.getTag();

                            if(ndefrecord.isSelected())
                            {
                                ndefrecord.setSelected(false);
                                v.setBackgroundColor(getResources().getColor(R.color.white));
                            }
                            else
                            {
                                ndefrecord.setSelected(true);
                                v.setBackgroundColor(getResources().getColor(R.color.start_blue));
                            }
                        }
                    });

                    if(((StoredNdefRecord)uriViewHolder.nameView.getTag()).isSelected())
                    {
                        uriViewHolder.layout.setBackgroundColor(getResources().getColor(R.color.start_blue));
                    }
                    else
                    {
                        uriViewHolder.layout.setBackgroundColor(getResources().getColor(R.color.white));
                    }

                    break;

                // The application record row shows the package name parsed from the payload.
                case "AAR":
                    byte[] aarData = HexUtil.fromHex(records.get(position).getContent());
                    AarRecord aarRecord = new AarRecord();
                    aarRecord.parse(NdefTnf.external, "android.com:pkg".getBytes(), aarData);

                    int aarSize = aarRecord.getSize();
                    String aarSizeLabel = "(" + String.valueOf(aarSize) + " bytes)";

                    aarViewHolder.byteView.setText(aarSizeLabel);
                    aarViewHolder.recnumView.setText(String.valueOf(position + 1));
                    aarViewHolder.nameView.setText(aarRecord.getPackageName());

                    final AarViewHolder aarRowHolder = aarViewHolder;
                    aarViewHolder.layout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            StoredNdefRecord ndefrecord = (StoredNdefRecord)aarRowHolder.nameView.getTag();

                            if(ndefrecord.isSelected())
                            {
                                ndefrecord.setSelected(false);
                                v.setBackgroundColor(getResources().getColor(R.color.white));
                            }
                            else
                            {
                                ndefrecord.setSelected(true);
                                v.setBackgroundColor(getResources().getColor(R.color.start_blue));
                            }

                        }
                    });

                    if(((StoredNdefRecord)aarViewHolder.nameView.getTag()).isSelected())
                    {
                        aarViewHolder.layout.setBackgroundColor(getResources().getColor(R.color.start_blue));
                    }
                    else
                    {
                        aarViewHolder.layout.setBackgroundColor(getResources().getColor(R.color.white));
                    }

                    break;

                // Device name and address come from the parsed out-of-band Bluetooth payload.
                case "BT":

                    byte[] btData = HexUtil.fromHex(records.get(position).getContent());
                    BluetoothHandoverRecord bluetoothHandoverRecord = new BluetoothHandoverRecord();
                    bluetoothHandoverRecord.parse(NdefTnf.media, "application/vnd.bluetooth.ep.oob".getBytes(), btData);

                    int btSize = bluetoothHandoverRecord.getSize();
                    String btSizeLabel = "(" + String.valueOf(btSize) + " bytes)";
                    String device = bluetoothHandoverRecord.getDeviceName();
                    String address = bluetoothHandoverRecord.getAddress();

                    btViewHolder.deviceView.setText(device);
                    btViewHolder.addressView.setText(address);
                    btViewHolder.recnumView.setText(String.valueOf(position + 1));
                    btViewHolder.byteView.setText(btSizeLabel);
                    final BtViewHolder btRowHolder = btViewHolder;
                    btViewHolder.layout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            StoredNdefRecord ndefrecord = (StoredNdefRecord)btRowHolder.deviceView.getTag();

                            if(ndefrecord.isSelected())
                            {
                                ndefrecord.setSelected(false);
                                v.setBackgroundColor(getResources().getColor(R.color.white));
                            }
                            else
                            {
                                ndefrecord.setSelected(true);
                                v.setBackgroundColor(getResources().getColor(R.color.start_blue));
                            }
                        }
                    });

                    if(((StoredNdefRecord)btViewHolder.deviceView.getTag()).isSelected())
                    {
                        btViewHolder.layout.setBackgroundColor(getResources().getColor(R.color.start_blue));
                    }
                    else
                    {
                        btViewHolder.layout.setBackgroundColor(getResources().getColor(R.color.white));
                    }

                    break;

                // The network key is shown in plain text in passwordView alongside the SSID.
                case "WIFI":
                    byte[] wifiData = HexUtil.fromHex(records.get(position).getContent());
                    WifiHandoverRecord wifiHandoverRecordMessage = new WifiHandoverRecord();
                    wifiHandoverRecordMessage.parse(NdefTnf.media, "application/vnd.wfa.wsc".getBytes(), wifiData);

                    int wifiSize = wifiHandoverRecordMessage.getSize();
                    String wifiSizeLabel = "(" + String.valueOf(wifiSize) + " bytes)";

                    wifiViewHolder.recnumView.setText(String.valueOf(position + 1));
                    wifiViewHolder.passwordView.setText(wifiHandoverRecordMessage.getNetworkKey());
                    wifiViewHolder.ssidView.setText(wifiHandoverRecordMessage.getSsid());

                    // An out-of-range code shows as its number, as on the message list.
                    String authType = MessageListFragment.arrayEntry(getResources(), R.array.wifi_security, wifiHandoverRecordMessage.getAuthType());
                    // The encryption code is looked up in its own string array in the same way as
                    // the authentication code.
                    String encryptionType = MessageListFragment.arrayEntry(getResources(), R.array.wifi_encryptionType, wifiHandoverRecordMessage.getEncryptionType());


                    wifiViewHolder.authTypeView.setText(authType);
                    wifiViewHolder.encryptTypeView.setText(encryptionType);
                    wifiViewHolder.byteView.setText(wifiSizeLabel);

                    final WifiViewHolder wifiRowHolder = wifiViewHolder;
                    wifiViewHolder.layout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            StoredNdefRecord ndefrecord = (StoredNdefRecord)wifiRowHolder.ssidView.getTag();

                            if(ndefrecord.isSelected())
                            {
                                ndefrecord.setSelected(false);
                                v.setBackgroundColor(getResources().getColor(R.color.white));
                            }
                            else
                            {
                                ndefrecord.setSelected(true);
                                v.setBackgroundColor(getResources().getColor(R.color.start_blue));
                            }

                        }
                    });

                    if(((StoredNdefRecord)wifiViewHolder.ssidView.getTag()).isSelected())
                    {
                        wifiViewHolder.layout.setBackgroundColor(getResources().getColor(R.color.start_blue));
                    }
                    else
                    {
                        wifiViewHolder.layout.setBackgroundColor(getResources().getColor(R.color.white));
                    }

                    break;

                // Besides latitude and longitude, the standalone geo row also shows the full geo
                // URI text.
                case "GEO":
                    byte[] geoData = HexUtil.fromHex(records.get(position).getContent());
                    GeoLocationRecord geoLocationRecordMessage = new GeoLocationRecord();
                    geoLocationRecordMessage.parse(NdefTnf.wellknown, NdefRecord.RTD_URI, geoData);

                    int geoSize = geoLocationRecordMessage.getSize();
                    String geoSizeLabel = "(" + String.valueOf(geoSize) + " bytes)";
                    geoViewHolder.byteView.setText(geoSizeLabel);
                    geoViewHolder.recnumView.setText(String.valueOf(position + 1));
                    geoViewHolder.latitudeView.setText(geoLocationRecordMessage.getLatitude());
                    geoViewHolder.longitudeView.setText(geoLocationRecordMessage.getLongitude());
                    geoViewHolder.uriView.setText(geoLocationRecordMessage.getGeoUri());

                    final GeoViewHolder geoRowHolder = geoViewHolder;
                    geoViewHolder.layout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            StoredNdefRecord ndefrecord = (StoredNdefRecord)geoRowHolder.latitudeView.getTag();

                            if(ndefrecord.isSelected())
                            {
                                ndefrecord.setSelected(false);
                                v.setBackgroundColor(getResources().getColor(R.color.white));
                            }
                            else
                            {
                                ndefrecord.setSelected(true);
                                v.setBackgroundColor(getResources().getColor(R.color.start_blue));
                            }
                        }
                    });

                    if(((StoredNdefRecord)geoViewHolder.latitudeView.getTag()).isSelected())
                    {
                        geoViewHolder.layout.setBackgroundColor(getResources().getColor(R.color.start_blue));
                    }
                    else
                    {
                        geoViewHolder.layout.setBackgroundColor(getResources().getColor(R.color.white));
                    }

                    break;

                // MIME content is stored as text, not hex, so it is split here rather than
                // decoded.
                case "MIME":

                    String content = records.get(position).getContent();

                    // Same split as in convertRecords: the type is the text before the first line
                    // break and the payload is the rest. For "text/plain\nHello" the type is
                    // "text/plain" and the payload is "Hello".
                    String[] parts = content.split("\n", 2);
                    byte[] typeBytes = null;
                    try {
                        // UTF-8 is required on every Java platform, so the catch does not run and
                        // typeBytes is set.
                        typeBytes = parts[0].getBytes("UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    byte[] payload = null;
                    try {
                        // As in convertRecords, the content needs a line break so that parts has a
                        // second element.
                        payload = parts[1].getBytes("UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    MimeRecord mimeRecord = new MimeRecord();
                    // The record is parsed only for its size label and type parts; the row shows
                    // the stored text strings themselves.
                    mimeRecord.parse(NdefTnf.media, typeBytes, payload);

                    int mimeSize = mimeRecord.getSize();
                    String mimeSizeLabel = "(" + String.valueOf(mimeSize) + " bytes)";
                    String mimeType = mimeRecord.getMainType() + "/" + mimeRecord.getSubType();

                    mimeViewHolder.byteView.setText(mimeSizeLabel);
                    mimeViewHolder.recnumView.setText(String.valueOf(position + 1));
                    // The type shown is the stored text before the first line break, exactly as
                    // saved.
                    mimeViewHolder.typeView.setText(parts[0]);
                    final MimeViewHolder mimeRowHolder = mimeViewHolder;

                    mimeViewHolder.payloadView.setText(parts[1]);
                    mimeViewHolder.layout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            StoredNdefRecord ndefrecord = (StoredNdefRecord)mimeRowHolder.payloadView.getTag();

                            if(ndefrecord.isSelected())
                            {
                                ndefrecord.setSelected(false);
                                v.setBackgroundColor(getResources().getColor(R.color.white));
                            }
                            else
                            {
                                ndefrecord.setSelected(true);
                                v.setBackgroundColor(getResources().getColor(R.color.start_blue));
                            }

                        }
                    });

                    if(((StoredNdefRecord)mimeViewHolder.payloadView.getTag()).isSelected())
                    {
                        mimeViewHolder.layout.setBackgroundColor(getResources().getColor(R.color.start_blue));
                    }
                    else
                    {
                        mimeViewHolder.layout.setBackgroundColor(getResources().getColor(R.color.white));
                    }

                    break;


                // A standalone vCard row: the payload bytes are turned into text with the platform
                // default charset and parsed into a contact. Each optional field is then shown or
                // its line hidden.
                case "VCARD":
                    byte[] vcardData = HexUtil.fromHex(records.get(position).getContent());
                    VCardPayload vcardPayload = new VCardPayload();
                    vcardPayload.setPayload(vcardData);
                    int vcardSize = vcardPayload.getSize();
                    String vcardSizeLabel = "(" + String.valueOf(vcardSize) + " bytes)";

                    // new String(byte[]) uses the platform default charset, so non-ASCII vCard
                    // text is read in that charset.
                    String payloadStr = new String(vcardData);
                    VCardParser parser = new VCardParser(payloadStr);
                    VCardContact vCardContact = new VCardContact();
                    parser.parseVCard(vCardContact);


                    vcardViewHolder.recnumView.setText(String.valueOf(position + 1));
                    vcardViewHolder.byteView.setText(vcardSizeLabel);
                    // A reused row keeps what the last card hid or showed, so every line starts
                    // shown and the photo empty, as in a fresh row.
                    for (View line : new View[] { vcardViewHolder.orgLayout, vcardViewHolder.titleLayout, vcardViewHolder.mobileLayout,
                            vcardViewHolder.mobile2Layout, vcardViewHolder.workLayout, vcardViewHolder.homeLayout, vcardViewHolder.faxLayout,
                            vcardViewHolder.workMailLayout, vcardViewHolder.homeMailLayout, vcardViewHolder.otherMailLayout,
                            vcardViewHolder.customMailLayout, vcardViewHolder.addressLayout, vcardViewHolder.websiteLayout })
                        line.setVisibility(View.VISIBLE);
                    vcardViewHolder.photoView.setImageDrawable(null);
                    // The photo is Base64 text inside the vCard. When the contact has no photo,
                    // the photo area is left empty.
                    final String photo = vCardContact.getPhoto();
                    // Only when the contact has a photo is the photo area made visible; it is
                    // found through the row itself, and its id is the same one the holder's
                    // vcardLayout was looked up with.
                    if (photo != null) {
                        ((LinearLayout) view.findViewById(R.id.vcardlayout)).setVisibility(View.VISIBLE);

                        // Base64.decode throws IllegalArgumentException on text that is not valid
                        // Base64.
                        byte[] photoBytes = Base64.decode(photo, Base64.DEFAULT);
                        // decodeByteArray returns null when the bytes are not a supported image,
                        // which the check below handles.
                        Bitmap photoBitmap = BitmapFactory.decodeByteArray(photoBytes, 0, photoBytes.length);

                        // A bitmap with no pixel data is not shown, and the image view stays
                        // empty.
                        if (photoBitmap != null && photoBitmap.getByteCount() != 0) {
                            vcardViewHolder.photoView.setImageBitmap(photoBitmap);
                        }


                    }

                    // Each optional field sets its text when present and hides its whole line when
                    // null. A hidden line comes back on the next bind through the reset loop
                    // above. For a card with only a cell phone, the mobile line shows and the
                    // other twelve lines are gone.
                    if (vCardContact.getOrganization() != null)
                        vcardViewHolder.orgView.setText(vCardContact.getOrganization());
                    else
                        vcardViewHolder.orgLayout.setVisibility(View.GONE);

                    if (vCardContact.getTitle() != null)
                        vcardViewHolder.titleView.setText(vCardContact.getTitle());
                    else
                        vcardViewHolder.titleLayout.setVisibility(View.GONE);

                    // The name line has no layout to hide, so it always shows whatever getLastName
                    // returns.
                    vcardViewHolder.nameView.setText(vCardContact.getLastName());

                    if (vCardContact.getCellPhone() != null)
                        vcardViewHolder.numberView.setText(vCardContact.getCellPhone());
                    else
                        vcardViewHolder.mobileLayout.setVisibility(View.GONE);

                    if (vCardContact.getCellPhone2() != null)
                        vcardViewHolder.number2View.setText(vCardContact.getCellPhone2());
                    else
                        vcardViewHolder.mobile2Layout.setVisibility(View.GONE);

                    if (vCardContact.getWorkPhone() != null)
                        vcardViewHolder.workNumberView.setText(vCardContact.getWorkPhone());
                    else
                        vcardViewHolder.workLayout.setVisibility(View.GONE);

                    if (vCardContact.getHomePhone() != null)
                        vcardViewHolder.homeNumberView.setText(vCardContact.getHomePhone());
                    else
                        vcardViewHolder.homeLayout.setVisibility(View.GONE);

                    if (vCardContact.getFaxNumber() != null)
                        vcardViewHolder.faxNumberView.setText(vCardContact.getFaxNumber());
                    else
                        vcardViewHolder.faxLayout.setVisibility(View.GONE);

                    if (vCardContact.getWorkEmail() != null)
                        vcardViewHolder.emailView.setText(vCardContact.getWorkEmail());
                    else
                        vcardViewHolder.workMailLayout.setVisibility(View.GONE);

                    if (vCardContact.getHomeEmail() != null)
                        vcardViewHolder.homeEmailView.setText(vCardContact.getHomeEmail());
                    else
                        vcardViewHolder.homeMailLayout.setVisibility(View.GONE);

                    // The generic email goes to otherEmailView and getOtherEmail goes to
                    // customEmailView.
                    if (vCardContact.getEmail() != null)
                        vcardViewHolder.otherEmailView.setText(vCardContact.getEmail());
                    else
                        vcardViewHolder.otherMailLayout.setVisibility(View.GONE);

                    if (vCardContact.getOtherEmail() != null)
                        vcardViewHolder.customEmailView.setText(vCardContact.getOtherEmail());
                    else
                        vcardViewHolder.customMailLayout.setVisibility(View.GONE);

                    if (vCardContact.getAddress() != null)
                        vcardViewHolder.addressView.setText(vCardContact.getAddress());
                    else
                        vcardViewHolder.addressLayout.setVisibility(View.GONE);

                    if (vCardContact.getUrl() != null)
                        vcardViewHolder.websiteView.setText(vCardContact.getUrl());
                    else
                        vcardViewHolder.websiteLayout.setVisibility(View.GONE);

                    final VcardViewHolder vcardRowHolder = vcardViewHolder;
                    vcardViewHolder.layout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            StoredNdefRecord ndefrecord = (StoredNdefRecord)vcardRowHolder.nameView.getTag();

                            if(ndefrecord.isSelected())
                            {
                                ndefrecord.setSelected(false);
                                v.setBackgroundColor(getResources().getColor(R.color.white));
                            }
                            else
                            {
                                ndefrecord.setSelected(true);
                                v.setBackgroundColor(getResources().getColor(R.color.start_blue));
                            }
                        }
                    });

                    if(((StoredNdefRecord)vcardViewHolder.nameView.getTag()).isSelected())
                    {
                        vcardViewHolder.layout.setBackgroundColor(getResources().getColor(R.color.start_blue));
                    }
                    else
                    {
                        vcardViewHolder.layout.setBackgroundColor(getResources().getColor(R.color.white));
                    }

                    break;




                // Fills a poster row: it records the position for the reuse test, binds the
                // poster-wide toggle, then walks the inner records again and fills the child
                // holder for each. The child sizes are summed for the row's size label.
                case "SP"://smartPoster
                    // Read here, before the local named records below, so records still means the
                    // adapter's list.
                    byte[] smartPosterData = HexUtil.fromHex(records.get(position).getContent());
                    // Saved so the first pass of a later getView can tell whether this row still
                    // shows the same position.
                    spViewHolder.position = position;



                    final SpViewHolder spRowHolder = spViewHolder;
                    spViewHolder.layout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            StoredNdefRecord record = (StoredNdefRecord) spRowHolder.byteView.getTag();
                            if(record.isSelected())
                            {
                                record.setSelected(false);
                                v.setBackgroundColor(getResources().getColor(R.color.white));
                            }
                            else
                            {
                                record.setSelected(true);
                                v.setBackgroundColor(getResources().getColor(R.color.start_blue));
                            }
                        }
                    });

                    // The tag on byteView was set when the row was built; a row is reused only for
                    // that same position, so it is this position's record.
                    if(((StoredNdefRecord)spViewHolder.byteView.getTag()).isSelected())
                    {
                        spViewHolder.layout.setBackgroundColor(getResources().getColor(R.color.start_blue));
                    }
                    else
                    {
                        spViewHolder.layout.setBackgroundColor(getResources().getColor(R.color.white));
                    }


                    NdefMessage msg = null;
                    try {
                        msg = new NdefMessage(smartPosterData);
                    } catch (FormatException e) {
                        msg = null;
                        e.printStackTrace();
                    }
                    // From here on, this local named records shadows the adapter's list and refers
                    // to the poster's inner NDEF records.
                    NdefRecord[] records = msg.getRecords();
                    // Sum of the child sizes shown in the poster's label. Records that fall
                    // through to default add nothing.
                    int size = 0;
                    for (int i = 0; i < records.length; i++) {
                        switch (records[i].getTnf()) {
                            case NdefRecord.TNF_WELL_KNOWN:
                                if (Arrays.equals(records[i].getType(), NdefRecord.RTD_TEXT)) {
                                    // The cast is valid only because the first pass added, for
                                    // inner record i, a holder of this class at index i of items.
                                    TextViewHolder textHolder = (TextViewHolder) spViewHolder.items.get(i);
                                    TextMessage spTextMessage = new TextMessage();
                                    spTextMessage.parse(NdefTnf.wellknown, NdefRecord.RTD_TEXT, records[i].getPayload());

                                    int textlen = spTextMessage.getSize();
                                    size = size + textlen;
                                    String textBytes = "(" + String.valueOf(textlen) + " bytes)";
                                    String messText = spTextMessage.getText();
                                    textHolder.textView.setText(messText);
                                    // Children are always marked "new"; nothing here compares them
                                    // with another source.
                                    textHolder.statusView.setText("new");
                                    textHolder.byteView.setText(textBytes);
                                    textHolder.recnumView.setText(String.valueOf(i + 1));

                                    // A listener, even an empty one, makes the child clickable, so
                                    // a tap on it is taken by the child instead of reaching the
                                    // views behind it.
                                    textHolder.layout.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // items inside a smart poster are not selectable on their own
                                        }
                                    });
                                } else if (Arrays.equals(records[i].getType(), NdefRecord.RTD_URI)) {
                                    //Uri parsing
                                    byte[] uriPayload = records[i].getPayload().clone();
                                    // Must be the same test as in the first pass, or the cast
                                    // below would meet a holder of another class.
                                    if (uriPayload[0] == 0x00 && new String(uriPayload).matches(".?(sms:).*")) {

                                        SmsViewHolder vh = (SmsViewHolder) spViewHolder.items.get(i);
                                        SmsRecord spSmsRecord = new SmsRecord();
                                        spSmsRecord.parse(NdefTnf.wellknown, NdefRecord.RTD_URI, records[i].getPayload());
                                        int smslen = spSmsRecord.getSize();
                                        String smstext = "(" + String.valueOf(smslen) + " bytes)";
                                        vh.statusView.setText("new");
                                        vh.byteView.setText(smstext);
                                        vh.recnumView.setText(String.valueOf(i + 1));
                                        vh.contactView.setText(spSmsRecord.getContact());
                                        vh.contentView.setText(spSmsRecord.getBody());
                                        size = size + smslen;
                                    } else if (uriPayload[0] == 0x00 && new String(uriPayload).matches(".?(geo:).*")) {

                                        GeoViewHolder vh = (GeoViewHolder) spViewHolder.items.get(i);
                                        GeoLocationRecord spGeoRecord = new GeoLocationRecord();
                                        spGeoRecord.parse(NdefTnf.wellknown, NdefRecord.RTD_URI, records[i].getPayload());
                                        int geolen = spGeoRecord.getSize();
                                        String geotext = "(" + String.valueOf(geolen) + " bytes)";
                                        vh.byteView.setText(geotext);
                                        vh.recnumView.setText(String.valueOf(i + 1));
                                        vh.statusView.setText("new");
                                        vh.latitudeView.setText(spGeoRecord.getLatitude());
                                        vh.longitudeView.setText(spGeoRecord.getLongitude());
                                        size = size + geolen;
                                    } else if (uriPayload[0] == 0x06) {

                                        MailViewHolder mailHolder = (MailViewHolder) spViewHolder.items.get(i);
                                        MailRecord spMailRecord = new MailRecord();
                                        spMailRecord.parse(NdefTnf.wellknown, NdefRecord.RTD_URI, records[i].getPayload());
                                        int maillen = spMailRecord.getSize();
                                        String mailtext = "(" + String.valueOf(maillen) + " bytes)";

                                        String contact = spMailRecord.getAddress();
                                        String subject = spMailRecord.getSubject();
                                        String body = spMailRecord.getBody();

                                        mailHolder.statusView.setText("new");
                                        mailHolder.recnumView.setText(String.valueOf(i + 1));
                                        mailHolder.byteView.setText(mailtext);
                                        mailHolder.contactView.setText(contact);
                                        mailHolder.subjectView.setText(subject);
                                        mailHolder.contentView.setText(body);
                                        size = size + maillen;
                                    } else if (uriPayload[0] == 0x05) {

                                        PhoneViewHolder phoneHolder = (PhoneViewHolder) spViewHolder.items.get(i);
                                        PhoneRecord spPhoneRecord = new PhoneRecord();
                                        spPhoneRecord.parse(NdefTnf.wellknown, NdefRecord.RTD_URI, records[i].getPayload());
                                        int phonelen = spPhoneRecord.getSize();
                                        String phonetext = "(" + String.valueOf(phonelen) + " bytes)";
                                        String phnumber = spPhoneRecord.getPhoneNumber();
                                        phoneHolder.statusView.setText("new");
                                        phoneHolder.byteView.setText(phonetext);
                                        phoneHolder.recnumView.setText(String.valueOf(i + 1));
                                        phoneHolder.numberView.setText(phnumber);
                                        size = size + phonelen;
                                    } else {

                                        // The generic link child shows the prefix plus the URI
                                        // text in urlView only.
                                        UriViewHolder uriHolder = (UriViewHolder) spViewHolder.items.get(i);
                                        UriRecord spUriRecord = new UriRecord();
                                        spUriRecord.parse(NdefTnf.wellknown, NdefRecord.RTD_URI, records[i].getPayload());
                                        int urilen = spUriRecord.getSize();
                                        String uritext = "(" + String.valueOf(urilen) + " bytes)";
                                        String spUrl = spUriRecord.getPrefix() + spUriRecord.getUriText();
                                        uriHolder.statusView.setText("new");
                                        uriHolder.byteView.setText(uritext);
                                        uriHolder.recnumView.setText(String.valueOf(i + 1));
                                        uriHolder.urlView.setText(spUrl);
                                        size = size + urilen;
                                    }
                                }
                                break;
                            case NdefRecord.TNF_MIME_MEDIA:

                                if (Arrays.equals(records[i].getType(), "text/vcard".getBytes()) || Arrays.equals(records[i].getType(), "text/x-vCard".getBytes())
                                        || Arrays.equals(records[i].getType(), "text/x-vcard".getBytes())) {

                                    VcardViewHolder spVcardHolder = (VcardViewHolder) spViewHolder.items.get(i);
                                    VCardPayload spVcardPayload = new VCardPayload();
                                    // The payload is parsed with the type "text/vcard" whichever
                                    // of the three spellings matched, and the raw bytes are then
                                    // read back for VCardParser.
                                    spVcardPayload.parse(NdefTnf.media, "text/vcard".getBytes(), records[i].getPayload());
                                    final byte[] spVcardData = spVcardPayload.getPayload();
                                    String spPayloadStr = new String(spVcardData);
                                    VCardParser spParser = new VCardParser(spPayloadStr);
                                    VCardContact spContact = new VCardContact();
                                    spParser.parseVCard(spContact);

                                    int vcardlen = spVcardPayload.getSize();
                                    size = size + vcardlen;
                                    String vcardtext = "(" + String.valueOf(vcardlen) + " bytes)";

                                    spVcardHolder.recnumView.setText(String.valueOf(i + 1));
                                    spVcardHolder.byteView.setText(vcardtext);
                                    spVcardHolder.statusView.setText("new");
                                    spVcardHolder.nameView.setText(spContact.getLastName());
                                    // Only five contact fields exist in the child layout, and a
                                    // null value is passed to setText as it is, not hidden.
                                    spVcardHolder.numberView.setText(spContact.getCellPhone());
                                    spVcardHolder.emailView.setText(spContact.getWorkEmail());
                                    spVcardHolder.addressView.setText(spContact.getAddress());
                                    spVcardHolder.websiteView.setText(spContact.getUrl());

                                    // The child's photo area is looked up in the poster row that
                                    // holds it (the recycled convertView is null on a first bind).
                                    final String spPhoto = spContact.getPhoto();
                                    // The decoded photo goes into this child's own photoView,
                                    // found when the child was inflated.
                                    if (spPhoto != null) {
                                        ((LinearLayout) view.findViewById(R.id.vcardlayout)).setVisibility(View.VISIBLE);

                                        byte[] photoBytes = Base64.decode(spPhoto, Base64.DEFAULT);
                                        Bitmap photoBitmap = BitmapFactory.decodeByteArray(photoBytes, 0, photoBytes.length);

                                        if (photoBitmap != null && photoBitmap.getByteCount() != 0) {
                                            spVcardHolder.photoView.setImageBitmap(photoBitmap);
                                        }
                                    }
                                } else if (Arrays.equals(records[i].getType(), "application/vnd.bluetooth.ep.oob".getBytes())) {

                                    BtViewHolder btHolder = (BtViewHolder) spViewHolder.items.get(i);
                                    BluetoothHandoverRecord handoverRecord = new BluetoothHandoverRecord();
                                    // The same MIME type bytes the first pass compared against,
                                    // passed as the record type for parsing.
                                    byte[] RTD_BLUETOOTH = "application/vnd.bluetooth.ep.oob".getBytes();
                                    handoverRecord.parse(NdefTnf.media, RTD_BLUETOOTH, records[i].getPayload());

                                    int btlen = handoverRecord.getSize();
                                    size = size + btlen;
                                    String bttext = "(" + String.valueOf(btlen) + " bytes)";

                                    btHolder.statusView.setText("new");
                                    btHolder.deviceView.setText(handoverRecord.getDeviceName());
                                    btHolder.addressView.setText(handoverRecord.getAddress());
                                    btHolder.recnumView.setText(String.valueOf(i + 1));
                                    btHolder.byteView.setText(bttext);


                                    btHolder.layout.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // items inside a smart poster are not selectable on their own
                                        }
                                    });
                                } else if (Arrays.equals(records[i].getType(), "application/vnd.wfa.wsc".getBytes())) {

                                    WifiViewHolder wifiHolder = (WifiViewHolder) spViewHolder.items.get(i);
                                    WifiHandoverRecord wifiRecord = new WifiHandoverRecord();
                                    byte[] RTD_WIFI = "application/vnd.wfa.wsc".getBytes();
                                    // The Wi-Fi child is parsed the same way as a standalone Wi-Fi
                                    // row, from this inner record's payload.
                                    wifiRecord.parse(NdefTnf.media, RTD_WIFI, records[i].getPayload());
                                    int wifilen = wifiRecord.getSize();
                                    size = size + wifilen;

                                    wifiHolder.statusView.setText("new");
                                    String wifitext = "(" + String.valueOf(wifilen) + " bytes)";
                                    wifiHolder.recnumView.setText(String.valueOf(i + 1));
                                    wifiHolder.passwordView.setText(wifiRecord.getNetworkKey());
                                    wifiHolder.ssidView.setText(wifiRecord.getSsid());

                                    // Same lookup as for the standalone Wi-Fi row.
                                    String authTypeName = MessageListFragment.arrayEntry(getResources(), R.array.wifi_security, wifiRecord.getAuthType());
                                    String encryptTypeName = MessageListFragment.arrayEntry(getResources(), R.array.wifi_encryptionType, wifiRecord.getEncryptionType());

                                    wifiHolder.authTypeView.setText(authTypeName);
                                    wifiHolder.encryptTypeView.setText(encryptTypeName);
                                    wifiHolder.byteView.setText(wifitext);


                                    wifiHolder.layout.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // items inside a smart poster are not selectable on their own
                                        }
                                    });
                                }

                                break;

                            case NdefRecord.TNF_EXTERNAL_TYPE:

                                byte[] externalType = records[i].getType();
                                // Only the Android application record is filled, matching the only
                                // external type the first pass gave a child.
                                if (Arrays.equals(externalType, "android.com:pkg".getBytes())) {

                                    AarViewHolder aarHolder = (AarViewHolder) spViewHolder.items.get(i);
                                    AarRecord spAarRecord = new AarRecord();
                                    byte[] RTD_AAR = "android.com:pkg".getBytes();
                                    spAarRecord.parse(NdefTnf.external, RTD_AAR, records[i].getPayload());
                                    int aarlen = spAarRecord.getSize();
                                    size = size + aarlen;
                                    String aartext = "(" + String.valueOf(aarlen) + " bytes)";

                                    aarHolder.byteView.setText(aartext);
                                    aarHolder.recnumView.setText(String.valueOf(i + 1));
                                    aarHolder.statusView.setText("new");
                                    aarHolder.nameView.setText(spAarRecord.getPackageName());
                                }
                                break;

                            // Other TNFs get no child in the first pass, so nothing is filled and
                            // their placeholder holder is left as it is.
                            default:
                        }
                    }

                    spViewHolder.recnumView.setText(String.valueOf(position + 1));
                    // The count includes every inner record, also those with only a placeholder
                    // and no child, so a poster with a text, a link and one unrecognised record
                    // reads "contain 3 records".
                    spViewHolder.countView.setText("contain " + String.valueOf(records.length) + " records");
                    // For child sizes 10 and 20 the label reads " (30  bytes)", with the two
                    // spaces before "bytes" as written.
                    String spsize = " (" + String.valueOf(size) + "  bytes)";
                    spViewHolder.byteView.setText(spsize);

                    break;

            }

            // Returns the inflated or recycled row, filled for this position.
            return view;
        }

    }

}
