package fr.galvirio.flegtWatch.app.view.activity;

import android.app.AlertDialog;
import android.support.v7.app.ActionBar;
import android.widget.TextView;

import fr.galvirio.flegtWatch.app.R;
import fr.galvirio.flegtWatch.app.model.Mission;
import fr.galvirio.flegtWatch.app.utils.Tools;

/**
 * Mission form used to create a new local mission. The caller saves the returned mission.
 */
public class CreateMissionActivity extends MissionActivity {

    @Override
    public void setActionBar() {
        ActionBar ab = getSupportActionBar();
        if(ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setTitle(R.string.mission_creation);
        }
    }

    /**
     * In case of creation, the mission is a new one: no title yet, no user id (it is a local
     * mission), created now.
     */
    @Override
    public void setCurrentMission() {
        this.mission = new Mission("", null, System.currentTimeMillis());
    }

    @Override
    public void setTitle() {
        ((TextView)findViewById(R.id.mission_title)).setText(mission.getTitle());
    }

    @Override
    public void setDate() {
        ((TextView)findViewById(R.id.mission_date)).setText(Tools.getDateAsString(this, mission.getCreationDate()));
    }

    @Override
    public void setCheckList() {
        ((TextView) findViewById(R.id.mission_checklist)).setText(mission.getCheckList());
    }

    @Override
    public void cancel() {
        // Cancelling asks for confirmation. Only "yes" finishes with RESULT_CANCELED, and "no"
        // keeps the form open.
        final AlertDialog alert = new AlertDialog.Builder(this)
                .setTitle(R.string.mission_creation)
                .setMessage(R.string.warning_cancel_mission_creation)
                .setPositiveButton(R.string.yes, (dialog, which) -> {
                    setResult(RESULT_CANCELED);
                    finish();
                })
                .setNegativeButton(R.string.no, null)
                .create();
        alert.show();
    }

}
