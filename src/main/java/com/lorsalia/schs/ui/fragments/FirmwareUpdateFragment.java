/*
 * Holds the latest firmware-update percentage in a field and shows it on a progress bar and a text
 * view whenever they exist. onCreateView replays the stored value, so updates sent before the view
 * was inflated are not lost.
 */
package com.lorsalia.schs.ui.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorsalia.schs.R;

/**
 * Shows the progress of a firmware update on the Scout.
 */
public class FirmwareUpdateFragment extends Fragment {

    /**
     * Starts at 0, so a view created before any update shows 0%.
     */
    private int percent;
    private ProgressBar progressBar;
    private TextView txt_percent;

    public static FirmwareUpdateFragment newInstance() {
        return new FirmwareUpdateFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_firmware_update, container, false);
        progressBar = (ProgressBar) view.findViewById(R.id.fw_update_progress);
        txt_percent = (TextView) view.findViewById(R.id.txt_fw_update_percent);
        // Shows whatever arrived before the view existed.
        updateFwProgress(percent);
        return view;
    }

    /**
     * May be called before the view exists (the fragment transaction is not yet executed); the
     * value is then shown when the view is created.
     */
    public void updateFwProgress(int percent) {
        this.percent = percent;
        // Both views are set together in onCreateView, so checking one covers both; for 42 the
        // text reads "42%".
        if (progressBar != null) {
            progressBar.setProgress(percent);
            txt_percent.setText(percent + "%");
        }
    }
}
