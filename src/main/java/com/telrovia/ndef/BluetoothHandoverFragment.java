/*
 * Provides the editing screen for a Bluetooth handover record: a device name field and a MAC
 * address field, which the user types or fills by picking a paired device. In full mode, tapping
 * the Bluetooth button fills a list under the fields with paired devices; in mini mode the same
 * tap opens a picker dialog, and a delete button asks the host activity to drop this fragment by
 * its title. A record handed in at creation is held until onResume, when the view exists, and is
 * then copied into the fields. buildRecord and buildPayload read the two fields back and turn them
 * into a BluetoothHandoverRecord.
 */
package com.telrovia.ndef;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.telrovia.demo.EditMessageActivity;
import com.telrovia.demo.R;
import com.telrovia.demo.SelectMessageTypeActivity;

import java.util.ArrayList;
import java.util.Set;

public class BluetoothHandoverFragment extends NdefFragmentBase
        implements AdapterView.OnItemSelectedListener {
    private View rootView = null;
    /**
     * Set in onAttach only when the host is a SelectMessageTypeActivity; the mini-mode delete
     * button uses it.
     */
    SelectMessageTypeActivity typeActivity;
    /**
     * Set in onAttach only when the host is an EditMessageActivity; the mini-mode delete button
     * uses it.
     */
    EditMessageActivity editActivity;

    private TextView emptyView;
    /**
     * Record waiting to be shown; onResume copies it into the fields once and then clears it.
     */
    BluetoothHandoverRecord pendingRecord = null;
    private BluetoothAdapter bluetoothAdapter = null;
    Set<BluetoothDevice> bondedDevices = null;
    private boolean miniMode = false;
    private String title;
    /**
     * deviceNames, deviceAddresses and deviceLabels are parallel lists: entry i of each comes from
     * the same paired device, so a list row or dialog choice index picks the matching name and
     * address. deviceNames is also the list that deviceAdapter shows.
     */
    private ArrayList<String> deviceNames     = new ArrayList<String>();
    private ArrayList<String> deviceAddresses = new ArrayList<String>();
    private ArrayList<String> deviceLabels    = new ArrayList<String>();
    private String           className        = getClass().getName();
    private ArrayAdapter<String> deviceAdapter;

    /**
     * The record is only stored here. It is applied in onResume, once the view exists. The title
     * is the key passed to the host activity when the delete button is pressed. Mini mode and
     * title are also kept in the arguments, so a fragment recreated by the system gets them back.
     */
    public static BluetoothHandoverFragment newInstance(BluetoothHandoverRecord record,
                                                        boolean enabled,
                                                        boolean miniMode,
                                                        String title)
    {
        BluetoothHandoverFragment fragment = new BluetoothHandoverFragment();
        Bundle args = new Bundle();
        args.putBoolean("miniMode", miniMode);
        args.putString("title", title);
        fragment.setArguments(args);

        // Fields are also set directly so the instance is usable before onCreate reads the
        // arguments back; the pending record and enabled state are not put in the arguments, so
        // they do not survive recreation.
        fragment.setMiniMode(miniMode);
        fragment.setTitle(title);
        fragment.setPendingRecord(record);

        fragment.setEnabled(enabled);
        return fragment;
    }

    /**
     * Creates a full-mode fragment with no title and no record; no arguments are set, so onCreate
     * leaves the defaults in place, also after recreation.
     */
    public static BluetoothHandoverFragment newInstance(boolean enabled)
    {
        BluetoothHandoverFragment fragment = new BluetoothHandoverFragment();
        fragment.setPendingRecord(null);
        fragment.setEnabled(enabled);
        return fragment;
    }

    public BluetoothHandoverFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Full mode: the list shows paired device names, and tapping a row copies that device's
        // name and address into the two fields.
        if (!miniMode) {
            rootView = inflater.inflate(R.layout.fragment_ndef_bthandover, container, false );
            deviceAdapter = new ArrayAdapter<String>(getContext(),
                    android.R.layout.simple_list_item_1, deviceNames);
            final ListView listview = (ListView) rootView.findViewById(R.id.listView_bounded_device);

            emptyView =  (TextView)rootView.findViewById(android.R.id.empty);
            listview.setAdapter(deviceAdapter);
            // The empty view shows while deviceNames has no entries, which holds until a button
            // tap finds paired devices.
            listview.setEmptyView(emptyView);
            listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // position indexes the parallel lists directly, which is valid because the
                    // adapter shows deviceNames itself.
                    final String item = (String) parent.getItemAtPosition(position);
                    ((EditText)rootView.findViewById(R.id.NDEFRTDBTHandoverFragmentDeviceNameId)).setText(deviceNames.get(position));
                    ((EditText)rootView.findViewById(R.id.NDEFRTDURIFragmentMacAddrId)).setText(deviceAddresses.get(position));
                }
            });
        }
        else
        {
            // Mini mode has no device list; its picker is a dialog and it adds a delete button.
            // The layout must still hold the two text fields, since the dialog handler and
            // buildRecord look them up by the same ids.
            rootView = inflater.inflate(R.layout.fragment_ndef_bthandover_mini, container, false );
            ImageButton btfragdelete= (ImageButton)rootView.findViewById(R.id.btfragmentdelete);

            btfragdelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The title was given as this fragment's key at creation; each attached host
                    // type is asked to remove it, and with neither attached the tap does nothing.
                    if (typeActivity != null)
                    {
                        typeActivity.removeFragment(title);
                    }

                    if (editActivity != null)
                    {
                        editActivity.removeFragmentByTag(title);
                    }
                }
            });

        }

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // Enabling is asynchronous, so the adapter may still be off on the first tap. The button
        // handler checks isEnabled again for that reason. A device without Bluetooth has no
        // adapter, and then the fields are only typed in.
        if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
            bluetoothAdapter.enable();
        }

        ImageButton btfragbtn = (ImageButton)rootView.findViewById(R.id.btFragmentBtn);

        btfragbtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // While Bluetooth is off or absent, a tap does nothing and shows no message.
                if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                    // Snapshot of paired devices at tap time; each tap rebuilds the lists from it,
                    // replacing earlier results.
                    Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();
                    if (bondedDevices != null) {
                        if (bondedDevices.size() > 0) {
                            // Cleared together so the three lists stay index-aligned.
                            deviceNames.clear();
                            deviceAddresses.clear();
                            deviceLabels.clear();
                            for(BluetoothDevice eachdev : bondedDevices)  {
                                String bname = eachdev.getName();
                                String baddr = eachdev.getAddress();

                                // Label for the mini-mode dialog: name and address joined by one
                                // space; a device whose name is null shows as "null" followed by
                                // its address.
                                String label = bname+" "+baddr;
                                deviceLabels.add(label);
                                deviceNames.add(bname);
                                deviceAddresses.add(baddr);
                            }
                            if (!miniMode)
                            {
                                // The adapter reads deviceNames directly, so this refresh is
                                // enough to show the rebuilt list.
                                deviceAdapter.notifyDataSetChanged();
                            }
                            else
                            {
                                // Dialog items keep the list order, so the chosen index selects
                                // the same device's name and address.
                                String[]           labels = deviceLabels.toArray(new String[deviceLabels.size()]);
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setTitle("Bluetooth paired device :");
                                builder.setItems(labels, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        ((EditText)rootView.findViewById(R.id.NDEFRTDBTHandoverFragmentDeviceNameId)).setText(deviceNames.get(which));
                                        ((EditText)rootView.findViewById(R.id.NDEFRTDURIFragmentMacAddrId)).setText(deviceAddresses.get(which));
                                    }
                                });
                                builder.create().show();
                            }
                        } else {
                            // Bluetooth is on but no device is paired.
                            Toast.makeText(getActivity(), "No paired device !", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // getBondedDevices returned null.
                        Toast.makeText(getActivity(), "Error in reading paired device !", Toast.LENGTH_LONG).show();
                    }

                }
            }
        });

        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Both checks run, so a host of both types fills both fields; a host of neither type
        // leaves both null and the delete button does nothing.
        if (activity instanceof  SelectMessageTypeActivity)
        {
            typeActivity = (SelectMessageTypeActivity)activity;
        }

        if (activity instanceof  EditMessageActivity)
        {
            editActivity = (EditMessageActivity)activity;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before onCreateView, so the layout choice there sees the mini mode restored from
        // the arguments.
        if (getArguments() != null) {
            setMiniMode(getArguments().getBoolean("miniMode"));
            setTitle(getArguments().getString("title"));
        }
        // Without this the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // called.
        setHasOptionsMenu(true);
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The items come from the host's menu and either may be absent, hence the null checks.
        MenuItem doneItem = menu.findItem(R.id.action_done);
        MenuItem questionItem = menu.findItem(R.id.question);
        if (doneItem != null) {
            doneItem.setVisible(true);
        }
        if (questionItem != null) {
            questionItem.setVisible(true);
        }
    }

    /**
     * Only stores the record; it must be set before the fragment resumes, since onResume is where
     * it is shown.
     */
    public void setPendingRecord(BluetoothHandoverRecord record)
    {
        pendingRecord = record;
    }

    /**
     * Needs rootView, so it works only after onCreateView, and the cast requires a
     * BluetoothHandoverRecord. Spaces in the hex text from getAddress become colons, which the
     * record's string constructor strips again.
     */
    public void fillFromRecord(NdefRecordBase record)
    {
        ((EditText)rootView.findViewById(R.id.NDEFRTDBTHandoverFragmentDeviceNameId)).setText(((BluetoothHandoverRecord)record).getDeviceName());
        ((EditText)rootView.findViewById(R.id.NDEFRTDURIFragmentMacAddrId)).setText(((BluetoothHandoverRecord)record).getAddress().replace(" ", ":"));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        switch (id)
        {
            case R.id.question:
                // Shows a cancelable help dialog; the method still returns the superclass result
                // for every item, this one included.
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getContext());
                builder.setCancelable(true)
                        .setTitle("Help")
                        .setMessage("Android native support for Bluetooth record." +
                                " Enable Bluetooth, and start connecting to a specific bluetooth device")
                        .setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                builder.create().show();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public NdefRecordBase buildRecord()
    {
        NdefRecordBase record = null;
        // A record is created only when both fields are non-empty, otherwise null is returned. The
        // address text keeps whatever separators were typed; the record constructor removes colons
        // before decoding it as hex.
        EditText devname = (EditText)rootView.findViewById(R.id.NDEFRTDBTHandoverFragmentDeviceNameId);
        EditText devaddr = (EditText)rootView.findViewById(R.id.NDEFRTDURIFragmentMacAddrId);

        String devn = devname.getText().toString();
        String deva = devaddr.getText().toString();

        if (!devn.isEmpty() && !deva.isEmpty())
        {
            record = new BluetoothHandoverRecord(devn, deva);

            deviceAddresses.indexOf(deva);
        }

        return record;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public void setMiniMode(boolean miniMode)
    {
        this.miniMode = miniMode;
    }

    /**
     * Builds a record from the same two fields and returns its payload bytes, or null when either
     * field is empty; the record constructor has already built the payload through refreshPayload.
     */
    public byte[] buildPayload()
    {
        byte[] payload = null;
        EditText devname = (EditText)rootView.findViewById(R.id.NDEFRTDBTHandoverFragmentDeviceNameId);
        EditText devaddr = (EditText)rootView.findViewById(R.id.NDEFRTDURIFragmentMacAddrId);

        String devn = devname.getText().toString();
        String deva = devaddr.getText().toString();

        if (!devn.isEmpty() && !deva.isEmpty())
        {
            BluetoothHandoverRecord record = new BluetoothHandoverRecord(devn, deva);

            deviceAddresses.indexOf(deva);

            payload = record.getPayload();
        }

        return payload;
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * Applies the pending record once the view exists and then clears it, so later resumes do not
     * overwrite the user's edits.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (pendingRecord != null)
        {
            fillFromRecord(pendingRecord);
            pendingRecord = null;
        }
    }

}
