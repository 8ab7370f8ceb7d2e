package com.telrovia.demo;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.telrovia.NFC.NFCApplication;
import com.telrovia.util.NfcDatabaseHelper;
import com.telrovia.util.TagUid;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Tag statistics from the two tag tables: how many scans the history holds, how many different
 * tags they came from and how many tags are registered, then one row per scanned UID with its
 * registered name, its scan count and its last scan time, most scanned first.
 */
public class TagStatisticActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tag_statistic);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("Tag statistics");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ListView listView = (ListView) findViewById(R.id.statistic_list);
        listView.setEmptyView(findViewById(android.R.id.empty));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Figures are computed again on every resume, so scans made meanwhile are counted.
        NfcDatabaseHelper db = NFCApplication.getInstance().getCache();
        List<TagUid> scans = db.getTagUids();

        // Rows come oldest first, so the last one seen for a UID is its latest scan.
        final Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
        Map<String, String> lastSeen = new HashMap<String, String>();
        for (TagUid scan : scans) {
            Integer n = counts.get(scan.getUid());
            counts.put(scan.getUid(), n == null ? 1 : n + 1);
            lastSeen.put(scan.getUid(), scan.getCreatedAt());
        }

        ((TextView) findViewById(R.id.statistic_summary)).setText(
                "Scans: " + scans.size()
                + "\nDifferent tags scanned: " + counts.size()
                + "\nRegistered tags: " + db.getTagNameCount());

        List<String> uids = new ArrayList<String>(counts.keySet());
        Collections.sort(uids, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                return counts.get(b) - counts.get(a);
            }
        });

        List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
        for (String uid : uids) {
            Map<String, String> row = new HashMap<String, String>();
            row.put("name", db.getTagNameByUid(uid) + "  (" + counts.get(uid) + " scans)");
            row.put("detail", "UID - " + uid + "\nLast scan - " + lastSeen.get(uid));
            rows.add(row);
        }
        ((ListView) findViewById(R.id.statistic_list)).setAdapter(new SimpleAdapter(this, rows,
                android.R.layout.simple_list_item_2, new String[] { "name", "detail" },
                new int[] { android.R.id.text1, android.R.id.text2 }));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
