package cloud.torviria.muhammadayyub;

import android.content.Context;
import android.os.Looper;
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
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one screen, with the current index and the repeat and shuffle modes that pick the
 * next one. Loader reads and writes a playlist as JSON in the app's private files, Expander turns
 * podcast feed entries into episodes, and PlaylistExpander builds a playlist from its parts.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** MANUAL keeps the tracks in the order the resources or the feed give them. */
    public enum SortMode { MANUAL }

    /** Why next() is called: the user asked, or the current track ended. */
    public enum AdvanceReason { MANUAL, END_OF_TRACK }

    private static final Random random = new Random();

    /** Same for every copy of one playlist (loaded, expanded or built), so isSameAs can tell. */
    public String id;
    public String title;
    public String language;
    public String category;
    public String baseUrl;
    public String dataSource;
    /** Folder of the ASSET items; empty for none. */
    public String audioFolder = "";
    /** The detail screen's class name, and its simple name, for screens matching a playlist. */
    public String classNameExact;
    public String classNameSuffix;
    public List<AudioItem> items;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public SortMode sortMode = SortMode.MANUAL;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /** When the tracks were built or expanded, in milliseconds; saved with the playlist. */
    public long timestamp;
    private int currentIndex = -1;

    private Playlist() {
        items = new ArrayList<>();
    }

    /** A playlist made from what the loader read. */
    public Playlist(Loader loader, Context context) {
        this();
        Playlist read = loader.playlist;
        id = read.id;
        title = read.title;
        language = read.language;
        category = read.category;
        baseUrl = read.baseUrl;
        dataSource = read.dataSource;
        audioFolder = read.audioFolder;
        classNameExact = read.classNameExact;
        classNameSuffix = read.classNameSuffix;
        items.addAll(read.items);
        repeatMode = read.repeatMode;
        shuffleMode = read.shuffleMode;
        sortMode = read.sortMode;
        timestamp = read.timestamp;
        currentIndex = isValidIndex(read.currentIndex) ? read.currentIndex : -1;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The item at index, or null for an invalid index. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** The uri of the item at index, or null for an invalid index. */
    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** -1 means no current track. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    /** The current item, or null when there is none. */
    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrent(int index) {
        return index != -1 && index == currentIndex;
    }

    /** The index of the first item with this uri, or -1. */
    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** True when other is a copy of this playlist (same id), loaded or expanded at any time. */
    public boolean isSameAs(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * Moves to the next track and returns its index, or returns -1 and stays when there is none.
     * With no current track it starts at 0. At the end of a track ONE_TRACK repeats it; SHUFFLE
     * picks another track at random; otherwise the next one, wrapping to 0 past the last unless
     * repeat is OFF.
     */
    public int next(AdvanceReason reason) {
        int size = items.size();
        if (size == 0) {
            return -1;
        }
        int next;
        if (currentIndex == -1) {
            next = 0;
        } else if (reason == AdvanceReason.END_OF_TRACK && repeatMode == RepeatMode.ONE_TRACK) {
            next = currentIndex;
        } else if (shuffleMode == ShuffleMode.SHUFFLE && size > 1) {
            next = random.nextInt(size - 1);
            if (next >= currentIndex) {
                next++;
            }
        } else {
            next = currentIndex + 1;
            if (next >= size) {
                if (repeatMode == RepeatMode.OFF) {
                    return -1;
                }
                next = 0;
            }
        }
        currentIndex = next;
        return next;
    }

    /**
     * Moves to the track before and returns its index; before the first it wraps to the last
     * unless repeat is OFF, which returns -1 and stays.
     */
    public int previous() {
        int size = items.size();
        if (size == 0) {
            return -1;
        }
        int previous = currentIndex - 1;
        if (previous < 0) {
            if (repeatMode == RepeatMode.OFF) {
                return -1;
            }
            previous = size - 1;
        }
        currentIndex = previous;
        return previous;
    }

    /**
     * Playlists are shared by the screens and the audio service and changed on the main thread
     * only; throws IllegalStateException when called from another thread.
     */
    public static void checkState() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Playlists are changed on the main thread only");
        }
    }

    /** True when the track arrays hold an entry that expands: a podcast feed. */
    public static boolean isExpandable(Context context) {
        String[] types = context.getResources()
                .getStringArray(R.array.Podcast26043_track_types);
        for (String type : types) {
            if (AudioItem.TrackType.valueOf(type) == AudioItem.TrackType.PODCAST_FEED) {
                return true;
            }
        }
        return false;
    }

    /**
     * Seconds of an itunes:duration: plain seconds ("95"), "mm:ss" or "h:mm:ss". 0 when it cannot
     * be read.
     */
    static int parseDuration(String text) {
        if (text == null) {
            return 0;
        }
        int seconds = 0;
        try {
            for (String part : text.trim().split(":")) {
                seconds = seconds * 60 + Integer.parseInt(part.trim());
            }
        } catch (NumberFormatException e) {
            return 0;
        }
        return seconds;
    }

    /**
     * Reads and writes a playlist file (JSON, in the app's private files) with its timestamp.
     * state tells how the last load or save went; the PlaylistManager may set it to CANCELLED
     * from another thread.
     */
    public static class Loader {

        public enum State { READY, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

        public volatile State state = State.READY;
        /** When the saved tracks were built or expanded, in milliseconds. */
        public long timestamp;
        /** The playlist read by load(), or the one save() writes. */
        Playlist playlist;

        /** A loader for load(). */
        public Loader() {
        }

        /** A loader that saves this playlist. */
        public Loader(Playlist playlist) {
            this.playlist = playlist;
            timestamp = playlist.timestamp;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Reads the file. A missing file throws FileNotFoundException, a read error IOException;
         * a file that is not a playlist leaves state FAILED.
         */
        public void load(Context context, String filename) throws IOException {
            state = State.LOADING;
            String text;
            try (InputStream in = context.openFileInput(filename)) {
                text = readText(in);
            }
            try {
                JSONObject json = new JSONObject(text);
                Playlist read = new Playlist();
                read.timestamp = json.getLong("timestamp");
                read.id = json.optString("id", null);
                read.title = json.optString("title", null);
                read.language = json.optString("language", null);
                read.category = json.optString("category", null);
                read.baseUrl = json.optString("baseUrl", null);
                read.dataSource = json.optString("dataSource", null);
                read.audioFolder = json.optString("audioFolder", "");
                read.classNameExact = json.optString("classNameExact", null);
                read.classNameSuffix = json.optString("classNameSuffix", null);
                read.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                read.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                read.sortMode = SortMode.valueOf(json.getString("sortMode"));
                read.currentIndex = json.optInt("currentIndex", -1);
                JSONArray array = json.getJSONArray("items");
                for (int i = 0; i < array.length() && !isCancelled(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    AudioItem.Builder builder = new AudioItem.Builder();
                    builder.file = object.optString("uri", null);
                    builder.title = object.optString("title", null);
                    builder.description = object.optString("description", null);
                    builder.artist = object.optString("artist", null);
                    builder.album = object.optString("album", null);
                    builder.year = object.optString("year", null);
                    builder.pubDate = object.optString("pubDate", null);
                    builder.durationSeconds = object.optInt("durationSeconds", 0);
                    builder.type = AudioItem.TrackType.valueOf(object.getString("type"));
                    read.items.add(builder.build());
                }
                playlist = read;
                timestamp = read.timestamp;
            } catch (JSONException | IllegalArgumentException e) {
                e.printStackTrace();
                state = State.FAILED;
                return;
            }
            if (!isCancelled()) {
                state = State.LOADED;
            }
        }

        /** Writes the playlist and its timestamp to the file, replacing it. */
        public void save(Context context, String filename) throws IOException {
            state = State.SAVING;
            String text;
            try {
                JSONObject json = new JSONObject();
                json.put("timestamp", timestamp);
                json.put("id", playlist.id);
                json.put("title", playlist.title);
                json.put("language", playlist.language);
                json.put("category", playlist.category);
                json.put("baseUrl", playlist.baseUrl);
                json.put("dataSource", playlist.dataSource);
                json.put("audioFolder", playlist.audioFolder);
                json.put("classNameExact", playlist.classNameExact);
                json.put("classNameSuffix", playlist.classNameSuffix);
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("sortMode", playlist.sortMode.name());
                json.put("currentIndex", playlist.getCurrentIndex());
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject object = new JSONObject();
                    object.put("uri", item.uri);
                    object.put("title", item.title);
                    object.put("description", item.description);
                    object.put("artist", item.artist);
                    object.put("album", item.album);
                    object.put("year", item.year);
                    object.put("pubDate", item.pubDate);
                    object.put("durationSeconds", item.durationSeconds);
                    object.put("type", item.type.name());
                    array.put(object);
                }
                json.put("items", array);
                text = json.toString();
            } catch (JSONException e) {
                throw new IOException(e);
            }
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(text.getBytes(StandardCharsets.UTF_8));
            }
            state = State.SAVED;
        }

        private static String readText(InputStream in) throws IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
            return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Expands the track arrays into a playlist: each PODCAST_FEED entry becomes the episodes of
     * its RSS 2.0 feed, fetched over HTTP; other entries stay as they are. A feed that cannot be
     * fetched or read leaves state FAILED, and build() then gives null.
     */
    public static class Expander {

        public enum State { READY, EXPANDING, EXPANDED, FAILED, CANCELLED }

        private static final String ITUNES_NAMESPACE = "http://www.itunes.com/dtds/podcast-1.0.dtd";

        public volatile State state = State.READY;
        public String id;
        public String language;
        public String baseUrl;
        public String title;
        public String category;
        public String dataSource;
        /** Carried over to the built playlist; see Playlist.classNameExact. */
        public String classNameExact;
        public String classNameSuffix;
        private final List<AudioItem> items = new ArrayList<>();
        private long timestamp;

        public Expander(String id, String language) {
            this.id = id;
            this.language = language;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        /** The four arrays are paired by position. Returns this, for build(). */
        public Expander expand(String[] files, String[] titles, String[] descriptions,
                               String[] types) {
            state = State.EXPANDING;
            items.clear();
            try {
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.valueOf(types[i]);
                    if (type == AudioItem.TrackType.PODCAST_FEED) {
                        readFeed(files[i]);
                    } else {
                        AudioItem.Builder builder = new AudioItem.Builder();
                        builder.file = files[i];
                        builder.title = titles[i];
                        builder.description = descriptions[i];
                        builder.type = type;
                        items.add(builder.build());
                    }
                }
            } catch (IOException | XmlPullParserException e) {
                e.printStackTrace();
                if (!isCancelled()) {
                    state = State.FAILED;
                }
                return this;
            }
            if (!isCancelled()) {
                timestamp = System.currentTimeMillis();
                state = State.EXPANDED;
            }
            return this;
        }

        /** The expanded playlist, or null unless expand ran to the end. */
        public Playlist build() {
            if (state != State.EXPANDED) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            playlist.language = language;
            playlist.category = category;
            playlist.baseUrl = baseUrl;
            playlist.dataSource = dataSource;
            playlist.classNameExact = classNameExact;
            playlist.classNameSuffix = classNameSuffix;
            playlist.items.addAll(items);
            playlist.timestamp = timestamp;
            return playlist;
        }

        private void readFeed(String address) throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
            try {
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " for " + address);
                }
                try (InputStream in = connection.getInputStream()) {
                    XmlPullParser parser = Xml.newPullParser();
                    parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
                    parser.setInput(in, null);
                    readChannel(parser);
                }
                dataSource = address;
            } finally {
                connection.disconnect();
            }
        }

        /** Reads the channel's title, language and category and each item as an episode. */
        private void readChannel(XmlPullParser parser) throws IOException, XmlPullParserException {
            boolean sawChannel = false;
            int event;
            while ((event = parser.next()) != XmlPullParser.END_DOCUMENT && !isCancelled()) {
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getName();
                String namespace = parser.getNamespace();
                // depth 3 is a child of rss/channel
                if ("channel".equals(name) && parser.getDepth() == 2) {
                    sawChannel = true;
                } else if (parser.getDepth() != 3 || !sawChannel) {
                    continue;
                } else if ("item".equals(name)) {
                    readItem(parser);
                } else if ("".equals(namespace) && "title".equals(name)) {
                    title = parser.nextText().trim();
                } else if ("".equals(namespace) && "language".equals(name)) {
                    language = parser.nextText().trim();
                } else if ("".equals(namespace) && "category".equals(name)) {
                    category = parser.nextText().trim();
                } else if (ITUNES_NAMESPACE.equals(namespace) && "category".equals(name)
                        && category == null) {
                    category = parser.getAttributeValue(null, "text");
                }
            }
            if (!sawChannel) {
                throw new XmlPullParserException("not an RSS feed: no channel");
            }
        }

        /** Reads one item; an item without an enclosure has nothing to play and is left out. */
        private void readItem(XmlPullParser parser) throws IOException, XmlPullParserException {
            AudioItem.Builder builder = new AudioItem.Builder();
            builder.type = AudioItem.TrackType.REMOTE_FILE;
            int depth = parser.getDepth();
            int event;
            while ((event = parser.next()) != XmlPullParser.END_DOCUMENT
                    && (event != XmlPullParser.END_TAG || parser.getDepth() > depth)) {
                if (event != XmlPullParser.START_TAG || parser.getDepth() != depth + 1) {
                    continue;
                }
                String name = parser.getName();
                String namespace = parser.getNamespace();
                if (ITUNES_NAMESPACE.equals(namespace)) {
                    if ("duration".equals(name)) {
                        builder.durationSeconds = parseDuration(parser.nextText());
                    }
                } else if ("title".equals(name)) {
                    builder.title = parser.nextText().trim();
                } else if ("description".equals(name)) {
                    builder.description = parser.nextText().trim();
                } else if ("pubDate".equals(name)) {
                    builder.pubDate = parser.nextText().trim();
                } else if ("enclosure".equals(name)) {
                    builder.file = parser.getAttributeValue(null, "url");
                }
            }
            if (builder.file != null) {
                items.add(builder.build());
            }
        }
    }

    /**
     * Builds a playlist from its parts as a screen collects them. path names the playlist and
     * becomes its id; detailActivityName the screen that shows one track.
     */
    public static class PlaylistExpander {

        public enum ExpandState { BUILDING, COMPLETE, CANCELLED }

        public String path;
        public volatile ExpandState state = ExpandState.BUILDING;
        /** Null builds a playlist without tracks. */
        public List<AudioItem> items;
        public long timestamp;
        public SortMode sortMode = SortMode.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String detailActivityName;

        /** The screen building the playlist; building needs nothing from it. */
        public PlaylistExpander(Context context) {
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = path;
            if (items != null) {
                playlist.items.addAll(items);
            }
            playlist.timestamp = timestamp;
            playlist.sortMode = sortMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.classNameExact = detailActivityName;
            if (detailActivityName != null) {
                playlist.classNameSuffix =
                        detailActivityName.substring(detailActivityName.lastIndexOf('.') + 1);
            }
            return playlist;
        }
    }
}
