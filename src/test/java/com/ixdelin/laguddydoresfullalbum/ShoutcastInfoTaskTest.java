/*
 * Tests ShoutcastInfoTask through its static parse and through doInBackground against a local
 * HttpServer on a free port. The server has a single /7.html context; since the lookups name /live
 * and still succeed, the task must request that page. Before each lookup, serve sets the shared
 * status and page that the handler replies with. The listener keeps the URL and code of the last
 * failure. lookUp resets the code to 0, so 0 after a call means no failure was reported.
 */
package com.ixdelin.laguddydoresfullalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.net.ServerSocket;

/** The 7.html status page of a live stream: parsing and the failure codes the screens act on. */
@RunWith(RobolectricTestRunner.class)
public class ShoutcastInfoTaskTest {

    private static HttpServer server;
    /**
     * Static because the server's handler reads them on its own thread; serve sets both before
     * each request.
     */
    private static String page;
    private static int status;

    private String failedUrl;
    private int failure;

    @BeforeClass
    public static void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/7.html", exchange -> {
            // like a Shoutcast 1.x server: the page only for a browser, audio for everyone else
            boolean browser = String.valueOf(exchange.getRequestHeaders().getFirst("User-Agent")).startsWith("Mozilla/");
            byte[] body = (browser ? page : "ICY 200 OK").getBytes("ISO-8859-1");
            // The body length is sent as the content length, so the client reads exactly this
            // page.
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    private AudioResult lookUp(String url) {
        failure = 0;
        // doInBackground is called directly, so the lookup and its listener calls finish on the
        // test thread before lookUp returns.
        return new ShoutcastInfoTask(new ShoutcastInfoTask.AudioListener() {
            @Override
            public void onTrackInfo(AudioResult result) {
            }

            @Override
            public void onFailure(String url, int code) {
                failedUrl = url;
                failure = code;
            }
        }).doInBackground(url);
    }

    private AudioResult serve(int code, String body) {
        status = code;
        page = body;
        // The port comes from the server, which was bound to port 0 and so got a free one.
        return lookUp("http://localhost:" + server.getAddress().getPort() + "/live");
    }

    @Test
    public void parsesTheSevenFieldsAndKeepsCommasInTheTitle() {
        // Seven comma-separated fields inside the body; everything after the sixth comma is the
        // title, so its commas stay and the spaces around it are trimmed.
        AudioResult r = ShoutcastInfoTask.parse("<HTML><BODY class=x> 12,1,40,100,9,128,Artist - Song, Part 2 </body></html>");
        assertEquals(12, r.currentListeners);
        assertEquals(1, r.online);
        assertEquals(40, r.peakListeners);
        assertEquals(100, r.maxListeners);
        assertEquals(9, r.uniqueListeners);
        assertEquals(128, r.bitrate);
        assertEquals("Artist - Song, Part 2", r.getSongTitle());
        // HTML entities in the title are decoded.
        assertEquals("Tom & Jerry", ShoutcastInfoTask.parse("<body>0,0,0,0,0,0,Tom &amp; Jerry</body>").getSongTitle());
        assertNull(ShoutcastInfoTask.parse("ICY 200 OK"));
        // A non-numeric field, or only six fields, yields null instead of a result.
        assertNull(ShoutcastInfoTask.parse("<body>1,1,x,1,1,128,Song</body>"));
        assertNull(ShoutcastInfoTask.parse("<body>1,1,1,1,1,128</body>"));
    }

    @Test
    public void readsTheStatusPageOfTheStreamsServer() {
        AudioResult r = serve(200, "<html><body>3,1,5,50,4,96,Live Song</body></html>");
        assertEquals(0, failure);
        assertEquals(3, r.currentListeners);
        assertEquals("Live Song", r.getSongTitle());
    }

    @Test
    public void failuresReportTheStreamUrlAndACodeThenGiveTheEmptyResult() throws Exception {
        // A page that does not parse reports -1, and the result is the one shared empty instance.
        assertSame(AudioResult.empty(), serve(200, "<body>It works!</body>"));
        assertEquals(-1, failure);
        assertEquals("http://localhost:" + server.getAddress().getPort() + "/live", failedUrl);
        // A 404 reports -3, while 503 reports the status code itself.
        assertSame(AudioResult.empty(), serve(404, "none"));
        assertEquals(-3, failure);
        assertSame(AudioResult.empty(), serve(503, "busy"));
        assertEquals(503, failure);
        // A scheme other than HTTP and a malformed URL both report -3.
        assertSame(AudioResult.empty(), lookUp("rtsp://localhost/live"));
        assertEquals(-3, failure);
        assertSame(AudioResult.empty(), lookUp("not a url"));
        assertEquals(-3, failure);
        int closedPort;
        // try-with-resources closes the socket, so the port was free a moment ago and now refuses
        // connections, which reports -2.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        assertSame(AudioResult.empty(), lookUp("http://localhost:" + closedPort + "/live"));
        assertEquals(-2, failure);
    }
}
