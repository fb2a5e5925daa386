/*
 * Base for the Robolectric tests, standing in for the parts of Android that Robolectric records
 * but does not run. Each test begins with a fresh local broadcast manager, so receivers from
 * earlier tests are gone. `await` is the test's clock: on each pass it creates and starts every
 * service the code under test asked to start, then runs the main looper so local broadcasts reach
 * the receivers that `listen` registered. `has` and `find` then inspect the intents those
 * receivers collected.
 */
package com.cymevo.halseywithoutmeofflinemp3;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Android's part, which Robolectric records but does not run: each started service is created and
 * given its intent, and local broadcasts are delivered on the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {
    static final String EXTRA = "com.cymevo.halseywithoutmeofflinemp3.extra.";
    static final String CACHE_BROADCAST = "com.cymevo.halseywithoutmeofflinemp3.AudioCache.broadcast.";
    static final String CACHE_ACTION = "com.cymevo.halseywithoutmeofflinemp3.AudioCache.action.";

    /**
     * The application Robolectric sets up for the current test; services, receivers and files all
     * go through it.
     */
    final Application app = RuntimeEnvironment.getApplication();

    // LocalBroadcastManager is a process-wide singleton: a new test is a new process
    @Before
    public void newProcess() throws Exception {
        // Clearing the static `mInstance` field makes the next `getInstance` build a new manager
        // with no receivers registered.
        final Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    // run the host until the condition holds, for ten seconds at most
    void await(final BooleanSupplier condition) throws Exception {
        await(10, condition);
    }

    /**
     * Polls every 10 ms for `seconds * 100` passes, for example 1000 passes for 10 seconds, so the
     * wait is at least the given time. Each pass also counts the time spent running services and
     * the looper. Fails the test if the condition never holds.
     */
    void await(final int seconds, final BooleanSupplier condition) throws Exception {
        for (int i = 0; i < seconds * 100; i++) {
            Intent started;
            // Drains the queue of recorded `startService` calls, since a started service may start
            // further ones. This relies on each recorded intent naming its component class.
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                Robolectric.buildService(Class.forName(started.getComponent().getClassName())
                        .asSubclass(Service.class), started).create().startCommand(0, 1);
            }
            // Delivers the local broadcasts posted so far; without this, receivers would never see
            // them and the condition could not change.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        assertTrue("timed out", false);
    }

    List<Intent> listen(final String... actions) {
        // Copy-on-write lets `find` iterate the list while the receiver appends to it, without a
        // `ConcurrentModificationException`.
        final List<Intent> received = new CopyOnWriteArrayList<>();
        final IntentFilter filter = new IntentFilter();
        // With the default category in the filter, broadcasts that carry that category still
        // match. Intents with no category match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (final String action : actions) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    static boolean has(final List<Intent> received, final String action) {
        return find(received, action) != null;
    }

    /**
     * Returns the earliest received intent with that exact action, or null if none arrived; `has`
     * is the null check on this.
     */
    static Intent find(final List<Intent> received, final String action) {
        for (final Intent intent : received) {
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    // a client bound to a newly created AudioCacheService
    @SuppressWarnings("unchecked")
    AudioCacheService bindCacheService() {
        // The service is created but never started, so only `onBind` and the returned binder
        // connect the test to it.
        final AudioCacheService created = Robolectric.buildService(AudioCacheService.class).create().get();
        return ((ServiceBinder<AudioCacheService>) created.onBind(new Intent(app, AudioCacheService.class))).getService();
    }
}
