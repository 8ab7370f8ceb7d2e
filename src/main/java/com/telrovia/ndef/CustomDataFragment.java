/*
 * Edits one MIME record in two text fields and turns them back into a MimeRecord. A record handed
 * in through setRecord is parked in pendingRecord and copied into the fields on the next onResume,
 * because the fields exist only after onCreateView. buildRecord reads the fields whenever it is
 * called, so it also needs the view to have been created. The options menu shows the done and help
 * items, and the help item opens a dialog.
 */
package com.telrovia.ndef;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.telrovia.demo.R;

import java.nio.charset.Charset;

/**
 * Editor for one MIME (custom data) record: a MIME type such as "text/plain" and its data as
 * UTF-8 text.
 */
public class CustomDataFragment extends NdefFragmentBase {

    private View rootView = null;
    private EditText typeEdit;
    private EditText dataEdit;
    /**
     * Record waiting to be shown; null once it has been copied into the fields, or when there is
     * none.
     */
    MimeRecord pendingRecord = null;

    public CustomDataFragment() {

    }

    /**
     * Starts with no record, so the fields open empty.
     */
    public static CustomDataFragment newInstance(boolean enabled) {
        CustomDataFragment fragment = new CustomDataFragment();
        fragment.setRecord(null);
        fragment.setEnabled(enabled);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_ndef_customdata, container, false);
        typeEdit = (EditText) rootView.findViewById(R.id.edtxtmimetype);
        dataEdit = (EditText) rootView.findViewById(R.id.edtxtmimedata);
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        MenuItem doneItem = menu.findItem(R.id.action_done);
        MenuItem questionItem = menu.findItem(R.id.question);

        // The items come from a menu inflated elsewhere, so each is checked for null before it is
        // shown.
        if (doneItem != null) {doneItem.setVisible(true);}
        if (questionItem != null) {questionItem.setVisible(true);}
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case (R.id.question):
                android.support.v7.app.AlertDialog.Builder alertDialog = new android.support.v7.app.AlertDialog.Builder(getContext());
                alertDialog.setCancelable(true).setTitle("Help")
                        .setMessage("MIME record: data of the given content type, e.g. text/plain, for the application that handles that type.").setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        arg0.cancel();
                    }
                });
                alertDialog.create().show();
                break;
        }
        // Every item, the help item included, is still passed on to the base class.
        return super.onOptionsItemSelected(item);
    }

    /**
     * The record is shown on the next onResume, once the view exists.
     */
    public void setRecord(MimeRecord record) {
        pendingRecord = record;
    }

    /**
     * An empty type or empty data gives no record.
     */
    @Override
    public NdefRecordBase buildRecord() {
        String type = typeEdit.getText().toString();
        String data = dataEdit.getText().toString();
        if (type.isEmpty() || data.isEmpty()) {
            return null;
        }
        // MimeRecord reads the type back as US-ASCII and splits it at its first "/": "text/plain"
        // with data "hi" gives main type "text", sub type "plain" and a 2-byte payload.
        return new MimeRecord(type, data.getBytes(Charset.forName("UTF-8")));
    }

    @Override
    public void onResume() {
        super.onResume();
        if (pendingRecord != null) {
            String sub = pendingRecord.getSubType();
            // A record with no sub type shows just its main type, e.g. "text" rather than "text/".
            typeEdit.setText(pendingRecord.getMainType() + (sub == null || sub.isEmpty() ? "" : "/" + sub));
            dataEdit.setText(new String(pendingRecord.getPayload(), Charset.forName("UTF-8")));
            // Cleared so that later resumes keep whatever the user has typed since.
            pendingRecord = null;
        }
    }
}
