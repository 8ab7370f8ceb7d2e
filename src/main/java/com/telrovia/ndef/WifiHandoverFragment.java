/*
 * Edits a Wi-Fi handover NDEF record. The fragment shows an SSID field, authentication and
 * encryption spinners and a network key field, and fills them from a pending record, a Wi-Fi scan
 * or the device's saved networks. It then builds a WifiHandoverRecord, or just its payload, from
 * whatever the fields hold. A record given to newInstance waits in pendingRecord until onStart,
 * because the views only exist after onCreateView. The popup menu either starts a scan, whose
 * receiver fills the SSID spinner, or loads saved configurations into it; choosing an entry copies
 * the SSID into the text field and sets the spinners.
 */
package com.telrovia.ndef;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.Gravity;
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
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.Toast;

import com.telrovia.demo.EditMessageActivity;
import com.telrovia.demo.R;
import com.telrovia.demo.SelectMessageTypeActivity;

import java.util.ArrayList;
import java.util.List;

public class WifiHandoverFragment extends NdefFragmentBase implements AdapterView.OnItemSelectedListener
{
    /**
     * Created anew by each startWifiScan call; stopWifiScan unregisters whichever receiver was
     * stored last.
     */
    private WifiScanReceiver scanReceiver;

    /**
     * Set in onAttach only when the host is this type; the mini layout's delete button calls
     * removeFragment on it when it is not null.
     */
    SelectMessageTypeActivity selectActivity;
    EditMessageActivity editActivity;

    private View rootView = null;

    /**
     * Record waiting to be shown; onStart loads it into the views and then clears it, so it is
     * applied only once.
     */
    WifiHandoverRecord pendingRecord = null;

    private WifiManager wifiManager = null;

    /**
     * Filled by the scan receiver; onItemSelected searches it by SSID whenever configuredNetworks
     * is empty.
     */
    private List<ScanResult> scanResults = new ArrayList<ScanResult>();
    /**
     * Saved networks from WifiManager, matched to spinner entries by position; the scan receiver
     * empties it so a later selection is matched against scan results instead.
     */
    private List<WifiConfiguration> configuredNetworks = new ArrayList<WifiConfiguration>();

    private ImageButton menuButton;

    /**
     * Chooses between the full and mini layout in onCreateView, so it must be set before the view
     * is created, which newInstance and onCreate both do.
     */
    private boolean miniLayout = false;

    private Spinner ssidSpinner;
    /**
     * SSID strings shown in the spinner, rebuilt on each scan or load of saved networks.
     */
    private List<String> ssidList = new ArrayList<String>();
    private ArrayAdapter<String> spinnerAdapter;

    private String className = getClass().getName();

    /**
     * Key passed to the host activity by the mini layout's delete button; buildRecord uses a local
     * variable of the same name for the text field's value.
     */
    private String ssid;


    /**
     * Takes the record to show once the view exists, the layout variant, and the SSID used by the
     * mini layout's delete button. miniLayout and ssid are also kept in the arguments, so a
     * fragment recreated by the system gets them back.
     */
    public static WifiHandoverFragment newInstance(
            WifiHandoverRecord record, boolean enabled,
            boolean miniLayout, String ssid)
    {
        WifiHandoverFragment fragment = new WifiHandoverFragment();
        Bundle args = new Bundle();
        args.putBoolean("miniLayout", miniLayout);
        args.putString("ssid", ssid);
        fragment.setArguments(args);

        // The setters fill the fields directly so the first view does not depend on onCreate;
        // record and enabled are not put in the bundle, so a fragment recreated from its arguments
        // gets back only miniLayout and ssid.
        fragment.setMiniLayout(miniLayout);
        fragment.setSsid(ssid);
        fragment.setRecord(record);
        fragment.setEnabled(enabled);

        return fragment;
    }

    /**
     * Creates a full-layout fragment with no record to load; no arguments bundle is set, so
     * miniLayout stays false and ssid stays null.
     */
    public static WifiHandoverFragment newInstance(boolean enabled)
    {
        WifiHandoverFragment fragment = new WifiHandoverFragment();

        fragment.setRecord(null);
        fragment.setEnabled(enabled);

        return fragment;

    }


    /**
     * Inflates the layout chosen by miniLayout, turns Wi-Fi on if it is off, and connects the SSID
     * spinner to this fragment's onItemSelected. The menu button opens a popup offering a scan or
     * the saved networks. rootView is kept because every other method finds its views through it,
     * so none of them may run before this.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        if (miniLayout == false)
        {
            rootView = inflater.inflate(R.layout.fragment_ndef_wifihandover, container, false);
        }
        else
        {
            rootView = inflater.inflate(R.layout.fragment_ndef_wifihandover_mini, container, false);

            //WifiLayout deletion button
            ImageButton delBtn = (ImageButton) rootView.findViewById(R.id.wififragmentdelete);
            // Asks the attached activity to drop this fragment, using ssid as the key; each host
            // type has its own removal method, and both are called if both references are set.
            delBtn.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if(selectActivity!=null) {
                        selectActivity.removeFragment(ssid);
                    }
                    if(editActivity!=null) {
                        editActivity.removeFragmentByTag(ssid);
                    }
                }
            });
        }

        // Get Wifi Manager and check its state
        wifiManager = (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi has to be on for scanning, and loadConfiguredNetworks does nothing while it is
        // off.
        if (!wifiManager.isWifiEnabled())
        {
            wifiManager.setWifiEnabled(true);
        }

        //Select a network for configuration
        ssidSpinner = (Spinner) rootView.findViewById(R.id.NDEFWifiSSIDSpinnerId);
        ssidSpinner.setOnItemSelectedListener(this);
        ssidSpinner.setFocusable(true);
        ssidSpinner.setEnabled(true);
        ssidSpinner.setClickable(true);

        // Menu to load configured Wifi networks or scan for networks
        menuButton = (ImageButton) rootView.findViewById(R.id.wifiFragmentBtn);

        menuButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Checked again on every click, since Wi-Fi may have been switched off after the
                // view was created.
                if (! wifiManager.isWifiEnabled())
                {
                    wifiManager.setWifiEnabled(true);
                }

                //Wifi spinner menu
                PopupMenu menu = new PopupMenu(WifiHandoverFragment.this.getContext(), v, Gravity.RIGHT);
                MenuInflater inflater = menu.getMenuInflater();
                inflater.inflate(R.menu.wifi_menu, menu.getMenu());

                menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
                {
                    public boolean onMenuItemClick(MenuItem item)
                    {
                        switch (item.getItemId())
                        {
                            // Scan results arrive later through WifiScanReceiver, so the toast
                            // appears before the spinner is filled.
                            case R.id.scanId:
                                startWifiScan();
                                Toast.makeText(WifiHandoverFragment.this.getActivity(), "Scanning Wifi", Toast.LENGTH_SHORT).show();
                                break;
                            case R.id.configId:
                                loadConfiguredNetworks();
                                Toast.makeText(WifiHandoverFragment.this.getActivity(), "Loading Configuration", Toast.LENGTH_SHORT).show();
                                break;
                            default:
                                break;
                        }
                        // Returns true for every item, unknown ones included, marking the click as
                        // handled.
                        return true;
                    }
                });

                menu.show();
            }
        });

        return rootView;
    }

    /**
     * Keeps a typed reference to the host when it is one of the two known activity types;
     * otherwise both stay null and the delete button has no effect.
     */
    @Override
    public void onAttach (Activity activity){
        super.onAttach(activity);
        if (activity instanceof SelectMessageTypeActivity){
            selectActivity=(SelectMessageTypeActivity) activity;
        }
        if (activity instanceof EditMessageActivity){
            editActivity=(EditMessageActivity) activity;
        }
    }

    /**
     * Sets both security spinners from the scan's capabilities string. Any string containing
     * "WPA", for example "[WPA2-PSK-CCMP][ESS]", selects authentication position 1 and encryption
     * position 2. Anything else, such as "[ESS]", selects position 0 in both.
     */
    public void applyScanResult(ScanResult scanResult)
    {
        // If contains WPA or WPA 2 then select the secured authentication and encryption entries
        String cap = scanResult.capabilities;
        if (cap.contains("WPA2") || cap.contains("WPA"))
        {
            Spinner authList = (Spinner) rootView.findViewById(R.id.authTypeList);
            authList.setSelection(1);

            Spinner encrTypeList = (Spinner) rootView.findViewById(R.id.encrTypeList);
            encrTypeList.setSelection(2);

        } else
        {
            Spinner authList = (Spinner) rootView.findViewById(R.id.authTypeList);
            authList.setSelection(0);

            Spinner encrTypeList = (Spinner) rootView.findViewById(R.id.encrTypeList);
            encrTypeList.setSelection(0);
        }
    }


    /**
     * Clears the key field, then maps a saved configuration onto the spinners. No key with only
     * KeyMgmt.NONE allowed gives positions 0 and 0. A key with WPA_PSK allowed and NONE not
     * allowed gives positions 1 and 2. Any other combination leaves both spinners as they were.
     */
    public void applyConfiguration(WifiConfiguration configured)
    {
        EditText keyField = (EditText) rootView.findViewById(R.id.netKeyTxt);
        keyField.setText("");

        //NONE or WEP
        if (configured.preSharedKey == null && configured.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE) == true && configured.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK) == false)
        {
            Spinner authList = (Spinner) rootView.findViewById(R.id.authTypeList);
            authList.setSelection(0);

            Spinner encrTypeList = (Spinner) rootView.findViewById(R.id.encrTypeList);
            encrTypeList.setSelection(0);
        }
        //WPA WAP2
        else
        {
            if (configured.preSharedKey != null && configured.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE) == false && configured.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK) == true)
            {
                //WPA or WAP2
                Spinner authList = (Spinner) rootView.findViewById(R.id.authTypeList);
                authList.setSelection(1);

                Spinner encrTypeList = (Spinner) rootView.findViewById(R.id.encrTypeList);
                encrTypeList.setSelection(2);
            }
        }
    }

    /**
     * Reads miniLayout and ssid back from the arguments; newInstance(boolean) sets no arguments,
     * so those fields keep their defaults. Registering for the options menu lets
     * onCreateOptionsMenu show the done and help items.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            setMiniLayout(getArguments().getBoolean("miniLayout"));
            setSsid(getArguments().getString("ssid"));
        }
        setHasOptionsMenu(true);
    }

    /**
     * Shows the done and question items only if the host's inflated menu contains them; the null
     * checks cover menus that lack either one.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        MenuItem item = menu.findItem(R.id.action_done);
        MenuItem question = menu.findItem(R.id.question);

        if (item != null)
        {
            item.setVisible(true);
        }

        if (question != null)
        {
            question.setVisible(true);
        }
    }

    public void setRecord(WifiHandoverRecord record)
    {
        this.pendingRecord = record;
    }

    /**
     * Copies a record into the views and needs rootView to exist, which is why onStart calls it
     * rather than newInstance. Only a WifiHandoverRecord passes the casts. Authentication values
     * below 2 and encryption values below 3 become spinner positions directly, while larger ones
     * fall back to position 0; for example, authentication type 5 selects position 0. A null key
     * shows as an empty field.
     */
    public void loadRecord(NdefRecordBase record)
    {
        EditText ssidText = (EditText) rootView.findViewById(R.id.NDEFWifiHandoverFragmentSSIDId);
        ssidText.setText(((WifiHandoverRecord) record).getSsid());

        Spinner auth = (Spinner) rootView.findViewById(R.id.authTypeList);

        if (((WifiHandoverRecord) record).getAuthType() < 2)
        {
            auth.setSelection(((WifiHandoverRecord) record).getAuthType());
        } else
        {
            auth.setSelection(0);
        }

        Spinner encType = (Spinner) rootView.findViewById(R.id.encrTypeList);

        if (((WifiHandoverRecord) record).getEncryptionType() < 3)
        {
            encType.setSelection(((WifiHandoverRecord) record).getEncryptionType());
        } else
        {
            encType.setSelection(0);
        }

        EditText nkText = (EditText) rootView.findViewById(R.id.netKeyTxt);
        if (((WifiHandoverRecord) record).getNetworkKey() != null)
        {
            nkText.setText(((WifiHandoverRecord) record).getNetworkKey());
        } else
        {
            nkText.setText("");
        }
    }

    /**
     * Only the help item is handled here, and its dialog's single button, labelled Cancel, just
     * dismisses it; every item is still passed on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.question:

                android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(this.getContext());

                alertDialogBuilder.setCancelable(true)
                        .setTitle("Help")
                        .setMessage("Android native support for Wifi record. System enable Wifi and connect to a specific network.")
                        .setPositiveButton("Cancel", new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                dialog.cancel();
                            }
                        });

                android.support.v7.app.AlertDialog alertDialog = alertDialogBuilder.create();

                alertDialog.show();
                break;

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The receiver is registered before the scan starts, so the results broadcast cannot arrive
     * unheard; it unregisters itself after handling one broadcast.
     */
    public void startWifiScan()
    {
        scanReceiver = new WifiScanReceiver();
        this.getActivity().registerReceiver(scanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));

        wifiManager.startScan();
    }

    /**
     * Unregisters the receiver stored by the last startWifiScan call, so startWifiScan must have
     * run first for scanReceiver to be set.
     */
    public void stopWifiScan()
    {
        this.getActivity().unregisterReceiver(scanReceiver);
    }

    /**
     * Inner class so it can reach the fragment's wifiManager, spinner and lists directly.
     */
    public class WifiScanReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(intent.getAction()))
            {
                // Replaces scanResults with the manager's current list, which onItemSelected later
                // searches by SSID.
                scanResults = wifiManager.getScanResults();
                int count = scanResults.size();

                if(count > 0)
                {
                    if (ssidSpinner.getVisibility() == View.GONE)
                    {
                        ssidSpinner.setVisibility(View.VISIBLE);
                    }

                    ssidList.clear();
                    spinnerAdapter = new ArrayAdapter<String>(WifiHandoverFragment.this.getContext(), R.layout.spinner_text_view);
                    ssidSpinner.setAdapter(spinnerAdapter);

                    // Emptying configuredNetworks makes onItemSelected match by SSID in
                    // scanResults rather than use a position in the saved networks.
                    configuredNetworks.clear();

                    try
                    {
                        // Walks from the last result to the first, so the spinner lists scans in
                        // reverse; with three results, indices 2, 1 and 0 are added in that order.
                        // Spinner positions therefore differ from scanResults indices, which is
                        // why selection matches by SSID.
                        while (count-- > 0)
                        {
                            ScanResult result = scanResults.get(count);
                            ssidList.add(result.SSID);
                        }

                        spinnerAdapter.addAll(ssidList);
                        spinnerAdapter.notifyDataSetChanged();

                    } catch (Exception e)
                    {
                    }

                } else
                {
                    Toast.makeText(WifiHandoverFragment.this.getActivity(), "No scanned Wifi network !", Toast.LENGTH_LONG).show();
                }

                // Unregistering after one broadcast makes each scan request a one-shot listener.
                WifiHandoverFragment.this.getActivity().unregisterReceiver(this);
            }
        }
    }

    /**
     * Builds a record from the current fields and returns only its payload bytes; the literal SSID
     * "None" yields null. It does not check the key against the authentication type, so an empty
     * key with authentication position 1 still produces a payload. A null Editable makes the key
     * the string "NotDefined".
     */
    public byte[] buildPayloadBytes()
    {
        byte[] payload = null;

        EditText ssidText = (EditText) rootView.findViewById(R.id.NDEFWifiHandoverFragmentSSIDId);
        String ssid = ssidText.getText().toString();

        if (ssid.equals("None"))
        {
            return null;
        } else
        {
            Spinner auth = (Spinner) rootView.findViewById(R.id.authTypeList);
            int authType = auth.getSelectedItemPosition();

            Spinner encType = (Spinner) rootView.findViewById(R.id.encrTypeList);
            int encrType = encType.getSelectedItemPosition();

            EditText netKey = (EditText) rootView.findViewById(R.id.netKeyTxt);

            String nkString;

            if (netKey.getText() != null)
            {
                nkString = netKey.getText().toString();
            }
            else
            {
                nkString = "NotDefined";
            }

            WifiHandoverRecord record = new WifiHandoverRecord(ssid, authType, encrType, nkString);
            payload = record.getPayload();
        }

        return payload;
    }

    /**
     * Returns null for an empty SSID, for a key entered with authentication position 0, or for no
     * key with any other position. For example, SSID "Home" with position 1 and an empty key gives
     * null, while position 0 with an empty key gives a record.
     */
    @Override
    public NdefRecordBase buildRecord()
    {
        EditText ssidText = (EditText) rootView.findViewById(R.id.NDEFWifiHandoverFragmentSSIDId);
        String ssid = ssidText.getText().toString();

        if (ssid.isEmpty())
        {
            return null;
        }

        Spinner auth = (Spinner) rootView.findViewById(R.id.authTypeList);
        int authType = auth.getSelectedItemPosition();

        Spinner encType = (Spinner) rootView.findViewById(R.id.encrTypeList);
        int encrType = encType.getSelectedItemPosition();

        EditText netKey = (EditText) rootView.findViewById(R.id.netKeyTxt);
        String nkString = netKey.getText().toString();

        // NONE authentication must not have a key
        if (authType == 0)
        {
            if (!nkString.isEmpty())
            {
                return null;
            }
        }
        // other, MUST non empty key
        else
        {
            if (nkString.isEmpty())
            {
                return null;
            }
        }

        return new WifiHandoverRecord(ssid, authType, encrType, nkString);
    }

    public void setSsid(String ssid){
        this.ssid=ssid;
    }

    public void setMiniLayout(boolean miniLayout)
    {
        this.miniLayout = miniLayout;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
    }

    /**
     * Applies a pending record once the view exists, then clears it, so a later restart does not
     * overwrite what the user has edited.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        if (pendingRecord != null)
        {
            loadRecord(pendingRecord);
            pendingRecord = null;
        }
    }

    /**
     * Copies the chosen SSID into the text field, then sets the spinners. Saved networks are
     * matched by position, since loadConfiguredNetworks adds them in list order. Otherwise each
     * scan result with the same SSID is applied, so when several share it the last match wins. The
     * key field ends up empty after every selection.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
    {
        String ssid = ssidSpinner.getSelectedItem().toString();

        EditText ssidText = (EditText) rootView.findViewById(R.id.NDEFWifiHandoverFragmentSSIDId);

        ssidText.setText(ssid);

        if (configuredNetworks.size() > 0)
        {
            applyConfiguration(configuredNetworks.get(position));
        } else
        {
            if (scanResults.size() > 0)
            {
                for (ScanResult sr : scanResults)
                {
                    if (ssid.equals(sr.SSID))
                    {
                        applyScanResult(sr);
                    }
                }
            }
        }

        EditText keyField = (EditText) rootView.findViewById(R.id.netKeyTxt);
        keyField.setText("");
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent)
    {
        // Do nothing.
    }


    /**
     * Fills configuredNetworks and the spinner with saved networks, so a later selection maps by
     * position. When Wi-Fi is off, or the manager returns null, nothing is loaded and no toast
     * appears.
     */
    public void loadConfiguredNetworks()
    {
        if (wifiManager.isWifiEnabled())
        {
            configuredNetworks = wifiManager.getConfiguredNetworks();

            if (configuredNetworks != null)
            {
                if (configuredNetworks.size() > 0)
                {
                    if (ssidSpinner.getVisibility() == View.GONE)
                    {
                        ssidSpinner.setVisibility(View.VISIBLE);
                    }

                    ssidList.clear();
                    spinnerAdapter = new ArrayAdapter<String>(this.getContext(), R.layout.spinner_text_view);
                    ssidSpinner.setAdapter(spinnerAdapter);

                    for (int i = 0; i < configuredNetworks.size(); i++)
                    {
                        // Quote characters are removed before display, so a saved SSID stored as
                        // "Home" in quotes shows as Home.
                        ssidList.add(configuredNetworks.get(i).SSID.replaceAll("\"", ""));
                    }

                    spinnerAdapter.addAll(ssidList);
                } else
                {
                    Toast.makeText(getActivity(), "No Wifi network record !", Toast.LENGTH_LONG).show();
                }
            }
        }
        // Runs even when nothing was loaded, as long as an adapter exists from an earlier scan or
        // load.
        if (spinnerAdapter != null)
        {
            spinnerAdapter.notifyDataSetChanged();
        }
    }
}
