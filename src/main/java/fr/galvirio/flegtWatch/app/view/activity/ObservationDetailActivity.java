package fr.galvirio.flegtWatch.app.view.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import fr.galvirio.flegtWatch.app.R;
import fr.galvirio.flegtWatch.app.view.fragment.ObservationDetailFragment;

/**
 * Hosts ObservationDetailFragment under a collapsing app bar. The fragment finds the app bar
 * (app_bar, toolbar_layout), the preview (obs_preview, icon_play) and the edit button (fab) in this
 * activity's layout. The observation shown is the one selected in ObservationManager.
 */
public class ObservationDetailActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_observation_detail);

        // The toolbar inside the collapsing layout is the action bar (the theme has none).
        Toolbar toolbar = findViewById(R.id.obs_detail_toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            // No title over the preview: the collapsing layout draws none either.
            ab.setDisplayShowTitleEnabled(false);
        }

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.obs_detail_container, new ObservationDetailFragment())
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
