package fr.galvirio.flegtWatch.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import fr.galvirio.flegtWatch.app.controller.GPSTrackManager;
import fr.galvirio.flegtWatch.app.controller.MapLayerManager;
import fr.galvirio.flegtWatch.app.controller.MissionManager;
import fr.galvirio.flegtWatch.app.controller.MonitoredAreaManager;
import fr.galvirio.flegtWatch.app.controller.ObservationManager;
import fr.galvirio.flegtWatch.app.utils.net.MyRetrofit;
import fr.galvirio.flegtWatch.app.utils.net.SharedPreferencesManager;

/**
 * Base of the app's tests: each test gets a new application, so the app's singletons, which keep
 * the first application they are given, are cleared first.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    @Before
    public void clearSingletons() throws Exception {
        for (Class<?> type : new Class<?>[] {MissionManager.class, ObservationManager.class, GPSTrackManager.class,
                MapLayerManager.class, MonitoredAreaManager.class, SharedPreferencesManager.class, MyRetrofit.class}) {
            java.lang.reflect.Field field = type.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /** Stores a login as the app does after a successful one. */
    protected static void storeLogin() {
        SharedPreferencesManager.getInstance(RuntimeEnvironment.getApplication())
                .userLogin("alice.martin@example.org", "alice-pass-1", "Martin", "Alice", "alice.martin@example.org");
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Builds and shows the activity that the given one started last. */
    protected static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        org.junit.Assert.assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
