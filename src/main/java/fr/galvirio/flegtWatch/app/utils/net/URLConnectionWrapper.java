package fr.galvirio.flegtWatch.app.utils.net;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class URLConnectionWrapper {

    private static final String baseUrl = "https://app-server.example/FlegtWatch/";

    /**
     * Login rest request
     *
     * @param context  the context
     * @param username the user
     * @param password the password
     * @return true if the user is login, false otherwise
     */
    public static boolean login(Context context, String username, String password) throws IOException {
        //login
        final String encodedUsername = username != null ? URLEncoder.encode(username, "UTF-8") : null;
        final String encodedPassword = password != null ? URLEncoder.encode(password, "UTF-8") : null;
        final URL url = new URL(baseUrl + "servlet/users?REQUEST=login&USERNAME=" + encodedUsername + "&PASSWORD=" + encodedPassword);
        final HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

        SharedPreferencesManager manager = SharedPreferencesManager.getInstance(context);
        urlConnection.connect();
        if (!(urlConnection.getResponseCode() == 200)) {
            manager.logout();
            return false;
        }
        Map<String, List<String>> headerFields = urlConnection.getHeaderFields();
        List<String> cookies = headerFields.get("Set-Cookie");
        // without a cookie the server keeps no session for the user
        if (cookies == null || cookies.isEmpty()) {
            manager.logout();
            return false;
        }

        // First set the JSESSIONID cookie that was received with the login response.
        String[] temp = cookies.get(0).split(";");
        String cookie = temp[0];

        // The remember-me cookie is the third one when more than two cookies are received, the second when two are,
        // none when one is.
        if (cookies.size() > 2) {
            temp = cookies.get(2).split(";");
        } else if (cookies.size() > 1) {
            temp = cookies.get(1).split(";");
        }
        String rememberMe = cookies.size() > 1 ? temp[0] : null;

        manager.login(username, password, cookie, rememberMe);
        urlConnection.disconnect();
        return true;
    }

    /**
     * Describe user rest request
     *
     * @param context the context
     * @return true if the user is describe, false if error or no internet
     */
    public static boolean describeUser(Context context) throws IOException {
        SharedPreferencesManager manager = SharedPreferencesManager.getInstance(context);
        String cookie = manager.getCookie();
        if (manager.isLogged()) {

            final URL url = new URL(baseUrl + "servlet/users?REQUEST=describeUser");
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestProperty("Cookie", cookie);

            urlConnection.connect();

            // the session expired
            if (urlConnection.getResponseCode() == 401) {
                String username = manager.getUsername();
                String password = manager.getPassword();
                if (username != null && password != null && login(context, username, password)) {
                    // asked once more with the new session; another 401 fails below
                    urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setRequestProperty("Cookie", manager.getCookie());
                } else {
                    return false;
                }
            }


            if (urlConnection.getResponseCode() != 200) {
                return false;
            }

            try (InputStream is = urlConnection.getInputStream();
                 InputStreamReader isr = new InputStreamReader(is, Charset.forName("UTF-8"));
                 BufferedReader reader = new BufferedReader(isr);) {


                StringBuilder buffer = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    buffer.append(line);
                }
                JSONObject obj = new JSONObject(buffer.toString());
                final String email = obj.has("email") ? obj.getString("email") : null;
                final String firstName = obj.has("firstName") ? obj.getString("firstName") : null;
                final String lastName = obj.has("lastName") ? obj.getString("lastName") : null;
                if (email != null && firstName != null && lastName != null) {
                    manager.edit(email, firstName, lastName);
                    return true;
                }
                return false;

            } catch (JSONException ex) {
                return false;
            }
        }
        manager.logout();
        return false;
    }

    /**
     * Logout rest request
     *
     * @param context the context
     * @throws IOException on connection error
     */
    public static void logout(Context context) throws IOException {
        SharedPreferencesManager manager = SharedPreferencesManager.getInstance(context);
        // The connection takes the session cookie before the stored login is cleared.
        final HttpURLConnection urlConnection = getURLConnection(context, "servlet/users?REQUEST=logout");
        manager.logout();
        if (urlConnection != null) {
            urlConnection.getResponseCode();
            urlConnection.disconnect();
        }
    }

    /**
     * Create a HttpURLConnection object
     *
     * @param context the context
     * @param path    the endpoint
     */
    public static HttpURLConnection getURLConnection(Context context, String path) throws IOException {
        SharedPreferencesManager manager = SharedPreferencesManager.getInstance(context);
        String cookie = manager.getCookie();
        if (manager.isLogged()) {

            final URL url = new URL(baseUrl + path);
            final HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestProperty("Cookie", cookie);

            return urlConnection;
        }
        manager.logout();
        return null;
    }
}
