/*
 * Edits one URI record through a single text field. setRecord parks a record in pendingRecord, and
 * onResume writes it into the field once onCreateView has made the view. buildRecord reads the
 * field back, so it also needs the view. The options menu shows the done and help items, and the
 * help item opens a dialog.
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

/**
 * Editor for one URI (link) record. The whole link is typed in one field; UriRecord splits off the
 * prefix it can abbreviate.
 */
public class LinkFragment extends NdefFragmentBase {

    private View rootView = null;
    private EditText uriEdit;
    /**
     * Record waiting to be shown; null after it has been copied into the field.
     */
    UriRecord pendingRecord = null;

    public LinkFragment() {

    }

    /**
     * No record is set, so the field opens empty.
     */
    public static LinkFragment newInstance(boolean enabled) {
        LinkFragment fragment = new LinkFragment();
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
        rootView = inflater.inflate(R.layout.fragment_ndef_link, container, false);
        uriEdit = (EditText) rootView.findViewById(R.id.edtxturi);
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        MenuItem doneItem = menu.findItem(R.id.action_done);
        MenuItem questionItem = menu.findItem(R.id.question);

        // Either item may be missing from the menu, hence the null checks.
        if (doneItem != null) {doneItem.setVisible(true);}
        if (questionItem != null) {questionItem.setVisible(true);}
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case (R.id.question):
                android.support.v7.app.AlertDialog.Builder alertDialog = new android.support.v7.app.AlertDialog.Builder(getContext());
                alertDialog.setCancelable(true).setTitle("Help")
                        .setMessage("Android native support for URI record. System opens the link in the matching application.").setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        arg0.cancel();
                    }
                });
                alertDialog.create().show();
                break;
        }
        // Each item still goes on to the base class, the help item too.
        return super.onOptionsItemSelected(item);
    }

    /**
     * The record is shown on the next onResume, once the view exists.
     */
    public void setRecord(UriRecord record) {
        pendingRecord = record;
    }

    /**
     * An empty link gives no record.
     */
    @Override
    public NdefRecordBase buildRecord() {
        String uri = uriEdit.getText().toString();
        if (uri.isEmpty()) {
            return null;
        }
        // The text is passed on whole; any non-empty text gives a record, with no check here that
        // it is a URI.
        return new UriRecord(uri);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (pendingRecord != null) {
            // Prefix and rest are joined again so that the field shows the whole link, prefix
            // included.
            uriEdit.setText(pendingRecord.getPrefix() + pendingRecord.getUriText());
            // Cleared so that later resumes keep the user's edits.
            pendingRecord = null;
        }
    }
}
