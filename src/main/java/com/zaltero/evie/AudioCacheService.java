/*
 * Keeps an in-memory audio download cache map for the current cache file, starts downloads through
 * FileDownloader, and relays every cache event to clients as local broadcasts. Loading and saving
 * are handed to the AudioCacheLoader and AudioCacheSaver services. Their results, like those of
 * FileDownloader and AudioCacheUpdater, come back as local broadcasts to four inner receivers,
 * which advance the loadingFileName, savingFileName and queuedFileName state. activeDownloads and
 * pendingDownloads track downloads in flight; when the count reaches zero the service saves if
 * anything changed and leaves the foreground. onCreate must register the receivers before any of
 * this works, and onDestroy unregisters them, saves and detaches the map listeners.
 */
package com.zaltero.evie;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Apart from the static cacheMaps registry, state lives in plain instance fields that are changed
 * from the receivers, onStartCommand and the public methods. Local broadcasts and service
 * callbacks are delivered on the main thread.
 */
public class AudioCacheService extends Service implements CacheCallbacks {
    /**
     * The registry is created lazily on the first registration. A null map removes the entry
     * instead of storing it, which also keeps nulls out of the ConcurrentHashMap, since it rejects
     * them. Null or empty filenames are ignored entirely.
     */
    public static void registerCache(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMap != null) {
                cacheMaps.put(filename, cacheMap);
            } else {
                cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Returns null when nothing was ever registered, when the filename is null or empty, or when
     * no map is stored under that name.
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(filename);
        } else {
            return null;
        }
    }

    /**
     * Reads a flag kept in the private "AudioCacheService" preferences under "notfound_" plus the
     * filename. The caller must pass a non-null filename. An empty name, or one that was never
     * marked, gives false.
     */
    static boolean isNotFound(Context context, String filename) {
        if (filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                return prefs.getBoolean("notfound_" + filename, false);
            }
        }
        return false;
    }

    /**
     * Sets the same preference flag that isNotFound reads. apply() writes it asynchronously,
     * although later reads through the same SharedPreferences object see the new value at once. It
     * is called when a merge-and-delete load consumed a cache file or found it missing.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * lastUpdateTime moves on item changes and loads, and lastSavedTime moves to the save's start
     * time when a save succeeds. For example, a save starting at t=1000 followed by an item change
     * at t=1200 still leaves 1200 > 1000, so the map stays dirty after that save completes.
     */
    private boolean hasUnsavedChanges() {
        return lastUpdateTime > lastSavedTime;
    }

    /**
     * Always saves under currentFileName. Before the first switchToFile that name is empty, so
     * startSave does nothing.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSave(currentFileName, cacheMap);
        } // if
    } // saveIfChanged

    /**
     * Only one save per filename can be in flight: a request for the file already being saved is
     * dropped, not queued. The map is registered under the filename before the saver starts,
     * because only the name travels in the intent. savingTime is taken here, so any change after
     * this moment stays unsaved once the save succeeds. On API 26 and above,
     * startForegroundService requires the started service to call startForeground promptly.
     */
    private void startSave(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0 && cacheMap != null && !filename.equals(savingFileName)) {
            Intent i = new Intent(this, AudioCacheSaver.class);
            AudioCacheService.registerCache(filename, cacheMap);
            i.putExtra("com.zaltero.evie.extra.FILENAME", filename);
            savingFileName = filename;
            savingTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, i);
        } // if
    } // startSave

    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // A single builder is created lazily and reused for both the foreground notification
            // and the progress updates. Its channel id "audio_cache" must match the channel
            // created in onCreate. setOnlyAlertOnce keeps repeated progress updates from alerting
            // again.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        } // if
        return notificationBuilder;
    } // getNotificationBuilder

    /**
     * The set is created on demand because the receivers null it out whenever it becomes empty.
     * Adding a URI that is already present leaves the set unchanged.
     */
    private void addPendingDownload(String fromURI) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromURI);
    } // addPendingDownload

    /**
     * Sent only for a saver or loader cancellation that matches the file currently being saved or
     * loaded.
     */
    final void broadcastCancelled(String filename) {
        // Communicate with our clients
        Intent intent = new Intent();
        intent.setAction("com.zaltero.evie.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zaltero.evie.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Shares its action with broadcastErrorMessage but carries an empty FILE extra and no
     * ERROR_MESSAGE. Receivers therefore get no file or reason from it.
     */
    final void broadcastError() {
        // Communicate with our clients
        Intent intent = new Intent();
        intent.setAction("com.zaltero.evie.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zaltero.evie.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    } // broadcastError

    /**
     * In the shown callers FILE carries the source URI of the failed item, not a cache filename.
     */
    final void broadcastErrorMessage(String filename, String message) {
        // a message must be provided if used
        Intent intent = new Intent();
        intent.setAction("com.zaltero.evie.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zaltero.evie.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.zaltero.evie.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(intent);
    } // broadcastErrorMessage

    /**
     * Sent from both the downloader receiver and the updater receiver, and possibly twice for one
     * URI when both handle the same download.
     */
    final void broadcastDownloaded(String fromURI, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.zaltero.evie.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zaltero.evie.extra.FROM_URI", fromURI);
        intent.putExtra("com.zaltero.evie.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent both for item deletes from deleteCached and for file deletions reported by the map
     * listener.
     */
    final void broadcastDeleted(String fromURI, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.zaltero.evie.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zaltero.evie.extra.FROM_URI", fromURI);
        intent.putExtra("com.zaltero.evie.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries the loaded filename. After a merge-and-delete load, that is the name of the consumed
     * file, not currentFileName.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.zaltero.evie.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zaltero.evie.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    // Create an instance of the AudioCacheMap listener. When items are deleted from the cache,
    // notify listeners.
    private AudioCacheMap.Listener mapListener = new AudioCacheMap.Listener() {
        // On failure the error's FILE extra is the source URI, and the message formats toPath into
        // the unable_to_delete_file string.
        @Override
        public final void onFileDeleted(String fromURI, String toPath, boolean success) {
            if (success) {
                broadcastDeleted(fromURI, toPath);
            } else {
                broadcastErrorMessage(
                        fromURI,
                        AudioCacheService.this.getString(
                                R.string.unable_to_delete_file,
                                toPath
                        )
                );
            }
        } // onFileDeleted
    };

    /**
     * Saves the current map under the given name, which SAVE_CACHE may set to something other than
     * currentFileName. If the name is empty, startSave ignores the call.
     */
    final void saveCache(String filename) {
        startSave(filename, cacheMap);
    }

    /**
     * A second request for the file already loading is ignored. This guard also stops switchToFile
     * from starting a duplicate load while a LOADED broadcast is being handled, because
     * loadingFileName is cleared only afterwards. Loading clears a matching queued name, so the
     * saver receiver does not start the same load again.
     */
    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFileName)) {
            Intent i = new Intent(this, AudioCacheLoader.class);
            i.putExtra("com.zaltero.evie.extra.FILENAME", filename);
            loadingFileName = filename;
            startService(i);
            if (filename.equals(queuedFileName)) {
                queuedFileName = "";
            } // if
        } // if
    }

    /**
     * Null-safe membership check. The set is null whenever no downloads are tracked, so every URI
     * counts as not pending then.
     */
    final boolean isPending(String fromURI) {
        return (pendingDownloads != null && fromURI != null && pendingDownloads.contains(fromURI));
    }

    // Listener for item state changes: records the time of the change and notifies clients.
    private StateListener itemListener = new StateListener() {
        @Override
        public final void onItemStateChanged(String fromURI, CacheItem.State state) {
            // This timestamp is what hasUnsavedChanges compares with lastSavedTime, so every state
            // change marks the map dirty.
            lastUpdateTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.zaltero.evie.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.zaltero.evie.extra.STATUS", state.name());
            intent.putExtra("com.zaltero.evie.extra.FILE", fromURI);
            localBroadcastManager.sendBroadcast(intent);
            // After the client broadcast, the change is forwarded to the in-process listener when
            // one is set.
            if (listener != null) {
                listener.onItemStateChanged(fromURI, state);
            }
        }
    };

    // Keep track of file downloads
    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Events are handled only when the download was requested for the current cache file or
         * its URI has an entry in the current map. DOWNLOADING is tested in its own if statement,
         * followed by an else-if chain for the other actions; only one branch matches any given
         * action.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // download() stamps this extra with currentFileName at request time, so a later
            // switchToFile makes older downloads count as belonging to another cache.
            String cacheFileName = intent.getStringExtra("com.zaltero.evie.extra.AUDIO_CACHE_FILENAME");
            // true when the download belongs to the cache currently in use
            final boolean isCurrentCache = (cacheFileName != null && cacheFileName.equals(currentFileName));

            if ( "com.zaltero.evie.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String sourceURI = intent.getStringExtra("com.zaltero.evie.extra.FROM_URI");
                if (sourceURI != null && sourceURI.length() > 0) {
                    // Marks the item DOWNLOADING and adds it to the pending set. This covers
                    // downloads started elsewhere whose URI is in this map, so their completion
                    // can lower the count. The event is then re-sent under the AudioCache action.
                    if (isCurrentCache || cacheMap.hasEntry(sourceURI)) {
                        String destPath = intent.getStringExtra("com.zaltero.evie.extra.TO_PATH");
                        cacheMap.setState(sourceURI, CacheItem.State.DOWNLOADING);
                        addPendingDownload(sourceURI);
                        Intent i = new Intent();
                        i.setAction("com.zaltero.evie.AudioCache.broadcast.DOWNLOADING");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra("com.zaltero.evie.extra.FROM_URI", sourceURI);
                        i.putExtra("com.zaltero.evie.extra.TO_PATH", destPath);
                        localBroadcastManager.sendBroadcast(i);
                    } // if
                } // if
            } // if

            if ( "com.zaltero.evie.FileDownloader.broadcast.DOWNLOADED".equals(action) ) {
                String sourceURI = intent.getStringExtra("com.zaltero.evie.extra.FROM_URI");
                if (sourceURI != null && sourceURI.length() > 0) {
                    if (isCurrentCache || cacheMap.hasEntry(sourceURI)) {
                        String destPath = intent.getStringExtra("com.zaltero.evie.extra.TO_PATH");
                        // The flag and the DOWNLOADED state are set on the current map even when
                        // the download was stamped with another cache file, as long as the URI has
                        // an entry here.
                        cacheMap.setFlag(sourceURI, true);
                        cacheMap.setState(sourceURI, CacheItem.State.DOWNLOADED);

                        // Fires the caller's pending intent for playback. A cancelled
                        // PendingIntent is silently ignored.
                        if (intent.getBooleanExtra("com.zaltero.evie.extra.AUTOPLAY", false)) {
                            PendingIntent pi = intent.getParcelableExtra("com.zaltero.evie.extra.AUTOPLAY_INTENT");
                            if (pi != null) {
                                try {
                                    pi.send();
                                } catch (PendingIntent.CanceledException ex) {
                                }
                            } // if
                        } // if

                        // Downloads for the current cache are always counted, since download()
                        // incremented activeDownloads for them. Downloads for another cache are
                        // counted only if this instance still tracks the URI as pending.
                        boolean pendingDownload = false;
                        if (!isCurrentCache) {
                            pendingDownload = isPending(sourceURI);
                        } else {
                            pendingDownload = true;
                        } // if

                        // The URI is dropped from the pending set whether or not it was counted,
                        // and the set is nulled once empty. After this, an AudioCacheUpdater SAVED
                        // event for the same URI only re-broadcasts and does not decrement again.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(sourceURI);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        } // if

                        broadcastDownloaded(sourceURI, destPath);

                        if (pendingDownload) {
                            // Clamping at zero keeps unmatched completion events from pushing the
                            // count negative. For example, with 2 active downloads one completion
                            // leaves 1 and the service stays in the foreground. The second
                            // completion reaches 0, so it saves if dirty and stopForeground(true)
                            // removes the notification.
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            } // if
                        } // if
                    } // if

                    // This can run in addition to the block above when a download stamped with
                    // another cache also has an entry in the current map. Both the live map and
                    // the saved file are then updated.
                    if (!isCurrentCache) {
                        // Download is not related to current cache.
                        // Convert this event to an AudioCacheUpdater.SET_DOWNLOADED event
                        // to update the saved cache.
                        String destPath = intent.getStringExtra("com.zaltero.evie.extra.TO_PATH");
                        // The updater is started only when the cache name, key and path are all
                        // present. Otherwise the saved cache simply misses this download.
                        if (cacheFileName != null && !cacheFileName.isEmpty() && sourceURI != null && !sourceURI.isEmpty() && destPath != null && !destPath.isEmpty()) {
                            Intent i = new Intent("com.zaltero.evie.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            // All original extras, autoplay ones included, are copied first. The
                            // KEY and PATH names the updater expects are added on top.
                            i.putExtras(intent.getExtras());
                            i.putExtra("com.zaltero.evie.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                            i.putExtra("com.zaltero.evie.extra.KEY", sourceURI);
                            i.putExtra("com.zaltero.evie.extra.PATH", destPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, i);
                        } // if
                    } // if
                } // if

            } else if ("com.zaltero.evie.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String sourceURI = intent.getStringExtra("com.zaltero.evie.extra.FROM_URI");
                if (sourceURI != null && sourceURI.length() > 0) {
                    if (isCurrentCache || cacheMap.hasEntry(sourceURI)) {
                        long done = intent.getLongExtra("com.zaltero.evie.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.zaltero.evie.extra.TOTAL_BYTES", 0);
                        String destPath = intent.getStringExtra("com.zaltero.evie.extra.TO_PATH");
                        // Shows only the last path segment, with '/' tried first and '\' as a
                        // fallback. For example, "/x/cache/a.mp3" gives "a.mp3", "C:\x\b.mp3"
                        // gives "b.mp3", "c.mp3" stays as it is, and a null path gives "".
                        String filename = "";
                        if (destPath != null) {
                            int slashLoc = destPath.lastIndexOf('/');
                            if (slashLoc < 0) {
                                slashLoc = destPath.lastIndexOf('\\');
                            } // if

                            if (slashLoc >= 0) {
                                filename = destPath.substring(slashLoc + 1);
                            } else {
                                filename = destPath;
                            } // if
                        } // if
                        // The byte counts are narrowed to int for the progress bar. The same
                        // notification id as the foreground notification is used, so progress
                        // updates it in place instead of adding a second one.
                        Notification notification = getNotificationBuilder()
                                .setContentText(filename)
                                .setProgress((int) total, (int) done, false)
                                .build();
                        notificationManager.notify(
                                R.id.audio_download_notification,
                                notification
                        ); // notify
                    } // if
                } // if

            } else if ("com.zaltero.evie.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String sourceURI = intent.getStringExtra("com.zaltero.evie.extra.FROM_URI");
                if (sourceURI != null && sourceURI.length() > 0) {
                    if (isCurrentCache || cacheMap.hasEntry(sourceURI)) {
                        // Unlike DOWNLOADED, the URI leaves the pending set here only when the
                        // download is counted.
                        cacheMap.setState(sourceURI, CacheItem.State.CANCELLED);

                        boolean pendingDownload = false;
                        if (!isCurrentCache) {
                            pendingDownload = isPending(sourceURI);
                        } else {
                            pendingDownload = true;
                        } // if

                        if (pendingDownload) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(sourceURI);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            } // if

                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            } // if
                        } // if
                    } // if
                } // if

            } else if ("com.zaltero.evie.FileDownloader.broadcast.ERROR".equals(action)) {
                String sourceURI = intent.getStringExtra("com.zaltero.evie.extra.FROM_URI");
                if (sourceURI != null && sourceURI.length() > 0) {
                    if (isCurrentCache || cacheMap.hasEntry(sourceURI)) {
                        cacheMap.setState(sourceURI, CacheItem.State.ERROR);

                        // A non-empty message from the downloader is passed on with the URI.
                        // Otherwise a generic error without file or message is sent.
                        String extraMessage = intent.getStringExtra("com.zaltero.evie.extra.ERROR_MESSAGE");
                        if (extraMessage != null && extraMessage.length() > 0) {
                            broadcastErrorMessage(sourceURI, extraMessage);
                        } else {
                            broadcastError();
                        } // if

                        // Same counting rule as DOWNLOADED: the current cache always counts, and
                        // another cache counts only if the URI is pending here.
                        boolean pendingDownload = false;
                        if (!isCurrentCache) {
                            pendingDownload = isPending(sourceURI);
                        } else {
                            pendingDownload = true;
                        } // if

                        if (pendingDownload) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(sourceURI);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            } // if

                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            } // if
                        } // if
                    } // if
                } // if
            } // if
        }
    }

    /**
     * Non-null exactly while registered. onCreate and onDestroy test it to register and unregister
     * once.
     */
    private FileDownloaderReceiver downloaderReceiver;

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        /**
         * Handles results of the AudioCacheUpdater runs started for downloads stamped with another
         * cache file. Each action lowers the active count only for a URI still pending here. For
         * example, a download is requested for cache "a" and the user switches to "b" before it
         * ends. If "b" has no entry for the URI, the downloader receiver leaves it pending, and
         * this SAVED event is what releases the count.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.zaltero.evie.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String sourceURI = intent.getStringExtra("com.zaltero.evie.extra.KEY");
                if (sourceURI != null && sourceURI.length() > 0) {
                    String destPath = intent.getStringExtra("com.zaltero.evie.extra.PATH");

                    // The autoplay pending intent is fired here when the updater's broadcast
                    // carries the flag. A cancelled PendingIntent is ignored.
                    if (intent.getBooleanExtra("com.zaltero.evie.extra.AUTOPLAY", false)) {
                        PendingIntent pi = intent.getParcelableExtra("com.zaltero.evie.extra.AUTOPLAY_INTENT");
                        if (pi != null) {
                            try {
                                pi.send();
                            } catch (PendingIntent.CanceledException ex) {
                            }
                        } // if
                    } // if

                    if (isPending(sourceURI)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(sourceURI);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        } // if

                        broadcastDownloaded(sourceURI, destPath);

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        } // if
                    } else {
                        // Non-pending URIs still get a DOWNLOADED broadcast, so clients learn the
                        // other cache now holds the file.
                        broadcastDownloaded(sourceURI, destPath);
                    } // if
                } // if
            } else if ("com.zaltero.evie.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String sourceURI = intent.getStringExtra("com.zaltero.evie.extra.KEY");
                if (sourceURI != null && sourceURI.length() > 0) {
                    // A cancelled update only releases the count. No client broadcast is sent for
                    // it.
                    if (isPending(sourceURI)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(sourceURI);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        } // if

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        } // if
                    } // if
                } // if
            } else if ("com.zaltero.evie.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String sourceURI = intent.getStringExtra("com.zaltero.evie.extra.KEY");
                if (sourceURI != null && sourceURI.length() > 0) {
                    // Errors from the updater are also not reported to clients; only the pending
                    // bookkeeping is undone.
                    if (isPending(sourceURI)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(sourceURI);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        } // if

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        } // if
                    } // if
                }
            } // if
        }
    }

    /**
     * Non-null exactly while registered with the local broadcast manager.
     */
    private AudioCacheUpdaterReceiver updaterReceiver;

    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        /**
         * Results for any name other than savingFileName are ignored. Every matching outcome
         * clears savingFileName, which lets the next save of that file start, and then starts any
         * queued load.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.zaltero.evie.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.zaltero.evie.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    // Changes made while the saver ran are newer than this, so they stay unsaved.
                    lastSavedTime = savingTime;
                    Intent i = new Intent();
                    i.setAction("com.zaltero.evie.AudioCache.broadcast.SAVED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.zaltero.evie.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(i);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        AudioCacheService.this.loadFile(queuedFileName);
                        queuedFileName = "";
                    } // if
                } // if
            } else if ("com.zaltero.evie.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.zaltero.evie.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    // On CANCELLED and ERROR, lastSavedTime is left as it was, so the changes stay
                    // dirty and the next saveIfChanged retries the save.
                    broadcastCancelled(filename);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        AudioCacheService.this.loadFile(queuedFileName);
                        queuedFileName = "";
                    } // if
                } // if
            } else if ("com.zaltero.evie.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.zaltero.evie.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        AudioCacheService.this.loadFile(queuedFileName);
                        queuedFileName = "";
                    } // if
                } // if
            } // if
        }
    } // AudioCacheSaverReceiver

    /**
     * Non-null exactly while registered with the local broadcast manager.
     */
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Empty while no save is running, holding the filename passed to the running saver otherwise.
     * The saver receiver matches results against it.
     */
    private String savingFileName;
    /**
     * Start time of the running save. It is copied into lastSavedTime only when that save
     * succeeds.
     */
    private long savingTime;

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        /**
         * LOADED has two paths. A merge-and-delete load adopts another file's map and deletes that
         * file, while a normal load is applied only to the current file. On every path,
         * loadingFileName is cleared if it matches.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.zaltero.evie.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.zaltero.evie.extra.FILENAME");

                if (intent.getBooleanExtra("com.zaltero.evie.extra.MERGE_AND_DELETE", false)) {
                    boolean deletedAndMerged = false;
                    // Take over the loaded cache, merge the current one into it, then delete its file.
                    if (filename != null && filename.length() > 0 && !filename.equals(currentFileName)) {
                        // The loaded map is taken from the static registry. If nothing is
                        // registered under that name, nothing is merged or broadcast. For example,
                        // with current file "a" and loaded file "b", b's map gains a's entries and
                        // is registered as "a". Then b's file is deleted and b's registry entry
                        // removed.
                        AudioCacheMap tempCacheMap = AudioCacheService.getCache(filename);
                        if (tempCacheMap != null) {
                            deletedAndMerged = true;
                            // The adopted map needs this service's listeners so its deletions and
                            // state changes reach clients and mark the cache dirty.
                            tempCacheMap.listener = mapListener;
                            tempCacheMap.itemListener = itemListener;
                            // The identity check prevents merging a map into itself. A null
                            // current map leaves nothing to merge.
                            if (tempCacheMap != cacheMap && cacheMap != null) {
                                tempCacheMap.mergeFrom(cacheMap);
                            }

                            cacheMap = tempCacheMap;
                            AudioCacheService.registerCache(currentFileName, cacheMap);

                            // Delete the cache file
                            File f = getFileStreamPath(filename);
                            String path = f.getAbsolutePath();
                            if (f.exists()) {
                                // The deletion result is not used: the empty callback discards it.
                                FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.Callback() {
                                    @Override
                                    public final void onResult(boolean success) {
                                    } // onResult
                                }); // FileDeleteTask
                                task.execute(path);
                            } // if

                            // Marking the consumed file as not found makes isNotFound report true
                            // for it afterwards, even if the deletion fails.
                            markNotFound(AudioCacheService.this, filename);
                            if (AudioCacheService.cacheMaps != null) {
                                AudioCacheService.cacheMaps.remove(filename);
                            }
                        } // if
                    } // if

                    if (deletedAndMerged) {
                        // Bumping the update time makes the merged map dirty, so the next
                        // saveIfChanged writes it under currentFileName.
                        lastUpdateTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    } // if
                } else {
                    // A normal load is applied only if the file is still the current one. A load
                    // for a file the user has moved away from is dropped.
                    if (filename != null && filename.length() > 0 && filename.equals(currentFileName)) {
                        // copyCurrentCache is true, so when the registry already holds this file's
                        // map, the entries in memory are merged into it. If the registry has no
                        // map, switchToFile installs an empty one and calls loadFile. That call
                        // does nothing because loadingFileName still equals this name.
                        AudioCacheService.this.switchToFile(filename, true);

                        if (filename.equals(queuedFileName)) {
                            queuedFileName = "";
                        } // if

                        // Marking the map dirty means the merged result is saved on the next
                        // saveIfChanged.
                        lastUpdateTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFileName = "";
                    } // if
                } // if
                // This also clears the loading state when a normal load arrived for a file that is
                // no longer current and was therefore dropped.
                if (filename != null && filename.equals(loadingFileName)) {
                    loadingFileName = "";
                } // if
            } else if ("com.zaltero.evie.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.zaltero.evie.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                } // if
            } else if ("com.zaltero.evie.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.zaltero.evie.extra.FILENAME");
                // A missing file is expected for merge-and-delete loads, so it is only recorded
                // with markNotFound. A normal load reports an error only when it is the load in
                // progress.
                if (intent.getBooleanExtra("com.zaltero.evie.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                    if (filename != null && filename.equals(loadingFileName)) {
                        loadingFileName = "";
                    } // if
                } else if (filename != null && filename.equals(loadingFileName)) {
                    AudioCacheService.this.broadcastError();
                    loadingFileName = "";
                } // if
            } else if ("com.zaltero.evie.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.zaltero.evie.extra.FILENAME");
                // Merge-and-delete load errors are silent. Only the loading state is cleared.
                if (intent.getBooleanExtra("com.zaltero.evie.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFileName)) {
                        loadingFileName = "";
                    } // if
                } else if (filename != null && filename.equals(loadingFileName)) {
                    AudioCacheService.this.broadcastError();
                    loadingFileName = "";
                } // if
            } // if
        }
    }

    /**
     * Non-null exactly while registered with the local broadcast manager.
     */
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Empty while no load is running, holding the filename of the running load otherwise. loadFile
     * uses it to skip duplicate requests.
     */
    private String loadingFileName;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Count of FileDownloader jobs started by download(). The service stays in the foreground
     * while it is above zero.
     */
    private int activeDownloads;
    /**
     * URIs whose completion should lower activeDownloads. The field is null whenever the set would
     * be empty.
     */
    private Set<String> pendingDownloads;

    /**
     * Set in onCreate. Every broadcast method depends on it, so none may run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;
    private StateListener listener;

    /**
     * Both timestamps start at 0, so a fresh service has nothing unsaved until the first item
     * change or load.
     */
    private long lastUpdateTime;
    private long lastSavedTime;

    /**
     * Static, so it is shared by every instance and outlives any single service for the life of
     * the process. The map registered under a filename is what saves of that file work from.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Field initializers run in textual order, and mapListener is declared above this line, so
     * this map gets a non-null listener. itemListener is attached in onCreate.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

    /**
     * Empty until switchToFile sets it. download() stamps this value on each request, and
     * saveIfChanged saves under it.
     */
    String currentFileName = "";
    /**
     * Cleared whenever the named file's load starts. The saver receiver starts a load for it once
     * a save finishes.
     */
    private String queuedFileName = "";

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder that wraps this service instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Called by the system when the service is first created. Do not call this method directly.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);

        // On API 26 and above a notification needs a channel before it can be posted.
        // IMPORTANCE_LOW keeps download notifications silent, and the channel id must match the
        // one used in getNotificationBuilder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        } // if

        // A missing or EMPTY map is replaced with a fresh one, so cacheMap can be used without
        // null checks after creation.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapListener);
        } // if

        // Attached here and not in the field initializer, so state changes start marking the cache
        // dirty from creation on.
        cacheMap.itemListener = itemListener;

        // Receive information from FileDownloader.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zaltero.evie.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.zaltero.evie.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.zaltero.evie.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.zaltero.evie.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.zaltero.evie.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        } // if

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zaltero.evie.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.zaltero.evie.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.zaltero.evie.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, filter);
            // Starting idle with an empty name means the first save of any real filename passes
            // the in-flight check.
            savingFileName = "";
        } // if

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zaltero.evie.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.zaltero.evie.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.zaltero.evie.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.zaltero.evie.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, filter);
            // Starting idle with an empty name means the first loadFile of any real filename is
            // not mistaken for a duplicate.
            loadingFileName = "";
        } // if

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zaltero.evie.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.zaltero.evie.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.zaltero.evie.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, filter);
        } // if
    }

    /**
     * Called by the system when the service is in the process of being destroyed.
     * Do not call this method directly.
     */
    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so none of their callbacks can run against the map
        // after it is nulled below.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        } // if

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Resetting the saving name before saveIfChanged keeps the in-flight guard from
            // blocking the final save of the current file.
            savingFileName = "";
        } // if

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        } // if

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        } // if

        // This must run before cacheMap is nulled, because startSave registers and saves the map
        // the field still holds.
        saveIfChanged();

        // The map may stay reachable through the static registry. Detaching both listeners stops
        // it from calling back into this destroyed instance.
        if (cacheMap != null) {
            cacheMap.itemListener = null;
            cacheMap.listener = null;
        } // if

        cacheMap = null;
        super.onDestroy();
    }

    /**
     * Called by the system when the system is running low on memory.
     * Override this method to free up caches and other resources.
     * Do not call this method directly.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Called by the system for every call to Context.startService().
     * Do not call directly.
     * @param intent  The Intent supplied to Context.startService()
     * @param flags   Additional data about this start request.
     * @param startId A unique integer representing this specific request to start.
     * @return Either START_STICKY, START_NOT_STICKY or START_REDELIVER_INTENT.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START and SET_ITEM do nothing beyond starting the service. START_NOT_STICKY means the
        // system will not restart the service with a null intent after it is killed.
        String action = intent.getAction();
        if (action.equals("com.zaltero.evie.AudioCache.action.START")) {
        } else if (action.equals("com.zaltero.evie.AudioCache.action.SAVE_CACHE")) {
            // A missing FILENAME falls back to currentFileName. With ONLY_IF_CHANGED, the save
            // runs only when the map is dirty.
            boolean onlyIfChanged = intent.getBooleanExtra("com.zaltero.evie.extra.ONLY_IF_CHANGED", false);
            String filename = intent.getStringExtra("com.zaltero.evie.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(filename);
            } // if
        } else if (action.equals("com.zaltero.evie.AudioCache.action.LOAD_CACHE")) {
            // A missing FILENAME falls back to currentFileName. An empty result, or a name already
            // loading, is then ignored by loadFile.
            String filename = intent.getStringExtra("com.zaltero.evie.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            loadFile(filename);
        } else if (action.equals("com.zaltero.evie.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.zaltero.evie.AudioCache.action.DOWNLOAD")) {
            // The FileDownloader request is built from the intent's URI, overwrite and autoplay
            // extras.
            String fromURI = intent.getStringExtra("com.zaltero.evie.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.zaltero.evie.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.zaltero.evie.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.zaltero.evie.extra.AUTOPLAY_INTENT");
            download(fromURI, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.zaltero.evie.AudioCache.action.DELETE")) {
            String fromURI = intent.getStringExtra("com.zaltero.evie.extra.FROM_URI");
            deleteCached(fromURI);
        } // if
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved (Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when clients bind again
        // later.
        return true;
    }

    final void switchToFile(String filename, boolean copyCurrentCache) {
        // When the registry has no map for the file, the current entries are not carried over,
        // whatever copyCurrentCache says. A fresh empty map is registered and a load is started
        // for it. When a map is already in memory, it is adopted and, on request, the current
        // entries are merged in. For example, switching from "a" to an unloaded "b" shows an empty
        // map until b's load arrives.
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        if (cache == null) {
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.itemListener = itemListener;
            AudioCacheService.registerCache(filename, cacheMap);

            loadFile(filename);

        } else { // We already have an instance of the cache in memory.
            cache.listener = mapListener;
            cache.itemListener = itemListener;
            if (copyCurrentCache && cacheMap != null) {
                if (cache != cacheMap) {
                    cache.mergeFrom(cacheMap);
                } // if
            } // if

            cacheMap = cache;
        } // if

        // currentFileName changes last, after the new map is in place. Downloads already stamped
        // with the old name then count as belonging to another cache.
        currentFileName = filename;
    }

    /**
     * This and the accessors below act on the current map. After onDestroy they do nothing or
     * return empty defaults.
     */
    public final void setItemProgress(String sourceURI, int percentage) {
        if (cacheMap != null) {
            cacheMap.setProgress(sourceURI, percentage);
        } // if
    }

    public final void setItemFlag(String sourceURI, boolean set) {
        if (cacheMap != null) {
            cacheMap.setFlag(sourceURI, set);
        } // if
    }

    public final void setItemState(String sourceURI, CacheItem.State state) {
        if (cacheMap != null) {
            cacheMap.setState(sourceURI, state);
        } // if
    }

    public final CacheItem getItem(String sourceURI) {
        if (cacheMap != null) {
            return cacheMap.getItem(sourceURI);
        } else {
            return CacheItem.empty();
        } // if
    }

    public final boolean hasItem(String sourceURI) {
        if (cacheMap != null) {
            return cacheMap.hasEntry(sourceURI);
        } else {
            return false;
        } // if
    }

    public final boolean isCached(String sourceURI) {
        if (cacheMap != null) {
            return cacheMap.isCached(sourceURI);
        } else {
            return false;
        } // if
    }

    public final String getItemPath(String sourceURI) {
        if (cacheMap != null) {
            return cacheMap.getPath(sourceURI);
        } else {
            return "";
        } // if
    }

    /**
     * A plain download: the cached copy is reused when present, nothing plays, and no pending
     * intent is sent.
     */
    public final boolean requestDownload(String sourceURI) {
        return download(sourceURI, false, false, null);
    }

    /**
     * Returns true when the URI is already pending, already cached on disk, or was queued with
     * FileDownloader. Only a download handed to FileDownloader raises activeDownloads and puts the
     * service in the foreground, since only it has a completion event to lower the count.
     */
    public final boolean download(final String sourceURI, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        boolean result = false;
        // An already-pending URI returns true without sending a second request or counting it
        // again.
        if (isPending(sourceURI)) {
            result = true;
        } else {
            if (cacheMap != null && sourceURI != null && sourceURI.length() > 0) {
                // The map's cached flag is confirmed against the file on disk. An entry whose file
                // has vanished falls through and is downloaded again.
                if (!overwrite && cacheMap.isCached(sourceURI)) {
                    String destPath = cacheMap.getPath(sourceURI);
                    if (new File(destPath).exists()) {
                        cacheMap.setState(sourceURI, CacheItem.State.READY);

                        // Communicate with our clients
                        Intent intent = new Intent();
                        intent.setAction("com.zaltero.evie.AudioCache.broadcast.ALREADY_IN_CACHE");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("com.zaltero.evie.extra.FROM_URI", sourceURI);
                        intent.putExtra("com.zaltero.evie.extra.TO_PATH", destPath);
                        localBroadcastManager.sendBroadcast(intent);

                        result = true;
                    } // if
                } // if

                if (!result) {
                    // When storage is unavailable, no request is made and false is returned.
                    if (StorageStatus.isAvailable()) {
                        cacheMap.setState(sourceURI, CacheItem.State.QUEUED);

                        // The cache directory is created first so the downloader can write to the
                        // new path.
                        File cacheDir = new File(cacheMap.getDirectory());
                        cacheDir.mkdirs();

                        String destPath = cacheMap.createPath(sourceURI);
                        cacheMap.setPath(sourceURI, destPath);

                        Intent i = new Intent(this, FileDownloader.class);
                        i.putExtra("com.zaltero.evie.extra.FROM_URI", sourceURI);
                        i.putExtra("com.zaltero.evie.extra.TO_PATH", cacheMap.getPath(sourceURI));
                        i.putExtra("com.zaltero.evie.extra.ACCEPT_HEADER", "audio/*");
                        i.putExtra("com.zaltero.evie.extra.AUTOPLAY", autoplay);
                        // Stamping the current cache name lets the receivers later tell downloads
                        // for this map from those that outlived a file switch.
                        i.putExtra("com.zaltero.evie.extra.AUDIO_CACHE_FILENAME", currentFileName);
                        i.putExtra("com.zaltero.evie.extra.TIMESTAMP", System.currentTimeMillis());
                        if (autoplayIntent != null) {
                            i.putExtra("com.zaltero.evie.extra.AUTOPLAY_INTENT", autoplayIntent);
                        }
                        // The overwrite argument only decides whether a cached copy is reused
                        // here. The downloader itself always receives false.
                        i.putExtra("com.zaltero.evie.extra.OVERWRITE", false);

                        // HTML responses are listed as unacceptable, so an error page served in
                        // place of the audio file is rejected.
                        ArrayList<String> unacceptable = new ArrayList<String>();
                        unacceptable.add("text/html");
                        i.putStringArrayListExtra(
                                "com.zaltero.evie.extra.UNACCEPTABLE_MIME_TYPES",
                                unacceptable
                        );

                        startService(i);
                        Notification notification = getNotificationBuilder()
                                .setContentText("")
                                .build();
                        // The count is raised as the foreground notification goes up.
                        // pendingDownloads then lets the completion events find and lower it.
                        activeDownloads++;
                        startForeground(R.id.audio_download_notification, notification);
                        addPendingDownload(sourceURI);
                        result = true;
                    } // if
                } // if
            } // if
        } // if
        return result;
    } // download

    public final boolean deleteCached(final String sourceURI) {
        // Returns true whenever the URI was cached and storage is available, even if the path is
        // empty or the asynchronous delete later fails. The delete's outcome reaches clients only
        // as a DELETED or ERROR broadcast.
        boolean result = false;
        if (cacheMap != null && sourceURI != null && sourceURI.length() > 0 && StorageStatus.isAvailable() && cacheMap.isCached(sourceURI)) {
            final String path = cacheMap.getPath(sourceURI);
            if (path != null && path.length() > 0) {
                if (new File(path).exists()) {
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.Callback() {
                        @Override
                        public final void onResult(boolean success) {
                            if (success) {
                                // The callback reads the cacheMap field when it runs, not when the
                                // task was made. A map switch in between changes the map it
                                // updates; once the service is destroyed there is none.
                                if (cacheMap != null) {
                                    cacheMap.setFlag(sourceURI, false);
                                    cacheMap.setState(sourceURI, CacheItem.State.READY);
                                } // if
                                broadcastDeleted(sourceURI, path);
                            } else {
                                broadcastErrorMessage(
                                        sourceURI,
                                        AudioCacheService.this.getString(
                                                R.string.unable_to_delete_file,
                                                path
                                        )
                                );
                            } // if
                        } // onResult
                    }); // FileDeleteTask

                    task.execute(path);
                } else {
                    // The file is already gone, so only the entry is reset, and no client
                    // broadcast is sent.
                    cacheMap.setFlag(sourceURI, false);
                    cacheMap.setState(sourceURI, CacheItem.State.READY);
                } // if
            } // if
            result = true;
        } // if
        return result;
    } // deleteCached

} // AudioCacheService
