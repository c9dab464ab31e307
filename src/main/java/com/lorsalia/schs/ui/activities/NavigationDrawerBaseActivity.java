/*
 * Supplies the shared shell for screens behind a left-hand navigation drawer: onCreate installs
 * the drawer layout, wires the drawer fragment and prepares one reusable custom action bar view,
 * and the subclasses shown fill the R.id.container frame with their own content. The left and
 * right action bar buttons are driven by state fields (left_drawable, right_drawable,
 * custom_menu_view_right) that setters change and restoreActionBar applies. A field change
 * therefore shows only once restoreActionBar runs, which onCreateOptionsMenu does while the drawer
 * is closed. Drawer selections arrive through onNavigationDrawerItemSelected, which finishes the
 * current screen and launches the chosen one with a slide animation.
 */
package com.lorsalia.schs.ui.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorsalia.schs.R;
import com.lorsalia.schs.ui.fragments.NavigationDrawerFragment;

/**
 * Base activity with a navigation drawer and a custom action bar.
 * m_action_bar_title is the title shown in the action bar,
 * left and right are the buttons on either side of it.
 * Handles the user's selection in the drawer menu:
 * Trends, NewScan, TimeLine, Settings, Help and GlobalBodyMap.
 */
public abstract class NavigationDrawerBaseActivity extends Activity implements NavigationDrawerFragment.NavigationDrawerCallbacks {
    private final static String TAG = NavigationDrawerBaseActivity.class.getSimpleName();
    /**
     * Inflated once in onCreate and edited in place by every restoreActionBar call, so buttons
     * configured on it keep their listeners between calls.
     */
    protected View actionBarView;

    /**
     * Fragment managing the behaviors, interactions and presentation of the
     * navigation drawer.
     */
    private NavigationDrawerFragment mNavigationDrawerFragment;
    /**
     * Kept apart from the fragment to open and close the drawer directly and to answer
     * isDrawerOpen; it stays null until onCreate assigns it.
     */
    private DrawerLayout mDrawerLayout;
    /**
     * Read by restoreActionBar, so a subclass may set it before or after super.onCreate as long as
     * that happens before the bar is next restored.
     */
    public String m_action_bar_title = "HOME";

    protected ActionBar actionBar;

    /**
     * Assigned only inside restoreActionBar when left_drawable is not NO_MENU_DRAWABLE, so it
     * stays null until the first such call.
     */
    ImageButton left;

    /**
     * Assigned only inside restoreActionBar when right_drawable is not NO_MENU_DRAWABLE.
     */
    ImageButton right;

    /**
     * Built in onCreate and used as the fallback listener for right buttons: it opens
     * ScanActivity, or restarts the current ScanActivity with its own intent when already on it.
     */
    private OnClickListener scanClickListener;

    /**
     * View placed in the right menu slot; the two right-button setters keep it and a non-zero
     * right_drawable from being in use at the same time.
     */
    private ViewGroup custom_menu_view_right;

    /**
     * R.drawable.btn_menu makes the left button toggle the drawer, R.drawable.nav_back makes it
     * call onBackPressed, and NO_MENU_DRAWABLE leaves the button untouched.
     */
    protected int left_drawable = R.drawable.btn_menu;
    /**
     * Applied as the right button's background; the default NO_MENU_DRAWABLE means
     * restoreActionBar leaves the right button unconfigured.
     */
    int right_drawable = NO_MENU_DRAWABLE;

    /**
     * Zero is never a valid Android resource id, so it works as the no-drawable marker.
     */
    protected final static int NO_MENU_DRAWABLE = 0;

    /**
     * Call when child activity is been created.
     * Initialize user click call back, menu and override action bar with custom layout
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Window features have to be requested before setContentView, so this comes first; the
        // overlay flag lets content draw beneath the action bar.
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_base_with_navi_drawer);

        mNavigationDrawerFragment = (NavigationDrawerFragment)
                getFragmentManager().findFragmentById(R.id.navigation_drawer);
        // The fragment gets the same drawer_layout that is stored in mDrawerLayout, so the
        // fragment and this class act on one drawer.
        mNavigationDrawerFragment.setUp(
                R.id.navigation_drawer,
                (DrawerLayout) findViewById(R.id.drawer_layout));
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        scanClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The check runs on the runtime subclass, so the same listener behaves differently
                // when this is a ScanActivity.
                if (!(NavigationDrawerBaseActivity.this instanceof ScanActivity)) {
                    startActivityWithAnimation(ScanActivity.class);
                    finish();
                } else {
                    // Start same screen
                    Intent intent = getIntent();
                    // Finishing and then starting the original intent recreates the scan screen
                    // from scratch.
                    finish();
                    startActivity(intent);
                }
            }
        };

        // This single instance is what restoreActionBar edits and hands to setCustomView each
        // time.
        actionBarView = getLayoutInflater().inflate(R.layout.lorsalia_action_bar, null);
        actionBar = getActionBar();
        if (actionBar != null) {
            // Hides the system up arrow so only the custom left button appears.
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setHomeAsUpIndicator(null);
        }
    }

    /**
     * Replaces the action bar with one whose left button is a back button
     * that finishes this activity.
     */
    public void changeLeftButtonToBackButton() {
        // Builds a fresh bar instead of editing actionBarView, so a later restoreActionBar call
        // puts the shared view and its left button state back.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        View actionBarView = getLayoutInflater().inflate(R.layout.lorsalia_action_bar, null);
        ImageButton back_btn = (ImageButton) actionBarView.findViewById(R.id.nav_action_left_btn);
        TextView title = (TextView) actionBarView.findViewById(R.id.txt_nav_title);
        title.setText(m_action_bar_title);
        back_btn.setImageResource(R.drawable.nav_back);
        back_btn.setBackgroundColor(getResources().getColor(R.color.transparent));
        back_btn.setVisibility(View.VISIBLE);
        back_btn.setOnClickListener
                (new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Closes the activity directly, bypassing onBackPressed overrides such as
                        // the one in HistoryActivity.
                        finish();
                    }
                });
        actionBar.setCustomView(actionBarView);
    }

    /**
     * Replace right button with a drawable resource
     *
     * @param drawableId
     */
    public void setRightNavigationBarButton(int drawableId) {
        // The id only takes effect in restoreActionBar; the custom right view is detached and
        // dropped so the two right-button modes never apply together.
        right_drawable = drawableId;
        if (custom_menu_view_right != null && custom_menu_view_right.getParent() != null)
            ((ViewGroup) custom_menu_view_right.getParent()).removeView(custom_menu_view_right);
        custom_menu_view_right = null;
        restoreActionBar();
    }

    /**
     * Set default action for right button
     */
    public ViewGroup setDefaultRightButton() {
        final Drawable rightDrawable = getResources().getDrawable(R.drawable.ic_new_scan);
        // Passing a null listener makes createRightButton fall back to scanClickListener.
        return setRightNavigationBarButton(rightDrawable, null);
    }

    /**
     * Set static right navigation buttion
     *
     * @param drawable
     * @param onClick
     */
    public ViewGroup setRightNavigationBarButton(Drawable drawable, OnClickListener onClick) {
        final ViewGroup rightButtonView = createRightButton(drawable, onClick);
        setRight_custom_menu_view(rightButtonView);
        return rightButtonView;

    }

    /**
     * Set button for overriding
     */
    public ImageButton setLeft_drawable(int drawableIn) {
        // Returns left as restoreActionBar last assigned it; with NO_MENU_DRAWABLE it is not
        // reassigned and keeps any earlier value, possibly null.
        left_drawable = drawableIn;
        restoreActionBar();
        return left;
    }

    /**
     * Set button back to default
     */
    public void setDefaultLeftButton() {
        setLeft_drawable(R.drawable.btn_menu);
    }

    private void setRight_custom_menu_view(ViewGroup custom_menu_viewIn) {
        // Clearing right_drawable stops restoreActionBar from also styling the plain right
        // ImageButton.
        right_drawable = NO_MENU_DRAWABLE;
        // The old view is detached first because a view that still has a parent cannot be added to
        // another ViewGroup.
        if (custom_menu_view_right != null && custom_menu_view_right.getParent() != null)
            ((ViewGroup) custom_menu_view_right.getParent()).removeView(custom_menu_view_right);
        custom_menu_view_right = custom_menu_viewIn;
        restoreActionBar();
    }

    private ViewGroup createRightButton(Drawable drawable, OnClickListener onClick) {
        // The inflated root is returned as a ViewGroup, so R.layout.image_button must have a
        // ViewGroup root containing an image_button child.
        final View rightView = LayoutInflater.from(this).inflate(R.layout.image_button, null);
        final ImageButton rightButton = (ImageButton) rightView.findViewById(R.id.image_button);
        rightButton.setImageDrawable(drawable);

        if (onClick == null) {
            rightButton.setOnClickListener(scanClickListener);
        } else {
            rightButton.setOnClickListener(onClick);
        }
        return (ViewGroup) rightView;
    }

    /**
     * Shows a back button on the left of the action bar
     */
    public void setBackButtonEnable() {
        // Only the field changes; the back arrow appears when restoreActionBar next runs, for
        // example from onCreateOptionsMenu, which is why HistoryActivity and NihInfoActivity can
        // call this after super.onCreate.
        left_drawable = R.drawable.nav_back;
    }

    public boolean isDrawerOpen() {
        // Returns false before onCreate has assigned the layout; otherwise it asks the
        // DrawerLayout about the fragment's view rather than asking the fragment.
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(this.mNavigationDrawerFragment.getView());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu items are added here; returning true only follows the rebuild of the custom bar
        // while the drawer is closed.
        if (!mNavigationDrawerFragment.isDrawerOpen()) {
            // Only show items in the action bar relevant to this screen
            // if the drawer is not showing. Otherwise, let the drawer
            // decide what to show in the action bar.
            restoreActionBar();
            return true;
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Implement restoreActionBar to make changes to the action bar.
     * Call this once you've set m_action_bar_title.
     */
    public void restoreActionBar() {
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        TextView title = (TextView) actionBarView.findViewById(R.id.txt_nav_title);

        LinearLayout custom_right_menu_layout = (LinearLayout) actionBarView.findViewById(R.id.custom_bar_right_menu_layout);
        // ViewGroup.addView throws IllegalStateException for a child that already has a parent, so
        // the view is removed first, which also covers re-adding it to this same layout on
        // repeated calls.
        if (custom_menu_view_right != null) {
            // if container has another parent
            if (custom_menu_view_right != null && custom_menu_view_right.getParent() != null)
                ((ViewGroup) custom_menu_view_right.getParent()).removeView(custom_menu_view_right);
            custom_right_menu_layout.addView(custom_menu_view_right, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        }

        title.setText(m_action_bar_title);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayShowTitleEnabled(false);

        // Drawables other than btn_menu and nav_back are shown but get no new listener, keeping
        // any listener set earlier.
        if (left_drawable != NavigationDrawerBaseActivity.NO_MENU_DRAWABLE) {
            left = (ImageButton) actionBarView.findViewById(R.id.nav_action_left_btn);
            left.setImageDrawable(getResources().getDrawable(left_drawable));
            left.setVisibility(View.VISIBLE);
            if (left_drawable == R.drawable.btn_menu) {
                left
                        .setOnClickListener
                                (new OnClickListener() {
                                     @Override
                                     public void onClick(View v) {
                                         if (!mNavigationDrawerFragment.isDrawerOpen())
                                             mDrawerLayout.openDrawer(Gravity.LEFT);
                                         else
                                             mDrawerLayout.closeDrawer(Gravity.LEFT);
                                     }
                                 }
                        );
            } else if (left_drawable == R.drawable.nav_back) {
                left
                        .setOnClickListener
                                (new OnClickListener() {
                                     @Override
                                     public void onClick(View view) {
                                         // Going through onBackPressed lets subclass overrides,
                                         // such as HistoryActivity's, decide what back does.
                                         onBackPressed();
                                     }
                                 }
                        );
            }
        }

        // The drawable becomes the background, not the image, and only R.drawable.icon_new_scan
        // gets scanClickListener; any other id keeps whatever listener the button already had.
        if (right_drawable != NavigationDrawerBaseActivity.NO_MENU_DRAWABLE) {
            right = (ImageButton) actionBarView.findViewById(R.id.nav_action_right_btn);
            right.setBackground(getResources().getDrawable(right_drawable));
            right.setVisibility(View.VISIBLE);
            if (right_drawable == R.drawable.icon_new_scan) {
                right
                        .setOnClickListener
                                (scanClickListener);
            }
        }

        actionBar.setCustomView(actionBarView);
    }

    /**
     * position is used as an index into MenuItems.values(), so the drawer's item order must match
     * the enum's declaration order; an index past the end throws ArrayIndexOutOfBoundsException.
     */
    @Override
    public void onNavigationDrawerItemSelected(int position) {
        // Start activity based on menu item selected
        NavigationDrawerFragment.MenuItems selectedItem = NavigationDrawerFragment.MenuItems.values()[position];
        switch (selectedItem) {
            // Trends and NewScan always finish and relaunch, even from their own screen, while the
            // other items do nothing when this is already the target activity.
            case Trends:
                Log.d(TAG, "User want Trends");
                finish();
                startActivityWithAnimation(TrendsActivity.class);
                break;

            case NewScan:
                Log.d(TAG, "User want new scan");
                // NewScan repeats the steps of startActivityWithAnimation inline, finishing before
                // the launch.
                finish();
                try {
                    Intent scan_intent = new Intent(this, ScanActivity.class);
                    scan_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    scan_intent.putExtra("launching_home", false);
                    startActivity(scan_intent);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                } catch (Exception e) {
                }
                break;
            case TimeLine:
                Log.d(TAG, "User want Recent Activity");
                if (!(this instanceof HistoryActivity)) {
                    finish();
                    startActivityWithAnimation(HistoryActivity.class);
                }
                break;
            case Help:
                Log.d(TAG, "User want to go to help");
                if (!(this instanceof HelpActivity)) {
                    finish();
                    startActivityWithAnimation(HelpActivity.class);
                }
                break;
            case Settings:
                Log.d(TAG, "User want to go to Setting");
                if (!(this instanceof SettingsActivity)) {
                    finish();
                    startActivityWithAnimation(SettingsActivity.class);
                }
                break;
            case GlobalBodyMap:
                if (!(this instanceof GlobalBodyMapActivity)) {
                    finish();
                    startActivityWithAnimation(GlobalBodyMapActivity.class);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Helper method that starts an activity with an animation.
     */
    public void startActivityWithAnimation(Class<?> activityClass) {
        // The flags and the launching_home extra match the NewScan branch;
        // overridePendingTransition has to follow startActivity immediately for the slide to
        // apply.
        try {
            Intent intent = new Intent(this, activityClass);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("launching_home", false);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        } catch (Exception e) {

        }
    }
}
