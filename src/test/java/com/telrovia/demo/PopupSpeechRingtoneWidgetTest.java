/*
 * Starts the popup activity and the speech and ringtone services with the intents they accept,
 * then checks their effects through Robolectric shadows. Those effects are the dialog text and
 * finishing, spoken text, language, queue mode and engine shutdown, posted and cancelled
 * notifications, stopSelf, and the widget's click target. Text-to-speech is driven by calling the
 * engine's init listener by hand. Timed work is released by idling or stepping the main looper, so
 * the asserts read state only after the posted callbacks have run.
 */
package com.telrovia.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.telrovia.util.AlertDialogActivity;
import com.telrovia.util.PlayAdvNotiRingtoneService;
import com.telrovia.util.TtsService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;

/** Job 21: the popup, the speech and ringtone services and the widget, each opened by its intent. */
@RunWith(RobolectricTestRunner.class)
public class PopupSpeechRingtoneWidgetTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Its shadow tells which notification ids are currently posted, so tests can check that
     * notifications appear and are later cancelled.
     */
    private final NotificationManager notifications =
            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

    @Test
    public void popupShowsItsTextAndCloseEndsIt() {
        // TASK POPUP picks the message popup, and MESSAGE supplies its text.
        AlertDialogActivity activity = Robolectric.buildActivity(AlertDialogActivity.class,
                new Intent(context, AlertDialogActivity.class).putExtra("TASK", "POPUP")
                        .putExtra("MESSAGE", "Door 3 opened")).setup().get();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Door 3 opened", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Pressing the positive button and then draining the looper must finish the activity.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void ttsSpeaksTheTextThenStops() {
        // Registering US English as available lets the engine accept the locale the service picks
        // for "English".
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        TtsService service = Robolectric.buildService(TtsService.class,
                new Intent(context, TtsService.class).setAction("action.START").putExtra("CHOICE", "text")
                        .putExtra("TEXT", "Hello tag").putExtra("LANGUAGE", "English")).create().startCommand(0, 1).get();

        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);   // the engine is ready

        assertEquals("Hello tag", shadowOf(tts).getLastSpokenText());
        assertEquals(Locale.US, shadowOf(tts).getCurrentLanguage());
        // Notification 1999 must be posted while speech is under way and removed once it ends.
        assertNotNull(shadowOf(notifications).getNotification(1999));
        shadowOf(Looper.getMainLooper()).idle();                          // the utterance is done
        assertTrue(shadowOf(tts).isShutdown());
        assertNull(shadowOf(notifications).getNotification(1999));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void ttsSpeaksEveryLineOfAFileThenOnlyTheNextText() throws Exception {
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        File file = new File(context.getCacheDir(), "speech.txt");
        Files.write(file.toPath(), "Line one\nLine two\n".getBytes());
        Intent start = new Intent(context, TtsService.class).setAction("action.START").putExtra("LANGUAGE", "English");
        // The file choice reads PATH and speaks the file's lines one by one.
        TtsService service = Robolectric.buildService(TtsService.class,
                new Intent(start).putExtra("CHOICE", "file").putExtra("PATH", file.getPath())).create().startCommand(0, 1).get();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);

        assertEquals(Arrays.asList("Line one", "Line two"), shadowOf(tts).getSpokenTextList());
        assertEquals(TextToSpeech.QUEUE_ADD, shadowOf(tts).getQueueMode());   // line two waits for line one
        // After three main-looper tasks the engine must stay open, because line two has not
        // finished.
        for (int i = 0; i < 3; i++)
            shadowOf(Looper.getMainLooper()).runOneTask();                    // both lines start, line one is done
        assertFalse(shadowOf(tts).isShutdown());

        // a text while line two is still spoken: only the text is heard
        service.onStartCommand(new Intent(start).putExtra("CHOICE", "text").putExtra("TEXT", "Hello tag"), 0, 2);
        // A new start command must shut down the engine that is still speaking and create another,
        // which speaks only the new text, so line two is dropped.
        assertTrue(shadowOf(tts).isShutdown());
        TextToSpeech next = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(next).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(Collections.singletonList("Hello tag"), shadowOf(next).getSpokenTextList());
    }

    @Test
    public void ttsStopsWhenItsLanguageIsNotInstalled() {
        TtsService service = Robolectric.buildService(TtsService.class,
                new Intent(context, TtsService.class).setAction("action.START").putExtra("CHOICE", "text")
                        .putExtra("TEXT", "Hello tag").putExtra("LANGUAGE", "English")).create().startCommand(0, 1).get();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);   // no US English data here

        // With no US English registered, nothing is spoken, the engine is shut down and the
        // service stops itself.
        assertNull(shadowOf(tts).getLastSpokenText());
        assertTrue(shadowOf(tts).isShutdown());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void ringtonePlaysWithItsNotification() {
        Uri sound = Uri.parse("content://media/internal/audio/media/1");      // the phone's default sound
        RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION, sound);
        // MediaInfo gives the sound a length of 1000 ms and no preparation delay, so the shadow
        // player can play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, sound), new ShadowMediaPlayer.MediaInfo(1000, 0));
        PlayAdvNotiRingtoneService service = Robolectric.buildService(PlayAdvNotiRingtoneService.class,
                new Intent(context, PlayAdvNotiRingtoneService.class).setAction("action.START").putExtra("TIME", 5)
                        .putExtra("REPEAT", 2).putExtra("RINGTONE", "default").putExtra("MESSAGE", "Tag found"))
                .create().startCommand(0, 1).get();

        assertEquals("Tag found",
                shadowOf(notifications).getNotification(599).extras.getCharSequence("android.text").toString());
        assertTrue(service.ringtone.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));   // played again at 5 s and 10 s
        // After ten seconds notification 599 must be gone and the service must have stopped
        // itself.
        assertNull(shadowOf(notifications).getNotification(599));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void widgetProviderUpdatesItsWidget() {
        AppWidgetManager widgets = AppWidgetManager.getInstance(context);
        // WidgetActivity is registered as the provider for widget id 7.
        shadowOf(widgets).bindAppWidgetId(7, new ComponentName(context, WidgetActivity.class));   // a placed widget
        // the home screen asks the receiver the manifest registers to update it
        context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {7}));
        // Draining the looper lets the update broadcast reach the receiver so the widget's views
        // are applied.
        shadowOf(Looper.getMainLooper()).idle();

        // Clicking the applied view must start MainActivity.
        shadowOf(widgets).getViewFor(7).performClick();   // the widget tapped
        assertEquals(MainActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }
}
