/*
 * Supplies a two-tab pager for the selected mission: a details tab and an observations tab, each a
 * fragment built once in the constructor. Both fragments receive the mission read from
 * MissionManager at construction, passed in their arguments under the key "mission". tabs and
 * tabTitles are filled in step, so one index finds both a fragment and its title.
 */
package fr.galvirio.flegtWatch.app.recycler.adapter;

import android.app.Application;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import fr.galvirio.flegtWatch.app.R;
import fr.galvirio.flegtWatch.app.controller.MissionManager;
import fr.galvirio.flegtWatch.app.model.Mission;
import fr.galvirio.flegtWatch.app.view.fragment.MissionTabDetailFragment;
import fr.galvirio.flegtWatch.app.view.fragment.MissionTabObservationFragment;

import java.util.ArrayList;
import java.util.List;

public class MyViewPagerAdapter extends FragmentPagerAdapter {

    private final List<Fragment> tabs = new ArrayList<>();
    private final List<String> tabTitles = new ArrayList<>();
    private final String DETAILS, OBSERVATIONS;
    private static final int nbTab = 2;

    public MyViewPagerAdapter(FragmentManager fm, Application application) {
        super(fm);
        this.DETAILS = application.getString(R.string.details);
        this.OBSERVATIONS = application.getString(R.string.observations);
        // Read only once, here; a mission selected later does not reach these fragments.
        Mission mission = MissionManager.getInstance(application).getSelected();

        //Fragment details mission
        Bundle dBundle = new Bundle();
        // Each fragment gets its own Bundle so their arguments stay separate.
        dBundle.putParcelable("mission", mission);
        MissionTabDetailFragment detailFragment = new MissionTabDetailFragment();
        detailFragment.setArguments(dBundle);
        this.tabTitles.add(this.DETAILS);
        this.tabs.add(detailFragment);

        //Fragment observations mission
        Bundle oBundle = new Bundle();
        oBundle.putParcelable("mission", mission);
        MissionTabObservationFragment observationFragment = new MissionTabObservationFragment();
        observationFragment.setArguments(oBundle);
        this.tabTitles.add(this.OBSERVATIONS);
        this.tabs.add(observationFragment);
    }

    @Override
    public Fragment getItem(int position) {
        return this.tabs.get(position);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return tabTitles.get(position);
    }

    public String getDetailsTabName() {
        return this.DETAILS;
    }

    public String getObsTabName() {
        return this.OBSERVATIONS;
    }

    /**
     * Returns the fragment whose title equals the given one, such as the value of
     * getDetailsTabName or getObsTabName, or null when none matches.
     */
    public Fragment getItemByTitle(String title) {
        int index = 0;
        for(String s : this.tabTitles) {
            if( s.equals(title) ) return this.tabs.get(index);
            index++;
        }
        return null;
    }

    @Override
    public int getCount() {
        // Fixed at 2, which matches the two fragments the constructor adds.
        return nbTab;
    }
}
