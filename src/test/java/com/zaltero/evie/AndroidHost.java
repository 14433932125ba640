package com.zaltero.evie;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for the tests and the example. Robolectric only records the intents given
 * to startService, startForegroundService and stopService: this hands each one to one running
 * instance of its service class, and idles the main looper, where local broadcasts arrive. It
 * records the broadcasts of the actions it listens to, in the order they come.
 */
final class AndroidHost {
    final Application application = RuntimeEnvironment.getApplication();
    final List<Intent> broadcasts = new ArrayList<>();
    private final ShadowApplication shadowApplication = shadowOf(application);
    /**
     * Keyed by class name, so each service class has at most one instance, as on Android.
     */
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * Rises across all starts, so every start gets a new id.
     */
    private int startId;

    AndroidHost() {
        // Robolectric reports external storage as removed; a device with storage has it mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Only the service's own broadcasts are recorded here. A worker's broadcasts need a listen
        // call in the test.
        for (String name : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED",
                "STATUS_CHANGE", "SAVED", "LOADED", "CANCELLED", "ERROR"}) {
            listen("com.zaltero.evie.AudioCache.broadcast." + name);
        } // for
    }

    void listen(String action) {
        IntentFilter filter = new IntentFilter(action);
        // The senders add CATEGORY_DEFAULT, and a filter matches only intents whose categories it
        // all holds.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(application).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Receivers run on the main looper when it idles, so the list is touched only on
                // the test thread.
                broadcasts.add(intent);
            }
        }, filter);
    }

    /** Asks for AudioCacheService with com.zaltero.evie.AudioCache.action.ACTION and one extra. */
    void send(String action, String extra, String value) {
        application.startService(new Intent(application, AudioCacheService.class)
                .setAction("com.zaltero.evie.AudioCache.action." + action)
                .putExtra("com.zaltero.evie.extra." + extra, value));
    }

    /** The running instance of a service class, created as Android creates it when missing. */
    <T extends Service> T service(Class<T> serviceClass) {
        // Creating the service calls onCreate but not onStartCommand.
        return serviceClass.cast(controller(serviceClass.getName()).get());
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T bind(Class<T> serviceClass) {
        // Works only for services whose onBind returns a ServiceBinder.
        return ((ServiceBinder<T>) service(serviceClass).onBind(new Intent(application, serviceClass))).getService();
    }

    private ServiceController<? extends Service> controller(String className) {
        return running.computeIfAbsent(className, name -> {
            try {
                return Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create();
            } catch (ClassNotFoundException ex) {
                throw new IllegalArgumentException(ex);
            }
        });
    }

    /** Starts and stops the services asked for until done holds, for at most 20 seconds. */
    void runUntil(BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            Intent intent;
            // Starts are handed over before stops. A start and a stop queued together reach the
            // old instance before it is destroyed.
            while ((intent = shadowApplication.getNextStartedService()) != null) {
                controller(intent.getComponent().getClassName()).withIntent(intent).startCommand(0, ++startId);
            } // while
            while ((intent = shadowApplication.getNextStoppedService()) != null) {
                // A stop for a service that is not running is ignored. A later start creates a
                // fresh instance and calls onCreate again.
                ServiceController<? extends Service> stopped = running.remove(intent.getComponent().getClassName());
                if (stopped != null) {
                    stopped.destroy();
                } // if
            } // while
            // Delivers local broadcasts and posted main-thread work. The services' worker threads
            // run on their own, hence the polling.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            } // if
            // done is checked before the deadline, so a condition that holds late still passes.
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            try {
                Thread.sleep(10);
            } catch (InterruptedException ex) {
                throw new AssertionError(ex);
            }
        } // while
    }

    /** Takes the first recorded broadcast of the action, waiting for it when there is none. */
    Intent await(String action) {
        Intent[] found = new Intent[1];
        runUntil(() -> {
            for (Intent intent : broadcasts) {
                if (action.equals(intent.getAction())) {
                    found[0] = intent;
                    // The taken broadcast is removed, so a second await for the same action waits
                    // for the next one.
                    return broadcasts.remove(intent);
                } // if
            } // for
            return false;
        });
        return found[0];
    }

    /** Destroys every running service, as Android does when the process ends. */
    void stopAll() {
        // Stops still queued are left for the next runUntil.
        for (ServiceController<? extends Service> controller : running.values()) {
            controller.destroy();
        } // for
        running.clear();
    }
}
