/*
 * Plays a ringtone right away and then again at a fixed interval, with an ongoing notification
 * that stops it. An action.START intent sets the interval, repeat count, sound and message. The
 * service then plays once and posts a repeating Runnable on handler. The service stops when
 * action.STOP arrives or the repeat count is reached, and the notification is cancelled. onCreate
 * takes a wake lock and makes the ring stream audible. onDestroy restores the saved ringer mode
 * and volume.
 */
package com.telrovia.util;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;

import com.telrovia.demo.R;

public class PlayAdvNotiRingtoneService extends Service {

    private PowerManager.WakeLock wakeLock;
    /**
     * Replaced on each START and STOP, which drops any repeater posted by an earlier start.
     */
    public Handler handler = new Handler();
    /**
     * Seconds between plays, read from TIME and multiplied by 1000 when a run is posted.
     */
    public int intervalSeconds;
    /**
     * Number of plays after the first one. 0 means the sound repeats until stopped.
     */
    public int repeatCount;
    public String ringtoneUri;
    public Ringtone ringtone;
    public String message;
    /**
     * Ring volume and ringer mode from before onCreate changed them, restored in onDestroy.
     */
    private int savedVolume;
    private int savedRingerMode;

    public void showNotification() {
        Intent stopSelf = new Intent(getApplicationContext(), PlayAdvNotiRingtoneService.class);
        stopSelf.setAction("action.STOP");
        // Tapping the notification sends action.STOP back to this service.
        PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), 0, stopSelf, 0);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext())
                .setSmallIcon(R.drawable.ic_slideshow_white_24dp)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setWhen(System.currentTimeMillis())
                .setContentTitle("Play advance ringtone")
                .setContentText(message)
                .setSubText("Stop and cancel")
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .setAutoCancel(true);
        NotificationManager notificationManager = (NotificationManager) getApplication().getSystemService(NOTIFICATION_SERVICE);
        // Id 599 is shared with cancelNotification, so each START replaces the same notification.
        notificationManager.notify(599, notificationBuilder.build());
    }

    public void cancelNotification() {
        NotificationManager notificationManager = (NotificationManager) getApplication().getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel(599);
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
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PlayAdvNotiRingtoneService");
            wakeLock.acquire();
        }
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        savedRingerMode = audioManager.getRingerMode();
        // Silent or vibrate mode would mute the ringtone, so normal mode is forced while the
        // service lives.
        if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
            audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        }
        savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
        // A silent ring stream is raised to 7/10 of its maximum. An audible one is set to its
        // current level again.
        if (savedVolume == 0) {
            // 7/10 of the maximum, multiplied first so a max below 10 (ring max is often 7) does not give 0.
            int someVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_RING) * 7 / 10;
            audioManager.setStreamVolume(AudioManager.STREAM_RING, someVolume, AudioManager.FLAG_PLAY_SOUND);
        } else {
            audioManager.setStreamVolume(AudioManager.STREAM_RING, savedVolume, AudioManager.FLAG_PLAY_SOUND);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (wakeLock != null) {
            wakeLock.release();
        }
        if (savedVolume != ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_RING)) {
            ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, savedVolume, AudioManager.FLAG_PLAY_SOUND);
        }
        if (((AudioManager) getSystemService(Context.AUDIO_SERVICE)).getRingerMode() != savedRingerMode) {
            ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).setRingerMode(savedRingerMode);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A START_STICKY restart delivers a null intent, so the restarted service only clears the
        // notification and stops.
        if (intent == null) {
            cancelNotification();
            stopSelf();
        } else if (intent.getAction().equals("action.START")) {
            // Stops a ringtone still playing from an earlier START before a new one is loaded.
            if (ringtone != null) {
                if (ringtone.isPlaying()) {
                    ringtone.stop();
                }
                ringtone = null;
            }
            if (handler != null) {
                handler.removeCallbacks(null);
                handler.removeCallbacksAndMessages(null);
                handler = null;
                handler = new Handler();
            }
            intervalSeconds = intent.getIntExtra("TIME", 0);
            repeatCount = intent.getIntExtra("REPEAT", 0);
            ringtoneUri = intent.getStringExtra("RINGTONE");
            Uri soundUri;
            // "default" picks the device's default notification sound. Any other value is parsed
            // as a URI.
            if(ringtoneUri.equals("default")) {
                soundUri = RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_NOTIFICATION);
            } else {
                soundUri = Uri.parse(ringtoneUri);
            }
            ringtone = RingtoneManager.getRingtone(getApplicationContext(), soundUri);
            message = intent.getStringExtra("MESSAGE");
            showNotification();
            // The first play happens now, and the repeater adds the rest.
            ringtone.play();
            final Runnable repeater = new Runnable() {
                int playCount = 0;
                @Override
                public void run() {
                    ringtone.play();
                    // Each run plays once. With REPEAT 2 and TIME 5 the sound plays at 0, 5 and 10
                    // seconds. The run at 10 seconds reaches playCount 2 and stops the service.
                    if(repeatCount != 0){
                        ++playCount;
                        if (playCount == repeatCount) {
                            handler.removeCallbacks(this);
                            cancelNotification();
                            stopSelf();
                        } else {
                            handler.postDelayed(this, intervalSeconds * 1000);
                        }
                    } else {
                        handler.postDelayed(this, intervalSeconds * 1000);
                    }
                }
            };
            handler.postDelayed(repeater, intervalSeconds * 1000);

        } else if (intent.getAction().equals("action.STOP")) {

            if (ringtone != null) {
                if (ringtone.isPlaying()) {
                    ringtone.stop();
                }
                ringtone = null;
            }
            if (handler != null) {
                handler.removeCallbacks(null);
                handler.removeCallbacksAndMessages(null);
                handler = null;
                handler = new Handler();
            }
            cancelNotification();
            stopSelf();
        } else if (intent.getAction().equals("action.CANCEL")) {
            // CANCEL removes only the notification; playback goes on.
            cancelNotification();
        }
        return Service.START_STICKY;
    }
}
