/*
 * Opens a help screen whose whole text is one string resource chosen by the caller, and closes
 * again from the toolbar's up arrow.
 */
package com.telrovia.demo;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

/**
 * Help page: shows the string resource whose id comes in the int extra "TEXTID".
 */
public class TopicActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_topic);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("Help");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        TextView text = (TextView) findViewById(R.id.topic_text);
        // The extra is used as a string resource id, so the caller must put a valid one under
        // "TEXTID"; setText(int) looks the string up in the app's resources.
        text.setText(getIntent().getIntExtra("TEXTID", 0));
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
