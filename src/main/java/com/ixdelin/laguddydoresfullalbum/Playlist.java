/*
 * Holds an ordered list of tracks with a current index, and builds, plays through and saves that
 * list. The move methods walk the tracks through playOrder(). That method yields the identity
 * order, or a cached shuffled order that is rebuilt whenever its length no longer matches the
 * track count. PlaylistExpander assembles a new Playlist from resource or manager arrays and
 * fetches and parses each podcast RSS feed on the calling thread; another thread can cancel it.
 * Loader reads and writes the same fields as one JSON object in the app's private files, with a
 * volatile state that another thread may set to CANCELLED.
 */
package com.ixdelin.laguddydoresfullalbum;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A list of tracks with a current index, a play order and the shuffle and repeat modes. The
 * screen and AudioService share one instance, so the service's index and state show in the rows.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * The only mode: the manager keeps the playlist file in the app's private files.
     */
    public enum StorageMode { AUTOMATIC }

    /**
     * MANUAL always moves; COMPLETED (a track ended) follows the repeat mode.
     */
    public enum AdvanceReason { MANUAL, COMPLETED }

    public String id;
    public String name;
    public String author;
    public String description;
    public String artwork;
    public String category;
    /**
     * The asset folder of the asset tracks: the part of the id before its last '/'.
     */
    public String audioFolder;
    /**
     * The screen that owns the playlist; the player notification opens it.
     */
    public String activityClassName;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /**
     * Never null: the screens call name() on it.
     */
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    private final List<AudioItem> tracks = new ArrayList<>();
    /**
     * -1 means no current track. setCurrentIndex and the move methods only ever store -1 or an
     * index inside the list.
     */
    private int currentIndex = -1;
    /**
     * The shuffled play order, made by shuffle().
     */
    private int[] order;

    /**
     * True when some entry with a file is a podcast feed, which only the manager can expand.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        // Entries are matched by position, and the loop stops at the shorter array, so extra
        // entries in either array are ignored.
        String[] types = context.getResources().getStringArray(typesRes);
        String[] files = context.getResources().getStringArray(filesRes);
        for (int i = 0; i < files.length && i < types.length; i++) {
            // An empty file entry is skipped even when its type is podcast. The type is trimmed
            // and compared ignoring case.
            if (!files[i].isEmpty() && "podcast".equalsIgnoreCase(types[i].trim())) {
                return true;
            }
        }
        return false;
    }

    public static Playlist createEmpty() {
        return new Playlist();
    }

    public int size() {
        return tracks.size();
    }

    public AudioItem getItem(int index) {
        // Out-of-range indexes, -1 included, give null instead of throwing, and getCurrentItem and
        // getUri rely on that.
        return isValidIndex(index) ? tracks.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * A valid index or -1; other values are ignored. The play order holds every index, so the
     * shuffle position follows the index.
     */
    public void setCurrentIndex(int index) {
        if (index == -1 || isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < tracks.size();
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < tracks.size(); i++) {
            // Matching uses AudioItem.isSameAs, not the reference. The first match wins, so among
            // duplicates only the lowest index is ever returned.
            if (tracks.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < tracks.size(); i++) {
            // The first track with an equal uri wins, and a null argument matches nothing.
            if (tracks.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    public boolean isSamePlaylist(Playlist other) {
        // Two playlists without ids are never the same, even when both ids are null.
        return other != null && id != null && id.equals(other.id);
    }

    public boolean isSameObject(Object other) {
        return this == other;
    }

    /**
     * The same object, or the same track uris in the same play order.
     */
    public boolean hasSameOrder(Playlist other) {
        if (other == this) {
            return true;
        }
        if (other == null || other.size() != size()) {
            return false;
        }
        // Both orders come from playOrder(), which may shuffle either playlist for the first time
        // as a side effect.
        int[] mine = playOrder();
        int[] theirs = other.playOrder();
        for (int i = 0; i < mine.length; i++) {
            // Orders are compared position by position, so the same tracks in another order
            // differ. Example: uris [a,b] against [b,a] gives false.
            if (!getUri(mine[i]).equals(other.getUri(theirs[i]))) {
                return false;
            }
        }
        return true;
    }

    /**
     * A new random play order with the current track (if any) first, so "next" walks the rest
     * at random.
     */
    public void shuffle() {
        List<Integer> indices = new ArrayList<>();
        for (int i = 0; i < tracks.size(); i++) {
            indices.add(i);
        }
        // Example: with four tracks and current index 2, a shuffle of [3,0,2,1] becomes [3,0,1]
        // and then [2,3,0,1]. The current track is then at position 0, and the next track is 3.
        Collections.shuffle(indices);
        if (isValidIndex(currentIndex)) {
            // Integer.valueOf makes this remove the value itself, not the element at that
            // position.
            indices.remove(Integer.valueOf(currentIndex));
            indices.add(0, currentIndex);
        }
        // The array holds every index exactly once, and positionOf and the move methods rely on
        // that.
        order = new int[indices.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = indices.get(i);
        }
    }

    /**
     * Moves along the play order; from -1 to its first entry. At the end MANUAL and ALL_TRACKS
     * wrap (with a new order when shuffling) and a COMPLETED with repeat OFF stays and returns
     * false. A COMPLETED with ONE_TRACK stays on the track. Returns whether there is a track to
     * play.
     */
    public boolean moveToNext(AdvanceReason reason) {
        int[] o = playOrder();
        // An empty list has nothing to play, and the index is left untouched.
        if (o.length == 0) {
            return false;
        }
        // Starting from no track takes the first entry of the order, whatever the reason or the
        // repeat mode.
        if (currentIndex == -1) {
            currentIndex = o[0];
            return true;
        }
        // Repeat-one holds only a track that ended; a MANUAL move still goes on below.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }
        // The current index is always somewhere in the order, because the order holds every index.
        // Example: in order [2,3,0,1] with current index 3, the position is 1, so next becomes 0.
        int position = positionOf(o, currentIndex);
        if (position + 1 < o.length) {
            currentIndex = o[position + 1];
            return true;
        }
        // At the last entry, a finished track with repeat OFF ends playback and leaves the index
        // on that last track.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.OFF) {
            return false;
        }
        // The index is cleared first so that shuffle() does not pin the track that just played to
        // the front of the new round.
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            currentIndex = -1;
            shuffle();
            o = order;
        }
        // In sequential mode this wraps to index 0.
        currentIndex = o[0];
        return true;
    }

    /**
     * Steps back along the play order, wrapping at the start.
     */
    public boolean moveToPrevious() {
        int[] o = playOrder();
        if (o.length == 0) {
            return false;
        }
        // From -1, positionOf gives -1, so previous goes to the last entry of the order, whereas
        // moveToNext goes to the first.
        int position = positionOf(o, currentIndex);
        // Repeat mode is ignored here. Example: with three sequential tracks, previous from index
        // 0 goes to index 2.
        currentIndex = o[position > 0 ? position - 1 : o.length - 1];
        return true;
    }

    private int[] playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // The cached order is kept while its length matches. It is built the first time, and
            // again after the track count changes.
            if (order == null || order.length != tracks.size()) {
                shuffle();
            }
            return order;
        }
        // Sequential mode builds a fresh identity array on each call and leaves the cached shuffle
        // order alone. Switching back to SHUFFLE therefore reuses the old order if its size still
        // fits.
        int[] sequential = new int[tracks.size()];
        for (int i = 0; i < sequential.length; i++) {
            sequential[i] = i;
        }
        return sequential;
    }

    private static int positionOf(int[] order, int index) {
        for (int i = 0; i < order.length; i++) {
            if (order[i] == index) {
                return i;
            }
        }
        // Returns -1 when the index is absent; moveToNext then takes the first entry and
        // moveToPrevious the last.
        return -1;
    }

    /**
     * Builds a playlist: on a screen from its resource arrays (or as the empty template of the
     * playlist to expand), in a manager from arrays it has read, fetching and expanding each
     * podcast feed. The manager may cancel it from another thread.
     */
    public static class PlaylistExpander {

        /**
         * stage moves from PENDING to RUNNING to DONE. Both addTracks and build set it, so it
         * shows whichever of them ran last.
         */
        private static final int PENDING = 0;
        private static final int RUNNING = 1;
        private static final int DONE = 2;

        /**
         * Finds the first standalone run of four digits, which readFeed takes from pubDate as the
         * year.
         */
        private static final Pattern YEAR = Pattern.compile("\\b(\\d{4})\\b");
        /**
         * The iTunes podcast namespace, which tagOf maps to the "itunes:" prefix.
         */
        private static final String ITUNES = "http://www.itunes.com/dtds/podcast-1.0.dtd";

        /**
         * The id of the built playlist.
         */
        public String path;
        /**
         * When left null, build() derives it from the first segment of an id that contains '/'.
         */
        public String activityClassName;
        public StorageMode storageMode = StorageMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String name;
        public String author;
        public String description;
        public String artwork;
        public String category;

        /**
         * The id given at construction; build() uses path instead whenever path is set.
         */
        private final String id;
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Counts the feeds that threw, so build() can refuse a list that is empty because of them.
         */
        private int failedFeeds;
        /**
         * These fields are volatile because cancel() and the state queries may run on a different
         * thread from addTracks.
         */
        private volatile int stage = PENDING;
        private volatile boolean cancelled;
        /**
         * The feed connection in use, kept so cancel() can disconnect it and end a blocked read.
         * It is null between feeds.
         */
        private volatile URLConnection connection;

        public PlaylistExpander(Context context) {
            // The Context is not used. The result has no id and no name until path or name are
            // set.
            this(null, null);
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistExpander addTracks(Context ctx, int filesRes, int titlesRes,
                int descriptionsRes, int typesRes) {
            Resources res = ctx.getResources();
            return addTracks(res.getStringArray(filesRes), res.getStringArray(titlesRes),
                    res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
        }

        /**
         * One track per entry with a file; a podcast entry gives the items of its feed. A feed
         * that cannot be read is skipped and counted.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                String[] types) {
            stage = RUNNING;
            // The loop runs by files.length, so titles, descriptions and types must be at least as
            // long. It stops between entries once cancelled and keeps the items added so far.
            for (int i = 0; i < files.length && !cancelled; i++) {
                if (files[i].isEmpty()) {
                    continue;
                }
                AudioItem.TrackType type = AudioItem.TrackType.fromCode(types[i]);
                // Feeds are fetched synchronously here, so on Android addTracks must not run on
                // the main thread.
                if (type == AudioItem.TrackType.PODCAST) {
                    try {
                        readFeed(files[i]);
                    } catch (IOException | XmlPullParserException e) {
                        // A failed feed is skipped so that the other entries still load. Example:
                        // one bad feed among three entries still yields the tracks of the other
                        // two.
                        failedFeeds++;
                    }
                } else {
                    items.add(new AudioItem(titles[i], files[i], descriptions[i], type));
                }
            }
            // DONE is set even when cancelled; isCancelled tells the two cases apart.
            stage = DONE;
            return this;
        }

        /**
         * Null when cancelled, or when a feed failed and no track resulted, so a network failure
         * is not saved as an empty list.
         */
        public Playlist build() {
            stage = RUNNING;
            // Example: a single podcast entry whose feed fails gives null. A failed feed next to
            // one local track gives a one-track playlist.
            if (cancelled || (failedFeeds > 0 && items.isEmpty())) {
                stage = DONE;
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = path != null ? path : id;
            playlist.name = name;
            playlist.author = author;
            playlist.description = description;
            playlist.artwork = artwork;
            playlist.category = category;
            playlist.activityClassName = activityClassName;
            // Example: id "album/list.json" gives audioFolder "album" and, when no class name was
            // set, the class com.ixdelin.laguddydoresfullalbum.album. For "a/b/c" the folder is
            // "a/b", but the class still uses only "a". An id without '/' leaves audioFolder null.
            int slash = playlist.id != null ? playlist.id.lastIndexOf('/') : -1;
            if (slash >= 0) {
                playlist.audioFolder = playlist.id.substring(0, slash);
                if (activityClassName == null) {
                    String pkg = Playlist.class.getName();
                    playlist.activityClassName = pkg.substring(0, pkg.lastIndexOf('.') + 1)
                            + playlist.id.substring(0, playlist.id.indexOf('/'));
                }
            }
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // Only references are copied, so a second build() yields another playlist that shares
            // the same AudioItem objects.
            playlist.tracks.addAll(items);
            stage = DONE;
            return playlist;
        }

        public boolean isPending() {
            return stage == PENDING;
        }

        public boolean isRunning() {
            return stage == RUNNING;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /**
         * The flag is set first. The connection is then read once into a local, because readFeed
         * may clear the field at any moment. The loops check the flag between entries and between
         * parser events.
         */
        public void cancel() {
            cancelled = true;
            URLConnection c = connection;
            if (c instanceof HttpURLConnection) {
                ((HttpURLConnection) c).disconnect();
            }
        }

        /**
         * The parser works with namespaces: an RSS tag keeps its name, an iTunes tag gets the
         * "itunes:" prefix, and a tag of any other namespace reads as "".
         */
        private static String tagOf(XmlPullParser parser) {
            // Example: <itunes:author> in the iTunes namespace reads "itunes:author", and <title>
            // with no namespace reads "title". A tag of another namespace reads "" and matches no
            // branch below.
            String namespace = parser.getNamespace();
            if (namespace == null || namespace.isEmpty()) {
                return parser.getName();
            }
            return ITUNES.equals(namespace) ? "itunes:" + parser.getName() : "";
        }

        /**
         * Adds one REMOTE item per RSS item with an enclosure, and fills the metadata still
         * missing from the channel.
         */
        private void readFeed(String feedUrl) throws IOException, XmlPullParserException {
            URLConnection c = new URL(feedUrl).openConnection();
            c.setConnectTimeout(15000);
            c.setReadTimeout(15000);
            // The connection is published before the read so cancel() can disconnect it while the
            // stream blocks.
            connection = c;
            try (InputStream in = c.getInputStream()) {
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser detect the encoding from the document.
                parser.setInput(in, null);
                String album = "";
                String channelAuthor = "";
                AudioItem item = null;
                boolean inImage = false;
                // The loop stops at the end of the document or once cancelled; items completed
                // before a cancel stay added.
                for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && !cancelled;
                        event = parser.next()) {
                    // Text and other events are skipped; text is read through nextText() when a
                    // start tag needs it.
                    if (event != XmlPullParser.START_TAG && event != XmlPullParser.END_TAG) {
                        continue;
                    }
                    String tag = tagOf(parser);
                    if (event == XmlPullParser.END_TAG) {
                        // An item is kept only if an enclosure gave it a uri. An item without an
                        // artist takes the channel author seen so far.
                        if ("item".equals(tag) && item != null) {
                            if (!item.uri.isEmpty()) {
                                if (item.artist.isEmpty()) {
                                    item.artist = channelAuthor;
                                }
                                // album is the channel title read so far, so an item that comes
                                // before the channel title gets an empty album.
                                item.album = album;
                                items.add(item);
                            }
                            item = null;
                        } else if ("image".equals(tag)) {
                            inImage = false;
                        }
                    } else if ("item".equals(tag)) {
                        // While item is non-null, a title or description goes to the item and not
                        // to the channel.
                        item = new AudioItem("", "", "", AudioItem.TrackType.REMOTE);
                    } else if ("image".equals(tag)) {
                        inImage = true;
                    } else if (item != null) {
                        if ("enclosure".equals(tag)) {
                            String url = parser.getAttributeValue(null, "url");
                            // A missing url attribute leaves the uri empty, so the item is dropped
                            // at its end tag.
                            item.uri = url != null ? url : "";
                        } else if ("title".equals(tag)) {
                            item.title = parser.nextText().trim();
                        } else if ("description".equals(tag)) {
                            item.description = parser.nextText().trim();
                        } else if ("itunes:author".equals(tag)) {
                            item.artist = parser.nextText().trim();
                        } else if ("pubDate".equals(tag)) {
                            Matcher year = YEAR.matcher(parser.nextText());
                            // A pubDate without a four-digit number gives an empty year.
                            item.year = year.find() ? year.group(1) : "";
                        }
                    } else if (inImage) {
                        if ("url".equals(tag) && artwork == null) {
                            // artwork keeps any value already set, so the builder's value or the
                            // first feed's image wins.
                            artwork = parser.nextText().trim();
                        }
                    } else if ("title".equals(tag)) {
                        // Each channel-level title overwrites album, so an item gets the last one
                        // seen before it.
                        album = parser.nextText().trim();
                    } else if ("itunes:author".equals(tag)) {
                        channelAuthor = parser.nextText().trim();
                        // The expander's author is filled only while it is still null.
                        // channelAuthor, which the items use, always comes from the current feed.
                        if (author == null) {
                            author = channelAuthor;
                        }
                    } else if ("description".equals(tag) && description == null) {
                        // Like author, description and category fill only what is still missing,
                        // so the first feed that has them wins.
                        description = parser.nextText().trim();
                    } else if ("category".equals(tag) && category == null) {
                        category = parser.nextText().trim();
                    }
                }
            } finally {
                // The field is cleared so that cancel() never disconnects the connection of a
                // finished feed.
                connection = null;
            }
        }
    }

    /**
     * Reads and writes the playlist file, a JSON object in the app's private files. The manager
     * may cancel a load from the main thread through state.
     */
    public static class Loader {

        public enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Volatile so that a CANCELLED set on the main thread is seen by the loading thread.
         */
        public volatile LoadState state = LoadState.PENDING;
        /**
         * The save time stored in the file (epoch ms); 0 when absent.
         */
        public long timestamp;

        /**
         * The playlist that save() writes; the no-argument loader is meant for loading.
         */
        private final Playlist playlist;
        /**
         * Set only after a successful parse, so toPlaylist returns null until then.
         */
        private JSONObject json;

        public Loader() {
            this(null);
        }

        public Loader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        /**
         * A missing file throws FileNotFoundException. A file that is no JSON leaves the state
         * FAILED without throwing.
         */
        public void load(Context ctx, String fileName) throws IOException {
            // A loader cancelled before it starts does nothing, and its state stays CANCELLED.
            if (state == LoadState.CANCELLED) {
                return;
            }
            state = LoadState.RUNNING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // The FileNotFoundException from openFileInput is an IOException, so a missing file
            // also sets FAILED before the exception is rethrown.
            try (InputStream in = ctx.openFileInput(fileName)) {
                byte[] buffer = new byte[8192];
                for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                    bytes.write(buffer, 0, n);
                }
            } catch (IOException e) {
                state = LoadState.FAILED;
                throw e;
            }
            // Checked again after the read, so a cancel during the read discards the bytes
            // unparsed and json stays null.
            if (state == LoadState.CANCELLED) {
                return;
            }
            try {
                json = new JSONObject(bytes.toString("UTF-8"));
            } catch (JSONException e) {
                state = LoadState.FAILED;
                return;
            }
            // A file without a timestamp gives 0.
            timestamp = json.optLong("timestamp", 0);
            state = LoadState.DONE;
        }

        /**
         * The playlist of the loaded file, or null when nothing was loaded. It starts in
         * sequential order and Stopped.
         */
        public Playlist toPlaylist(Context ctx) {
            if (json == null) {
                return null;
            }
            Playlist p = new Playlist();
            p.id = text(json, "id");
            p.name = text(json, "name");
            p.author = text(json, "author");
            p.description = text(json, "description");
            p.artwork = text(json, "artwork");
            p.category = text(json, "category");
            p.audioFolder = text(json, "audioFolder");
            p.activityClassName = text(json, "activityClassName");
            // optString gives "" for a missing key, and Enum.valueOf rejects "", so a missing or
            // unknown mode falls back to the default.
            p.shuffleMode = valueOf(ShuffleMode.class, json.optString("shuffleMode"), ShuffleMode.SEQUENTIAL);
            p.repeatMode = valueOf(RepeatMode.class, json.optString("repeatMode"), RepeatMode.OFF);
            JSONArray tracks = json.optJSONArray("tracks");
            // A file without a tracks array gives an empty playlist.
            for (int i = 0; tracks != null && i < tracks.length(); i++) {
                JSONObject t = tracks.optJSONObject(i);
                String uri = t.optString("uri");
                AudioItem item = new AudioItem(t.optString("title"), uri, t.optString("description"),
                        AudioItem.TrackType.fromCode(t.optString("type")));
                item.artist = t.optString("artist");
                item.album = t.optString("album");
                item.year = t.optString("year");
                p.tracks.add(item);
            }
            // setCurrentIndex ignores an index outside the loaded tracks and leaves -1. Example:
            // currentIndex 5 with three tracks starts with no current track.
            p.setCurrentIndex(json.optInt("currentIndex", -1));
            return p;
        }

        public void save(Context ctx, String fileName) throws IOException {
            // save reuses the load states, so a loader that saved shows DONE or FAILED.
            state = LoadState.RUNNING;
            // MODE_PRIVATE replaces any existing file of that name.
            try (OutputStream out = ctx.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                JSONObject o = new JSONObject();
                // The save time, which load() reads back into timestamp.
                o.put("timestamp", System.currentTimeMillis());
                // org.json's put removes the key when the value is null, and load's text() reads a
                // missing key back as null.
                o.put("id", playlist.id);
                o.put("name", playlist.name);
                o.put("author", playlist.author);
                o.put("description", playlist.description);
                o.put("artwork", playlist.artwork);
                o.put("category", playlist.category);
                o.put("audioFolder", playlist.audioFolder);
                o.put("activityClassName", playlist.activityClassName);
                o.put("shuffleMode", playlist.shuffleMode.name());
                o.put("repeatMode", playlist.repeatMode.name());
                // Stored as the raw index, -1 included.
                o.put("currentIndex", playlist.currentIndex);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    tracks.put(new JSONObject()
                            .put("title", item.title)
                            .put("uri", item.uri)
                            .put("description", item.description)
                            .put("artist", item.artist)
                            .put("album", item.album)
                            .put("year", item.year)
                            .put("type", item.type.code()));
                }
                o.put("tracks", tracks);
                out.write(o.toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                state = LoadState.FAILED;
                // JSON errors are wrapped so that callers only have to handle IOException.
                throw new IOException(e);
            } catch (IOException e) {
                state = LoadState.FAILED;
                throw e;
            }
            state = LoadState.DONE;
        }

        private static String text(JSONObject o, String key) {
            // isNull is true both for a missing key and for an explicit JSON null, so absent
            // fields become null instead of "".
            return o.isNull(key) ? null : o.optString(key);
        }

        /**
         * Maps a stored name back to a constant. Any name that is not exactly one of the
         * constants, the empty name included, gives the fallback.
         */
        private static <E extends Enum<E>> E valueOf(Class<E> type, String name, E fallback) {
            try {
                return Enum.valueOf(type, name);
            } catch (IllegalArgumentException e) {
                return fallback;
            }
        }
    }
}
