package fr.galvirio.flegtWatch.app.view.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.Window;

import fr.galvirio.flegtWatch.app.R;
import fr.galvirio.flegtWatch.app.utils.net.SharedPreferencesManager;
import fr.galvirio.flegtWatch.app.utils.net.URLConnectionWrapper;
import fr.galvirio.flegtWatch.app.view.fragment.MyMissionsFragment;
import fr.galvirio.flegtWatch.app.view.fragment.MyObservationsFragment;
import fr.galvirio.flegtWatch.app.view.fragment.SharedMissionsFragment;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * The launcher. Without a stored login it hands over to the account screen; otherwise it shows
 * the lists in a navigation drawer, My missions first.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    private DrawerLayout drawer;
    private ActionBarDrawerToggle toggle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The action bar is the layout's Toolbar rather than the theme's window action bar: the
        // lists finish their action mode from onDestroyActionMode, which the window action bar
        // calls again from finish() without end, while the Toolbar's action mode ignores a second
        // finish(). The feature is requested before super.onCreate, which on a recreation restores
        // the fragments and so adds content.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        if (!SharedPreferencesManager.getInstance(this).isLogged()) {
            startActivity(new Intent(this, AccountActivity.class));
            finish();
            return;
        }

        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.main_toolbar);
        setSupportActionBar(toolbar);

        drawer = findViewById(R.id.drawer_layout);
        toggle = new ActionBarDrawerToggle(this, drawer, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // On recreation the fragment manager restores the shown list itself.
        if (savedInstanceState == null) {
            navigationView.setCheckedItem(R.id.nav_my_missions);
            showFragment(new MyMissionsFragment());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (toggle != null) {
            toggle.syncState();
        }
    }

    @Override
    public void onBackPressed() {
        if (drawer != null && drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.nav_my_missions:
                showFragment(new MyMissionsFragment());
                break;
            case R.id.nav_shared_missions:
                showFragment(new SharedMissionsFragment());
                break;
            case R.id.nav_my_observations:
                showFragment(new MyObservationsFragment());
                break;
            case R.id.nav_profile:
                startActivity(new Intent(this, ProfileActivity.class));
                drawer.closeDrawer(GravityCompat.START);
                // Profile is a screen of its own, so the checked list stays the checked item.
                return false;
            case R.id.nav_logout:
                logout();
                return false;
        }
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * A new fragment is made on each choice. A list observes the managers' live data with the
     * activity as owner, so once the activity is started the data arrives as soon as the list is
     * created, before its view is made.
     */
    private void showFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.main_container, fragment)
                .commit();
    }

    /**
     * The server is told off the main thread, then the account screen opens.
     */
    private void logout() {
        new LogoutTask(this).execute();
    }

    /**
     * Static, holding the activity only through a WeakReference, so the running task does not keep
     * the activity alive.
     */
    private static class LogoutTask extends AsyncTask<Void, Void, Void> {
        private final Context context;
        private final WeakReference<Activity> activity;

        LogoutTask(Activity activity) {
            this.context = activity.getApplicationContext();
            this.activity = new WeakReference<>(activity);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // The stored login is cleared before the request is sent, so a failed request
                // still logs out on the device.
                URLConnectionWrapper.logout(context);
            } catch (IOException e) {
                Log.e("MainActivity", "Logout request failed", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            Activity mainActivity = activity.get();
            if (mainActivity != null) {
                mainActivity.startActivity(new Intent(mainActivity, AccountActivity.class));
                mainActivity.finish();
            }
        }
    }
}
