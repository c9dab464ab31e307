/*
 * Builds the drawer's list from a fixed label array and, on a tap, closes the drawer and reports
 * the tapped row's position to the hosting activity. setUp must run before any tap, since it
 * supplies the DrawerLayout and the drawer view that the click handler and isDrawerOpen use. A
 * position maps to a MenuItems value only while the labels array and the enum stay in the same
 * order.
 */
package com.lorsalia.schs.ui.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lorsalia.schs.R;

/**
 * The navigation drawer: one row per MenuItems value, in the same order. Tapping a row closes the
 * drawer and passes its position to the activity, which must implement NavigationDrawerCallbacks.
 */
public class NavigationDrawerFragment extends Fragment {

    /**
     * Drawer rows in display order. A row position maps to MenuItems.values()[position].
     */
    public enum MenuItems { Trends, NewScan, TimeLine, Settings, Help, GlobalBodyMap }

    // Row labels, in MenuItems order
    private static final String[] labels = {"TRENDS", "NEW SCAN", "HISTORY", "SETTINGS", "HELP", "GLOBAL BODY MAP"};

    /**
     * The position passed is the ListView row index, so MenuItems.values()[position] is the chosen
     * item.
     */
    public interface NavigationDrawerCallbacks {
        void onNavigationDrawerItemSelected(int position);
    }

    /**
     * Both fields are null until setUp runs.
     */
    private DrawerLayout mDrawerLayout;
    private View mFragmentContainerView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView listView = (ListView) inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        listView.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, labels));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap before setUp throws NullPointerException here, and an activity that does
                // not implement NavigationDrawerCallbacks throws ClassCastException on the next
                // line.
                mDrawerLayout.closeDrawer(mFragmentContainerView);
                ((NavigationDrawerCallbacks) getActivity()).onNavigationDrawerItemSelected(position);
            }
        });
        return listView;
    }

    /**
     * Must be called once the activity's layout is set: fragmentId is this fragment's id in it.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        // The lookup goes through the activity's views, so its content view must already be set or
        // this returns null.
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;
    }

    public boolean isDrawerOpen() {
        // Reports closed before setUp instead of failing.
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }
}
