/*
 * Runs as an IntentService that downloads the FROM_URI of each queued request over HTTP into a
 * .part file beside TO_PATH and reports through local broadcasts. onStartCommand runs on the main
 * thread: it records download intents in requests and turns cancel intents into per-URI cancel
 * times. The worker thread reads those times in isCancelled, both before it starts a request and
 * between reads. onHandleIntent takes intents one at a time on the worker thread and drops any
 * intent with an action. It then picks CANCELLED, DOWNLOADED or a real download, and it removes
 * the request from the list only after sending its result.
 */
package com.ixdelin.laguddydoresfullalbum;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one file at a time, in request order, into TO_PATH + ".part", renamed to TO_PATH once
 * complete. Each request ends in exactly one DOWNLOADED, CANCELLED or ERROR broadcast, which
 * carries all the request's extras.
 */
public class FileDownloader extends IntentService {

    // The requests queued or running, and per URI the time of its latest cancel.
    private final List<Intent> requests = new ArrayList<>();
    /**
     * This is a ConcurrentHashMap because the main thread writes cancel times while the worker
     * thread reads them. Entries are never removed, so a later request for a cancelled URI must
     * carry a newer TIMESTAMP to run.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel is handled here, so it reaches the running download and the queued ones.
        if ("com.ixdelin.laguddydoresfullalbum.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // Cancel intents never enter requests, so only download intents are matched here and
            // removed later.
            cancel(intent);
        } else {
            synchronized (requests) {
                requests.add(intent);
            }
        }
        // The cancel is still queued, so start ids stay balanced. onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    private void cancel(Intent intent) {
        String fromUri = intent.getStringExtra("com.ixdelin.laguddydoresfullalbum.extra.FROM_URI");
        // A cancel without its own TIMESTAMP uses the current time. It then covers every request
        // stamped up to now, and also any request sent without a TIMESTAMP, which isCancelled
        // reads as 0.
        long timestamp = intent.getLongExtra("com.ixdelin.laguddydoresfullalbum.extra.TIMESTAMP", System.currentTimeMillis());
        if (fromUri == null) {
            return;
        }
        Long previous = cancelTimes.get(fromUri);
        // Only a later cancel time is kept, so an older cancel that arrives late cannot narrow a
        // newer one.
        if (previous == null || previous < timestamp) {
            cancelTimes.put(fromUri, timestamp);
        }
        boolean matched = false;
        synchronized (requests) {
            for (Intent request : requests) {
                // A match is a request for the same URI that this or an earlier cancel covers.
                // Such a request answers with its own CANCELLED when it is handled or at its next
                // read, so no reply is sent for it here.
                matched |= fromUri.equals(request.getStringExtra("com.ixdelin.laguddydoresfullalbum.extra.FROM_URI")) && isCancelled(request);
            }
        }
        // A cancel for nothing queued or running is answered at once, with the URI only.
        if (!matched) {
            Intent cancelled = new Intent("com.ixdelin.laguddydoresfullalbum.FileDownloader.broadcast.CANCELLED");
            cancelled.addCategory(Intent.CATEGORY_DEFAULT);
            cancelled.putExtra("com.ixdelin.laguddydoresfullalbum.extra.FROM_URI", fromUri);
            LocalBroadcastManager.getInstance(this).sendBroadcast(cancelled);
        }
    }

    private boolean isCancelled(Intent request) {
        Long cancelTime = cancelTimes.get(request.getStringExtra("com.ixdelin.laguddydoresfullalbum.extra.FROM_URI"));
        // Example: a cancel at time 1000 covers requests stamped 900 or 1000, but a request
        // stamped 1100 still downloads.
        return cancelTime != null && request.getLongExtra("com.ixdelin.laguddydoresfullalbum.extra.TIMESTAMP", 0) <= cancelTime;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel intents reach this method too, through super.onStartCommand. Any intent with an
        // action is dropped without a broadcast, so download requests must carry no action.
        if (intent.getAction() != null) {
            return;
        }
        String toPath = intent.getStringExtra("com.ixdelin.laguddydoresfullalbum.extra.TO_PATH");
        Intent result;
        try {
            // This check comes first, so a request cancelled while queued never touches the
            // network or the file.
            if (isCancelled(intent)) {
                result = reply(intent, "CANCELLED");
            } else if (!intent.getBooleanExtra("com.ixdelin.laguddydoresfullalbum.extra.OVERWRITE", false) && new File(toPath).exists()) {
                result = reply(intent, "DOWNLOADED");
            } else {
                result = download(intent, toPath);
            }
        } catch (IOException | RuntimeException e) {
            result = reply(intent, "ERROR");
            result.putExtra("com.ixdelin.laguddydoresfullalbum.extra.ERROR_MESSAGE", e.toString());
        }
        if (toPath != null) {
            // This runs after every outcome. After a successful rename the .part file is already
            // gone; after a cancel or an error this deletes the partial data.
            new File(toPath + ".part").delete();
        }
        // The result goes out before the request leaves the list; otherwise a cancel in between
        // would be answered with a second result, a CANCELLED that ACS counts as well.
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
        synchronized (requests) {
            requests.remove(intent);
        }
    }

    private Intent download(Intent request, String toPath) throws IOException {
        String fromUri = request.getStringExtra("com.ixdelin.laguddydoresfullalbum.extra.FROM_URI");
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        // Connecting waits up to 15 s and each read up to 30 s. A stalled read ends in a
        // SocketTimeoutException, which is reported as ERROR.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        String accept = request.getStringExtra("com.ixdelin.laguddydoresfullalbum.extra.ACCEPT_HEADER");
        if (accept != null) {
            connection.setRequestProperty("Accept", accept);
        }
        try {
            // Only status 200 is accepted; any other status becomes an ERROR whose message holds
            // the code and the URI.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + ": " + fromUri);
            }
            String type = connection.getContentType();
            List<String> refused = request.getStringArrayListExtra("com.ixdelin.laguddydoresfullalbum.extra.UNACCEPTABLE_MIME_TYPES");
            // The media type is compared without its parameters and in lower case. Example:
            // "Audio/MPEG; charset=x" is checked as "audio/mpeg", so the refused list must hold
            // lower-case types.
            if (type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                throw new IOException("Refused content type " + type + ": " + fromUri);
            }
            // DOWNLOADING is sent once the response is accepted and before any bytes are read. It
            // is not one of the final results.
            LocalBroadcastManager.getInstance(this).sendBroadcast(reply(request, "DOWNLOADING"));

            // This is -1 when the server sends no length, and the progress extras then report 0
            // total bytes.
            long total = connection.getContentLength();
            long received = 0;
            // Starting at 0 means the first chunk normally sends a progress update at once,
            // because the elapsed time since boot is already past 500 ms.
            long lastProgress = 0;
            File part = new File(toPath + ".part");
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    // The flag is checked after each read of up to 8192 bytes, so a cancel stops
                    // the download within one buffer. The finally blocks still close the streams
                    // and the connection, and onHandleIntent deletes the .part file.
                    if (isCancelled(request)) {
                        return reply(request, "CANCELLED");
                    }
                    out.write(buffer, 0, n);
                    received += n;
                    // At most one progress update every 500 ms; faster ones would be dropped.
                    if (SystemClock.elapsedRealtime() - lastProgress >= 500) {
                        lastProgress = SystemClock.elapsedRealtime();
                        Intent progress = reply(request, "PROGRESS");
                        progress.putExtra("com.ixdelin.laguddydoresfullalbum.extra.PROGRESS_BYTES", received);
                        progress.putExtra("com.ixdelin.laguddydoresfullalbum.extra.TOTAL_BYTES", Math.max(total, 0));
                        LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // TO_PATH is only ever created by this rename and never written directly, and a failed
            // rename is reported as ERROR.
            if (!part.renameTo(new File(toPath))) {
                throw new IOException("Unable to write " + toPath);
            }
            return reply(request, "DOWNLOADED");
        } finally {
            connection.disconnect();
        }
    }

    private static Intent reply(Intent request, String name) {
        Intent intent = new Intent("com.ixdelin.laguddydoresfullalbum.FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Every broadcast carries all the request extras, so receivers can match it by FROM_URI,
        // by TO_PATH or by their own extras.
        intent.putExtras(request);
        return intent;
    }
}
