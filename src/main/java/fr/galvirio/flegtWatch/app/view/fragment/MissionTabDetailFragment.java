/*
 * Shows one mission, read from the "mission" parcelable argument in onCreate, and fills the
 * inflated layout with its author, creation date, check list, monitored area, origin, progress
 * status and downloaded map volumes. The status is also refreshed in onResume, so progress changed
 * on another screen shows when the user returns. Volumes come from a nested AsyncTask: it queries
 * MapLayerManager off the UI thread and appends one row per entry once it finishes, but only if
 * the fragment is still added. The fillers other than setStatus are called only inside
 * onCreateView's non-null mission check.
 */
package fr.galvirio.flegtWatch.app.view.fragment;

import android.app.Application;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.TextViewCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.galvirio.flegtWatch.app.R;
import fr.galvirio.flegtWatch.app.controller.MapLayerManager;
import fr.galvirio.flegtWatch.app.model.Mission;
import fr.galvirio.flegtWatch.app.utils.Tools;

import java.lang.ref.WeakReference;
import java.util.Map;

/**
 * A fragment showing the details of a mission.
 */
public class MissionTabDetailFragment extends Fragment {

    /**
     * Set once in onCreate from the arguments. It stays null when no bundle was given, and the
     * view then keeps its inflated defaults.
     */
    private Mission mission;

    public MissionTabDetailFragment() { }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getArguments() != null) {
            this.mission = getArguments().getParcelable("mission");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_mission_tab_detail, container, false);

        // A null user id is shown as the localized "me" string, otherwise the id itself is
        // displayed.
        if(this.mission != null) {
            ((TextView)view.findViewById(R.id.mission_detail_author)).setText(this.mission.getUserId() == null ? getString(R.string.me) : this.mission.getUserId());

            setPreparationDate(view);
            setCheckList(view);
            setMonitoredArea(view);
            setOrigin(view);
            setStatus(view);
            setMapDownloaded(view);

        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // getView() is null before onCreateView or after the view is destroyed, and setStatus does
        // nothing in that case.
        setStatus(getView());
    }

    private void setPreparationDate(View view) {
        // getContext() is null once the fragment is detached; the date field is then left as
        // inflated.
        if(view != null && getContext() != null) {
            ((TextView) view.findViewById(R.id.mission_detail_date)).setText(Tools.getDateAsString(getContext(), this.mission.getCreationDate()));
        }
    }

    private void setMonitoredArea(View view) {
        TextView monitoredArea = view.findViewById(R.id.mission_detail_ma);
        String ma = this.mission.getMonitoredAreaTitle();
        // Both null and empty titles fall back to the "none" string.
        monitoredArea.setText(ma == null || ma.length() == 0 ? getString(R.string.none_f) : ma);
    }

    private void setOrigin(View view) {
        TextView origin = view.findViewById(R.id.mission_detail_origin);
        String o = this.mission.getTargetTitle();
        // Only null falls back here, so an empty target title shows as an empty field, unlike the
        // monitored area and the check list.
        origin.setText(o == null ? getString(R.string.none_f) : o);
    }

    private void setCheckList(View view) {
        if(view != null) {
            TextView check_list = view.findViewById(R.id.mission_detail_check_list);
            String cl = this.mission.getCheckList();
            check_list.setText(cl == null || cl.length() == 0 ? getString(R.string.none_f) : cl);
        }
    }

    private void setStatus(View view) {
        // Also reached from onResume, outside onCreateView's guard, which is why the mission is
        // checked here too.
        if(view != null && this.mission != null) {
            ((TextView) view.findViewById(R.id.mission_detail_status)).setText(this.mission.getProgressStatus().getProgress(view.getContext()));
        }
    }

    private void setMapDownloaded(View view) {
        LinearLayout downloaded = view.findViewById(R.id.mission_detail_downloaded_map);
        if(getActivity() != null && downloaded != null) {
            // Drops rows left by an earlier run before a new task adds its own, so the rows are
            // not duplicated.
            downloaded.removeAllViews();
            // The application is what MapLayerManager.getInstance needs, while the context is used
            // to build the row views.
            ComputeLayerSize cls = new ComputeLayerSize(downloaded, getActivity().getApplication(), getContext(), this);
            // The mission id arrives as strings[0] in doInBackground.
            cls.execute(this.mission.getMissionId());
        }
    }

    /**
     * Simple asynctask whose goal is to compute the total downloaded volumes for each management layers
     */
    public static class ComputeLayerSize extends AsyncTask<String, Void, Map<String, Long>> {
        /**
         * Weak references keep a pending task from holding the fragment, its views or its context
         * alive after the screen has gone.
         */
        private WeakReference<LinearLayout> parentResultView;
        private WeakReference<Application> application;
        private WeakReference<Context> context;
        private WeakReference<Fragment> fragment;

        public ComputeLayerSize(LinearLayout parentResultView, Application application, Context context, Fragment fragment) {
            this.parentResultView = new WeakReference<>(parentResultView);
            this.application = new WeakReference<>(application);
            this.context = new WeakReference<>(context);
            this.fragment = new WeakReference<>(fragment);
        }

        @Override
        protected Map<String, Long> doInBackground(String... strings) {
            // Without an id the task returns null, and onPostExecute then adds nothing.
            if(strings != null && strings.length > 0) {
                String wmsId = strings[0];
                // Runs on a background thread; each key of the returned map becomes a row label,
                // and each value is formatted by Tools.stringifyVolume.
                return MapLayerManager.getInstance(application.get()).getVolumeDetail(wmsId);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Map<String, Long> volumes) {
            // Runs on the UI thread and adds one row per map entry, in the map's iteration order:
            // key on the left, formatted volume on the right. Nothing is added once the fragment
            // has left its screen.
            if(volumes != null && fragment.get() != null && fragment.get().isAdded()) {
                for(Map.Entry<String, Long> entry : volumes.entrySet()) {
                    LinearLayout ll = new LinearLayout(context.get());
                    ll.setOrientation(LinearLayout.HORIZONTAL);
                    ll.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                    TextView key = new TextView(context.get());
                    key.setText(entry.getKey());
                    TextViewCompat.setTextAppearance(key, R.style.TextAppearance_AppCompat_Medium);
                    key.setTextColor(fragment.get().getResources().getColor(android.R.color.black));

                    TextView value = new TextView(context.get());
                    value.setGravity(Gravity.END);
                    value.setText(Tools.stringifyVolume(context.get(), entry.getValue()));
                    TextViewCompat.setTextAppearance(value, R.style.TextAppearance_AppCompat_Medium);
                    value.setTextColor(fragment.get().getResources().getColor(android.R.color.black));
                    // The key is added first at its default width, so this MATCH_PARENT value
                    // takes the rest of the row, and Gravity.END pushes its text to the right
                    // edge.
                    value.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                    ll.addView(key);
                    ll.addView(value);
                    this.parentResultView.get().addView(ll);
                }
            }
        }
    }

}
