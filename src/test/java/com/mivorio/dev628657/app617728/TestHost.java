/*
 * Keeps one service instance per class for the current test application, so binds and started
 * commands reach the same object. bind creates or reuses a service, records its bind intent and
 * has the application shadow hand out that service's onBind binder. runStartedServices drains
 * Robolectric's started-service queue, skips intents that match a recorded bind intent and runs
 * the rest. The registry belongs to one Application: service() clears it whenever
 * RuntimeEnvironment returns a different one. decoder fixes media durations, and idle drains the
 * main looper.
 */
package com.mivorio.dev628657.app617728;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays Android's part for the tests and the start example: binds services with their real
 * binders, runs the services that the app starts and stands in for the device's media decoder.
 */
final class TestHost {

    /**
     * Service instances by class, at most one per class while the current application lives.
     */
    private static final Map<Class<?>, Service> running = new HashMap<>();
    private static final List<Intent> bound = new ArrayList<>();
    /**
     * The application the two collections belong to, compared by identity in service().
     */
    private static Application owner;

    private TestHost() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Creates the service and registers its binder for the given bind intent.
     */
    static <T extends Service> T bind(Intent bindIntent, Class<T> cls) {
        // Going through service() first lets a change of application clear stale entries before
        // the lookup.
        T service = service(cls);
        if (service == null) {
            service = Robolectric.buildService(cls, bindIntent).create().get();
            running.put(cls, service);
        }
        // Recorded so runStartedServices can skip this intent when Robolectric also queues it as a
        // start.
        bound.add(bindIntent);
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(bindIntent,
                new ComponentName(app(), cls), service.onBind(bindIntent));
        return service;
    }

    static <T extends Service> T service(Class<T> cls) {
        if (owner != app()) {
            // Each test gets a new application, and with it no running services.
            reset();
        }
        return cls.cast(running.get(cls));
    }

    /**
     * Runs every intent that was started, until none is left, and returns their count.
     */
    @SuppressWarnings("unchecked")
    static int runStartedServices() {
        int count = 0;
        // Idling first lets main-looper tasks issue their startService calls before the queue is
        // read.
        idle();
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            if (isBindIntent(intent)) {
                // Robolectric records a bind as a start too; binding starts no command.
                continue;
            }
            count++;
            try {
                // Started intents must name an explicit component, since the class is loaded from
                // its class name.
                Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                // An IntentService gets a fresh instance per intent; onHandleIntent is called
                // through reflection and onDestroy follows at once, so the work finishes on the
                // test thread before the loop goes on.
                if (IntentService.class.isAssignableFrom(cls)) {
                    Service service = Robolectric.buildService(cls, intent).create().get();
                    Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                    handle.setAccessible(true);
                    handle.invoke(service, intent);
                    service.onDestroy();
                } else {
                    Service service = service(cls);
                    if (service == null) {
                        service = Robolectric.buildService(cls, intent).create().get();
                        running.put(cls, service);
                    }
                    // count doubles as the startId, so two starts in one call get ids 1 and 2, and
                    // ids begin at 1 again on the next call.
                    service.onStartCommand(intent, 0, count);
                }
            } catch (InvocationTargetException e) {
                // The service's own exception is unwrapped so the test failure reports it as the
                // direct cause.
                throw new IllegalStateException(e.getCause());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            // Idling after each command lets it queue further starts, which this same loop then
            // runs.
            idle();
        }
        return count;
    }

    private static boolean isBindIntent(Intent intent) {
        for (Intent bindIntent : bound) {
            // filterEquals compares action, data, type, class, package and categories but not
            // extras.
            if (bindIntent.filterEquals(intent)) {
                return true;
            }
        }
        return false;
    }

    static void decoder(final int durationMs) {
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                // Every data source reports the same duration; the second argument, the
                // preparation delay, is zero.
                return new ShadowMediaPlayer.MediaInfo(durationMs, 0);
            }
        });
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Call before each test: forgets running services and the receivers and cache maps that earlier
     * tests left in process-wide statics.
     */
    static void reset() {
        running.clear();
        bound.clear();
        // service() compares against this to notice that a new test has begun.
        owner = app();
        // With the singleton cleared, the next getInstance builds a new manager with no receivers.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
    }
}
