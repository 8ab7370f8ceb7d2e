/*
 * Edits one application record, which is a package name, inside a message editor. It has a full
 * layout with an inline app list and a compact "mini" layout with delete and add buttons. The
 * package name lives only in the Aar_selection text field. A record passed in waits in
 * pendingRecord and is copied into the field in onStart. The user can type a name or pick one from
 * the installed launcher apps, and buildRecord reads it back out. loadInstalledApps fills two
 * parallel lists, so a picked label's index leads back to its package.
 */
package com.telrovia.ndef;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import com.telrovia.NFC.NFCApplication;
import com.telrovia.demo.EditMessageActivity;
import com.telrovia.demo.R;
import com.telrovia.demo.SelectMessageTypeActivity;

import java.util.ArrayList;
import java.util.List;

// Custom Ndef fragment for Application record
public class NdefAarFragment extends NdefFragmentBase implements AdapterView.OnItemClickListener {

    /**
     * Inflated in onCreateView; loadRecord, buildRecord and the click handlers all find the text
     * field through it, so they need the view to exist first.
     */
    private View rootView = null;
    private ListView aarListView;

    /**
     * Each is set in onAttach only when the host is of that type; the mini delete button notifies
     * whichever one is set.
     */
    SelectMessageTypeActivity selectActivity;
    EditMessageActivity editActivity;

    private String recordId;

    /**
     * Holds the record until onStart, because the text field does not exist yet when newInstance
     * or setRecord runs.
     */
    AarRecord pendingRecord = null;
    Context context = null;
    private  boolean miniMode = false;

    /**
     * Parallel to resolveInfos: the label at index i belongs to resolveInfos.get(i), and both are
     * rebuilt in the same pass by loadInstalledApps, so click positions index straight into
     * resolveInfos.
     */
    private ArrayList appLabels = new ArrayList();
    private List<String> labelList = new ArrayList<String>();
    private List<ResolveInfo> resolveInfos = new ArrayList<ResolveInfo>();


    /**
     * The record is only stored here. It is shown once the view exists. miniMode and recordId are
     * also kept in the arguments, so a fragment recreated by the system gets them back.
     */
    public static NdefAarFragment newInstance(AarRecord rec, boolean enabled, boolean miniMode, String recordId) {
        NdefAarFragment fragment = new NdefAarFragment();
        Bundle args = new Bundle();
        args.putBoolean("miniMode", miniMode);
        args.putString("recordId", recordId);
        fragment.setArguments(args);
        fragment.setMiniMode(miniMode);
        fragment.setRecordId(recordId);
        fragment.setRecord(rec);
        fragment.setEnabled(enabled);

        return fragment;
    }

    /**
     * No arguments bundle is set here, so onCreate restores nothing; miniMode stays false (full
     * layout) and recordId stays null.
     */
    public static NdefAarFragment newEmptyInstance(boolean enabled) {
        NdefAarFragment fragment = new NdefAarFragment();
        fragment.setRecord((AarRecord) null);

        fragment.setEnabled(enabled);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // miniMode must already be set, from newInstance or from onCreate, because it picks the
        // layout and the set of buttons wired below.
        if (!miniMode) {
            rootView = inflater.inflate(R.layout.fragment_ndef_aar, container, false);
            Button btApplication = (Button) rootView.findViewById(R.id.aarbutton);

            btApplication.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showAppList(v);
                }
            });

            aarListView = (ListView) rootView.findViewById(R.id.arrlist);

            // Clicks on a row reach onItemClick, which fills the package field and hides the list
            // again.
            aarListView.setOnItemClickListener(this);
        } else {
            rootView = inflater.inflate(R.layout.fragment_ndef_aar_mini, container, false);

            ImageButton imgButtonDelete = (ImageButton) rootView.findViewById(R.id.aarfragmentdelete);
            imgButtonDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The two checks are independent; each host removes the fragment identified by
                    // recordId through its own method.
                    if (selectActivity != null) {
                        selectActivity.removeFragment(recordId);
                    }
                    if (editActivity != null) {
                        editActivity.removeFragmentByTag(recordId);
                    }
                }
            });

            ImageButton imgButtonAdd = (ImageButton) rootView.findViewById(R.id.aarbutton);
            imgButtonAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reloads on every tap so the labels array and resolveInfos come from the same
                    // query, which keeps the dialog index "which" valid for resolveInfos.
                    loadInstalledApps();
                    String[] list = (String[]) appLabels
                            .toArray(new String[appLabels.size()]);

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("Application package :");
                    builder.setItems(list, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            EditText textEdit = (EditText) rootView.findViewById(R.id.Aar_selection);
                            textEdit.setText(resolveInfos.get(which).activityInfo.applicationInfo.packageName);
                        }
                    });
                    builder.create().show();
                }
            });
        }

        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Both host checks below run for every activity, so a host that matches neither type
        // leaves both references null.
        context = activity;
        if (activity instanceof SelectMessageTypeActivity) {
            selectActivity = (SelectMessageTypeActivity) activity;
        }

        if (activity instanceof EditMessageActivity) {
            editActivity = (EditMessageActivity) activity;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after onAttach and before onCreateView, so the layout choice there sees the
        // restored miniMode.
        if (getArguments() != null) {
            setMiniMode(getArguments().getBoolean("miniMode"));
            setRecordId(getArguments().getString("recordId"));
        }
        setHasOptionsMenu(true);
    }
    // create action to click in list

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {

        handleItemClick(parent, view, position, id);
    }

    /**
     * The position is the row in the adapter built over appLabels, which is the same index in
     * resolveInfos; INVISIBLE hides the list but keeps its space in the layout.
     */
    public void handleItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
        PackageManager pm = NFCApplication.getContext().getPackageManager();
        EditText textEdit = (EditText) rootView.findViewById(R.id.Aar_selection);
        textEdit.setText(resolveInfos.get(position).activityInfo.applicationInfo.packageName);
        aarListView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        MenuItem doneMenu = menu.findItem(R.id.action_done);
        MenuItem questionMenu = menu.findItem(R.id.question);
        // The items come from a menu inflated elsewhere; the null checks cover a menu that does
        // not contain them.
        if (doneMenu != null ) {
            doneMenu.setVisible(true);
        }

        if (questionMenu != null) {
            questionMenu.setVisible(true);
        }
    }

    public void setRecord(AarRecord rec){
        pendingRecord = rec;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Show a record that was set before the view existed
        if(pendingRecord != null){
            loadRecord(pendingRecord);
            // Cleared so that a later onStart, for example after returning to the screen, does not
            // overwrite the user's edits with the original record.
            pendingRecord = null;
        }
    }

    /**
     * Precondition: rootView must exist and rec must be an AarRecord, or the cast throws; onStart
     * calls it only after onCreateView.
     */
    public void loadRecord(NdefRecordBase rec){
        EditText packageEdit = (EditText) rootView.findViewById(R.id.Aar_selection);
        packageEdit.setText(((AarRecord)rec).getPackageName());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId())
        {
            case R.id.question:
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getContext());
                // A help dialog; its only button, labelled "Cancel", just dismisses it.
                builder.setCancelable(true).setTitle("Help").setMessage("Android native support for AAR record. " +
                        "If the application is installed on phone and it will open. " +
                        "If not installed  and it will redirect to Google store for installation.").
                        setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                android.support.v7.app.AlertDialog dialog = builder.create();
                dialog.show();
                break;
            default:
                break;
        }

        // Returns the superclass result, so the help item is not reported as consumed here.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public NdefRecordBase buildRecord() {
        EditText packageEdit = (EditText) rootView.findViewById(R.id.Aar_selection);
        String packageName = packageEdit.getText().toString();

        AarRecord rec = null;
        // Only the exact empty string yields null; any other text, even a single space, becomes a
        // record, e.g. " " gives an AarRecord for " ".
        if (packageName.equals("")) {

        } else {
            rec = new AarRecord(packageName);
        }

        return rec;
    }

    public void showAppList(View view) {

        loadInstalledApps();

        // Looks the ListView up again and binds a fresh adapter over appLabels each time the
        // button is pressed.
        aarListView = (ListView) rootView.findViewById(R.id.arrlist);
        // get string array from list
        ArrayAdapter adapter = new ArrayAdapter(NFCApplication.getContext(), R.layout.aar_item2, appLabels);

        aarListView.setAdapter(adapter);
        aarListView.setVisibility(View.VISIBLE);
    }

    public void setRecordId(String id){
        recordId = id;
    }

    public void setMiniMode(boolean state) {
        miniMode = state;
    }

    // Load installed applications to list
    public void loadInstalledApps() {
        PackageManager pm = NFCApplication.getContext().getPackageManager();

        // MAIN plus LAUNCHER matches launcher activities, one ResolveInfo per activity; each label
        // is the application's label, so an app with two launcher activities appears twice.
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        if (!resolveInfos.isEmpty())
            resolveInfos.clear();
        if (!appLabels.isEmpty())
            appLabels.clear();
        // resolveInfos is replaced by the returned list, while appLabels stays the same object,
        // cleared above and refilled below.
        resolveInfos = pm.queryIntentActivities(mainIntent, 0);
        for (ResolveInfo ri : resolveInfos) {
            appLabels.add(ri.activityInfo.applicationInfo.loadLabel(pm)
                    .toString());
        }
    }
}
