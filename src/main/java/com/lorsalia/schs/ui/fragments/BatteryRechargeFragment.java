/*
 * Shows the battery level given to newInstance as a percentage line of text.
 */
package com.lorsalia.schs.ui.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorsalia.schs.R;

/**
 * Tells the user to recharge the Scout: its battery is too low for a firmware update.
 */
public class BatteryRechargeFragment extends Fragment {

    private static final String ARG_BATTERY_LEVEL = "battery_level";

    /**
     * The level goes into the arguments Bundle, which the framework restores when it recreates the
     * fragment, so the value survives recreation.
     */
    public static BatteryRechargeFragment newInstance(int batteryLevel) {
        BatteryRechargeFragment fragment = new BatteryRechargeFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_BATTERY_LEVEL, batteryLevel);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_battery_recharge, container, false);
        ((TextView) view.findViewById(R.id.txt_battery_level)).setText("Battery level: " + getArguments().getInt(ARG_BATTERY_LEVEL) + "%");
        return view;
    }
}
