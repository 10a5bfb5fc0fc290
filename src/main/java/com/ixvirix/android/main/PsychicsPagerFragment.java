/*
 * Presents two tabbed psychic lists in a ViewPager under a swipe-to-refresh layout. A refresh
 * installs a new pager adapter, which recreates both tab fragments so they reload. Each tab calls
 * back stopRefresh when its first load finishes or fails. The user JSON received from the activity
 * is kept only to pass on to the account screen opened from the profile menu item.
 */
package com.ixvirix.android.main;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.ixvirix.android.R;
import com.ixvirix.android.base.BaseToolbarFragment;
import com.ixvirix.android.profile.NonPsychicAccountActivity;
import com.ixvirix.android.utils.Const;

public class PsychicsPagerFragment extends BaseToolbarFragment implements SwipeRefreshLayout.OnRefreshListener,
        PsychicsFragment.Listener {

    /**
     * User JSON from the activity, forwarded unchanged to the account screen.
     */
    private String json;
    private TabLayout tab;
    private ViewPager pager;
    private SwipeRefreshLayout refresher;

    /**
     * Builds a fresh list fragment per position and registers this pager as its listener, so the
     * tab can end the refresh spinner.
     */
    class PsychicPagerAdapter extends FragmentStatePagerAdapter {

        private final String[] tabTitles;

        PsychicPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
            tabTitles = getResources().getStringArray(R.array.tabs);
        }

        @Override
        public Fragment getItem(int position) {
            PsychicsFragment fragment = PsychicsFragment.newInstance(position);
            fragment.setListener(PsychicsPagerFragment.this);
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles come from the tabs string array by position. The array needs at least the two
            // entries reported by getCount.
            return tabTitles[position];
        }

        @Override
        public int getCount() {
            // Two pages: position 0 is sorted by rating and position 1 by newest.
            return 2;
        }
    }

    public static PsychicsPagerFragment newInstance(String json) {
        PsychicsPagerFragment fragment = new PsychicsPagerFragment();
        Bundle args = new Bundle();
        args.putString(Const.JSON, json);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            json = getArguments().getString(Const.JSON);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.psychics, container, false);
        pager = view.findViewById(R.id.pager_psychic);
        tab = view.findViewById(R.id.tabs);
        refresher = view.findViewById(R.id.refresher);
        refresher.setOnRefreshListener(this);
        refresher.setColorSchemeColors(Color.BLUE, Color.GREEN, Color.MAGENTA, Color.CYAN);
        // The first load goes through the same path as a swipe, so the spinner shows from the
        // start.
        onRefresh();
        setHasOptionsMenu(true);
        return view;
    }

    @Override
    public void onRefresh() {
        refresher.setRefreshing(true);
        // A new adapter discards the existing tab fragments, and their replacements fetch their
        // first pages again.
        pager.setAdapter(new PsychicPagerAdapter(getChildFragmentManager()));
        tab.setupWithViewPager(pager);
    }

    @Override
    public void stopRefresh() {
        // The first tab to finish hides the spinner even if the other tab is still loading.
        refresher.setRefreshing(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.profile_icon) {
            Intent intent = new Intent(getContext(), NonPsychicAccountActivity.class);
            intent.putExtra(Const.JSON, json);
            // Request code 0. The account screen gets the same user JSON this pager received.
            startActivityForResult(intent, 0);
            return true;
        } else {
            return false;
        }
    }
}
