/*
 * Models a play queue: items in list order, an index of the current track, and modes that decide
 * where previous and advance go. In SHUFFLE mode, moves walk shuffledItems, a random copy made on
 * demand and mapped back to indexes in items. Storage writes the fields as JSON to a private file
 * and reads them back. Expander builds a new queue from the track arrays, replacing each PLAYLIST
 * entry with the tracks its m3u or pls file lists. Both can stop early once their volatile state
 * becomes CANCELLED.
 */
package com.mivorio.dev628657.app617728;

import android.content.Context;
import android.os.Looper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An ordered list of AudioItems with its current track, play order and repeat mode. Storage keeps
 * one as JSON in the app's files dir; Expander builds one from the track arrays.
 */
final class Playlist {

    /**
     * At the end of a track, OFF stops after the last track and ONE_TRACK replays the same track.
     * ALL_TRACKS wraps in both directions, and manual moves wrap forward in every mode.
     */
    enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * SHUFFLE makes previous and advance step through shuffledItems instead of items.
     */
    enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * What moves the playlist on: the user, or the end of the track that was playing.
     */
    enum Trigger { MANUAL, END_OF_TRACK }

    /**
     * Who made the playlist: the app, or the user.
     */
    enum Source { AUTOMATIC, USER }

    String id;
    String className;
    Source source = Source.AUTOMATIC;
    /**
     * Asset folder of the asset tracks: the part of id before the first '/'.
     */
    String audioFolder;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    int sortOrder;
    int startIndex;
    ArrayList<AudioItem> items;
    /**
     * The play order in SHUFFLE mode; filled by shuffle().
     */
    ArrayList<AudioItem> shuffledItems;
    /**
     * Storage neither writes nor restores this field, so a loaded playlist starts as Stopped.
     */
    AudioService.State playerState = AudioService.State.Stopped;
    int currentPosition;
    long timestamp;
    /**
     * May hold an out-of-range value; read it through currentIndex(), which corrects it.
     */
    private int currentIndex;

    private Playlist(String id, ArrayList<AudioItem> items) {
        this.id = id;
        // A null list becomes empty, so size() and the index checks never see null.
        this.items = items != null ? items : new ArrayList<AudioItem>();
        audioFolder = folderOf(id);
    }

    /**
     * Builds the playlist that the Storage has loaded.
     */
    Playlist(Storage loaded, Context context) {
        // Needs a Storage whose load or constructor has set its playlist.
        this(loaded.playlist.id, loaded.playlist.items);
        Playlist playlist = loaded.playlist;
        className = playlist.className;
        source = playlist.source;
        shuffleMode = playlist.shuffleMode;
        repeatMode = playlist.repeatMode;
        sortOrder = playlist.sortOrder;
        startIndex = playlist.startIndex;
        currentIndex = playlist.currentIndex;
        currentPosition = playlist.currentPosition;
        // Taken from the Storage, which read it from the saved file.
        timestamp = loaded.timestamp;
    }

    private static String folderOf(String id) {
        int slash = id != null ? id.indexOf('/') : -1;
        // "jazz/list1" gives "jazz"; "list1", "/list1" and a null id all give "".
        return slash > 0 ? id.substring(0, slash) : "";
    }

    /**
     * True when the track arrays hold an entry of type PLAYLIST, which must be expanded.
     */
    static boolean isExpandable(Context context) {
        String[] types = context.getResources().getStringArray(R.array.Audio151119_track_types);
        // The type array holds enum names, so the check compares names.
        return Arrays.asList(types).contains(AudioItem.Type.PLAYLIST.name());
    }

    /**
     * Playlists are shared by the activity and the service, and are only to be touched on the
     * main thread. Logs a call from any other thread.
     */
    static void validate() {
        // Only logs a warning; the call still goes ahead.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Log.w("Playlist", "playlist used off the main thread");
        }
    }

    /**
     * True when other has the same id and the same item uris in the same order.
     */
    boolean matches(Playlist other) {
        // Returns early on null, a different id or a different length before looking at any item.
        if (other == null || !ObjectUtils.equal(id, other.id) || size() != other.size()) {
            return false;
        }
        for (int i = 0; i < size(); ++i) {
            // Compares position by position, so the same tracks in another order do not match.
            if (!AudioItem.same(items.get(i), other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    int size() {
        return items.size();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    /**
     * A playlist entry itself cannot be played.
     */
    boolean isPlayable(int index) {
        // Out-of-range indexes are not playable either.
        return isValidIndex(index) && items.get(index).type != AudioItem.Type.PLAYLIST;
    }

    AudioItem itemAt(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    String uriAt(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    /**
     * The current track's index in items: 0 when the stored one is out of range, -1 when empty.
     */
    int currentIndex() {
        // With stored index 5 and three items this gives 0; with no items it gives -1.
        return isValidIndex(currentIndex) ? currentIndex : (size() > 0 ? 0 : -1);
    }

    void setCurrentIndex(int index) {
        // No range check here; currentIndex() absorbs a bad value when it is read.
        currentIndex = index;
    }

    AudioItem currentItem() {
        return itemAt(currentIndex());
    }

    /**
     * Fills shuffledItems with a random order of items.
     */
    void shuffle() {
        shuffledItems = new ArrayList<>(items);
        // Each call makes a new order, which replaces the one before.
        Collections.shuffle(shuffledItems);
    }

    /**
     * True in SHUFFLE mode, once shuffledItems holds an order of all items.
     */
    private boolean isShuffled() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return false;
        }
        // Rebuilt when missing or when the size no longer matches items, for example after a track
        // was added.
        if (shuffledItems == null || shuffledItems.size() != size()) {
            shuffle();
        }
        return true;
    }

    private int toPlayOrder(int index) {
        // indexOf finds the first equal entry, so an item listed twice maps to its first place.
        return isShuffled() ? shuffledItems.indexOf(items.get(index)) : index;
    }

    private int fromPlayOrder(int position) {
        return isShuffled() ? items.indexOf(shuffledItems.get(position)) : position;
    }

    /**
     * Moves one track back in play order; before the first it wraps to the last with
     * ALL_TRACKS and stays on the first otherwise. Returns the new index.
     */
    int previous() {
        int index = currentIndex();
        if (index == -1) {
            return -1;
        }
        // With three items in sequence, moving back from index 0 gives -1. That becomes 2 under
        // ALL_TRACKS and stays 0 otherwise.
        int position = toPlayOrder(index) - 1;
        if (position < 0) {
            position = repeatMode == RepeatMode.ALL_TRACKS ? size() - 1 : 0;
        }
        currentIndex = fromPlayOrder(position);
        return currentIndex;
    }

    /**
     * Moves to the next track in play order and returns its index. At the end of a track,
     * ONE_TRACK stays on it, and OFF after the last track returns -1 (stop) and keeps the index.
     * Otherwise the last track wraps to the first.
     */
    int advance(Trigger trigger) {
        int index = currentIndex();
        if (index == -1) {
            return -1;
        }
        boolean endOfTrack = trigger == Trigger.END_OF_TRACK;
        // ONE_TRACK only holds the track at END_OF_TRACK; a manual skip still moves on.
        if (endOfTrack && repeatMode == RepeatMode.ONE_TRACK) {
            return index;
        }
        int position = toPlayOrder(index) + 1;
        if (position >= size()) {
            // With three items and index 2, END_OF_TRACK under OFF returns -1 and leaves the index
            // at 2. MANUAL, or any other repeat mode, moves to position 0.
            if (endOfTrack && repeatMode == RepeatMode.OFF) {
                return -1;
            }
            position = 0;
        }
        currentIndex = fromPlayOrder(position);
        return currentIndex;
    }

    /**
     * Reads the whole stream as UTF-8 text and closes it.
     */
    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // read returns -1 at end of stream, which ends the loop.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    static final class Builder {

        enum State { IDLE, RUNNING, CANCELLED, DONE }

        String id;
        State state = State.IDLE;
        ArrayList<AudioItem> items;
        long timestamp;
        Source source = Source.AUTOMATIC;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String className;

        Builder(Context context) {
        }

        /**
         * Each call makes a new Playlist that shares the items list instead of copying it; the
         * index and position start at 0.
         */
        Playlist build() {
            Playlist playlist = new Playlist(id, items);
            playlist.timestamp = timestamp;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.className = className;
            return playlist;
        }
    }

    /**
     * Loads and saves a playlist as JSON in the app's files dir. A load stops when another
     * thread sets state to CANCELLED.
     */
    static final class Storage {

        enum State { IDLE, RUNNING, DONE, CANCELLED, FAILED }

        /**
         * Volatile, so a CANCELLED value set on another thread is seen by a load running
         * elsewhere.
         */
        volatile State state = State.IDLE;

        /**
         * When the stored playlist was built.
         */
        long timestamp;

        /**
         * Set by the one-argument constructor or by a load that read the whole file.
         */
        private Playlist playlist;

        Storage() {
        }

        Storage(Playlist playlist) {
            this.playlist = playlist;
            timestamp = playlist.timestamp;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Reads the playlist saved as filename; a missing file throws FileNotFoundException.
         */
        void load(Context context, String filename) throws IOException {
            // Cancelled before starting: returns with state and playlist left unchanged.
            if (isCancelled()) {
                return;
            }
            state = State.RUNNING;
            try {
                // openFileInput throws FileNotFoundException for a missing file, and read closes
                // the stream.
                JSONObject json = new JSONObject(read(context.openFileInput(filename)));
                JSONArray array = json.getJSONArray("items");
                ArrayList<AudioItem> items = new ArrayList<>(array.length());
                for (int i = 0; i < array.length(); ++i) {
                    // A cancel between items returns without a playlist; the state stays
                    // CANCELLED, so the finally block leaves it.
                    if (isCancelled()) {
                        return;
                    }
                    JSONObject object = array.getJSONObject(i);
                    AudioItem.Builder item = new AudioItem.Builder();
                    // optString with a null fallback gives null for a key that save left out.
                    item.uri = object.optString("uri", null);
                    item.title = object.optString("title", null);
                    item.description = object.optString("description", null);
                    item.artist = object.optString("artist", null);
                    item.album = object.optString("album", null);
                    item.year = object.optString("year", null);
                    // A missing key throws JSONException, which becomes an IOException below. An
                    // unknown type name throws IllegalArgumentException, and the finally block
                    // marks the load FAILED.
                    item.type = AudioItem.Type.valueOf(object.getString("type"));
                    items.add(item.build());
                }
                Playlist loaded = new Playlist(json.optString("id", null), items);
                loaded.className = json.optString("className", null);
                loaded.source = Source.valueOf(json.getString("source"));
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                loaded.sortOrder = json.getInt("sortOrder");
                loaded.startIndex = json.getInt("startIndex");
                loaded.currentIndex = json.getInt("currentIndex");
                loaded.currentPosition = json.getInt("currentPosition");
                timestamp = json.getLong("timestamp");
                // Published only after every field was read, so a failed load leaves the previous
                // playlist in place.
                playlist = loaded;
                // A cancel arriving after this point keeps CANCELLED even though the playlist is
                // set.
                if (!isCancelled()) {
                    state = State.DONE;
                }
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                // Any exception leaves the state as RUNNING, which is turned into FAILED here.
                if (state == State.RUNNING) {
                    state = State.FAILED;
                }
            }
        }

        void save(Context context, String filename) throws IOException {
            // Unlike load, save ignores an earlier cancel.
            state = State.RUNNING;
            try {
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    // A null field is left out of the object, and load reads it back as null.
                    array.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("artist", item.artist)
                            .put("album", item.album).put("year", item.year).put("type", item.type.name()));
                }
                // The timestamp written is the Storage's, copied from the playlist by the
                // one-argument constructor.
                JSONObject json = new JSONObject().put("id", playlist.id).put("className", playlist.className)
                        .put("source", playlist.source.name()).put("shuffleMode", playlist.shuffleMode.name())
                        .put("repeatMode", playlist.repeatMode.name()).put("sortOrder", playlist.sortOrder)
                        .put("startIndex", playlist.startIndex).put("currentIndex", playlist.currentIndex)
                        .put("currentPosition", playlist.currentPosition).put("timestamp", timestamp)
                        .put("items", array);
                // MODE_PRIVATE replaces any file already saved under this name.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                // DONE is set only after the stream closed without error.
                state = State.DONE;
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                if (state == State.RUNNING) {
                    state = State.FAILED;
                }
            }
        }
    }

    /**
     * Builds a playlist from the track arrays. An entry of type PLAYLIST, an .m3u or .pls file
     * in the assets or at an http uri, is replaced by the tracks it lists. cancel() stops it
     * from another thread.
     */
    static final class Expander {

        enum State { IDLE, RUNNING, DONE, CANCELLED, FAILED }

        private static final Pattern PLS_LINE = Pattern.compile("(?i)(file|title|length)(\\d+)=(.*)");

        /**
         * Used for both the connect and the read timeout, 15 seconds each.
         */
        private static final int TIMEOUT_MILLISECS = 15000;

        volatile State state = State.IDLE;

        /**
         * Index of the current track in the items given to the constructor.
         */
        int currentIndex;
        int currentPosition;
        RepeatMode repeatMode = RepeatMode.OFF;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

        private final String id;
        private final ArrayList<AudioItem> items;
        /**
         * Set only when an expansion finishes without being cancelled.
         */
        private ArrayList<AudioItem> result;

        /**
         * id and items are those of the playlist being replaced.
         */
        Expander(String id, ArrayList<AudioItem> items) {
            this.id = id;
            this.items = items;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Takes effect at the next entry or line read; a read in progress ends within the timeout.
         */
        void cancel() {
            state = State.CANCELLED;
        }

        /**
         * The four arrays have one entry a track and the same length; types are AudioItem.Type
         * names.
         */
        Expander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // An expander cancelled before starting returns at once with no result.
            if (isCancelled()) {
                return this;
            }
            state = State.RUNNING;
            ArrayList<AudioItem> list = new ArrayList<>();
            try {
                // Cancelling is checked before each entry.
                for (int i = 0; i < files.length && !isCancelled(); ++i) {
                    AudioItem.Builder builder = new AudioItem.Builder();
                    builder.uri = files[i];
                    builder.title = titles[i];
                    builder.description = descriptions[i];
                    builder.type = AudioItem.Type.valueOf(types[i]);
                    AudioItem entry = builder.build();
                    if (entry.type == AudioItem.Type.PLAYLIST) {
                        // The listed tracks go in at this entry's place, keeping the order of the
                        // arrays.
                        readList(entry, list);
                    } else {
                        list.add(entry);
                    }
                }
                // A cancelled run keeps neither the list nor a DONE state, so getResult returns
                // null.
                if (!isCancelled()) {
                    result = list;
                    state = State.DONE;
                }
            } catch (IOException e) {
                // One failed list read fails the whole expansion, and tracks gathered so far are
                // dropped.
                e.printStackTrace();
                if (!isCancelled()) {
                    state = State.FAILED;
                }
            }
            return this;
        }

        private InputStream open(AudioItem entry) throws IOException {
            if (!entry.isRemote()) {
                // With id "jazz/list1" and uri "radio.m3u", the asset path is "jazz/radio.m3u".
                return MivorioApplication.getAppContext().getAssets().open(folderOf(id) + "/" + entry.uri);
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(entry.uri).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLISECS);
            connection.setReadTimeout(TIMEOUT_MILLISECS);
            return connection.getInputStream();
        }

        /**
         * Adds the tracks listed by the playlist entry. m3u: "#EXTINF:secs,title" lines, then
         * uri lines; pls: FileN=, TitleN=, LengthN= lines. A length of -1 marks a live stream.
         */
        private void readList(AudioItem entry, ArrayList<AudioItem> list) throws IOException {
            // Chosen by file extension; any name not ending in .pls is read as m3u.
            boolean pls = entry.uri.toLowerCase(Locale.US).endsWith(".pls");
            // Keyed by track number, so tracks come out in number order even when the lines were
            // not.
            TreeMap<Integer, AudioItem.Builder> tracks = new TreeMap<>();
            BufferedReader reader = new BufferedReader(new InputStreamReader(open(entry), "UTF-8"));
            try {
                int number = 0;
                String line;
                // A cancel stops the reading, and expand then discards the list.
                while ((line = reader.readLine()) != null && !isCancelled()) {
                    line = line.trim();
                    Matcher matcher = PLS_LINE.matcher(line);
                    if (pls) {
                        if (matcher.matches()) {
                            // The key is lowercased, so "File", "FILE" and "file" all set the uri.
                            put(tracks, Integer.parseInt(matcher.group(2)), matcher.group(1).toLowerCase(Locale.US),
                                    matcher.group(3).trim(), entry.description);
                        }
                    } else if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        // "#EXTINF:-1,Radio" gives length "-1" and title "Radio", both for the
                        // track the next uri line adds. "#EXTINF:" is 8 characters long.
                        put(tracks, number, "length", line.substring(8, comma < 0 ? line.length() : comma).trim(),
                                entry.description);
                        if (comma >= 0) {
                            put(tracks, number, "title", line.substring(comma + 1).trim(), entry.description);
                        }
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        // Each uri line closes the current track number, so the next #EXTINF
                        // applies to the following track.
                        put(tracks, number++, "file", line, entry.description);
                    }
                }
            } finally {
                reader.close();
            }
            for (AudioItem.Builder track : tracks.values()) {
                // Numbers with a title or length but no uri, such as a Title2 without a File2, are
                // dropped.
                if (track.uri != null) {
                    if (track.title == null) {
                        // With no title, the uri doubles as the title.
                        track.title = track.uri;
                    }
                    list.add(track.build());
                }
            }
        }

        private static void put(TreeMap<Integer, AudioItem.Builder> tracks, int number, String key, String value,
                                String description) {
            AudioItem.Builder track = tracks.get(number);
            if (track == null) {
                track = new AudioItem.Builder();
                // Every track takes the description of the playlist entry it came from.
                track.description = description;
                tracks.put(number, track);
            }
            if ("file".equals(key)) {
                track.uri = value;
            } else if ("title".equals(key)) {
                track.title = value;
            } else if ("-1".equals(value)) {
                track.type = AudioItem.Type.LIVE_STREAM;
            }
        }

        /**
         * The built playlist, or null unless the expansion is done. The current track is kept
         * when the new items still hold its uri.
         */
        Playlist getResult() {
            // Null while the expansion is running, failed or cancelled.
            if (state != State.DONE) {
                return null;
            }
            Playlist playlist = new Playlist(id, result);
            playlist.currentIndex = currentIndex;
            playlist.currentPosition = currentPosition;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            // Stamped at this call, not at the end of the expansion.
            playlist.timestamp = System.currentTimeMillis();
            // With old items [A, B, C] and current index 2, a result [X, C] moves the index to 1.
            // If C is missing, the old index stays, and currentIndex() falls back to 0 when that
            // index is out of range.
            AudioItem current = items != null && currentIndex >= 0 && currentIndex < items.size()
                    ? items.get(currentIndex) : null;
            for (int i = 0; current != null && i < result.size(); ++i) {
                if (AudioItem.same(current, result.get(i))) {
                    playlist.currentIndex = i;
                    break;
                }
            }
            return playlist;
        }
    }
}
