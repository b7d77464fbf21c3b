/*
 * Runs as an IntentService: each intent is handled on a worker thread, one at a time.
 * onHandleIntent reads the track, asset folder and sound type from extras, then calls setSound.
 * setSound picks the public folder, copies the bytes from openSource into a file named after the
 * track, inserts a media store row with the type's flag set, and passes the new content uri to
 * RingtoneManager. Every outcome ends in one local broadcast, so a listening screen always hears
 * back.
 */
package com.ixdelin.laguddydoresfullalbum;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track into the public ringtone, notification or alarm folder, enters it in the media
 * store and makes it the default sound of its type. It broadcasts RINGTONE_SET, or ERROR.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.ixdelin.laguddydoresfullalbum.SetRingtoneService.AUDIO_ITEM");
        String audioFolder = intent.getStringExtra("com.ixdelin.laguddydoresfullalbum.SetRingtoneService.AUDIO_FOLDER");
        // The type defaults to TYPE_RINGTONE when the extra is absent.
        int type = intent.getIntExtra("com.ixdelin.laguddydoresfullalbum.SetRingtoneService.RINGTONE_TYPE",
                RingtoneManager.TYPE_RINGTONE);
        Intent reply;
        try {
            setSound(item, audioFolder, type);
            reply = new Intent("com.ixdelin.laguddydoresfullalbum.SetRingtoneService.RINGTONE_SET");
        } catch (IOException | RuntimeException e) {
            // RuntimeException covers a SecurityException from the media store or the settings.
            reply = new Intent("com.ixdelin.laguddydoresfullalbum.SetRingtoneService.ERROR");
        }
        // An intent's categories must all appear in a receiver's filter, so only filters listing
        // CATEGORY_DEFAULT match this reply.
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    private void setSound(AudioItem item, String audioFolder, int type) throws IOException {
        // Any type other than notification or alarm, for example TYPE_ALL, falls back to the
        // ringtones folder.
        String folder = (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS
                : (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        File directory = Environment.getExternalStoragePublicDirectory(folder);
        // Fails only when the folder is missing and cannot be created; an existing folder is used
        // as it is.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Cannot create " + directory);
        }
        // Every character outside letters, digits, space, underscore and hyphen becomes an
        // underscore, so "Track 1: Live!" becomes "Track 1_ Live_". Only an empty or all-space
        // title ends up empty and falls back to "audio".
        String name = item.title.replaceAll("[^A-Za-z0-9 _-]", "_").trim();
        String extension = getExtension(item.uri);
        // Two tracks with the same cleaned title and extension share one file; FileOutputStream
        // truncates it, so the later copy replaces the earlier.
        File file = new File(directory, (name.length() > 0 ? name : "audio") + "." + extension);

        // The nested finally blocks close the output before the input, and close both when a read
        // or write throws.
        InputStream in = openSource(item, audioFolder);
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }

        String path = file.getAbsolutePath();
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        // Only the flag of the chosen type is true, and IS_MUSIC is false.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        // getContentUriForPath picks the media store volume, internal or external, from the file
        // path.
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(path), values);
        if (uri == null) {
            throw new IOException("The media store did not take " + path);
        }
        // This writes the system default sound, so it needs the grant to change settings; a
        // refusal throws a SecurityException, which onHandleIntent turns into ERROR.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
    }

    /** An asset, or the remote track itself. */
    private InputStream openSource(AudioItem item, String audioFolder) throws IOException {
        // Asset paths are "folder/uri", or just the uri when the folder is null or empty.
        if (item.isAsset()) {
            return getAssets().open(((audioFolder != null) && (audioFolder.length() > 0))
                    ? audioFolder + "/" + item.uri : item.uri);
        }
        // Any other item is opened as a URL, so its uri must be an absolute URL that java.net.URL
        // can open.
        return new URL(item.uri).openStream();
    }

    /** The extension of the uri's last path segment; "mp3" when it has none. */
    private static String getExtension(String uri) {
        // Only the last path segment counts, so a query string is ignored. "…/episode2.ogg" gives
        // "ogg"; "track." (dot at the end) and "stream" (no dot) both give "mp3".
        String segment = Uri.parse(uri).getLastPathSegment();
        int dot = (segment != null) ? segment.lastIndexOf('.') : -1;
        return ((dot >= 0) && (dot < segment.length() - 1)) ? segment.substring(dot + 1) : "mp3";
    }
}
