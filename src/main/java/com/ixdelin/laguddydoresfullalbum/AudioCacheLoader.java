/*
 * Loads a saved AudioCacheMap from app-private storage on the IntentService worker thread and
 * reports the outcome by local broadcast. onHandleIntent takes the FILENAME extra, read opens that
 * file through AtomicFile and parses it with AudioCacheMap.read, and the map reaches
 * AudioCacheService.registerMap only when parsing succeeds.
 */
package com.ixdelin.laguddydoresfullalbum;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.AtomicFile;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache-map file and registers the map under its file name before it broadcasts LOADED,
 * FILE_NOT_FOUND or ERROR, each with FILENAME and the echoed MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.ixdelin.laguddydoresfullalbum.extra.FILENAME");
        String result;
        try {
            AudioCacheService.registerMap(filename, read(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | RuntimeException e) {
            result = "ERROR";
        }
        // The action ends in the result word; for example, a missing file gives an action ending
        // in broadcast.FILE_NOT_FOUND. MERGE_AND_DELETE defaults to false when the request lacks
        // it.
        Intent reply = new Intent("com.ixdelin.laguddydoresfullalbum.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.ixdelin.laguddydoresfullalbum.extra.FILENAME", filename);
        reply.putExtra("com.ixdelin.laguddydoresfullalbum.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.ixdelin.laguddydoresfullalbum.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /** Reads a cache-map file; a missing file is a FileNotFoundException. */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        InputStream in = new AtomicFile(context.getFileStreamPath(filename)).openRead();
        try {
            return AudioCacheMap.read(in);
        } finally {
            // The stream is closed whether parsing returns or throws.
            in.close();
        }
    }
}
