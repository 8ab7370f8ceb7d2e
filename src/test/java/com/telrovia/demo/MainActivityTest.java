/*
 * Drives MainActivity and WaitForNFCTapActivity through Robolectric's activity controllers and
 * shadows. The tests check the tabbed start screen and its toolbar menu, a result dialog fed
 * through the NFCApplication singleton that is shown once, and the no-NFC message on the tap
 * screen. After each lifecycle step they idle the main looper, so work the activities posted there
 * has run before the asserts read views, menus or dialogs.
 */
package com.telrovia.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.widget.TextView;

import com.telrovia.NFC.NFCApplication;

import com.telrovia.ui.LaunchScreenFragment;
import com.telrovia.ui.ReadTagFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNfcAdapter;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void launcherOpensTabbedScreenWithLaunchScreenAndMenu() {
		// The activity gets the intent a launcher would send, with the main action and launcher
		// category, instead of a bare explicit intent.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.telrovia.demo");
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		ShadowLooper.idleMainLooper();

		ViewPager pager = activity.findViewById(R.id.pager);
		assertEquals(4, pager.getAdapter().getCount());
		assertEquals("Read tag", pager.getAdapter().getPageTitle(0));
		// Index 0 of the fragment manager is taken to be the first page's fragment, so the cast
		// fails if the pager adds its fragments in another order.
		ReadTagFragment read = (ReadTagFragment) activity.getSupportFragmentManager().getFragments().get(0);
		assertTrue(read.getChildFragmentManager().findFragmentByTag("launchscreen") instanceof LaunchScreenFragment);

		Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
		for (int id : new int[] { R.id.tag_history_list, R.id.tag_name_list, R.id.tag_statistic_list,
				R.id.open_folder, R.id.question, R.id.information, R.id.close_program })
			assertNotNull(menu.findItem(id));
		// clickMenuItem runs the activity's item handling, and the history item must start
		// UidActivity.
		shadowOf(activity).clickMenuItem(R.id.tag_history_list);
		assertEquals(UidActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		// The other pages don't offer the items that only the read page answers.
		for (int page = 1; page < 4; page++) {
			// Only after the looper runs does the menu reflect the newly selected page.
			pager.setCurrentItem(page);
			ShadowLooper.idleMainLooper();
			// Pages 1 to 3 hide these four items but keep the question item, so menu visibility
			// follows the current page.
			for (int id : new int[] { R.id.tag_history_list, R.id.tag_name_list, R.id.tag_statistic_list, R.id.information })
				assertFalse(menu.findItem(id).isVisible());
			assertTrue(menu.findItem(R.id.question).isVisible());
		}
	}

	@Test
	public void outcomeOfTheTapScreenIsShownOnceOnReturn() {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		main.pause();
		// The outcome is written into the shared application while the screen is paused; on resume
		// the second value must appear as the dialog message.
		NFCApplication.getInstance().setLastUid("Write NDEF");
		NFCApplication.getInstance().setLastTagId("Written");
		main.resume();
		ShadowLooper.idleMainLooper();
		AlertDialog shown = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Written", ((TextView) shown.findViewById(android.R.id.message)).getText().toString());

		shown.dismiss();
		// A second pause and resume with nothing new must show no new dialog, so the stored
		// outcome is used up the first time it is shown.
		main.pause().resume();
		assertSame(shown, ShadowDialog.getLatestDialog());
	}

	@Test
	public void tapScreenOnAPhoneWithoutNfcSaysSoAndPauses() {
		// With no NFC hardware the screen must show this message, and the pause that follows must
		// still complete without throwing.
		ShadowNfcAdapter.setNfcHardwareExists(false);
		ActivityController<WaitForNFCTapActivity> tap = Robolectric.buildActivity(WaitForNFCTapActivity.class).setup();
		ShadowLooper.idleMainLooper();
		assertEquals("NFC feature not available on your mobile",
				((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
		tap.pause();
	}
}
