/*
 * Shows a fixed list of information entries and runs an action when one is tapped. onCreate fills
 * items through populateMenuItems, then builds the list adapter on that same list. Each row's
 * click passes its label to handleMenuItem, which switches on the exact label text to send an
 * email, show a dialog, share a link or open a store page. The labels act as keys in three places:
 * the list, the icon choice in getView and the switch in handleMenuItem. They must match character
 * for character in all three.
 */
package com.telrovia.demo;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class InformationActivity extends AppCompatActivity {

	MessageTypeAdapter adapter;
	ListView listView;
	FragmentManager fragmentManager = null;
	private Toolbar toolbar;

	/**
	 * Filled once in onCreate. The adapter keeps a reference to this same list, so the add order
	 * is the row order.
	 */
	List<String> items = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_select_message_type2);

		if(Build.VERSION.SDK_INT<Build.VERSION_CODES.O){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		this.fragmentManager = getSupportFragmentManager();

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle("Information");

		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Must run before the adapter is set, so the first layout already has all seven rows.
		populateMenuItems();

		listView = (ListView) findViewById(R.id.listviewselect);
		adapter = new MessageTypeAdapter(this, items);
		listView.setAdapter(adapter);
	}

	public class MessageTypeAdapter extends BaseAdapter {

		public Activity activity;
		public LayoutInflater inflater;
		private final List<String> items;

		public MessageTypeAdapter(Activity activity, List<String> items) {
			super();
			this.items = items;
			this.activity = activity;
			this.inflater = activity.getLayoutInflater();
		}

		public int getCount() {
			return items.size();
		}

		public Object getItem(int position) {
			return items.get(position);
		}

		public long getItemId(int position) {
			return 0;
		}


		/**
		 * A recycled convertView still carries the icon and listener of the row it showed before,
		 * so both are set again on each call. Labels the switch does not match, such as the
		 * version entry, get the generic icon.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {

			final String label = this.items.get(position);

			if (convertView == null)
				convertView = this.inflater.inflate(
						R.layout.listrow_details_layout, null);

			TextView tv = (TextView) convertView.findViewById(R.id.txtrow);
			tv.setText(label);

			ImageView iv = (ImageView) convertView
					.findViewById(R.id.imageview1);

			switch (label) {

				case "FAQ":{
					iv.setImageResource(R.drawable.ic_help_outline_black_36dp);
				}
				break;
				case "Report a bug":{
					iv.setImageResource(R.drawable.ic_bug_report_black_36dp);
				}
				break;
				case "Contact developer":{

					iv.setImageResource(R.drawable.ic_mail_outline_black_36dp);
				}
				break;
				case "Product showcase":{
					iv.setImageResource(R.drawable.ic_shopping_basket_black_36dp);
				}
				break;
				case "Share NFC eSuper":{
					iv.setImageResource(R.drawable.ic_share_black_36dp);
				}
				break;
				case "Free Pro version":{
					iv.setImageResource(R.drawable.ic_nfc_red_600_36dp);
				}
				break;
				case "Rate and comment":{
					iv.setImageResource(R.drawable.ic_grade_black_36dp);
				}
				break;
				default:{
					iv.setImageResource(R.drawable.ic_nfc_black_36dp);
			}

			}

			// The listener captures this call's label, so a recycled row reports its current
			// label, not the one it was first built for.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					handleMenuItem(label);
				}
			});

			return convertView;
		}
	}

	/**
	 * "FAQ" breaks at once and does nothing, and so do labels with no case.
	 */
	public void handleMenuItem(String itemMenu) {
		switch (itemMenu) {

			case "FAQ":
				break;

			case "Report a bug":

				// The recipient goes in as an array because EXTRA_EMAIL takes a String[]. The
				// message/rfc822 type narrows the chooser to apps that handle email messages.
				String[] TO = {"support@app.example"};
				Intent emailIntent = new Intent(Intent.ACTION_SEND);

				emailIntent.putExtra(Intent.EXTRA_EMAIL, TO);
				emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Report bug for NFC eSuper");

				emailIntent.setType("message/rfc822");
				// If no app can take the intent, startActivity throws ActivityNotFoundException
				// and the tap is silently ignored.
				try {
					startActivity(Intent.createChooser(emailIntent, "Send mail..."));
				} catch (android.content.ActivityNotFoundException ex) {
					// No app can handle the intent
				}
				break;

			case "NFC eSuper version": {
				AlertDialog.Builder builder =
						new AlertDialog.Builder(this);
				// The version shown comes from the R.string.version resource, so it changes with
				// the resources rather than the code.
				builder.setTitle("NFC eSuper version " + getString(R.string.version));

				builder.setCancelable(true).setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
				AlertDialog alert =
						builder.create();
				alert.show();
			}

			break;
			case "Contact developer":

				String[] contactTo = {"support@app.example"};
				Intent contactIntent = new Intent(Intent.ACTION_SEND);

				contactIntent.putExtra(Intent.EXTRA_EMAIL, contactTo);
				contactIntent.putExtra(Intent.EXTRA_SUBJECT, "Contact NFC eSuper developer");

				contactIntent.setType("message/rfc822");
				try {
					startActivity(Intent.createChooser(contactIntent, "Send mail..."));
				} catch (android.content.ActivityNotFoundException ex) {
					// No app can handle the intent
				}
				break;

			case "Product showcase": {
				AlertDialog.Builder builder =
						new AlertDialog.Builder(this);
				builder.setTitle("Product showcase ");
				builder.setMessage("   Coming soon ...");
				builder.setCancelable(true).setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
				AlertDialog alert =
						builder.create();
				alert.show();
			}
			break;

			case "Share NFC eSuper":

				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				// The shared text is a store link built from this app's own package name, so it
				// follows the package id of whichever build is running.
				sendIntent.putExtra(Intent.EXTRA_TEXT,
						"https://play.google.com/store/apps/details?id=" + getPackageName());
				sendIntent.setType("text/plain");
				try {
					startActivity(Intent.createChooser(sendIntent, "Share NFC eSuper..."));
				} catch (android.content.ActivityNotFoundException ex) {
					// No app can handle the intent
				}

				break;

			case "Free Pro version":
				Intent intent = new Intent(Intent.ACTION_VIEW,
						Uri.parse("https://play.google.com/store/apps/details?id=com.fskele.demo"));
				startActivity(intent);

				break;

			case "Rate and comment":
				try {
					// The market: scheme opens this package's page in a store app. If none is
					// installed, the exception is caught and the tap does nothing.
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
				} catch (android.content.ActivityNotFoundException ex) {
					// No app can handle the intent
				}

				break;

			default:
				break;
		}
	}

	public void populateMenuItems() {

		items.add("NFC eSuper version");
		items.add("Share NFC eSuper");
		items.add("Contact developer");
		items.add("Free Pro version");
		items.add("Rate and comment");
		items.add("Report a bug");
		items.add("FAQ");
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_information, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Both the cancel item and the up arrow close the screen; neither sets a result.
			case R.id.cancel:
				finish();
				break;
			case android.R.id.home:
				finish();
				break;
			default:
				break;
		}

		return super.onOptionsItemSelected(item);
	}
}
