/*
 * Marks one key as downloaded in a named cache file and replies with a local broadcast. It handles
 * only SET_DOWNLOADED, which carries AUDIO_CACHE_FILENAME, KEY and PATH. It edits the map
 * AudioCacheService registered under that name, or else the one AudioCacheLoader reads from the
 * file, or else an empty map. It records the key's file name, its cached flag and its DOWNLOADED
 * state, saves through AudioCacheSaver.write, and answers SAVED or ERROR.
 */
package com.ixdelin.laguddydoresfullalbum;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.ixdelin.laguddydoresfullalbum.CacheItem.CacheItemState;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one and broadcasts SAVED or
 * ERROR with all the request's extras.
 */
public class AudioCacheUpdater extends IntentService {

    private static final int NOTIFICATION_ID = 0x5a7f;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so every start must enter the foreground.
        startForeground(NOTIFICATION_ID, AudioCacheSaver.buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.ixdelin.laguddydoresfullalbum.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            // Any other action ends here with no reply broadcast at all.
            return;
        }
        String filename = intent.getStringExtra("com.ixdelin.laguddydoresfullalbum.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.ixdelin.laguddydoresfullalbum.extra.KEY");
        String path = intent.getStringExtra("com.ixdelin.laguddydoresfullalbum.extra.PATH");
        boolean saved = false;
        try {
            // The registered map, or the one in the file, or a new one when there is no file.
            AudioCacheMap map = AudioCacheService.getRegisteredMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheLoader.read(this, filename);
                } catch (FileNotFoundException e) {
                    // Only a missing file starts an empty map; any other read IOException reaches
                    // the outer catch and gives ERROR.
                    map = new AudioCacheMap(null);
                }
            }
            // Only the last path segment is stored, e.g. "/data/x/track.mp3" becomes "track.mp3".
            // A null PATH throws here and is caught, which gives ERROR.
            map.setFileName(key, new File(path).getName());
            map.setCached(key, true);
            map.setState(key, CacheItemState.DOWNLOADED);
            // A registered map has already been changed in place above, so its holder sees the new
            // entry even when this write fails.
            saved = AudioCacheSaver.write(this, filename, map);
        } catch (IOException | RuntimeException e) {
            // saved stays false, so ERROR is sent
        }
        Intent reply = new Intent(saved ? "com.ixdelin.laguddydoresfullalbum.AudioCacheUpdater.broadcast.SAVED"
                : "com.ixdelin.laguddydoresfullalbum.AudioCacheUpdater.broadcast.ERROR");
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Every request extra is copied back, KEY and PATH included, so a receiver can tell which
        // download the reply answers.
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
