/*
 * Checks how Playlist moves between tracks and reads podcast feeds, with no services running. Each
 * playlist is built by PlaylistExpander from four parallel arrays: files, titles, descriptions and
 * types, one entry per index. The tests then move through it with moveToNext, moveToPrevious and
 * shuffle. An entry of type "podcast" names a feed file by URI; build reads that feed and puts one
 * remote item per enclosure where the entry stood.
 */
package com.ixdelin.laguddydoresfullalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

/** The rules the playlist jobs rest on: play order, feed parsing. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static Playlist threeTracks() {
        return new Playlist.PlaylistExpander("A/p", null).addTracks(new String[] {"a.ogg", "b.ogg", "c.ogg"},
                new String[] {"A", "B", "C"}, new String[] {"", "", ""}, new String[] {"asset", "asset", "asset"})
                .build();
    }

    private static String[] one(String value) {
        return new String[] {value};
    }

    @Test
    public void moveToNextFollowsTheRepeatModeOnCompletion() {
        Playlist p = threeTracks();
        // A fresh playlist has no current track yet, so the first completion lands on index 0.
        assertTrue(p.moveToNext(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, p.getCurrentIndex());
        p.setCurrentIndex(2);
        // Completing the last track in the default mode returns false and leaves the index at 2.
        assertFalse(p.moveToNext(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(p.moveToNext(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(p.moveToNext(Playlist.AdvanceReason.COMPLETED));
        // ALL_TRACKS wraps from the last index 2 back to 0.
        assertEquals(0, p.getCurrentIndex());
    }

    @Test
    public void manualMovesWrapBothWays() {
        Playlist p = threeTracks();
        p.setCurrentIndex(2);
        assertTrue(p.moveToNext(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.moveToPrevious());
        assertEquals(2, p.getCurrentIndex());
        // An empty playlist has nowhere to move, even manually.
        assertFalse(Playlist.createEmpty().moveToNext(Playlist.AdvanceReason.MANUAL));
    }

    @Test
    public void shuffleStartsAtTheCurrentTrackAndVisitsEachOnce() {
        // each of 30 tracks current in turn: an order that did not start at it would end early
        String[] files = new String[30];
        String[] blank = new String[30];
        String[] types = new String[30];
        for (int i = 0; i < 30; i++) {
            files[i] = i + ".ogg";
            blank[i] = "";
            types[i] = "asset";
        }
        Playlist p = new Playlist.PlaylistExpander("A/p", null).addTracks(files, blank, blank, types).build();
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        for (int current = 0; current < 30; current++) {
            p.setCurrentIndex(current);
            // The shuffled order must begin at the current index; otherwise moveToNext returns
            // false before all 30 are seen, and the size check fails.
            p.shuffle();
            Set<Integer> seen = new HashSet<>();
            do {
                // add returns false on a repeat, so a track visited twice fails here.
                assertTrue(seen.add(p.getCurrentIndex()));
            } while (p.moveToNext(Playlist.AdvanceReason.COMPLETED));
            assertEquals(30, seen.size());
        }
    }

    @Test
    public void aFeedGivesOneRemoteItemPerEnclosure() throws Exception {
        File feed = tmp.newFile("feed.xml");
        Files.write(feed.toPath(), ("<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\">"
                + "<channel><title>Show</title><itunes:author>Host</itunes:author>"
                + "<image><url>http://x/cover.jpg</url><title>Cover</title></image>"
                + "<item><title>Ep 2</title><description><![CDATA[<b>Two</b>]]></description>"
                + "<pubDate>Mon, 03 Jun 2024 10:00:00 GMT</pubDate><itunes:author>Guest</itunes:author>"
                + "<enclosure url=\"http://x/2.ogg\" type=\"audio/ogg\"/></item>"
                + "<item><title>No audio</title></item>"
                + "<item><title>Ep 1</title><enclosure url=\"http://x/1.ogg\"/></item>"
                + "</channel></rss>").getBytes(StandardCharsets.UTF_8));
        // Of the three items, the one without an enclosure is dropped, giving 2. The first item's
        // own author overrides the channel's, the second falls back to "Host", the year comes from
        // pubDate, and the CDATA keeps its HTML as is.
        Playlist p = new Playlist.PlaylistExpander("A/p", "n").addTracks(one(feed.toURI().toString()),
                one("Podcast"), one(""), one("podcast")).build();
        assertEquals(2, p.size());
        AudioItem ep2 = p.getItem(0);
        assertEquals("Ep 2", ep2.title);
        assertEquals("<b>Two</b>", ep2.description);
        assertEquals("Guest", ep2.artist);
        assertEquals("Show", ep2.album);
        assertEquals("2024", ep2.year);
        assertEquals(AudioItem.TrackType.REMOTE, ep2.type);
        assertEquals("Host", p.getItem(1).artist);
        assertEquals("Host", p.author);
        assertEquals("http://x/cover.jpg", p.artwork);
    }

    @Test
    public void aFeedThatFailsAloneBuildsNoPlaylist() {
        // The temporary folder exists but this file is never created, so reading the feed fails.
        String missing = new File(tmp.getRoot(), "none.xml").toURI().toString();
        // When the only entry fails, build returns null rather than an empty playlist.
        assertNull(new Playlist.PlaylistExpander("A/p", null)
                .addTracks(one(missing), one(""), one(""), one("podcast")).build());
        Playlist rest = new Playlist.PlaylistExpander("A/p", null).addTracks(new String[] {missing, "a.ogg"},
                new String[] {"", ""}, new String[] {"", ""}, new String[] {"podcast", "asset"}).build();
        // The failing feed is dropped and the asset after it is kept.
        assertEquals(1, rest.size());
        assertTrue(rest.getItem(0).isAsset());
    }
}
