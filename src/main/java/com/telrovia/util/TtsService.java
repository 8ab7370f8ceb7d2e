/*
 * Speaks a single text, or each line of a file, through the platform text-to-speech engine in one
 * of six languages. action.START stores the input in sentences and creates an engine. When the
 * engine is ready it calls onInit, which sets the language, posts the notification and queues
 * every sentence. The progress listener stops the service when the utterance tagged "1999"
 * finishes. action.STOP, also sent by tapping the notification, shuts the engine down at once.
 * While it runs, the service holds a partial wake lock and raises a muted music stream, restoring
 * the volume in onDestroy.
 */
package com.telrovia.util;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.telrovia.demo.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;

public class TtsService extends Service implements TextToSpeech.OnInitListener {
    public Handler handler = new Handler();
    /**
     * Set only by the "text" choice. Checked together with filePath to detect that a START brought
     * no input.
     */
    private String text;
    /**
     * Set to null after a failed load, which marks the file choice as failed for the check in
     * onStartCommand.
     */
    private String filePath;
    private PowerManager.WakeLock wakeLock;
    private String language;
    private TextToSpeech tts;
    private int savedVolume;
    private boolean loaded = false;
    /**
     * The "text" choice and loadSentences each replace the array, so an earlier START leaves no
     * sentence behind.
     */
    private String[] sentences = new String[] { "" };
    /**
     * Maps the LANGUAGE extra to a Locale. It is filled in the constructor and compared exactly,
     * so "english" matches no entry.
     */
    HashMap<String, Locale> localeMap = new HashMap<String, Locale>();


    /**
     * Each line of the file, blank ones included, becomes one sentence. A missing file returns
     * false and leaves sentences as they were.
     */
    public boolean loadSentences() {
        Scanner reader = null;
        try {
            reader = new Scanner(new File(filePath));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        }
        List<String> lines = new ArrayList<String>();
        while(reader.hasNextLine()) {
            lines.add(reader.nextLine());
        }
        reader.close();
        // An empty file gives an empty array, so onInit queues nothing.
        sentences = new String[lines.size()];
        for (int i = 0; i < sentences.length; i++){
            sentences[i] = lines.get(i);
            System.out.println("Sentence " + i + ": " +  sentences[i]);
        }
        return true;
    }

    /**
     * Id 1999 matches cancelNotification. Tapping the notification sends action.STOP to this
     * service.
     */
    public void showNotification() {
        Intent stopSelf = new Intent(getApplicationContext(), TtsService.class);
        stopSelf.setAction("action.STOP");
        PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), 0, stopSelf, 0);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext())
                .setSmallIcon(R.drawable.ic_voicemail_white_24dp)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setWhen(System.currentTimeMillis())
                .setContentTitle("Start text to speech ")
                .setContentText("Stop and cancel")
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .setAutoCancel(true);
        NotificationManager notificationManager = (NotificationManager) getApplication().getSystemService(NOTIFICATION_SERVICE);
        notificationManager.notify(1999, notificationBuilder.build());
    }

    public void cancelNotification() {
        NotificationManager notificationManager = (NotificationManager) getApplication().getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel(1999);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (wakeLock == null) {
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ttsService");
            wakeLock.acquire();
        }
        if (tts != null) {
            tts.stop();
            tts.shutdown();
            tts = null;
            text = null;
        }
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // STREAM_MUSIC is the engine's default output stream. A level of 0 is raised to 7/10 of
        // the maximum, and the saved level is restored in onDestroy.
        savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        if (savedVolume == 0) {
            // 7/10 of the maximum, multiplied first so a max below 10 does not give 0.
            int someVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 7 / 10;
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, someVolume, AudioManager.FLAG_PLAY_SOUND);
        } else {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, AudioManager.FLAG_PLAY_SOUND);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (savedVolume != ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC)) {
            ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, AudioManager.FLAG_PLAY_SOUND);
        }
        if (wakeLock != null) {
            wakeLock.release();
        }
    }

    @Override
    public void onInit(int status) {
        // Any status other than SUCCESS, or a null language, leaves the engine silent and the
        // service running.
        if (status == TextToSpeech.SUCCESS) {
            if(language != null) {
                Locale locale = null;
                for (Map.Entry<String, Locale> entry : localeMap.entrySet()) {
                    String key = entry.getKey();
                    Locale value = entry.getValue();
                    if(key.equals(language)) { locale = value; }
                }
                int result = tts.setLanguage(locale);
                // With missing or unsupported language data, nothing is spoken and no notification
                // appears. The engine is shut down and the service stops.
                if (result != TextToSpeech.LANG_MISSING_DATA && result != TextToSpeech.LANG_NOT_SUPPORTED) {
                    showNotification();
                    tts.setPitch(1.0f);
                    tts.setSpeechRate(1.0f);
                    // The speak overload that takes the utterance id directly exists from Lollipop
                    // on. Older versions pass the id in a params map instead.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        for(int i = 0; i < sentences.length; i++) {
                            // QUEUE_ADD queues each sentence after the one before, as speech may not
                            // have started yet when isSpeaking() is checked. Only the last has id "1999".
                            tts.speak(sentences[i], TextToSpeech.QUEUE_ADD, null, (i == sentences.length - 1) ? "1999" : "sentence" + i);
                            // Returns once the engine reports it is not speaking.
                            while (tts.isSpeaking()) { }
                        }
                    } else {
                        // One map is reused, and each put replaces the previous utterance id.
                        HashMap<String, String> map = new HashMap<String, String>();
                        for(int i = 0; i <= sentences.length - 1; i++) {
                            map.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, (i == sentences.length - 1) ? "1999" : "sentence" + i);
                            tts.speak(sentences[i], TextToSpeech.QUEUE_ADD, map);
                            while (tts.isSpeaking()) { }
                        }
                    }
                } else {
                    tts.shutdown();
                    stopSelf();
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart delivers a null intent, so the service clears its notification and
        // stops.
        if (intent == null) {
            cancelNotification();
            stopSelf();
        } else if (intent.getAction().equals("action.START")) {
            String choice = intent.getStringExtra("CHOICE");
            // A CHOICE other than "text" or "file" keeps the sentences from the previous START.
            if(choice.equals("text")) {
                text = intent.getStringExtra("TEXT");
                sentences = new String[] { text };
            } else if(choice.equals("file")) {
                filePath = intent.getStringExtra("PATH");
                boolean fileLoaded = loadSentences();
                if(!fileLoaded) { filePath = null; }
            }
            // Both being null means no text was given and no readable file was loaded.
            if (text == null && filePath == null) {
                Toast.makeText(getApplicationContext(),"Text to speech error !",Toast.LENGTH_SHORT).show();
                stopSelf();
            }
            language = intent.getStringExtra("LANGUAGE");
            // An engine still speaking an earlier START is stopped, so only this START is heard.
            if (tts != null) {
                tts.stop();
                tts.shutdown();
            }
            // Creation is asynchronous. onInit receives the status once the engine has connected.
            tts = new TextToSpeech(this, this);
            // setOnUtteranceProgressListener is available from API 15 on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                    @Override
                    public void onStart(String utteranceId) {}
                    @Override
                    public void onError(String utteranceId) {}
                    @Override
                    public void onDone(String utteranceId) {
                        // Only the last sentence is queued with id "1999". Its completion shuts the
                        // engine down and stops the service.
                        if(utteranceId.equals("1999")) {
                            if (tts != null) {
                                tts.stop();
                                tts.shutdown();
                                tts = null;
                            }
                            cancelNotification();
                            stopSelf();
                        }
                    }
                });
            }
        } else if (intent.getAction().equals("action.STOP")) {
            // Stopping also clears text, so the input check after a later file START does not see
            // the old text.
            if (tts != null) {
                tts.stop();
                tts.shutdown();
                tts = null;
                text = null;
            }
            cancelNotification();
            stopSelf();
        } else if (intent.getAction().equals("action.CANCEL")) {
            // CANCEL removes the notification while any speech continues.
            cancelNotification();
        }
        return Service.START_STICKY;
    }

    /**
     * Six names map to locales. "France" maps to Canadian French.
     */
    public TtsService() {
        localeMap.put("English", Locale.US);
        localeMap.put("France", Locale.CANADA_FRENCH);
        localeMap.put("Germany", Locale.GERMANY);
        localeMap.put("Italy", Locale.ITALY);
        localeMap.put("Japan", Locale.JAPAN);
        localeMap.put("China", Locale.CHINA);
    }
}
