/*
 * Checks that URLConnectionWrapper.describeUser renews an expired session from the stored
 * credentials and refreshes the stored user, and that a refused renewal logs the device out.
 */
package fr.galvirio.flegtWatch.app.utils.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import fr.galvirio.flegtWatch.app.ServerTestCase;

public class URLConnectionWrapperTest extends ServerTestCase {

    @Test
    public void describeUserRenewsAnExpiredSessionUnlessTheLoginIsRefused() throws Exception {
        SharedPreferencesManager prefs = SharedPreferencesManager.getInstance(app());
        prefs.login(EMAIL, PASSWORD, "JSESSIONID=expired", "remember-me=expired");
        // Kept so the test can show that renewal replaced the cookie.
        String stale = prefs.getCookie();

        assertTrue(URLConnectionWrapper.describeUser(app()));
        assertNotEquals(stale, prefs.getCookie());
        assertEquals("Alice", prefs.getFirstName());
        // The renewed cookie is accepted by the server on an endpoint that needs a session.
        assertEquals(200, serverStatus("mission/ma"));

        // the password changed meanwhile: the renewal is refused and the device logs out
        prefs.login(EMAIL, "old-pass", "JSESSIONID=expired", "remember-me=expired");
        assertFalse(URLConnectionWrapper.describeUser(app()));
        assertFalse(prefs.isLogged());
        assertNull(prefs.getCookie());
        // Once logged out, no connection is handed out at all.
        assertNull(URLConnectionWrapper.getURLConnection(app(), "mission/ma"));
    }
}
