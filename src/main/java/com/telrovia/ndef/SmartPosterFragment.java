/*
 * Edits the payload of a smart poster record, which is itself a whole NDEF message. onViewCreated
 * parses that message once and gives each nested record the compact child editor of its type,
 * under a tag built from type and position. Records it cannot match are stored as they are. The
 * keys list holds every tag in message order and is the state that buildRecord walks: stored
 * records go back unchanged, child editors build theirs, and all are packed into a new nested
 * message. Tags and stored records survive recreation through the saved state bundle.
 */
package com.telrovia.ndef;

import android.content.DialogInterface;
import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.telrovia.demo.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Editor for a smart poster: each record of its nested message gets the compact editor of its
 * type as a child fragment, tagged "NDEFSimpleMsg" + type + "sp" + position (so the text record
 * before a phone, SMS or mail record is "NDEFSimpleMsgTextsp" + position - 1). Records with no
 * editor are kept unchanged. buildRecord puts the nested message back together in order.
 */
public class SmartPosterFragment extends NdefFragmentBase {

    private View rootView = null;
    /**
     * Holds the record from setRecord until onViewCreated uses it. Only a record set before the
     * view is created gets laid out.
     */
    SmartPoster pendingRecord = null;

    /**
     * Child tags in message order. A removed child's tag is dropped by onFragmentRemoved.
     */
    private final List<String> keys = new ArrayList<>();
    /**
     * Records that have no editor, keyed by their "Kept" tag. buildRecord writes them back byte
     * for byte.
     */
    private final Map<String, NdefRecord> keptRecords = new HashMap<>();

    /**
     * The system recreates fragments through this empty constructor, so any state must come from
     * setRecord or the saved bundle, not from constructor arguments.
     */
    public SmartPosterFragment() {

    }

    public static SmartPosterFragment newInstance(boolean enabled) {
        SmartPosterFragment fragment = new SmartPosterFragment();
        fragment.setRecord(null);
        fragment.setEnabled(enabled);
        return fragment;
    }

    /**
     * A fragment recreated by the system (rotation, process restore) gets its child tags and kept
     * records back here; the child editors come back through the child fragment manager.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Tags come back in their saved order, which is the order buildRecord writes records
            // in.
            keys.addAll(savedInstanceState.getStringArrayList("keys"));
            Bundle kept = savedInstanceState.getBundle("keptRecords");
            for (String key : kept.keySet()) {
                keptRecords.put(key, (NdefRecord) kept.getParcelable(key));
            }
        }
        // Needed so that onCreateOptionsMenu and onOptionsItemSelected are called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Copied because putStringArrayList takes an ArrayList, while keys is declared as a List.
        outState.putStringArrayList("keys", new ArrayList<>(keys));
        Bundle kept = new Bundle();
        for (Map.Entry<String, NdefRecord> entry : keptRecords.entrySet()) {
            // NdefRecord is Parcelable, so each stored record can go into the bundle under its own
            // tag.
            kept.putParcelable(entry.getKey(), entry.getValue());
        }
        outState.putBundle("keptRecords", kept);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_ndef_smartposter, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A recreated fragment returns here, because its child editors come back through the child
        // fragment manager. So does one that never got a record.
        if (pendingRecord == null || pendingRecord.getPayload() == null) {
            return;
        }
        NdefRecord[] nested;
        try {
            // A payload that does not parse as an NDEF message gives no records, so nothing is
            // laid out instead of the call failing.
            nested = new NdefMessage(pendingRecord.getPayload()).getRecords();
        } catch (FormatException e) {
            nested = new NdefRecord[0];
        }
        // Cleared so that a later view creation on the same instance does not add the child
        // editors a second time.
        pendingRecord = null;

        FragmentTransaction tx = getChildFragmentManager().beginTransaction();
        for (int i = 0; i < nested.length; i++) {
            // Each nested record is wrapped in a one-record message and run through the message
            // parser. The first record it returns picks the editor, and an empty result gives
            // null.
            List<NdefRecordBase> parsed = ((MultipleRecord) new NdefRecordParser(
                    new MessageWriter(new NdefMessage(nested[i]))).getRecord()).getRecords();
            NdefRecordBase record = parsed.isEmpty() ? null : parsed.get(0);
            String key = null;
            NdefFragmentBase child = null;
            // The position i keeps tags unique when a type repeats. For example, text records at
            // positions 0 and 2 get "NDEFSimpleMsgTextsp0" and "NDEFSimpleMsgTextsp2".
            if (record instanceof TextMessage) {
                key = "NDEFSimpleMsgTextsp" + i;
                child = TextFragment.newInstance((TextMessage) record, enabled, true, key);
            } else if (record instanceof PhoneRecord) {
                key = "NDEFSimpleMsgPhonesp" + i;
                child = PhoneRecordFragment.newInstanceWithRecord((PhoneRecord) record, enabled, true, key);
            } else if (record instanceof SmsRecord) {
                key = "NDEFSimpleMsgSMSsp" + i;
                child = SmsFragment.newInstance((SmsRecord) record, enabled, true, key);
            } else if (record instanceof MailRecord) {
                key = "NDEFSimpleMsgMailsp" + i;
                child = MailFragment.newInstance((MailRecord) record, enabled, true, key);
            } else if (record instanceof GeoLocationRecord) {
                key = "NDEFSimpleMsgGeosp" + i;
                child = GeoLocationFragment.newInstance((GeoLocationRecord) record, enabled, true, key);
            } else if (record instanceof AarRecord) {
                key = "NDEFSimpleMsgAarsp" + i;
                child = NdefAarFragment.newInstance((AarRecord) record, enabled, true, key);
            } else if (record instanceof BluetoothHandoverRecord) {
                key = "NDEFSimpleMsgBtsp" + i;
                child = BluetoothHandoverFragment.newInstance((BluetoothHandoverRecord) record, enabled, true, key);
            } else if (record instanceof WifiHandoverRecord) {
                key = "NDEFSimpleMsgWifisp" + i;
                child = WifiHandoverFragment.newInstance((WifiHandoverRecord) record, enabled, true, key);
            } else if (record instanceof UriRecord) {
                key = "NDEFSimpleMsgUrisp" + i;
                // LinkFragment and CustomDataFragment get their record through setRecord, and they
                // are given no tag argument.
                LinkFragment link = LinkFragment.newInstance(enabled);
                link.setRecord((UriRecord) record);
                child = link;
            } else if (record instanceof MimeRecord) {
                key = "NDEFSimpleMsgMimesp" + i;
                CustomDataFragment mime = CustomDataFragment.newInstance(enabled);
                mime.setRecord((MimeRecord) record);
                child = mime;
            }

            // A record with no matching editor is stored as the original NdefRecord, not the
            // parsed object, so it comes back unchanged.
            if (child == null) {
                key = "NDEFSimpleMsgKeptsp" + i;
                keptRecords.put(key, nested[i]);
            } else {
                tx.add(R.id.spFragmentContainer, child, key);
            }
            // Every position adds exactly one tag, so keys follows the order of the nested
            // message.
            keys.add(key);
        }
        // All child editors are added in one transaction. A commit is carried out later, not at
        // once.
        tx.commit();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        MenuItem doneItem = menu.findItem(R.id.action_done);
        MenuItem questionItem = menu.findItem(R.id.question);

        if (doneItem != null) {doneItem.setVisible(true);}
        if (questionItem != null) {questionItem.setVisible(true);}
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the question item opens help. Every item is still passed to the superclass, and its
        // result is returned.
        switch (item.getItemId()) {
            case (R.id.question):
                android.support.v7.app.AlertDialog.Builder alertDialog = new android.support.v7.app.AlertDialog.Builder(getContext());
                alertDialog.setCancelable(true).setTitle("Help")
                        .setMessage("Smart poster record: a link with its title and other records, shown together by the phone.").setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        arg0.cancel();
                    }
                });
                alertDialog.create().show();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The record's nested message is laid out when the view is created.
     */
    public void setRecord(SmartPoster record) {
        pendingRecord = record;
    }

    /**
     * Called by the host after it removed the child fragment tagged tag.
     */
    public void onFragmentRemoved(String tag) {
        // Without its tag, that position is skipped by buildRecord, and the other records keep
        // their relative order.
        keys.remove(tag);
    }

    /**
     * Null when a child editor refuses its input or no record is left.
     */
    @Override
    public NdefRecordBase buildRecord() {
        List<NdefRecord> records = new ArrayList<>();
        for (String key : keys) {
            if (keptRecords.containsKey(key)) {
                records.add(keptRecords.get(key));
                continue;
            }
            Fragment child = getChildFragmentManager().findFragmentByTag(key);
            // A tag whose child cannot be found is treated the same as an editor that refuses its
            // input.
            NdefRecordBase record = child == null ? null : ((NdefFragmentBase) child).buildRecord();
            if (record == null) {
                // One refusing editor cancels the whole poster, and no partial message is
                // returned.
                return null;
            }
            MessageWriter writer = new MessageWriter(1);
            record.writeTo(writer);
            // All records the child wrote are appended, so a child that writes several records
            // adds every one of them.
            records.addAll(Arrays.asList(writer.toMessage().getRecords()));
        }
        if (records.isEmpty()) {
            return null;
        }
        SmartPoster poster = new SmartPoster();
        // The NdefMessage constructor needs at least one record, which is why an empty list
        // returns null above.
        poster.setPayload(new NdefMessage(records.toArray(new NdefRecord[records.size()])).toByteArray());
        return poster;
    }
}
