package com.zaltero.evie;

import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * The start: runs AudioCacheService as Android would, sends DOWNLOAD for each URI in -Duris
 * (comma separated), then SAVE_CACHE for -Dcache (default "example"), and prints each broadcast
 * the service sends its clients and the saved cache file.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadExample {
    /**
     * Counts broadcasts whose action, after its last dot, is one of the given names. Every match
     * counts, so repeated broadcasts for one URI are counted too.
     */
    private static long ended(AndroidHost host, String... actions) {
        return host.broadcasts.stream()
                .filter(intent -> Arrays.asList(actions).contains(intent.getAction().replaceAll(".*\\.", "")))
                .count();
    }

    @Test
    public void run() throws Exception {
        AndroidHost host = new AndroidHost();
        // With no -Duris, splitting "" still gives one empty string, so one DOWNLOAD with an empty
        // URI is sent and waited for.
        String[] uris = System.getProperty("uris", "").split(",");
        String filename = System.getProperty("cache", "example");
        host.send("START", "FILENAME", "");
        for (String uri : uris) {
            host.send("DOWNLOAD", "FROM_URI", uri);
        } // for
        // Expects each URI to end in exactly one of these broadcasts before SAVE_CACHE is sent.
        host.runUntil(() -> ended(host, "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR") >= uris.length);
        host.send("SAVE_CACHE", "FILENAME", filename);
        host.runUntil(() -> ended(host, "SAVED") > 0);

        for (Intent intent : host.broadcasts) {
            StringBuilder line = new StringBuilder(intent.getAction());
            Bundle extras = intent.getExtras();
            for (String key : extras.keySet()) {
                line.append(' ').append(key.replaceAll(".*\\.", "")).append('=').append(extras.get(key));
            } // for
            System.out.println(line);
        } // for
        System.out.println(filename + ": " + new String(Files.readAllBytes(
                host.application.getFileStreamPath(filename).toPath()), StandardCharsets.UTF_8));
        host.stopAll();
    }
}
