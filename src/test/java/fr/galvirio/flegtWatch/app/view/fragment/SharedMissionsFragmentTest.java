package fr.galvirio.flegtWatch.app.view.fragment;

import static fr.galvirio.flegtWatch.app.view.fragment.MissionsTestSupport.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;

import java.io.File;

import fr.galvirio.flegtWatch.app.AppTestCase;
import fr.galvirio.flegtWatch.app.R;
import fr.galvirio.flegtWatch.app.controller.MissionManager;
import fr.galvirio.flegtWatch.app.model.Mission;
import fr.galvirio.flegtWatch.app.view.activity.MainActivity;
import fr.galvirio.flegtWatch.app.view.activity.MissionDetailActivity;

public class SharedMissionsFragmentTest extends AppTestCase {

    static final long T0 = 1_600_000_000_000L, DAY = 86_400_000L;

    @Test
    public void sharedMissionsAreListedOpenedAndDeleted() throws Exception {
        storeLogin();
        mission("My own", T0, null, null, null);
        Mission survey = mission("Shared survey", T0 + DAY, "bruno.nkoulou@example.org", null, null);
        mission("Shared camp", T0 + 2 * DAY, "chloe.essomba@example.org", null, null);
        observation("Shared log", T0 + 5, survey);

        MainActivity main = startMain();
        assertEquals(asList("My own"), titles(list(main)));
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_shared_missions, 0);
        idle();
        RecyclerView list = list(main);
        assertEquals(asList("Shared camp", "Shared survey"), titles(list));
        assertEquals("chloe.essomba@example.org", ((TextView) list.getChildAt(0).findViewById(R.id.mission_user)).getText());
        assertEquals("Shared missions", main.getSupportActionBar().getTitle());

        tap(list, 1);
        MissionDetailActivity detail = next(main, MissionDetailActivity.class);
        idle();
        assertEquals("Shared survey", detail.getSupportActionBar().getTitle());
        assertEquals("bruno.nkoulou@example.org", ((TextView) detail.findViewById(R.id.mission_detail_author)).getText());

        longPress(list, 1);
        clickActionItem(main, R.id.delete_btn);
        assertEquals("Delete 1 item?", shadowOf(dialog()).getMessage());
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(((CheckBox) dialog().findViewById(R.id.checkBoxObs)).isChecked());
        press(AlertDialog.BUTTON_POSITIVE);

        assertEquals(asList("Shared camp"), titles(list));
        assertEquals(asList("MISSION_" + (T0 + 2 * DAY)), asList(new File(app().getFilesDir(), "SHARED_MISSION").list()));
        assertEquals(0, new File(app().getFilesDir(), "OBSERVATION").list().length);
        assertEquals(1, MissionManager.getInstance(app()).getMissions().size());
    }
}
