/*
 * Robolectric tests that start MainActivity with NFC turned on, deliver tag intents from StubTag
 * through newIntent and run the main looper, then read the shown pages. Each check finds a page
 * fragment by class, looks up its child fragment by tag or container id and compares TextView
 * texts, while inHistory looks in the application cache. One test locks a tag for reading through
 * NfcTagOperations before tapping it, and the same StubTag keeps that state for the tap.
 */
package com.telrovia.NFC;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.telrovia.demo.MainActivity;
import com.telrovia.demo.R;
import com.telrovia.ndef.TextMessage;
import com.telrovia.stub.RealTagTechnology;
import com.telrovia.stub.StubTag;
import com.telrovia.ui.NfcTagFragment;
import com.telrovia.ui.ReadTagFragment;
import com.telrovia.ui.UnlockReadFragment;
import com.telrovia.util.RegisteredTag;
import com.telrovia.util.TagUid;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;

/** Jobs 2 and 3: a tag tapped on the open app shows its info, joins the scan history and reaches the message page. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTagTechnology.Basic.class, RealTagTechnology.Iso.class})
public class ReadTagTest {

    private static final byte[] ZERO_KEY = new byte[16];
    private ActivityController<MainActivity> app;

    @Before
    public void openApp() {
        // Set before the activity is built, so the NFC feature is already there when MainActivity
        // starts.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        app = Robolectric.buildActivity(MainActivity.class).setup();
        // Runs work posted during start-up so the pages exist before any test looks for them.
        idle();
    }

    private static void idle() {
        // Runs every message queued on the main looper, so work posted by a start or a tap has
        // finished before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void tap(StubTag tag) {
        app.newIntent(tag.intent());
        idle();
    }

    // Returns the first fragment of that class in the activity's fragment manager; the
    // AssertionError names the missing page.
    private <T extends Fragment> T page(Class<T> type) {
        for (Fragment f : app.get().getSupportFragmentManager().getFragments())
            if (type.isInstance(f))
                return type.cast(f);
        throw new AssertionError("no page " + type.getSimpleName());
    }

    private View tagInfo() {
        Fragment info = page(ReadTagFragment.class).getChildFragmentManager().findFragmentByTag("taginfo");
        assertNotNull("tag info shown", info);
        return info.getView();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static boolean inHistory(String uid) {
        // Exact, case-sensitive match against every UID the cache holds.
        for (TagUid t : NFCApplication.getInstance().getCache().getTagUids())
            if (uid.equals(t.getUid()))
                return true;
        return false;
    }

    @Test
    public void type4TagShowsItsInfoAndLocksAndJoinsHistory() {
        // Registering the name for this UID before the tap is what makes the info page show Door
        // as the tag name.
        NFCApplication.getInstance().getCache().insertTagName(new RegisteredTag("Door", "0284001A2B3C4D"));
        tap(StubTag.type4().withUri("https://example.com"));

        View v = tagInfo();
        assertEquals("Door", text(v, R.id.tagnameId));
        assertEquals("NFC Forum Type 4A", text(v, R.id.txt_tag_type));
        assertEquals("0284001A2B3C4D", text(v, R.id.txt_uid));
        assertEquals("STMicroelectronics", text(v, R.id.txt_manu));
        assertEquals("M24SR64", text(v, R.id.txt_part_num));
        assertEquals("8192 bytes", text(v, R.id.txt_mem_size));
        assertEquals("NfcA\nIsoDep\nNdef", text(v, R.id.txt_techno));
        assertEquals("1", text(v, R.id.txt_num_ndef_mess));
        assertEquals(View.VISIBLE, v.findViewById(R.id.infoFragmentLinearLayout).getVisibility());
        // The panel with the writable and read-only fields stays hidden for this tag but shows for
        // the Type 2 tag in the next test.
        assertEquals(View.GONE, v.findViewById(R.id.nxptag_linearlayout).getVisibility());
        assertEquals("No lock", text(v, R.id.txt_read_access));
        assertEquals("No lock", text(v, R.id.txt_write_access));
        // URI record: 4 header bytes, prefix code and "example.com"
        assertEquals("16 bytes", text(v, R.id.txt_cur_size));
        assertEquals("1", text(v, R.id.txt_num_ndef_rec));
        assertTrue(inHistory("0284001A2B3C4D"));
    }

    @Test
    public void ntag213WithTextShowsItsInfoAndJoinsHistory() {
        tap(StubTag.ntag213().withText("Hello"));

        View v = tagInfo();
        assertEquals("NFC Forum Type 2", text(v, R.id.txt_tag_type));
        assertEquals("04A1B2C3D4E5F6", text(v, R.id.txt_uid));
        assertEquals("NXP Semiconductors", text(v, R.id.txt_manu));
        assertEquals("NTAG213", text(v, R.id.txt_part_num));
        assertEquals("144 bytes", text(v, R.id.txt_mem_size));
        assertEquals("NfcA\nMifareUltralight\nNdef", text(v, R.id.txt_techno));
        assertEquals("1", text(v, R.id.txt_num_ndef_mess));
        assertEquals(View.VISIBLE, v.findViewById(R.id.nxptag_linearlayout).getVisibility());
        assertEquals("Yes", text(v, R.id.txt_writable));
        assertEquals("No", text(v, R.id.txt_readonly));
        assertTrue(inHistory("04A1B2C3D4E5F6"));
    }

    @Test
    public void messagePageListsTheTagsRecords() {
        app.recreate();   // a rotation: the restored pages still get the tag
        idle();
        tap(StubTag.ntag213().withText("Hello"));

        // The record list is a child fragment tagged ndefrecord, and its adapter items are the
        // parsed records, here a TextMessage.
        Fragment list = page(NfcTagFragment.class).getChildFragmentManager().findFragmentByTag("ndefrecord");
        ListView rows = (ListView) list.getView().findViewById(R.id.listview5);
        assertEquals(1, rows.getAdapter().getCount());
        assertEquals("Hello", ((TextMessage) rows.getAdapter().getItem(0)).getText());
    }

    @Test
    public void readLockedFileShowsTheUnlockPage() {
        StubTag stub = StubTag.type4().withText("secret");
        byte[] pw = "1234".getBytes();
        // copyOf pads with zero bytes, so 1234 becomes its four bytes followed by twelve zeros.
        byte[] padded = java.util.Arrays.copyOf(pw, 16);
        // An NfcTag made from the same StubTag, so the read lock set here is still there when the
        // tag is tapped below.
        NfcTag before = new NfcTag(stub.tap());
        com.telrovia.util.LabelIndexPair r = before.getOperations().lockRead(before, padded, padded, ZERO_KEY);
        // The label is the failure message, so a refused lock shows its text; 1 is the success
        // index.
        assertEquals(r.label, 1, r.index);

        tap(stub);

        Fragment shown = page(NfcTagFragment.class).getChildFragmentManager().findFragmentById(R.id.framelayoutId3);
        assertTrue(shown instanceof UnlockReadFragment);
        assertEquals("Locked", text(tagInfo(), R.id.txt_read_access));
        ((ViewPager) app.get().findViewById(R.id.pager)).setCurrentItem(1);
        idle();
        shadowOf(app.get()).clickMenuItem(R.id.close_program);
        assertTrue(app.get().isFinishing());
    }
}
