/*
 * Opens an editor for one NDEF record passed in through the launching intent and returns the
 * rebuilt record to the caller. On a first start, onCreate calls showEditFragment. That method
 * reads the "editmessage" extra, picks the editor that matches the record's simple type and places
 * it in the single content container. When Done is tapped, onOptionsItemSelected asks the editor
 * in that container to build a record; if one comes back, it is returned as the "data" extra with
 * RESULT_OK. The smart-poster editor is also kept in a field, so that its nested editors can be
 * removed or filled by tag from outside.
 */
package com.telrovia.demo;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.telrovia.ndef.AarRecord;
import com.telrovia.ndef.BluetoothHandoverFragment;
import com.telrovia.ndef.BluetoothHandoverRecord;
import com.telrovia.ndef.CustomDataFragment;
import com.telrovia.ndef.GeoLocationFragment;
import com.telrovia.ndef.GeoLocationRecord;
import com.telrovia.ndef.LinkFragment;
import com.telrovia.ndef.MailFragment;
import com.telrovia.ndef.MailRecord;
import com.telrovia.ndef.MimeRecord;
import com.telrovia.ndef.NdefAarFragment;
import com.telrovia.ndef.NdefFragmentBase;
import com.telrovia.ndef.NdefRecordBase;
import com.telrovia.ndef.NdefSimpleType;
import com.telrovia.ndef.PhoneRecord;
import com.telrovia.ndef.PhoneRecordFragment;
import com.telrovia.ndef.SmartPoster;
import com.telrovia.ndef.SmartPosterFragment;
import com.telrovia.ndef.SmsFragment;
import com.telrovia.ndef.SmsRecord;
import com.telrovia.ndef.TextFragment;
import com.telrovia.ndef.TextMessage;
import com.telrovia.ndef.UriRecord;
import com.telrovia.ndef.VCardFragment;
import com.telrovia.ndef.VCardPayload;
import com.telrovia.ndef.WifiHandoverFragment;
import com.telrovia.ndef.WifiHandoverRecord;

public class EditMessageActivity extends AppCompatActivity {

	private FragmentManager fragmentManager;

	private Toolbar toolbar;

	/**
	 * Assigned only in the smart-poster branch of showEditFragment, or in onCreate from the
	 * restored "spFragment" of a recreated screen, and the two tag helpers below depend on it.
	 */
	private NdefFragmentBase fragment;

	/**
	 * Removes the nested editor with the given tag from the smart-poster editor, then tells that
	 * editor which tag went away. A tag that is not found does nothing. The fragment field is cast
	 * to SmartPosterFragment, so this may only be called while the smart-poster editor is the one
	 * shown.
	 */
	public void removeFragmentByTag(String tag){
		FragmentManager fragmentManager =this.fragment.getChildFragmentManager();
		Fragment fragment = fragmentManager.findFragmentByTag(tag);
		if(fragment != null){
			FragmentTransaction tx = fragmentManager.beginTransaction();
			tx.hide(fragment);
			tx.show(fragment);
			tx.remove(fragment);
			tx.commitAllowingStateLoss();
			// Running the pending transaction at once means the nested editor is already gone when
			// onFragmentRemoved runs.
			fragmentManager.executePendingTransactions();

			((SmartPosterFragment)this.fragment).onFragmentRemoved(tag);
		}
	}

	/**
	 * Sets the text of a nested editor inside the smart-poster editor. The fragment found under
	 * the tag is cast to TextFragment, so the tag must name a text editor; an unknown tag is
	 * ignored.
	 */
	public void setFragmentText(String tag, String text){
		FragmentManager fragmentManager = this.fragment.getChildFragmentManager();
		Fragment fragment = fragmentManager.findFragmentByTag(tag);
		if(fragment != null){
			((TextFragment)fragment).setText(text);
		}
	}

	/**
	 * Each case casts the extra, so its concrete class must match its reported type: a record
	 * reporting NDEF_SIMPLE_MSG_TYPE_URI must be a UriRecord. Every editor goes into the same
	 * container, and its tag is what onCreate and the helpers above look up. A type with no case
	 * commits a transaction that adds nothing.
	 */
	public void showEditFragment(){
		Intent intent = getIntent();
		NdefRecordBase base = (NdefRecordBase)intent.getSerializableExtra("editmessage");
		NdefSimpleType type = base.getType();
		this.fragmentManager = this.getSupportFragmentManager();
		FragmentTransaction tx = this.fragmentManager.beginTransaction();
		switch (type){
			case NDEF_SIMPLE_MSG_TYPE_TEXT:{
				TextFragment textFragment = TextFragment.newInstance(false);
				textFragment.setMessage((TextMessage)base);
				tx.add(R.id.framelayoutId5, textFragment, "textFragment");
				break;
			}
			case NDEF_SIMPLE_MSG_TYPE_URI:{
				LinkFragment linkFragment = LinkFragment.newInstance(false);
				linkFragment.setRecord((UriRecord) base);
				tx.add(R.id.framelayoutId5, linkFragment, "uriFragment");
				break;
			}
			case NDEF_SIMPLE_MSG_TYPE_PHONE:{
				PhoneRecordFragment phoneFragment = PhoneRecordFragment.newInstance(false);
				phoneFragment.setRecord((PhoneRecord) base);
				tx.add(R.id.framelayoutId5, phoneFragment, "phoneFragment");
				break;
			}
			case NDEF_SIMPLE_MSG_TYPE_SMS:{
				SmsFragment smsFragment = SmsFragment.newInstance(false);
				smsFragment.setMessage((SmsRecord)base);
				tx.add(R.id.framelayoutId5, smsFragment, "smsFragment");
				break;
			}
			case NDEF_SIMPLE_MSG_TYPE_MAIL:{
				MailFragment mailFragment = MailFragment.newEmptyInstance(false);
				mailFragment.setPendingRecord((MailRecord) base);
				tx.add(R.id.framelayoutId5, mailFragment, "mailFragment");
				break;
			}
			case NDEF_SIMPLE_MSG_TYPE_BTHANDOVER:{
				BluetoothHandoverFragment btFragment = BluetoothHandoverFragment.newInstance(false);
				btFragment.setPendingRecord((BluetoothHandoverRecord) base);
				tx.add(R.id.framelayoutId5, btFragment, "btFragment");
				break;
			}
			case NDEF_SIMPLE_MSG_TYPE_WIFIHANDOVER:{
				WifiHandoverFragment wifiFragment = WifiHandoverFragment.newInstance(false);
				wifiFragment.setRecord((WifiHandoverRecord) base);
				tx.add(R.id.framelayoutId5, wifiFragment, "wifiFragment");
				break;
			}
			case NDEF_SIMPLE_MSG_TYPE_GEOLOCATION:{
				GeoLocationFragment geoFragment = GeoLocationFragment.newEmptyInstance(false);
				geoFragment.setPendingRecord((GeoLocationRecord) base);
				tx.add(R.id.framelayoutId5, geoFragment, "geoFragment");
				break;
			}
			case NDEF_SIMPLE_MSG_MIME:{
				CustomDataFragment mimeFragment = CustomDataFragment.newInstance(false);
				mimeFragment.setRecord((MimeRecord) base);
				tx.add(R.id.framelayoutId5, mimeFragment, "mimeFragment");
				break;
			}
			case NDEF_SIMPLE_MSG_TYPE_VCARD:{
				VCardFragment vcardFragment = VCardFragment.newInstance(false);
				vcardFragment.setCard((VCardPayload) base);
				tx.add(R.id.framelayoutId5, vcardFragment, "vcardFragment");
				break;
			}
			// Only this branch fills the fragment field, so removeFragmentByTag and
			// setFragmentText work only for smart posters.
			case NDEF_SIMPLE_MSG_TYPE_SP:{
				SmartPosterFragment spFragment = SmartPosterFragment.newInstance(false);
				fragment = spFragment;
				spFragment.setRecord((SmartPoster)base);
				tx.add(R.id.framelayoutId5, spFragment, "spFragment");
				break;
			}
			case NDEF_SIMPLE_MSG_TYPE_AAR:{
				NdefAarFragment aarFragment = NdefAarFragment.newEmptyInstance(false);
				aarFragment.setRecord((AarRecord) base);
				tx.add(R.id.framelayoutId5, aarFragment, "aarFragment");
				break;
			}
		}
		// The back key never pops this entry, because onBackPressed finishes the screen directly.
		tx.addToBackStack(null);
		tx.commit();
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_message);

		// Below Android O the screen is locked to portrait. From O on it may rotate, and the
		// recreated screen is restored through the else branch further down.
		if(Build.VERSION.SDK_INT<Build.VERSION_CODES.O){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle("Edit a record");

		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// A recreated activity (after a rotation, say) gets its editor back, edits included, from
		// the fragment manager, so the editor is added only on the first start; a smart-poster
		// editor is taken back into its field.
		if (savedInstanceState == null) {
			this.showEditFragment();
		} else {
			fragment = (NdefFragmentBase) getSupportFragmentManager().findFragmentByTag("spFragment");
		}

	}

	/*
	* The method is called after onCreate() and is to inflate menus in the toolbar
	* */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_editmessage, menu);
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.editmessage_done:{
				// The editor is looked up by container id rather than by tag, so Done works for
				// every record type. A null from buildRecord marks input the editor could not turn
				// into a record.
				Fragment fragment = this.getSupportFragmentManager().findFragmentById(R.id.framelayoutId5);
				NdefRecordBase data = ((NdefFragmentBase)fragment).buildRecord();
				if(data != null) {
					Intent replyIntent = new Intent();
					// Tags the reply as an edit alongside the rebuilt record.
					replyIntent.putExtra("flag", "edit");
					replyIntent.putExtra("data", data);
					setResult(RESULT_OK, replyIntent);
					finish();
					return true;
				} else{
					// On invalid input the screen stays open so the user can correct the fields.
					Toast.makeText(this, "Invalid input !",
							Toast.LENGTH_LONG).show();
					return super.onOptionsItemSelected(item);
				}

			}
			case android.R.id.home:
				finish();
				return true;
			default:
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

}
