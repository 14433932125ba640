package com.zaltero.evie;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The items of one cache file, keyed by source URI. The workers read it on their own threads
 * while the service changes it, so the items are kept in a concurrent map.
 */
public class AudioCacheMap {
    public interface Listener {
        void onFileDeleted(String fromURI, String toPath, boolean success);
    }

    /**
     * One shared instance with no listener. Anything set on it is seen by every holder of EMPTY.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    Listener listener;
    StateListener itemListener;
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(Listener listener) {
        this.listener = listener;
    }

    /**
     * computeIfAbsent is atomic on a ConcurrentHashMap, so two threads setting a new URI share one
     * item. Only the setters create entries.
     */
    private CacheItem item(String fromURI) {
        return items.computeIfAbsent(fromURI, k -> new CacheItem());
    }

    public boolean hasEntry(String fromURI) {
        return items.containsKey(fromURI);
    }

    /**
     * A URI with no entry gets a fresh detached item. Changing it leaves the map alone, and
     * hasEntry stays false.
     */
    public CacheItem getItem(String fromURI) {
        CacheItem item = items.get(fromURI);
        return item != null ? item : CacheItem.empty();
    }

    public boolean isCached(String fromURI) {
        return getItem(fromURI).cached;
    }

    public String getPath(String fromURI) {
        return getItem(fromURI).path;
    }

    public void setPath(String fromURI, String path) {
        item(fromURI).path = path;
    }

    public void setFlag(String fromURI, boolean cached) {
        item(fromURI).cached = cached;
    }

    public void setProgress(String fromURI, int progress) {
        item(fromURI).progress = progress;
    }

    /**
     * The state is stored before the listener runs, and the listener runs on the setter's thread.
     * With no itemListener the change is silent.
     */
    public void setState(String fromURI, CacheItem.State state) {
        item(fromURI).state = state;
        if (itemListener != null) {
            itemListener.onItemStateChanged(fromURI, state);
        } // if
    }

    /**
     * The folder on external storage where the audio files go.
     */
    public String getDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath();
    }

    /**
     * A file in getDirectory() named after the URI's last path segment.
     */
    public String createPath(String fromURI) {
        return new File(getDirectory(), Uri.parse(fromURI).getLastPathSegment()).getAbsolutePath();
    }

    /**
     * Puts the other map's items into this one, replacing this one's for the same URI.
     */
    public void mergeFrom(AudioCacheMap other) {
        // The CacheItem objects themselves end up in both maps, so a later change to one shows in
        // the other.
        items.putAll(other.items);
    }

    /**
     * Writes each item's path and cached flag to the app's private file of that name.
     */
    void save(Context context, String filename) throws IOException, JSONException {
        // Only path and cached are written. A loaded item starts READY with progress 0.
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            json.put(entry.getKey(), new JSONObject()
                    .put("path", entry.getValue().path)
                    .put("cached", entry.getValue().cached));
        } // for
        // MODE_PRIVATE replaces any earlier contents of the file.
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Reads a map written by save. Throws FileNotFoundException when there is no such file.
     */
    static AudioCacheMap load(Context context, String filename) throws IOException, JSONException {
        JSONObject json;
        try (InputStream in = context.openFileInput(filename)) {
            // The whole file must be one JSON object. Anything else throws JSONException.
            json = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        AudioCacheMap cacheMap = new AudioCacheMap(null);
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String fromURI = keys.next();
            // An entry missing path or cached, or holding the wrong type, throws JSONException and
            // the whole load fails.
            JSONObject item = json.getJSONObject(fromURI);
            cacheMap.setPath(fromURI, item.getString("path"));
            cacheMap.setFlag(fromURI, item.getBoolean("cached"));
        } // for
        return cacheMap;
    }
}
