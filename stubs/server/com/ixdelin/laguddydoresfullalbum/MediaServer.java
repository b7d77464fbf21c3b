// A stand-in, not part of the app: a small media server on this machine for the remote, live and
// podcast entries of the track arrays (http://localhost:8765). It runs beside the app and
// compiles with the tests. Start it from the project root (it serves stubs/server/media) with
// main() (the port is the optional first argument) or from a test with start(port) and stop().
package com.ixdelin.laguddydoresfullalbum;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class MediaServer {

    /** The files served under /audio/; episode*.ogg are the feed's items, track3.ogg the live loop. */
    static final File MEDIA = new File("stubs/server/media");
    private static final String LOOP = "track3.ogg";
    /** The live loop sends CHUNK bytes every PACE_MS ms, so CHUNK * 8 / PACE_MS is its kbit/s. */
    private static final int CHUNK = 2000;
    private static final int PACE_MS = 250;

    private static HttpServer server;
    private static volatile boolean running;
    private static final AtomicInteger listeners = new AtomicInteger();
    private static final AtomicInteger peakListeners = new AtomicInteger();
    private static final Set<String> uniqueListeners = ConcurrentHashMap.newKeySet();

    private MediaServer() {
    }

    public static void main(String[] args) throws IOException {
        int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("Media server on http://localhost:" + port + "/ (feed.xml, live, 7.html, audio/)");
    }

    /** Starts the server on the loopback address (port 0 picks a free one) and returns the port. */
    public static synchronized int start(int port) throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "media-server");
                t.setDaemon(true);
                return t;
            }));
            server.createContext("/audio/", MediaServer::audio);
            server.createContext("/feed.xml", MediaServer::feed);
            server.createContext("/live", MediaServer::live);
            server.createContext("/7.html", MediaServer::status);
            running = true;
            server.start();
        }
        return server.getAddress().getPort();
    }

    public static synchronized void stop() {
        if (server != null) {
            running = false;
            server.stop(0);
            server = null;
        }
    }

    private static void audio(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/audio/".length());
        File file = new File(MEDIA, name);
        if (name.contains("/") || !file.isFile()) {
            send(exchange, 404, "text/plain", "Not found");
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
        exchange.sendResponseHeaders(200, file.length());
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(file.toPath(), out);
        }
    }

    /** RSS 2.0 with one item per episode file, newest first. */
    private static void feed(HttpExchange exchange) throws IOException {
        String base = "http://localhost:" + server.getAddress().getPort();
        SimpleDateFormat rfc822 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        rfc822.setTimeZone(TimeZone.getTimeZone("GMT"));
        StringBuilder rss = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\">\n"
                + "<channel>\n<title>Test podcast</title>\n<link>" + base + "/</link>\n"
                + "<description>Episodes of the media server</description>\n"
                + "<itunes:author>The media server</itunes:author>\n<category>Music</category>\n");
        File[] files = MEDIA.listFiles((dir, name) -> name.startsWith("episode") && name.endsWith(".ogg"));
        Arrays.sort(files);
        for (int i = files.length - 1; i >= 0; i--) {
            String name = files[i].getName();
            String title = "Episode " + name.replaceAll("\\D", "");
            rss.append("<item>\n<title>").append(title).append("</title>\n")
                    .append("<description>").append(title).append(" of the test podcast</description>\n")
                    .append("<pubDate>").append(rfc822.format(new Date(files[i].lastModified())))
                    .append("</pubDate>\n")
                    .append("<enclosure url=\"").append(base).append("/audio/").append(name)
                    .append("\" length=\"").append(files[i].length()).append("\" type=\"audio/ogg\"/>\n")
                    .append("</item>\n");
        }
        send(exchange, 200, "application/rss+xml", rss.append("</channel>\n</rss>\n").toString());
    }

    /** An endless stream: LOOP over and over, paced a little faster than it plays. */
    private static void live(HttpExchange exchange) throws IOException {
        byte[] tone = Files.readAllBytes(new File(MEDIA, LOOP).toPath());
        uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        peakListeners.accumulateAndGet(listeners.incrementAndGet(), Math::max);
        exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
        exchange.getResponseHeaders().set("icy-name", "Live stream");
        // Only icy-name is sent and an Icy-MetaData request header is ignored, so unlike a
        // Shoutcast server, no icy-metaint header is returned and no title blocks are interleaved
        // into the audio.
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            while (running) {
                for (int i = 0; i < tone.length && running; i += CHUNK) {
                    out.write(tone, i, Math.min(CHUNK, tone.length - i));
                    out.flush();
                    Thread.sleep(PACE_MS);
                }
            }
        } catch (IOException | InterruptedException e) {
            // the listener left or the server stopped
        } finally {
            listeners.decrementAndGet();
        }
    }

    /**
     * The Shoutcast status line of /live: CURRENTLISTENERS, STREAMSTATUS, PEAKLISTENERS,
     * MAXLISTENERS, UNIQUELISTENERS, BITRATE, SONGTITLE (the looped file's name).
     */
    private static void status(HttpExchange exchange) throws IOException {
        // MAXLISTENERS is always 32 here and live never turns a listener away, unlike a Shoutcast
        // server, which reports its configured limit and refuses listeners past it; BITRATE comes
        // from the pacing, 2000 * 8 / 250 = 64, not from the stream, and SONGTITLE is the looped
        // file's name without its extension.
        send(exchange, 200, "text/html", "<html><body>" + listeners.get() + "," + (running ? 1 : 0) + ","
                + peakListeners.get() + ",32," + uniqueListeners.size() + "," + CHUNK * 8 / PACE_MS + ","
                + LOOP.substring(0, LOOP.lastIndexOf('.')) + "</body></html>");
    }

    private static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
