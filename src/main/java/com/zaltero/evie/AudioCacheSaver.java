/*
 * Saves the cache map registered under the intent's FILENAME to the private file of the same name,
 * then broadcasts SAVED or ERROR with that filename on the local broadcast manager. It runs as a
 * foreground service for the whole write.
 */
package com.zaltero.evie;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to the app's private file of that name.
 */
public class AudioCacheSaver extends IntentService {
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build());
        String filename = intent.getStringExtra("com.zaltero.evie.extra.FILENAME");
        AudioCacheMap cacheMap = AudioCacheService.getCache(filename);
        // Starts as ERROR, so both a name with no registered map and a failed write report ERROR;
        // the exception itself is dropped.
        String result = "ERROR";
        if (cacheMap != null) {
            try {
                cacheMap.save(this, filename);
                result = "SAVED";
            } catch (IOException | JSONException ex) {
            }
        } // if
        Intent i = new Intent("com.zaltero.evie.AudioCacheSaver.broadcast." + result);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.zaltero.evie.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
        // Passing true also removes the notification.
        stopForeground(true);
    }
}
