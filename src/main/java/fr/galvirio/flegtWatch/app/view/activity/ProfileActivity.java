/*
 * Shows the signed-in user's first name, last name and email from shared preferences, lists the
 * stored monitored area names, and binds a switch to the observation-compression preference. The
 * area names are read on a background task that holds the activity only weakly. If the activity is
 * gone when the read ends, the result is dropped. Otherwise each name becomes one " - name" line
 * in the ma text view.
 */
package fr.galvirio.flegtWatch.app.view.activity;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import fr.galvirio.flegtWatch.app.R;
import fr.galvirio.flegtWatch.app.controller.MonitoredAreaManager;
import fr.galvirio.flegtWatch.app.utils.net.SharedPreferencesManager;

import java.lang.ref.WeakReference;
import java.util.List;

public class ProfileActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profil);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        SharedPreferencesManager sharedPrefs = SharedPreferencesManager.getInstance(this);
        ((TextView) findViewById(R.id.firstname)).setText(sharedPrefs.getFirstName());
        ((TextView) findViewById(R.id.lastname)).setText(sharedPrefs.getLastName());
        ((TextView) findViewById(R.id.login)).setText(sharedPrefs.getEmail());

        // The read runs off the main thread, and onPostExecute writes the names into the view
        // afterwards.
        ReadMonitoredAreaFileTask readMonitoredAreaFileTask = new ReadMonitoredAreaFileTask(this);
        readMonitoredAreaFileTask.execute();


        Switch compressSwitch = findViewById(R.id.compress_obs_switch);

        // The switch state is set before the listener is attached, so this initial setChecked does
        // not write back to the preferences.
        if (SharedPreferencesManager.getInstance(this).mustCompressObservations()) {
            compressSwitch.setChecked(true);
        } else {
            compressSwitch.setChecked(false);
        }

        // Each toggle saves the new state at once; there is no separate save step.
        compressSwitch.setOnCheckedChangeListener((CompoundButton switchButton, boolean isOn) -> {

            SharedPreferencesManager.getInstance(this).setCompressObs(isOn);
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            // Closes this screen, then still falls through to the superclass call, whose result is
            // returned.
            case android.R.id.home: { //Return to previous screen
                finish();
                break;
            }
        }
        return super.onOptionsItemSelected(item);
    }


    private static class ReadMonitoredAreaFileTask extends AsyncTask<Void, Void, List<String>> {
        /**
         * A weak reference lets a finished activity be collected while the task is still pending.
         */
        private WeakReference<Activity> activity;

        ReadMonitoredAreaFileTask(Activity activity) {
            this.activity = new WeakReference<Activity>(activity);
        }

        @Override
        protected List<String> doInBackground(Void... voids) {
            // The activity may already be gone; then there is nothing to show the names in.
            Activity context = activity.get();
            if (context == null)
                return null;
            return MonitoredAreaManager.getInstance(context.getApplication()).getAllMonitoredAreaName();
        }

        @Override
        protected void onPostExecute(List<String> strings) {
            Activity context = activity.get();
            // A null list means the activity was already gone during the background step. Example:
            // the names "A" and "B" give " - A\n - B\n".
            if (strings == null || context == null)
                return;
            StringBuilder str = new StringBuilder();
            for (String maName : strings) {
                str.append(" - ");
                str.append(maName);
                str.append("\n");
            }
            ((TextView) context.findViewById(R.id.ma)).setText(str.toString());
        }
    }
}
