/*
 * Derives the status page URL from the stream URL and fetches it with a browser-like User-Agent.
 * parse reads the six numbers and the song title from the page body. A parsed result is returned
 * to onPostExecute. Every other path sets a failure code, reports it through onFailure (skipped
 * when the task is cancelled) and returns AudioResult.empty(). read caps the page at 8192 chars,
 * so parse only ever sees that prefix.
 */
package com.ixdelin.laguddydoresfullalbum;

import android.text.Html;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a live stream's status from the 7.html page of its server. On failure the listener's
 * onFailure gets the stream URL and a code, on the worker thread, and the task delivers
 * AudioResult.empty().
 */
final class ShoutcastInfoTask extends TrackInfoTask<String> {

    /**
     * onFailure codes: -1 the answer is not a 7.html status line; -3 the URL has no status page
     * (not http/https, malformed, or HTTP 404); -2 network error or timeout; above 0 the HTTP
     * status of another error answer. -1 and -3 will not change on a retry.
     */
    interface AudioListener extends TrackInfoListener {
        void onFailure(String url, int code);
    }

    /**
     * The match is non-greedy, ignores case and lets . cross line breaks, so a body split over
     * lines is still captured whole.
     */
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    ShoutcastInfoTask(AudioListener listener) {
        super(listener);
    }

    @Override
    protected AudioResult doInBackground(String... urls) {
        String url = urls[0];
        int code;
        HttpURLConnection connection = null;
        try {
            // A malformed URL throws here and is reported as -3.
            URL stream = new URL(url);
            String protocol = stream.getProtocol();
            if (!"http".equals(protocol) && !"https".equals(protocol)) {
                code = -3;
            } else {
                connection = (HttpURLConnection) new URL(protocol, stream.getHost(), stream.getPort(), "/7.html")
                        .openConnection();
                // Each timeout is 10 s; when one expires it throws an IOException, which is
                // reported as -2.
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                // A Shoutcast 1.x server sends the page only to a browser; others get the audio.
                connection.setRequestProperty("User-Agent", "Mozilla/5.0 (compatible)");
                int status = connection.getResponseCode();
                if (status == HttpURLConnection.HTTP_OK) {
                    AudioResult result = parse(read(connection));
                    if (result != null) {
                        return result;
                    }
                    // A 200 answer whose body does not parse means the server has no 7.html status
                    // line.
                    code = -1;
                } else {
                    code = (status == HttpURLConnection.HTTP_NOT_FOUND) ? -3 : status;
                }
            }
        } catch (MalformedURLException e) {
            code = -3;
        } catch (IOException e) {
            code = -2;
        } finally {
            // Disconnects on every path, including the early return of a parsed result.
            if (connection != null) {
                connection.disconnect();
            }
        }
        // A cancelled task reports no failure, which matches onPostExecute being skipped after a
        // cancel.
        if (!isCancelled()) {
            ((AudioListener) listener).onFailure(url, code);
        }
        return AudioResult.empty();
    }

    /** At most 8192 chars; ISO-8859-1 keeps every byte. */
    private static String read(HttpURLConnection connection) throws IOException {
        // ISO-8859-1 maps each byte to exactly one char, so no input can make the decoder fail.
        Reader reader = new InputStreamReader(connection.getInputStream(), "ISO-8859-1");
        try {
            char[] buffer = new char[8192];
            int length = 0;
            int count;
            // Stops when the buffer is full or the stream ends. A longer page is cut at 8192
            // chars; if that cut drops "</body>", parse returns null and the task reports -1.
            while ((length < buffer.length) && ((count = reader.read(buffer, length, buffer.length - length)) != -1)) {
                length += count;
            }
            return new String(buffer, 0, length);
        } finally {
            reader.close();
        }
    }

    /**
     * The body of a 7.html page: CURRENTLISTENERS, STREAMSTATUS, PEAKLISTENERS, MAXLISTENERS,
     * UNIQUELISTENERS, BITRATE, SONGTITLE. The title may hold commas. Null when the page is not
     * such a line.
     */
    static AudioResult parse(String page) {
        Matcher body = BODY.matcher(page);
        if (!body.find()) {
            return null;
        }
        // The split limit of 7 leaves every comma after the sixth in the title.
        // "12,1,40,100,9,128,Song, Part 2" gives the title "Song, Part 2".
        String[] fields = body.group(1).trim().split(",", 7);
        // Fewer fields, such as "1,1,5", mean this is not a status line.
        if (fields.length < 7) {
            return null;
        }
        int[] values = new int[6];
        try {
            // The six leading fields must be integers, with spaces around them allowed; one
            // non-number such as "n/a" makes the whole page null.
            for (int i = 0; i < 6; i++) {
                values[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        // Html.fromHtml decodes entities and drops tags in the title, so "A &amp; B" becomes "A &
        // B".
        return new AudioResult(values[0], values[1], values[2], values[3], values[4], values[5],
                Html.fromHtml(fields[6]).toString().trim());
    }
}
