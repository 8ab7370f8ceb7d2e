package com.telrovia.demo;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.content.Intent;
import android.view.Menu;
import android.view.ViewGroup;

import com.telrovia.NFC.NFCApplication;
import com.telrovia.NFC.NfcActivity;
import com.telrovia.NFC.NfcTag;
import com.telrovia.ui.BaseNfcFragment;
import com.telrovia.ui.NfcTagFragment;
import com.telrovia.ui.NtagPasswordFragment;
import com.telrovia.ui.PasswordFragment;
import com.telrovia.ui.ReadTagFragment;

/**
 * The launcher: a tabbed pager of the read, message, password and NTAG password pages. Each
 * discovered tag is handed to the pages, and only the shown page answers the options menu.
 */
public class MainActivity extends NfcActivity {

	private ViewPager pager;
	private BaseNfcFragment[] pages;
	private String[] titles;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

		titles = getResources().getStringArray(R.array.page_titles);
		pages = new BaseNfcFragment[] { ReadTagFragment.newInstance(0, titles[0]),
				NfcTagFragment.newInstance(1, titles[1]), PasswordFragment.newInstance(2, titles[2]),
				NtagPasswordFragment.newInstance(3, titles[3]) };

		pager = (ViewPager) findViewById(R.id.pager);
		pager.setOffscreenPageLimit(pages.length);
		pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				return pages[position];
			}

			// A recreated screen keeps the pages its fragment manager restored.
			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				return pages[position] = (BaseNfcFragment) super.instantiateItem(container, position);
			}

			@Override
			public int getCount() {
				return pages.length;
			}

			@Override
			public CharSequence getPageTitle(int position) {
				return titles[position];
			}
		});
		pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				enablePage(position);
			}
		});
		// The pages are added at the pager's first layout; a tag that launched the app reaches
		// them then.
		pager.post(new Runnable() {
			@Override
			public void run() {
				enablePage(pager.getCurrentItem());
				deliverTag();
			}
		});
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		deliverTag();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The tap screen leaves the outcome of its action as title and message; it is shown once.
		NFCApplication app = NFCApplication.getInstance();
		if (app.getLastUid() != null) {
			new AlertDialog.Builder(this).setTitle(app.getLastUid()).setMessage(app.getLastTagId())
					.setPositiveButton(android.R.string.ok, null).show();
			app.setLastUid(null);
			// After a successful action the pages show the tag as it is now, e.g. a read-locked
			// message that was read; a failed one leaves them, and the list, as they were.
			if (app.getCurrentTag() != null && app.getCurrentTag().lastResultOk)
				deliverTag();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	// The lists, statistics and information items are answered by the read page alone.
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		for (int id : new int[] { R.id.tag_history_list, R.id.tag_name_list, R.id.tag_statistic_list, R.id.information })
			menu.findItem(id).setVisible(pager.getCurrentItem() == 0);
		return super.onPrepareOptionsMenu(menu);
	}

	private void deliverTag() {
		NfcTag tag = NFCApplication.getInstance().getCurrentTag();
		if (tag == null)
			return;
		for (BaseNfcFragment page : pages) {
			if (page.isAdded())
				page.onNfcResult(tag);
		}
		// A page may show a new fragment with its menu on; once it is there, only the shown page's stays on.
		pager.post(new Runnable() {
			@Override
			public void run() {
				enablePage(pager.getCurrentItem());
			}
		});
	}

	private void enablePage(int position) {
		for (int i = 0; i < pages.length; i++) {
			if (!pages[i].isAdded())
				continue;
			if (pages[i] instanceof ReadTagFragment)
				((ReadTagFragment) pages[i]).setEnabledState(i == position);
			else if (pages[i] instanceof NfcTagFragment)
				((NfcTagFragment) pages[i]).setFragmentsEnabled(i == position);
			else if (pages[i] instanceof PasswordFragment)
				((PasswordFragment) pages[i]).setEnabledState(i == position);
			else if (pages[i] instanceof NtagPasswordFragment)
				((NtagPasswordFragment) pages[i]).setEnabledState(i == position);
		}
	}
}
