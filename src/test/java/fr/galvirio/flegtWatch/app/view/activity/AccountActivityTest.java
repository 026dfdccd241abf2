/*
 * Drives AccountActivity against the test server. It covers signing in with the login form, the
 * field errors for a refused password or a malformed email, and logging out from MainActivity's
 * drawer. After logout the stored-account screen signs in again with one tap. The signIn helper
 * reads mAuthTask right after the click, so it reports whether validation let a login task start,
 * and it waits for that task before the test asserts.
 */
package fr.galvirio.flegtWatch.app.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.NavigationView;
import android.widget.EditText;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;

import fr.galvirio.flegtWatch.app.R;
import fr.galvirio.flegtWatch.app.ServerTestCase;
import fr.galvirio.flegtWatch.app.utils.net.SharedPreferencesManager;
import fr.galvirio.flegtWatch.app.utils.net.URLConnectionWrapper;
import fr.galvirio.flegtWatch.app.view.fragment.ChooseAccountFragment;
import fr.galvirio.flegtWatch.app.view.fragment.LoginFragment;

public class AccountActivityTest extends ServerTestCase {

    private static AccountActivity accountScreen() {
        // Builds MainActivity through its whole lifecycle and returns the AccountActivity it
        // starts.
        return next(Robolectric.buildActivity(MainActivity.class).setup().get(), AccountActivity.class);
    }

    /** Fills the form and taps sign in; returns whether a login task was started, after it ended. */
    private static boolean signIn(AccountActivity account, String email, String password) throws Exception {
        ((EditText) account.findViewById(R.id.email)).setText(email);
        ((EditText) account.findViewById(R.id.password)).setText(password);
        account.findViewById(R.id.email_sign_in_button).performClick();
        AccountActivity.UserLoginTask task = account.mAuthTask;
        if (task != null) {
            // The wait is bounded: a login that never answers fails the test with a
            // TimeoutException instead of hanging it.
            task.get(30, TimeUnit.SECONDS);
            idle();
        }
        return task != null;
    }

    @Test
    public void loginWithAKnownUserOpensTheMainScreenWithTheNamesStored() throws Exception {
        AccountActivity account = accountScreen();
        assertTrue(account.getSupportFragmentManager().findFragmentById(R.id.login_container) instanceof LoginFragment);

        assertTrue(signIn(account, EMAIL, PASSWORD));

        // A successful login finishes the account screen, which then hands over to MainActivity.
        assertTrue(account.isFinishing());
        next(account, MainActivity.class);
        SharedPreferencesManager prefs = SharedPreferencesManager.getInstance(app());
        assertTrue(prefs.isLogged());
        assertEquals("Alice", prefs.getFirstName());
        assertEquals("Martin", prefs.getLastName());
        assertEquals(EMAIL, prefs.getEmail());
    }

    @Test
    public void refusedPasswordAndBadEmailsShowOnTheFields() throws Exception {
        AccountActivity account = accountScreen();
        TextView email = account.findViewById(R.id.email), password = account.findViewById(R.id.password);

        assertTrue(signIn(account, EMAIL, "wrong-pass"));
        String refused = account.getString(R.string.error_login_password);
        assertEquals(refused, String.valueOf(email.getError()));
        // A refused password puts the same message on both fields and leaves the user logged out.
        assertEquals(refused, String.valueOf(password.getError()));
        assertTrue(!account.isFinishing() && !SharedPreferencesManager.getInstance(app()).isLogged());

        // refused on the field before any request: no login task starts
        assertTrue(!signIn(account, "", PASSWORD));
        assertEquals(account.getString(R.string.error_field_required), String.valueOf(email.getError()));
        assertTrue(!signIn(account, "alice.martin.example.org", PASSWORD));
        assertEquals(account.getString(R.string.error_invalid_email), String.valueOf(email.getError()));
        // The password error from the refused attempt is gone after the later attempts, where only
        // the email failed.
        assertNull(password.getError());
    }

    @Test
    public void logoutOffersTheStoredAccountWhichLogsInAgain() throws Exception {
        login();
        MainActivity main = startMain();
        // Opened before logout so the old session can be tested afterwards.
        HttpURLConnection oldSession = URLConnectionWrapper.getURLConnection(app(), "servlet/users?REQUEST=describeUser");

        NavigationView drawer = main.findViewById(R.id.nav_view);
        drawer.getMenu().performIdentifierAction(R.id.nav_logout, 0);
        waitFor(main::isFinishing);
        assertTrue(!SharedPreferencesManager.getInstance(app()).isLogged());
        // The server no longer accepts the old session once the drawer's logout has completed.
        assertEquals(401, oldSession.getResponseCode());

        AccountActivity account = next(main, AccountActivity.class);
        // After logout the screen offers the stored account, showing the names saved at login.
        assertTrue(account.getSupportFragmentManager().findFragmentById(R.id.login_container) instanceof ChooseAccountFragment);
        assertEquals("Alice", ((TextView) account.findViewById(R.id.firstname)).getText().toString());
        assertEquals("Martin", ((TextView) account.findViewById(R.id.lastname)).getText().toString());

        // "another account" opens the login form; back returns to the stored account
        account.findViewById(R.id.layout_connect_other).performClick();
        idle();
        assertTrue(account.getSupportFragmentManager().findFragmentById(R.id.login_container) instanceof LoginFragment);
        account.onBackPressed();
        idle();

        // Tapping the stored account starts a login task without the form; its result is awaited
        // as in signIn.
        account.findViewById(R.id.layout).performClick();
        AccountActivity.UserLoginTask task = account.mAuthTask;
        task.get(30, TimeUnit.SECONDS);
        idle();
        assertTrue(account.isFinishing() && SharedPreferencesManager.getInstance(app()).isLogged());
        next(account, MainActivity.class);
    }
}
