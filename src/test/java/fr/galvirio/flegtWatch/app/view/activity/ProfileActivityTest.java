/*
 * Checks the profile screen opened from the main screen's navigation drawer after a login and two
 * monitored areas are stored. It asserts the title, the user fields and the area list, then flips
 * the compression switch and reads the result back from the "login" preferences.
 */
package fr.galvirio.flegtWatch.app.view.activity;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.design.widget.NavigationView;
import android.widget.Switch;

import org.junit.Test;
import org.robolectric.Robolectric;

import fr.galvirio.flegtWatch.app.AppTestCase;
import fr.galvirio.flegtWatch.app.R;
import fr.galvirio.flegtWatch.app.controller.MonitoredAreaManager;
import fr.galvirio.flegtWatch.app.model.MonitoredArea;

public class ProfileActivityTest extends AppTestCase {

    @Test
    public void profileShowsLoginAreasAndSavesCompression() throws Exception {
        storeLogin();
        MonitoredAreaManager areas = MonitoredAreaManager.getInstance(app());
        // Zone North is written before Zone East, yet the list below starts with Zone East, so the
        // assertion does not follow write order.
        areas.write(new MonitoredArea("12", "Zone North", asList(asList(2.0, 48.0), asList(2.1, 48.1))));
        areas.write(new MonitoredArea("7", "Zone East", asList(asList(3.0, 47.0), asList(3.1, 47.1))));
        // MainActivity is built directly here; the stored login keeps it from redirecting to the
        // account screen.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_profile, 0);
        ProfileActivity profile = next(main, ProfileActivity.class);

        assertEquals("Profile", profile.getSupportActionBar().getTitle());
        assertEquals("Alice", text(profile, R.id.firstname));
        assertEquals("Martin", text(profile, R.id.lastname));
        assertEquals("alice.martin@example.org", text(profile, R.id.login));
        // The area text is filled after the screen opens, so it is polled until it is not empty
        // before its content is compared.
        waitFor(() -> !text(profile, R.id.ma).isEmpty());
        // Each area is written as " - " plus its name and a newline, including after the last one.
        assertEquals(" - Zone East\n - Zone North\n", text(profile, R.id.ma));

        Switch compress = profile.findViewById(R.id.compress_obs_switch);
        // The switch starts on; after the click the stored compressObs flag reads false, and the
        // default of true means a missing key would fail the check.
        assertTrue(compress.isChecked());
        compress.performClick();
        assertFalse(profile.getSharedPreferences("login", Context.MODE_PRIVATE).getBoolean("compressObs", true));
    }
}
