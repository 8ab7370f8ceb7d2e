/*
 * Edits a plain text record in one text field, using either a full layout or a compact one whose
 * delete button asks the host activity to remove this fragment by textKey. onAttach keeps
 * whichever host type it finds, and a record passed at creation is shown on the first onResume.
 * buildRecord turns the field's contents into a TextMessage. The help and done menu items are
 * enabled only for the full layout.
 */
package com.telrovia.ndef;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;

import com.telrovia.demo.EditMessageActivity;
import com.telrovia.demo.R;
import com.telrovia.demo.SelectMessageTypeActivity;

public class TextFragment extends NdefFragmentBase {

    /**
     * Key by which the host activities track this fragment; the compact delete button removes by
     * it.
     */
    private String textKey;

    private View rootView = null;
    /**
     * Set in onCreateView. showMessage, setText and buildRecord use it unchecked, so none of them
     * may run before the view exists.
     */
    EditText textEdit;

    SelectMessageTypeActivity selectActivity;
    EditMessageActivity editActivity;

    /**
     * Last value given to setText; buildRecord reads the field itself, not this.
     */
    private String text = "";

    private String recordType = "N";

    /**
     * Record waiting for onResume, shown once and then cleared.
     */
    TextMessage message = null;

    private boolean compact = false;

    public TextFragment()
    {

    }

    /**
     * compact must be set before onCreateView and onCreate, which both read it. Setting it here
     * guarantees that. compact and textKey are also kept in the arguments, so a fragment recreated
     * by the system gets them back.
     */
    public static TextFragment newInstance(TextMessage msg, boolean enabled, boolean compact, String textKey)
    {
        TextFragment f = new TextFragment();
        Bundle args = new Bundle();
        args.putBoolean("compact", compact);
        args.putString("textKey", textKey);
        f.setArguments(args);
        f.setMessage(msg);
        f.setEnabled(enabled);
        f.setCompact(compact);
        f.setTextKey(textKey);
        return f;
    }

    /**
     * No arguments are set, so compact stays false and textKey null, which makes onCreate turn the
     * menu on.
     */
    public static TextFragment newInstance(boolean enabled)
    {
        TextFragment f = new TextFragment();
        f.setMessage(null);
        f.setEnabled(enabled);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        if (!compact) {
            rootView = inflater.inflate(R.layout.fragment_ndef_text, container, false);
        } else
        {
            rootView = inflater.inflate(R.layout.fragment_ndef_text_mini, container, false);

            ((ImageButton)rootView.findViewById(R.id.txtFragmentDeleteBtn)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only the host stored by onAttach is non-null.
                    if (selectActivity != null) {selectActivity.removeFragment(textKey);}
                    if (editActivity != null) {editActivity.removeFragmentByTag(textKey);}
                }
            });
        }

        // The text field id must exist in both layouts.
        textEdit = (EditText) rootView.findViewById(R.id.NDEFSimpleTextFragmentTextViewId);

        return rootView;
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof SelectMessageTypeActivity)
        {
            selectActivity = (SelectMessageTypeActivity) activity;
        }

        if (activity instanceof EditMessageActivity)
        {
            editActivity = (EditMessageActivity) activity;
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            setCompact(getArguments().getBoolean("compact"));
            setTextKey(getArguments().getString("textKey"));
        }
        // The menu is requested only for the full layout, so onCreateOptionsMenu and the help item
        // never run for compact fragments.
        if (!compact) {setHasOptionsMenu(true);}
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu,inflater);
        MenuItem doneItem = menu.findItem(R.id.action_done);
        MenuItem questionItem = menu.findItem(R.id.question);

        if (doneItem != null) {doneItem.setVisible(true);}
        if (questionItem != null) {questionItem.setVisible(true);}
    }

    public void setMessage(TextMessage msg) {
        message = msg;
    }

    /**
     * msg must be a TextMessage or the cast throws. There is no check that the view exists, unlike
     * the SMS fragment's version.
     */
    public void showMessage(NdefRecordBase msg) {
        textEdit.setText(((TextMessage)msg).getText());
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Shows a cancelable help dialog; the event still passes on to super.
            case (R.id.question):
                android.support.v7.app.AlertDialog.Builder alertDialog = new android.support.v7.app.AlertDialog.Builder(getContext());
                alertDialog.setCancelable(true).setTitle("Help")
                        .setMessage("Android native support for Text record and display as a simple text on screen.").setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        arg0.cancel();
                    }
                });
                android.support.v7.app.AlertDialog dialog = alertDialog.create();
                dialog.show();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * An empty field yields null. Otherwise the new TextMessage builds its payload at once, using
     * the device's default language.
     */
    @Override
    public NdefRecordBase buildRecord() {
        TextMessage rec = null;
        String text = textEdit.getText().toString();

        if (!text.isEmpty()) {
            rec = new TextMessage(text);
        }

        return rec;
    }

    public void setTextKey(String key) {
        textKey = key;
    }

    public void setCompact(boolean val) {
        compact = val;
    }

    /**
     * Needs the view built, as textEdit is dereferenced directly.
     */
    public void setText(String text) {
        this.text = text;
        textEdit.setText(text);
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onResume() {
        super.onResume();
        // Clearing message stops later resumes from overwriting the user's edits.
        if (message != null) {
            showMessage(message);
            message = null;
        }


    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }


}
