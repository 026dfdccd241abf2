/*
 * Lists the observations of the mission given as the "mission" argument. Each time the view is
 * created and each time the fragment resumes, the shared list is reloaded from ObservationManager
 * and the rows are rebuilt from scratch, so edits made on other screens appear. Each row shows a
 * number, a date, an icon chosen from the resource's MIME type, and a title drawn bold italic once
 * uploaded. Tapping a row selects its observation in the manager and opens
 * ObservationDetailActivity, and onResume clears that selection when the user comes back.
 */
package fr.galvirio.flegtWatch.app.view.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.galvirio.flegtWatch.app.R;
import fr.galvirio.flegtWatch.app.controller.ObservationManager;
import fr.galvirio.flegtWatch.app.model.Mission;
import fr.galvirio.flegtWatch.app.model.Observation;
import fr.galvirio.flegtWatch.app.model.Resource;
import fr.galvirio.flegtWatch.app.utils.Tools;
import fr.galvirio.flegtWatch.app.view.activity.ObservationDetailActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * A fragment showing the list of observations of a mission.
 */
public class MissionTabObservationFragment extends Fragment {

    private Mission mission;
    private ObservationManager manager;
    /**
     * Reused rather than replaced: cleared and refilled on each reload, so the rows follow the
     * latest query.
     */
    private final List<Observation> observations = new ArrayList<>();

    public MissionTabObservationFragment() { }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if(args != null) {
            this.mission = args.getParcelable("mission");
        }

        // The manager stays null without an activity; the click handler and onResume then skip
        // select and deselect.
        if(getActivity() != null) {
            this.manager = ObservationManager.getInstance(getActivity().getApplication());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_mission_tab_observation, container, false);

        if(this.mission != null) {
            setObservationsList();
            setObservationsListView(view);
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        updateObservationList(getView());

        if (this.manager != null) {
            // Clears the selection made by a row tap before the detail screen opened.
            this.manager.deselect();
        }
    }

    private void updateObservationList(View view) {
        setObservationsList();
        setObservationsListView(view);

    }

    private void setObservationsList() {
        // When the mission or the activity is missing, the list keeps its previous contents.
        if(this.mission != null && getActivity() != null) {
            observations.clear();
            ObservationManager manager = ObservationManager.getInstance(getActivity().getApplication());
            observations.addAll(manager.getObservations(this.mission.getMissionId()));
        }
    }

    private void setObservationsListView(View view) {
        //compute content of the observation list
        LinearLayout obsList = view.findViewById(R.id.mission_detail_obs_list);
        // Removes the previous rows so a rebuild does not append a second copy.
        obsList.removeAllViews();

        int totalCount = observations.size();

        for (int i = 0; i < totalCount; i++) {
            Observation obs = observations.get(i);
            View item = getLayoutInflater().inflate(R.layout.mission_detail_obs_item, null);
            // Rows alternate: even indexes are white and odd ones light grey. Numbers count down,
            // so with 3 observations the rows read 3, 2, 1.
            item.setBackgroundColor(i % 2 == 0 ? Color.WHITE : getResources().getColor(R.color.lightGrey));
            ((TextView) item.findViewById(R.id.mission_detail_obs_num)).setText(Integer.toString(totalCount - i));
            ((TextView) item.findViewById(R.id.mission_detail_obs_date)).setText(Tools.getDateAsString(getContext(), obs.getDate()));
            Resource r = obs.getResource();
            if (r != null) {
                final ImageView dynamicIcon = item.findViewById(R.id.mission_detail_obs_ic);
                // Image, video and audio are tried in that order, and the first whose type string
                // occurs in the MIME type wins. Anything else, and an observation without a
                // resource, gets the comment icon.
                if(r.getMimeType().contains(Resource.ResourceType.IMAGE.getMimeType())) {
                    dynamicIcon.setImageDrawable(ContextCompat.getDrawable(view.getContext(), R.drawable.ic_menu_camera));
                } else if(r.getMimeType().contains(Resource.ResourceType.VIDEO.getMimeType())) {
                    dynamicIcon.setImageDrawable(ContextCompat.getDrawable(view.getContext(), R.drawable.ic_video_black));
                } else if(r.getMimeType().contains(Resource.ResourceType.AUDIO.getMimeType())) {
                    dynamicIcon.setImageDrawable(ContextCompat.getDrawable(view.getContext(), R.drawable.ic_mic_black));
                } else {
                    dynamicIcon.setImageDrawable(ContextCompat.getDrawable(view.getContext(), R.drawable.ic_comment_black));
                }
            } else {
                ((ImageView)item.findViewById(R.id.mission_detail_obs_ic)).setImageDrawable(ContextCompat.getDrawable(view.getContext(), R.drawable.ic_comment_black));
            }

            TextView title = item.findViewById(R.id.mission_detail_obs_title);
            title.setText(obs.getTitle());
            // Rows are freshly inflated, so titles that are not uploaded need no reset to the
            // default style.
            if (obs.isUploaded()) {
                title.setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimaryDark));
                title.setTypeface(title.getTypeface(), Typeface.BOLD_ITALIC);
            }

            // The listener reads the observation from the clicked view's tag.
            item.setTag(obs);
            item.setOnClickListener(v -> {
                Observation o = (Observation)v.getTag();
                // This is the field set in onCreate, not the local variable of
                // setObservationsList.
                if(o != null && manager != null) {
                    manager.select(o);
                    startActivity(new Intent(getContext(), ObservationDetailActivity.class));
                }
            });
            obsList.addView(item);
        }
    }
}
