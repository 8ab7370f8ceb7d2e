package com.telrovia.NFC;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Parcelable;

import com.telrovia.util.NfcDatabaseHelper;
import com.telrovia.util.TagUid;

import java.util.Date;

public abstract class NfcActivity extends android.support.v7.app.AppCompatActivity {

	private NfcAdapter nfcAdapter;
	private PendingIntent pendingIntent;

	// Used to make sure we dont queue multiple tag scans; scans within
	// 1 second of the previous one are skipped.
	private long lastScanTime = 0;

	/**
	 * Any action other than the three NFC discoveries clears the current tag, so a plain launch
	 * starts with no tag.
	 */
	private void handleIntent(Intent intent) {
		String action = intent.getAction();
		if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)
				|| NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)
				|| NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)) {

			Tag hwtag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
			Parcelable[] ndefMessages = intent
					.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);

			if (hwtag != null) {
				NfcTag tag = null;

				if (ndefMessages != null) {

					// Convert parcelable array to ndef message array
					NdefMessage[] ndefMessageArray = new NdefMessage[ndefMessages.length];
					for (int i = 0; i < ndefMessages.length; i++) {
						ndefMessageArray[i] = (NdefMessage) ndefMessages[i];
					}

					tag = new NfcTag(hwtag, ndefMessageArray);

				} else {
					tag = new NfcTag(hwtag);
				}

				NfcDatabaseHelper dbHelper = NFCApplication.getInstance().getCache();

				if (tag != null) {
					// Check if this event should be skipped based on lastScanTime 
					long scanTime = (new Date()).getTime() / 1000;
					
					// Times are in whole seconds, so a scan is handled only after at least two
					// have passed. With lastScanTime at 100, a scan at 101 is skipped and one at
					// 102 is handled.
					if(scanTime > lastScanTime + 1)
					{
						String tagName = dbHelper.getTagNameByUid(tag.getUid());
						dbHelper.insertTagUid(new TagUid(tagName, tag.getUid()));
						NFCApplication.getInstance().setCurrentTag(tag);
					}					
						
					// This is updated even for skipped scans, so a tag held in range keeps
					// extending the skip window.
					lastScanTime = scanTime;						
				}

			} else {
				NFCApplication.getInstance().setCurrentTag(null);
			}
		} else {
			NFCApplication.getInstance().setCurrentTag(null);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		handleIntent(getIntent());

		// Only set up the nfc adapter if the device has nfc functionality
		if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC)) {
			nfcAdapter = NfcAdapter.getDefaultAdapter(this);

			// SINGLE_TOP makes foreground dispatch deliver tags to onNewIntent of this instance
			// instead of starting a new one.
			pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this,
					this.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
					0);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// Without NFC, new intents are ignored and the current tag is left unchanged.
		if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC)) {
			handleIntent(intent);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// If the device has nfc functionality, make sure we remove this app
		// from the foreground dispatch system.
		if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC)) {
			// Foreground dispatch must be disabled before onPause returns. The NFC check matches
			// onCreate, which leaves nfcAdapter null on devices without NFC.
			nfcAdapter.disableForegroundDispatch(this);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC)) {
			// Null filters and tech lists make this activity receive every discovered tag while it
			// is resumed.
			nfcAdapter.enableForegroundDispatch(this, pendingIntent, null, null);
		}
	}
}
