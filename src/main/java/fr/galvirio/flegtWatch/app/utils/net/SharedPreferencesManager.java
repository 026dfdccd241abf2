/*
 * Keeps the login state, user profile, session cookies and a compression setting in one private
 * SharedPreferences file, with typed getters and setters over its keys. A single process-wide
 * instance is created lazily under a lock. Writes are batched in an editor and committed with
 * apply, which updates the in-memory values at once and writes to disk in the background.
 */
package fr.galvirio.flegtWatch.app.utils.net;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesManager {

    // name of the Shared Preferences file
    public static final String sharedPrefKey = "login";
    /**
     * Joins the session cookie and the remember-me cookie in getCookie, as in an HTTP Cookie
     * header.
     */
    private static final String cookieSeparator = ";";

    // keys of Shared Preferences
    public static final String sharedUsernameKey = "username";
    public static final String sharedPasswordKey = "password";
    public static final String sharedRememberMeKey = "rememberMe";
    public static final String sharedLoggedKey = "logged";
    public static final String sharedMailKey = "email";
    public static final String sharedFirstNameKey = "firstName";
    public static final String sharedLastNameKey = "lastName";
    public static final String sharedCookieKey = "cookie";

    public static final String compressObs = "compressObs";

    private static SharedPreferencesManager instance = null;
    private SharedPreferences sharedPreferences;

    /**
     * The context is used only to open the file; no reference to it is kept.
     */
    private SharedPreferencesManager(Context context) {
        sharedPreferences = context.getSharedPreferences(sharedPrefKey, Context.MODE_PRIVATE);
    }

    /**
     * Only the first call's context is used; later calls return the same instance whatever context
     * they pass.
     */
    public static synchronized SharedPreferencesManager getInstance(Context context) {
        if (instance == null) {
            instance = new SharedPreferencesManager(context);
        }
        return instance;
    }

    public boolean isLogged() {
        return sharedPreferences.getBoolean(sharedLoggedKey, false);
    }

    /**
     * save the login information
     */
    public void userLogin(String username, String password, String lastName, String firstName, String mail) {
        // Stored cookies are left as they were; only login writes them.
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(sharedUsernameKey, username);
        editor.putString(sharedPasswordKey, password);
        editor.putString(sharedFirstNameKey, firstName);
        editor.putString(sharedLastNameKey, lastName);
        editor.putString(sharedMailKey, mail);
        editor.putBoolean(sharedLoggedKey, true);
        editor.apply();
    }

    /**
     * Removes every key, including credentials and the compression setting, so wasLogged becomes
     * false and mustCompressObservations returns to true.
     */
    public void clearAll() {
        sharedPreferences.edit().clear().apply();
    }

    /**
     * Mark the user as logged out and remove the session and remember-me cookies.
     */
    public void logout() {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Credentials and profile stay, so wasLogged can still be true afterwards.
        editor.putBoolean(sharedLoggedKey, false);
        editor.remove(sharedCookieKey);
        editor.remove(sharedRememberMeKey);
        editor.apply();
    }

    /**
     * Unlike userLogin, this stores the cookies and leaves the profile fields as they are.
     */
    public void login(String username, String password, String cookie, String remember) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(sharedUsernameKey, username);
        editor.putString(sharedPasswordKey, password);
        editor.putString(sharedCookieKey, cookie);
        editor.putString(sharedRememberMeKey, remember);
        editor.putBoolean(sharedLoggedKey, true);
        editor.apply();
    }

    /**
     * Changes only the profile fields; the logged flag and cookies are untouched.
     */
    public void edit(String mail, String firstname, String surname) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(sharedMailKey, mail);
        editor.putString(sharedFirstNameKey, firstname);
        editor.putString(sharedLastNameKey, surname);
        editor.apply();
    }

    /**
     * True only when all five profile and credential keys exist, whatever the logged flag says.
     */
    public boolean wasLogged() {
        return sharedPreferences.contains(sharedLastNameKey) &&
                sharedPreferences.contains(sharedFirstNameKey) &&
                sharedPreferences.contains(sharedMailKey) &&
                sharedPreferences.contains(sharedUsernameKey) &&
                sharedPreferences.contains(sharedPasswordKey);
    }

    public String getRememberMeCookie() {
        return sharedPreferences.getString(sharedRememberMeKey, null);
    }

    public String getJSessionId() {
        return sharedPreferences.getString(sharedCookieKey, null);
    }

    /**
     * Example: session a=1 and remember-me b=2 give a=1;b=2. Without a remember-me cookie, the
     * session cookie alone is returned. Without a session cookie, the result is null even if a
     * remember-me cookie is stored.
     */
    public String getCookie() {
        String cookie = sharedPreferences.getString(sharedCookieKey, null);
        String rememberMe = sharedPreferences.getString(sharedRememberMeKey, null);
        if (cookie != null && rememberMe != null) {
            return cookie + cookieSeparator + rememberMe;
        }
        return cookie;
    }

    public String getUsername() {
        return sharedPreferences.getString(sharedUsernameKey, null);
    }

    public String getPassword() {
        return sharedPreferences.getString(sharedPasswordKey, null);
    }

    public String getEmail() {
        return sharedPreferences.getString(sharedMailKey, null);
    }

    public String getFirstName() {
        return sharedPreferences.getString(sharedFirstNameKey, null);
    }

    public String getLastName() {
        return sharedPreferences.getString(sharedLastNameKey, null);
    }

    /**
     * Defaults to true when the key has never been written.
     */
    public boolean mustCompressObservations() {
        return sharedPreferences.getBoolean(compressObs, true);
    }

    public void setCompressObs(boolean value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(compressObs, value);
        editor.apply();
    }
}
