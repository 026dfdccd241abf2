/*
 * Checks how MainActivity starts: without a stored login it finishes and opens AccountActivity,
 * and with one it shows MyMissionsFragment in main_container. That fragment is still there after
 * the activity is recreated.
 */
package fr.galvirio.flegtWatch.app.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.Robolectric;

import fr.galvirio.flegtWatch.app.AppTestCase;
import fr.galvirio.flegtWatch.app.R;
import fr.galvirio.flegtWatch.app.view.fragment.MyMissionsFragment;

public class MainActivityTest extends AppTestCase {

    @Test
    public void withoutLoginTheAccountScreenOpens() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Finishing is checked first; next then reads the activity that MainActivity started and
        // builds it.
        assertTrue(main.isFinishing());
        AccountActivity account = next(main, AccountActivity.class);
        assertTrue(account.findViewById(R.id.login_container) != null);
    }

    @Test
    public void withLoginMyMissionsShowFirst() {
        storeLogin();
        MainActivity main = startMain();
        assertEquals(MyMissionsFragment.class,
                main.getSupportFragmentManager().findFragmentById(R.id.main_container).getClass());
        // turned, the screen is made again with the list it showed
        main = AppTestCase.main.recreate().get();
        assertEquals(MyMissionsFragment.class,
                main.getSupportFragmentManager().findFragmentById(R.id.main_container).getClass());
    }
}
