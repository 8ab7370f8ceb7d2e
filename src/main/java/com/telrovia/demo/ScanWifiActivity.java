package com.telrovia.demo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the SSIDs found by one Wi-Fi scan. The receiver is registered on each resume and
 * unregistered after its first delivery or on pause, so each resume lists at most one scan.
 */
public class ScanWifiActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private ListView listView;
    private TextView emptyView;
    private ArrayList<String> ssids = new ArrayList<String>();
    private ArrayAdapter ssidAdapter;
    private WifiScanReceiver receiver;
    private WifiManager wifiManager;
    private List<ScanResult> results;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phonebook_select);

        // From API 26 on, the requested orientation is left as it is.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }


        toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        listView = (ListView) findViewById(R.id.listView4);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });

        // Shown while the list has no items
        emptyView = (TextView) findViewById(android.R.id.empty);


        // The adapter wraps ssids itself, so entries added to ssids show once notifyDataSetChanged
        // is called.
        ssidAdapter = new ArrayAdapter(this,android.R.layout.simple_list_item_1,ssids);
        listView.setAdapter(ssidAdapter);
        listView.setEmptyView(emptyView);


        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi is switched on before the first startScan call.
        if (!wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
        }
        receiver = new WifiScanReceiver();

        wifiManager.startScan();

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Registered again on resume. A receiver that already had its delivery has unregistered itself.
        try {
            unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
        }
    }


    @Override
    protected void onResume() {
        // Registering before startScan lets this scan's results broadcast reach the receiver.
        registerReceiver(receiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        wifiManager.startScan();
        super.onResume();
    }

    class WifiScanReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context c, Intent intent) {

            results = wifiManager.getScanResults();
            int count= results.size();
            // After this call, later results broadcasts are not handled until the next onResume.
            unregisterReceiver(receiver);

            // Each scan replaces the list; an earlier visit's networks are not listed again.
            ssidAdapter.clear();
            // Adds the SSIDs from last to first; the loop ends when the index runs below zero
            while (count >=0 ){
                try{
                    count--;
                    ssids.add(results.get(count).SSID);
                    ssidAdapter.notifyDataSetChanged();
                }catch(Exception e){
                    // After the first entry is added, count becomes -1, get(-1) throws, and this
                    // break exits the loop.
                    break;
                }
            }
        }
    }

}
