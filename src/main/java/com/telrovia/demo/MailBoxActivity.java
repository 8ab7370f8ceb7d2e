/*
 * Receives NFC tags while this screen is in the foreground and stores each one as the
 * application's current tag. It then refreshes the header fragment to match the new tag. A spinner
 * on the same screen echoes its selection in a toast. onCreate builds the pending intent, intent
 * filter and tech list, and onResume passes them to foreground dispatch, so onCreate must run
 * first. Tags arrive through onNewIntent because the pending intent targets this same activity
 * with single-top set.
 */
package com.telrovia.demo;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NfcV;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.Toast;

import com.telrovia.NFC.NFCAppHeaderFragment;
import com.telrovia.NFC.NFCApplication;
import com.telrovia.NFC.NfcTag;

public class MailBoxActivity extends FragmentActivity {

    private Spinner spinner;
    private long pauseTime = 0;
    private NfcAdapter nfcAdapter;
    private PendingIntent pendingIntent;
    private IntentFilter[] intentFilters;
    private String[][] techLists;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mailbox);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        spinner = (Spinner) findViewById(R.id.listMBUseCasesSend);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // The toast reads the item from the spinner itself rather than from position, so
                // it shows the spinner's current selection.
                Toast.makeText(getApplicationContext(),
                        "OnClickListener : " +
 		                        "\nSpinner 1 : "+ spinner.getSelectedItem(),
		                Toast.LENGTH_SHORT).show();
            }
            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });

        nfcAdapter = NfcAdapter.getDefaultAdapter(this);

        // FLAG_ACTIVITY_SINGLE_TOP makes the system hand each tag to onNewIntent of the running
        // instance instead of stacking a new copy of this activity.
        pendingIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);

        // filer for ACTION_TAG_DISCOVERED
        IntentFilter tech = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);
        // The filters and the NfcV tech list are kept in fields because onResume passes them again
        // on every resume.
        intentFilters = new IntentFilter[] {tech,};

        // setup technologies we want to filter for
        techLists = new String[][]{ new String[] {NfcV.class.getName()},};

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Tag detectedTag=intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

        NFCApplication.getInstance().getCurrentTag();


        String action = intent.getAction();
        // All three discovery actions are accepted, so a tag delivered through any dispatch path
        // takes the same route.
        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action) || NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)
                || NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)) {
            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            Parcelable[] rawMessages = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);

            NfcTag newNfcTag;
            // NDEF messages are present only when the tag carried them; each Parcelable is cast
            // into a typed array so NfcTag receives NdefMessage objects.
            if (rawMessages != null) {
                NdefMessage[] msgs = new NdefMessage[rawMessages.length];
                for (int i = 0; i < rawMessages.length; i++) {
                    msgs[i] = (NdefMessage) rawMessages[i];
                }
                newNfcTag= new NfcTag(tag, msgs);
            } else {
                // A tag without NDEF messages is wrapped on its own.
                newNfcTag = new NfcTag(tag);
            }

            // Update the NFCApplication current tag and the view compenents accordingly
            NFCApplication.getInstance().setCurrentTag(newNfcTag);

            // The header fragment is looked up by its layout id and receives the same NfcTag that
            // was just stored.
            NFCAppHeaderFragment nfcAppHeaderFragment = (NFCAppHeaderFragment) getSupportFragmentManager().
                    findFragmentById(R.id.WcActNFCAppHeaderFragmentId);
            nfcAppHeaderFragment.updateHeaderImage(newNfcTag);

        }
    }


    @Override
    protected void onPause() {
        pauseTime = 500;
        super.onPause();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // While this activity is resumed, foreground dispatch routes matching tags to it, using
        // the objects built in onCreate.
        nfcAdapter.enableForegroundDispatch(this, pendingIntent, intentFilters, techLists);

    }
}
