package com.zaltero.evie;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private file FILENAME into a new cache map and registers it under that name.
 * With MERGE_AND_DELETE, a file that the service has marked not found is not read again.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.zaltero.evie.extra.FILENAME");
        boolean merge = intent.getBooleanExtra("com.zaltero.evie.extra.MERGE_AND_DELETE", false);
        String result;
        if (merge && AudioCacheService.isNotFound(this, filename)) {
            result = "FILE_NOT_FOUND";
        } else {
            try {
                AudioCacheService.registerCache(filename, AudioCacheMap.load(this, filename));
                result = "LOADED";
            } catch (FileNotFoundException ex) {
                result = "FILE_NOT_FOUND";
            } catch (IOException | JSONException ex) {
                result = "ERROR";
            }
        } // if
        // The result is the action's last segment. FILENAME and MERGE_AND_DELETE go back so a
        // receiver can tell which request this answers.
        Intent i = new Intent("com.zaltero.evie.AudioCacheLoader.broadcast." + result);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.zaltero.evie.extra.FILENAME", filename);
        i.putExtra("com.zaltero.evie.extra.MERGE_AND_DELETE", merge);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
