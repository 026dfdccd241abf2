package fr.galvirio.flegtWatch.app.view.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

import fr.galvirio.flegtWatch.app.R;
import fr.galvirio.flegtWatch.app.view.fragment.EditObservationFragment;

/**
 * Hosts EditObservationFragment, which edits a copy of the observation selected in
 * ObservationManager and returns it under the "observation" extra. The fragment handles the up
 * button; back goes through the same cancelEdition.
 */
public class EditObservationActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_observation);

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setTitle(R.string.edit);
        }

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.edit_obs_container, new EditObservationFragment())
                    .commit();
        }
    }

    @Override
    public void onBackPressed() {
        EditObservationFragment fragment = (EditObservationFragment) getSupportFragmentManager().findFragmentById(R.id.edit_obs_container);
        if (fragment != null) {
            fragment.cancelEdition(this);
        } else {
            super.onBackPressed();
        }
    }
}
