/*
 * Acts as the scan entry screen, passing the user through location permission (API 23 and up),
 * device activation and profile setup before showing anything, and redirecting and finishing
 * itself when a step is missing. Once past those checks it may show a changes dialog, then either
 * a tutorial congratulations page or the scan home with a pulsing three-ring animation whose plus
 * button opens ScanActivity. The is_congrats flag chosen in onCreate also controls the action bar
 * in onCreateOptionsMenu and whether onResume starts the animation. onStart sends any scan backlog
 * when a network is connected or connecting.
 */
package com.lorsalia.schs.ui.activities;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorsalia.schs.R;
import com.lorsalia.schs.SSAApplication;
import com.lorsalia.schs.bluetooth.ScanProcedureController;
import com.lorsalia.schs.sal.SalBenchActivity;
import com.lorsalia.schs.utils.AccountUtils;

public class ScanHomeActivity extends NavigationDrawerBaseActivity  {
    private static final String TAG = ScanHomeActivity.class.getSimpleName();
    /**
     * Request code that onRequestPermissionsResult matches to recognise this activity's location
     * request.
     */
    private final int LOCATION_PERMISSIONS_REQUEST = 22;

    FrameLayout m_root_layout;

    ImageView img_plus_sign;
    ImageView img_outer, img_mid, img_inner;

    boolean is_congrats = false;
    int animation_count = 0;
    Handler animation_handler = new Handler();
    /**
     * Alpha frames of 14 steps each: the outer ring peaks at step 3, the middle at step 5 and the
     * inner at step 9, and all are hidden at step 13, so at 125 ms per step one pulse lasts 1750
     * ms.
     */
    private static final float[] outer = new float[]{
            .25f, .50f, .75f, 1f, .75f, .50f, .25f, 0, 0, 0, 0, 0, 0, 0};
    private static final float[] mid = new float[]{
            0, 0, .25f, .50f, .75f, 1f, .75f, .50f, .25f, 0, 0, 0, 0, 0};
    private static final float[] inner = new float[]{
            0, 0, 0, 0, 0, 0, .25f, .50f, .75f, 1f, .75f, .50f, .25f, 0};

    // Cycles the ring alphas to produce a pulsing animation
    private final Runnable animTask = new Runnable() {
        @Override
        public void run() {
            try {
                // animation_count modulo 14 picks the frame; for example, count 17 gives index 3,
                // so the outer ring is opaque, the middle is at 0.5 and the inner is at 0.
                img_outer.setAlpha(outer[animation_count % outer.length]);
                img_inner.setAlpha(inner[animation_count % inner.length]);
                img_mid.setAlpha(mid[animation_count % mid.length]);

                // The task reposts itself, so the loop runs until onPause clears the handler; if a
                // setAlpha call throws, the repost is skipped and the loop ends.
                animation_handler.postDelayed(this, 125);
                animation_count++;
            } catch (Exception e)
            {
            }
        }
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without coarse location the method returns before any layout is inflated;
        // onRequestPermissionsResult relaunches this activity once the permission is granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            SSAApplication.checkLocationServiceEnabled(this);
            if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                locationPermissionRequest();
                return;
            }
        }

        // Each check hands the current intent to the next workflow and finishes this activity, so
        // the user lands on that workflow instead of this screen.
        if (!AccountUtils.isActivated(this)) {
            Log.d(TAG, "User not Activate Scout Device - Start Activation Process");
            AccountUtils.startActivatingWorkFlow(this, getIntent());
            finish();
            return;
        }
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        if (!AccountUtils.isProfileComplete(this)) {
            Log.d(TAG, "User did not create profile. Start Create Profile");
            AccountUtils.startProfilesActivity(this, getIntent());
            finish();
            return;
        }
        final String msg = getResources().getString(R.string.latest_changes);
        // The stored value defaults to 0, so the dialog shows on first run and whenever the text's
        // hash changes; it is saved only when OK is pressed, so dismissing the dialog any other
        // way shows it again on the next launch.
        if( msg.hashCode() != sp.getInt("latest.changes", 0) )
        {
            // Show Changes
            new AlertDialog.Builder( this, AlertDialog.THEME_HOLO_LIGHT )
                    .setTitle("CHECKOUT THE NEW FEATURES!" )
                    .setMessage(msg)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            // Update what has been seen!
                            sp.edit().putInt("latest.changes", msg.hashCode() ).commit();
                        }
                    }).show();
        }
        m_action_bar_title = "SCAN";
        m_root_layout = (FrameLayout) findViewById(R.id.container);

        // While the tutorial is unfinished, the congratulations page is shown instead, and
        // is_congrats suppresses both the menu and the ring animation.
        if (!AccountUtils.isFinishTutorial(this)) {
            is_congrats = true;
            getLayoutInflater().inflate(R.layout.help_tutorial_page_congrats, m_root_layout, true);
            TextView txt_profile_name = (TextView) m_root_layout.findViewById(R.id.txt_profile_name);
            txt_profile_name.setText(AccountUtils.getChosenProfileName(this));
            m_root_layout.findViewById(R.id.btn_next).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Marking the tutorial finished before restarting this activity makes the next
                    // onCreate take the scan-home branch.
                    AccountUtils.setFinishTutorial(ScanHomeActivity.this);
                    finish();
                    startActivityWithAnimation(ScanHomeActivity.class);
                }
            });
        } else {
            getLayoutInflater().inflate(R.layout.scan_home_activity, m_root_layout, true);
            img_plus_sign = (ImageView) findViewById(R.id.img_plus_sign);
            img_outer = (ImageView) findViewById(R.id.img_outer_ring);
            img_mid = (ImageView) findViewById(R.id.img_middle_ring);
            img_inner = (ImageView) findViewById(R.id.img_inn_ring);
            img_plus_sign.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try
                    {
                        // The home screen finishes after launching ScanActivity, with
                        // launching_home set to false, and any launch failure is ignored.
                        Intent intent = new Intent(ScanHomeActivity.this, ScanActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra( "launching_home", false );
                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                        finish();
                    } catch( Exception e )
                    {
                    }
                }
            });

            // In debug builds only, a long press on the root opens the bench screen; returning
            // true consumes the press.
            if (SSAApplication.isDebug()) {
                m_root_layout.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        Intent intent = new Intent(ScanHomeActivity.this, SalBenchActivity.class);
                        startActivity(intent);
                        return true;
                    }
                });
            }
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // SEND BACKLOG IF ANY
        ConnectivityManager connMgr =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, so the backlog is sent only
        // with a live or connecting connection.
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnectedOrConnecting())
        ScanProcedureController.sendBacklog();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = false;
        // On the congratulations page the drawer icon is hidden and false is returned, so no
        // options menu is shown.
        if (is_congrats)
        {
            left_drawable = NO_MENU_DRAWABLE;
	        super.restoreActionBar();
        }
        else
        {
	        result = super.onCreateOptionsMenu(menu);
        }

        return result;
    }

    @Override
    protected void onResume() {
        super.onResume();

        if( !is_congrats )
        {
            // Resetting the count makes each resume start at frame 0, with the outer ring fading
            // in.
            animation_count = 0;
            animation_handler.post(animTask);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // A null token removes every pending post, stopping the ring loop while paused; onResume
        // posts it again.
        animation_handler.removeCallbacksAndMessages(null);
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void locationPermissionRequest() {
        requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, LOCATION_PERMISSIONS_REQUEST);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        if (requestCode == LOCATION_PERMISSIONS_REQUEST) {
            // An empty result array, as when the request is interrupted, counts as a denial; a
            // grant relaunches this activity so onCreate runs its checks again.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                startActivityWithAnimation(ScanHomeActivity.class);
                finish();
            } else {
                // On denial the screen has no content, because onCreate returned early, so the
                // only way out is the EXIT dialog, which finishes this activity.
                new AlertDialog.Builder(this)
                        .setTitle("Location Permission Required")
                        .setMessage("New to Android 6.0: Bluetooth LE requires the Location permission.")
                        .setPositiveButton("EXIT", new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                finish();
                            }
                        }).show();
            }
        }
    }
}
