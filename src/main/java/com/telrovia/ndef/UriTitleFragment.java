/*
 * Lets the user type a title and a link into two fields and turns them into a text record followed
 * by a URI record. onCreateView inflates the layout and keeps both fields, so buildUriRecords
 * needs onCreateView to have run first. The options menu shows the done and question items, and
 * the question item opens a help dialog. buildRecord returns no single record; the pair comes from
 * buildUriRecords.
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

import java.util.ArrayList;
import java.util.List;

/**
 * Editor for a link with a title: buildUriRecords gives a text record with the title followed by
 * a URI record with the link.
 */
public class UriTitleFragment extends NdefFragmentBase {

    private View rootView = null;
    /**
     * Both fields are set only in onCreateView and are read again on every buildUriRecords call.
     */
    private EditText titleEdit;
    private EditText uriEdit;

    public UriTitleFragment() {

    }

    /**
     * The flag goes to setEnabled of NdefFragmentBase while the fragment is still new.
     */
    public static UriTitleFragment newInstance(boolean enabled) {
        UriTitleFragment fragment = new UriTitleFragment();
        fragment.setEnabled(enabled);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // called.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_ndef_urititle, container, false);
        titleEdit = (EditText) rootView.findViewById(R.id.edtxturititle);
        uriEdit = (EditText) rootView.findViewById(R.id.edtxturi);
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // findItem gives null when the host's menu has no such item, and the checks below skip
        // that item.
        MenuItem doneItem = menu.findItem(R.id.action_done);
        MenuItem questionItem = menu.findItem(R.id.question);

        if (doneItem != null) {doneItem.setVisible(true);}
        if (questionItem != null) {questionItem.setVisible(true);}
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the question item is handled here; every item still goes on to the superclass,
        // whose answer is returned.
        switch (item.getItemId()) {
            case (R.id.question):
                android.support.v7.app.AlertDialog.Builder alertDialog = new android.support.v7.app.AlertDialog.Builder(getContext());
                alertDialog.setCancelable(true).setTitle("Help")
                        .setMessage("It consists of Text record and URI record. Text record holds the title, URI record the link.").setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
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

    @Override
    public NdefRecordBase buildRecord() {
        return null;
    }

    /**
     * Returns null, not an empty list, when either field is empty. Otherwise the text record comes
     * first and the URI record second.
     */
    public List<NdefRecordBase> buildUriRecords() {
        // Only an empty string counts as missing, so a title of a single space still yields both
        // records.
        String title = titleEdit.getText().toString();
        String uri = uriEdit.getText().toString();
        if (title.isEmpty() || uri.isEmpty()) {
            return null;
        }
        List<NdefRecordBase> records = new ArrayList<>();
        records.add(new TextMessage(title));
        records.add(new UriRecord(uri));
        return records;
    }
}
