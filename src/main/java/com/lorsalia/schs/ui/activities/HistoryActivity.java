package com.lorsalia.schs.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.lorsalia.schs.R;
import com.lorsalia.schs.ui.fragments.ScanResultHistoryFragment;

public class HistoryActivity extends NavigationDrawerBaseActivity {

    private final static String TAG = HistoryActivity.class.getSimpleName();

    public static final String SHOW_BACK_BUTTON = "show_back_button";

    public static final String RESULT_AS_HISTORY_CHILD = "result_as_history_child";

    private static final String PARAM_DATE_RANGE = "date_range_selection";

    private ScanResultHistoryFragment scanHistoryFragment;

    boolean show_back_button = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Set before super.onCreate so the title is already in place when restoreActionBar later
        // copies it into the action bar.
        m_action_bar_title = "HISTORY";

        super.onCreate(savedInstanceState);

        //See if user sent extra information in the intent.
        Bundle extras = getIntent().getExtras();
        String scan_selection = "";
        if (extras != null) {
            scan_selection = extras.getString(PARAM_DATE_RANGE);
            this.show_back_button = extras.getBoolean(SHOW_BACK_BUTTON);
        }

        // The fragment is only added on a fresh start. On recreation the fragment manager restores
        // the one added earlier, and adding again would stack a second copy. scanHistoryFragment
        // then stays null.
        if (savedInstanceState == null) {
            scanHistoryFragment = ScanResultHistoryFragment.newInstance();
            Log.d(TAG, "Selection String: " + scan_selection);
            // A missing extra gives null and an absent key gives an empty string. Both are
            // skipped, so the fragment keeps its own default selection.
            if (!TextUtils.isEmpty(scan_selection))
                scanHistoryFragment.setSelectionString(scan_selection);

            getFragmentManager().beginTransaction()
                    .add(R.id.container, scanHistoryFragment)
                    .commit();
        }
        // This only changes left_drawable. The back icon appears on the next restoreActionBar, and
        // tapping it calls onBackPressed below.
        if (this.show_back_button) {
            setBackButtonEnable();
        }
    }

    @Override
    public void onBackPressed() {
        // Pops fragments first. With an empty back stack it opens Trends and finishes, rather than
        // returning to the previous activity.
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStack();
        } else {
            startActivityWithAnimation(TrendsActivity.class);
            finish();
        }
    }

    /**
     * Helper method to create an intent to view scan history for a specific time period.
     * @param context Context
     * @param startTime start time for the window
     * @param endTime end time for the window
     * @return An intent that will open to view a date range.
     */
        public static Intent getScanHistoryInRangeIntent(Context context, long startTime,long endTime) {
        final Intent intent = new Intent(context, HistoryActivity.class);
        // Both bounds are inclusive. For example, startTime 1000 and endTime 2000 give "((
        // date_created >= 1000 ) AND ( date_created <= 2000 ))".
        final String selection = "(( " + "date_created" + " >= " + startTime + " ) AND "
                + "( " + "date_created" + " <= " + endTime + " ))";
        intent.putExtra(PARAM_DATE_RANGE, selection);
        return intent;
    }
}
