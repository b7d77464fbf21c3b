/*
 * Saves an AudioCacheMap that AudioCacheService has registered under a file name to the app's
 * private files, then reports the result with a local broadcast. A start carries the FILENAME
 * extra. onHandleIntent looks up the map, writes it through write, and replies SAVED or ERROR with
 * the same filename. AudioCacheUpdater reuses write and buildNotification.
 */
package com.ixdelin.laguddydoresfullalbum;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.AtomicFile;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the map registered under FILENAME to that file and broadcasts SAVED or ERROR with
 * FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * A fixed id for this service's foreground notification; AudioCacheUpdater uses a different
     * one, so the two do not replace each other's notification.
     */
    private static final int NOTIFICATION_ID = 0x5a7e;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so every start must enter the foreground.
        startForeground(NOTIFICATION_ID, buildNotification(this));
        // IntentService queues the intent and handles queued intents one at a time on its worker
        // thread.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.ixdelin.laguddydoresfullalbum.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getRegisteredMap(filename);
        // A null filename or a name with no registered map gives false without calling write, so
        // the file on disk stays untouched and ERROR is sent.
        boolean saved = map != null && write(this, filename, map);
        Intent reply = new Intent(saved ? "com.ixdelin.laguddydoresfullalbum.AudioCacheSaver.broadcast.SAVED"
                : "com.ixdelin.laguddydoresfullalbum.AudioCacheSaver.broadcast.ERROR");
        // Receivers' filters must list CATEGORY_DEFAULT, because an intent's categories must all
        // appear in the filter for it to match.
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.ixdelin.laguddydoresfullalbum.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /** The notification of a cache file write, on the cache service's channel. */
    static Notification buildNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .build();
    }

    /** Writes a new copy and then replaces the file, so a failed write leaves the old one. */
    static boolean write(Context context, String filename, AudioCacheMap map) {
        // getFileStreamPath resolves the name inside the app's files directory, and it rejects a
        // name that contains a path separator.
        AtomicFile file = new AtomicFile(context.getFileStreamPath(filename));
        FileOutputStream out = null;
        try {
            out = file.startWrite();
            // An IOException here or in finishWrite goes to failWrite, which drops the new copy
            // and leaves the last complete file in place.
            map.write(out);
            file.finishWrite(out);
            return true;
        } catch (IOException e) {
            file.failWrite(out);
            return false;
        }
    }
}
