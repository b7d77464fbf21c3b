/*
 * Holds per-URI cache records (file name, cached flag, state, progress) and saves them in a
 * versioned binary format. Records are replaced by new CacheItem values rather than edited in
 * place. Every setter copies the current record, changes one field, stores it only if something
 * differs, and then notifies statusListener. mergeFrom snapshots the other map under that map's
 * lock before taking its own, so the two locks are never held together. read parses what write
 * produced.
 */
package com.ixdelin.laguddydoresfullalbum;

import android.net.Uri;

import com.ixdelin.laguddydoresfullalbum.CacheItem.CacheItemState;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache records, keyed by track URI. It is used from the main thread and from worker threads,
 * so every record access holds the map's lock, each setter is one locked read-modify-write, and
 * listeners are called after the lock is released.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onEntryDeleted(String key, String path, boolean deleted);
    }

    /** Shared placeholder, which AudioCacheService replaces before it takes records. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /** Absolute cache directory, set by AudioCacheService.onCreate. */
    static volatile String directory;

    /**
     * fireChanged reads this once into a local, so a listener swapped concurrently is either
     * called or skipped, never found null after the check.
     */
    volatile CacheStatusListener statusListener;
    volatile DeleteListener deleteListener;

    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(DeleteListener l) {
        deleteListener = l;
    }

    public synchronized boolean containsItem(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // A missing key yields CacheItem.empty() instead of null, so isCached, getState and
        // getPath read fields directly; only containsItem tells absence apart.
        return item != null ? item : CacheItem.empty();
    }

    public boolean isCached(String key) {
        return getItem(key).cached;
    }

    public CacheItemState getState(String key) {
        return getItem(key).state;
    }

    /** The downloaded file's path, or "" when no file name is stored, which never exists. */
    public String getPath(String key) {
        String fileName = getItem(key).fileName;
        return fileName.length() > 0 ? new File(getDirectory(), fileName).getPath() : "";
    }

    public String getDirectory() {
        return directory;
    }

    /**
     * The hex SHA-1 of the URI plus the extension of its last path segment, so a repeated download
     * of the same URI lands on the same file.
     */
    public String createFileName(String uri) {
        StringBuilder name = new StringBuilder();
        try {
            // Each of the 20 digest bytes becomes two lowercase hex digits, giving a 40-character
            // base name; masking with 0xff formats each byte as its unsigned value.
            for (byte b : MessageDigest.getInstance("SHA-1").digest(uri.getBytes(StandardCharsets.UTF_8))) {
                name.append(String.format("%02x", b & 0xff));
            }
        } catch (NoSuchAlgorithmException e) {
            // SHA-1 is an algorithm every Java platform must provide, so its absence is treated as
            // unrecoverable.
            throw new IllegalStateException(e);
        }
        String segment = Uri.parse(uri).getLastPathSegment();
        if (segment != null && segment.lastIndexOf('.') >= 0) {
            String extension = segment.substring(segment.lastIndexOf('.'));
            // Only an extension of one to five letters or digits is kept; for example, song.mp3
            // adds .mp3, while file.tar-gz, or a segment with no dot, adds nothing.
            if (extension.matches("\\.[A-Za-z0-9]{1,5}")) {
                name.append(extension);
            }
        }
        return name.toString();
    }

    public void setState(String key, CacheItemState state) {
        CacheItem changed;
        // getItem takes this same lock again, which works because Java monitors are reentrant.
        synchronized (this) {
            CacheItem old = getItem(key);
            // store returns null when the new record equals the old one, so fireChanged sends no
            // event for an unchanged value; an absent key gains a record only if the value differs
            // from the empty default.
            changed = store(key, old, new CacheItem(old.fileName, old.cached, state, old.progress));
        }
        fireChanged(key, changed);
    }

    public void setCached(String key, boolean cached) {
        CacheItem changed;
        synchronized (this) {
            CacheItem old = getItem(key);
            changed = store(key, old, new CacheItem(old.fileName, cached, old.state, old.progress));
        }
        fireChanged(key, changed);
    }

    public void setProgress(String key, int progress) {
        CacheItem changed;
        synchronized (this) {
            CacheItem old = getItem(key);
            changed = store(key, old, new CacheItem(old.fileName, old.cached, old.state, progress));
        }
        fireChanged(key, changed);
    }

    public void setFileName(String key, String fileName) {
        CacheItem changed;
        synchronized (this) {
            CacheItem old = getItem(key);
            changed = store(key, old, new CacheItem(fileName, old.cached, old.state, old.progress));
        }
        fireChanged(key, changed);
    }

    /**
     * Copies the other map's records in; the other record wins, except that a record there without
     * a file name takes only its state, keeping this map's file name, flag and progress.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> copy;
        synchronized (other) {
            // Copying under other's lock and releasing it before taking this one means two maps
            // merging into each other at once cannot deadlock.
            copy = new HashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : copy.entrySet()) {
                CacheItem mine = items.get(entry.getKey());
                CacheItem theirs = entry.getValue();
                // For example, mine holds x.mp3, cached, progress 100, and theirs has no file name
                // and state QUEUED; the stored record keeps x.mp3, cached and 100, with state
                // QUEUED.
                if (mine != null && theirs.fileName.length() == 0 && mine.fileName.length() > 0) {
                    theirs = new CacheItem(mine.fileName, mine.cached, theirs.state, mine.progress);
                }
                // Merging fires no status events and leaves keys found only in this map untouched.
                items.put(entry.getKey(), theirs);
            }
        }
    }

    /** The cache-map file format, version 1. The stream is flushed, not closed. */
    synchronized void write(OutputStream out) throws IOException {
        DataOutputStream data = new DataOutputStream(new BufferedOutputStream(out));
        // Layout: an int version, an int count, then for each entry the key, the file name and the
        // state name as modified UTF-8, a boolean and an int progress. read must consume the
        // fields in this same order.
        data.writeInt(1);
        data.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            data.writeUTF(entry.getKey());
            data.writeUTF(item.fileName);
            data.writeUTF(item.state.name());
            data.writeBoolean(item.cached);
            data.writeInt(item.progress);
        }
        // Without this flush, bytes still held by the BufferedOutputStream would never reach out,
        // because the wrapper is not closed.
        data.flush();
    }

    /**
     * Reads what write wrote. An unknown state reads as NONE, and DOWNLOADING as QUEUED, since no
     * download outlives its process. An unknown version or a short file is an IOException.
     */
    static AudioCacheMap read(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(new BufferedInputStream(in));
        int version = data.readInt();
        if (version != 1) {
            throw new IOException("Unknown cache map version " + version);
        }
        // The loaded map starts with no delete or status listener.
        AudioCacheMap map = new AudioCacheMap(null);
        // A count of zero or less reads no entries and yields an empty map.
        for (int count = data.readInt(); count > 0; count--) {
            String key = data.readUTF();
            String fileName = data.readUTF();
            String stateName = data.readUTF();
            CacheItemState state = CacheItemState.NONE;
            // Matching by name instead of valueOf leaves NONE for an unknown name rather than
            // throwing.
            for (CacheItemState s : CacheItemState.values()) {
                if (s.name().equals(stateName)) {
                    state = s;
                }
            }
            if (state == CacheItemState.DOWNLOADING) {
                state = CacheItemState.QUEUED;
            }
            // Arguments are evaluated left to right, so readBoolean runs before readInt, matching
            // the order write used.
            map.items.put(key, new CacheItem(fileName, data.readBoolean(), state, data.readInt()));
        }
        return map;
    }

    /** Stores item when it differs from old; returns it, or null when nothing changed. */
    private CacheItem store(String key, CacheItem old, CacheItem item) {
        // All four fields are compared, and fileName uses equals, so a different String with the
        // same text counts as unchanged.
        if (old.fileName.equals(item.fileName) && old.cached == item.cached
                && old.state == item.state && old.progress == item.progress) {
            return null;
        }
        items.put(key, item);
        return item;
    }

    private void fireChanged(String key, CacheItem changed) {
        CacheStatusListener l = statusListener;
        if (changed != null && l != null) {
            // Only the state is passed on, so a change to progress alone still fires but reports
            // the same state as before.
            l.onStatusChanged(key, changed.state);
        }
    }
}
