package com.zaltero.evie;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Marks a finished download in a cache file other than the service's current one: its registered
 * map if there is one, else the map saved in that file, else a new one. Answers with the extras
 * of the intent that started it.
 */
public class AudioCacheUpdater extends IntentService {
    private static final int NOTIFICATION_ID = 3;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is ignored and gets no answer.
        if ("com.zaltero.evie.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
                    .setSmallIcon(android.R.drawable.stat_sys_download_done)
                    .build());
            String filename = intent.getStringExtra("com.zaltero.evie.extra.AUDIO_CACHE_FILENAME");
            String key = intent.getStringExtra("com.zaltero.evie.extra.KEY");
            Intent i = new Intent();
            i.addCategory(Intent.CATEGORY_DEFAULT);
            // The request's extras are copied so the receiver can match the answer by KEY, PATH
            // and filename.
            i.putExtras(intent);
            try {
                // The registered map is preferred so memory and file stay in step. If the file
                // exists but no map is registered, it is loaded first so its other items are kept.
                AudioCacheMap cacheMap = AudioCacheService.getCache(filename);
                if (cacheMap == null) {
                    // A missing file gives a new map instead of FileNotFoundException, so the
                    // first download for a file creates it.
                    cacheMap = getFileStreamPath(filename).exists()
                            ? AudioCacheMap.load(this, filename) : new AudioCacheMap(null);
                } // if
                cacheMap.setPath(key, intent.getStringExtra("com.zaltero.evie.extra.PATH"));
                cacheMap.setFlag(key, true);
                // A loaded or new map has no itemListener, so no state callback fires here.
                cacheMap.setState(key, CacheItem.State.DOWNLOADED);
                // If this save fails, a registered map has already been changed while the answer
                // is ERROR.
                cacheMap.save(this, filename);
                i.setAction("com.zaltero.evie.AudioCacheUpdater.broadcast.SAVED");
            } catch (IOException | JSONException ex) {
                i.setAction("com.zaltero.evie.AudioCacheUpdater.broadcast.ERROR");
            }
            LocalBroadcastManager.getInstance(this).sendBroadcast(i);
            stopForeground(true);
        } // if
    }
}
