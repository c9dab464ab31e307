/*
 * Shows a trends screen with four vital categories in a list the user can reorder, or a no-history
 * layout when the account has no scans to show. When scans exist, onCreate reads up to the ten
 * newest scan results and uses the newest one's date for the header. It loads the saved category
 * order from the settings provider, falling back to the built-in list, and wires it into the
 * adapter. Pulling down at the top reveals a share button that draws the action bar, the date
 * header and four rows into a bitmap before opening the share screen. The current order is written
 * back to the settings row on item click and in onPause.
 */
package com.lorsalia.schs.ui.activities;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lorsalia.schs.R;
import com.lorsalia.schs.contentprovider.LorsaliaProvider;
import com.lorsalia.schs.contentprovider.database.tables.ScanResultsTable;
import com.lorsalia.schs.contentprovider.database.tables.SettingsTable;
import com.lorsalia.schs.contentprovider.model.RawScanResultsContentValuesHolder;
import com.lorsalia.schs.contentprovider.model.Settings;
import com.lorsalia.schs.ui.widgets.DynamicListView;
import com.lorsalia.schs.ui.widgets.PyramicSettingsAdapter;
import com.lorsalia.schs.ui.widgets.graph.GraphViewData;
import com.lorsalia.schs.utils.AccountUtils;
import com.lorsalia.schs.utils.DateUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

public class TrendsActivity extends NavigationDrawerBaseActivity {
	private static final String             TAG = TrendsActivity.class.getSimpleName();
	/**
	 * Default category order, and the names used to map a tapped row back to the name sent to the
	 * vitals screen; item clicks find the row's text here by indexOf.
	 */
	public static final String[] pyramic_items = new String[] {
        "BLOOD PRESSURE",
        "HEART RATE",
        "TEMPERATURE",
        "SPO2",
	};

    private FrameLayout m_root_layout;
    private ScrollView  scrollView;
    private TextView    tv_month_day_year;

    /**
     * Oldest and newest of the up-to-ten fetched scans; last_scan supplies the date shown in the
     * header and in the share image.
     */
    private RawScanResultsContentValuesHolder first_scan;
    private RawScanResultsContentValuesHolder last_scan;

    private ArrayList<GraphViewData>      datas;
    private DynamicListView               pyramic_listView;
    private PyramicSettingsAdapter        _padapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        m_root_layout = (FrameLayout) findViewById(R.id.container);

        // No scans
        if(!AccountUtils.isShowHomeActivity(this)) {
            Log.d(TAG, "User does not have any scan. Show Let's begin");
            // Inflated straight into the container, so none of the views used below exist on this
            // path and the fields stay null; onStart and onPause check for that.
            getLayoutInflater().inflate(R.layout.no_scan_history_layout, m_root_layout, true);
        }
        else {
            getLayoutInflater().inflate(R.layout.fragment_settings_pyramic, m_root_layout, true);

            scrollView = (ScrollView) findViewById(R.id.scrollView);
            tv_month_day_year = (TextView) findViewById(R.id.resultFullMonth_Day_Year);
            pyramic_listView = (DynamicListView) m_root_layout.findViewById(R.id.adapter_pyramic_list);
            // Scrolling is left to the outer ScrollView rather than to the list itself.
            pyramic_listView.setScrollContainer(false);
            final View shareTextView = m_root_layout.findViewById(R.id.share_txt);
            shareTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Heights come from the live, already measured views, so the image's bar and
                    // header match the screen; actionBarView and m_action_bar_title are inherited
                    // fields.
                    int abarHeight = actionBarView.getMeasuredHeight();
                    int tvHeight = tv_month_day_year.getMeasuredHeight();

                    // Generate action bar for share activity
                    View abarView = LayoutInflater.from(TrendsActivity.this).inflate(R.layout.lorsalia_action_bar, null);
                    ((TextView)abarView.findViewById(R.id.txt_nav_title)).setText("LORSALIA " + m_action_bar_title);

                    // generate date textview header of pyramic share activity image
                    TextView tview = (TextView) LayoutInflater.from(TrendsActivity.this).inflate(R.layout.share_header, null);
                    // The stored creation time is cast to long and formatted as epoch
                    // milliseconds.
                    tview.setText (new SimpleDateFormat("EEEE, MMMM d, yyyy").format((long) last_scan.getDate_created()));

                    int width  = getResources().getDisplayMetrics().widthPixels;
                    int height = getResources().getDimensionPixelSize(R.dimen.pyramic_row_height);

                    int widthSpec  = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
                    int heightSpec = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY);
                    // Image height is four rows plus header plus bar, e.g. row 200, header 60 and
                    // bar 150 pixels give 800+60+150 = 1010. RGB_565 has no alpha and uses two
                    // bytes per pixel. The bitmap reaches ShareActivity through its static field,
                    // not through the intent.
                    ShareActivity.bitmap = Bitmap.createBitmap(width, height * 4 + tvHeight + abarHeight, Bitmap.Config.RGB_565);

                    Canvas canvas = new Canvas(ShareActivity.bitmap);

                    // draw action bar
                    abarView.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(abarHeight, View.MeasureSpec.EXACTLY));
                    abarView.layout(0, 0, width, abarHeight);
                    abarView.draw(canvas);
                    canvas.translate(0, abarHeight);

                    // draw textview header
                    tview.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(tvHeight, View.MeasureSpec.EXACTLY));
                    tview.layout(0, 0, width, tvHeight);
                    tview.draw(canvas);
                    canvas.translate(0, tvHeight);

                    // draw 4 pyramic row one by one
                    for (int i = 0; i < 4; i++) {
                        // Rows are built fresh from the adapter with no recycled view or parent,
                        // so they do not depend on what is scrolled on screen; the adapter needs
                        // at least four items here.
                        View view = pyramic_listView.getAdapter().getView(i, null, null);
                        view.measure(widthSpec, heightSpec);
                        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
                        view.draw(canvas);
                        canvas.translate(0, view.getMeasuredHeight());
                    }

                    startActivity(new Intent(TrendsActivity.this, ShareActivity.class));
                }
            });

            // The sort clause carries LIMIT 10, so at most the ten newest scans come back, newest
            // first: moveToLast yields the oldest of those and moveToFirst the newest.
            Cursor c = getContentResolver().query(LorsaliaProvider.SCANRESULTS_CONTENT_URI,
                    ScanResultsTable.ALL_COLUMNS, null, null, "date_created DESC LIMIT 10");
            if (c != null) {
                // Oldest of the fetched scans
                if (c.moveToLast()) {
                    first_scan = new RawScanResultsContentValuesHolder(c);
                }
                // Most recent scan
                if (c.moveToFirst()) {
                    last_scan = new RawScanResultsContentValuesHolder(c);
                }
                c.close();
            }

            Date lastScanDate = new Date();
            // The stored creation time goes through Double to become epoch milliseconds.
            lastScanDate.setTime(new Double(last_scan.getDate_created()).longValue());

            Calendar lastScanCalendar = Calendar.getInstance();
            lastScanCalendar.setTime(lastScanDate);

            tv_month_day_year.setText(DateUtils.formatDate(lastScanDate, "EEEE, MMMM d, yyyy"));

            // Null means no settings row exists yet, and the default order is used instead.
            ArrayList<String> items = getPyramicSettings();
            if (items == null) {
                items = new ArrayList<String>();
                for (int i = 0; i < pyramic_items.length; i++) {
                    items.add(pyramic_items[i]);
                }
            }
            _padapter = new PyramicSettingsAdapter(TrendsActivity.this, R.layout.settings_pyramic_item_row, items);

            // The list view and the adapter are both given the same order list.
            pyramic_listView.setPyramicOrder(items);
            pyramic_listView.setAdapter(_padapter);
            pyramic_listView.setChoiceMode(android.widget.AbsListView.CHOICE_MODE_SINGLE);
            pyramic_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Maps the clicked row's current label back to its default name;
                    // savePyramicString runs first so the order is stored before leaving.
                    int item_index = Arrays.asList(pyramic_items).indexOf(_padapter.getList().get(position));
                    savePyramicString();
                    goToIndividualViewActivity(pyramic_items[item_index]);
                }
            });

            // touch listener for scrollview
            scrollView.setOnTouchListener(new View.OnTouchListener() {
                // Vertical travel, in pixels, that one gesture needs before a pull counts.
                final int MIN_DISTANCE = 100;
                float downY;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_DOWN:
                            break;
                        case MotionEvent.ACTION_MOVE:
                            // show the share button when pulling down at the top of the scrollview
                            float moveY = event.getY();
                            // ACTION_DOWN does not record a position, so downY stays zero until
                            // the first MOVE of a gesture, which becomes the start point;
                            // ACTION_UP resets it.
                            if (downY == 0) {
                                downY = moveY;
                            }

                            float deltaY = downY - moveY;
                            if (Math.abs(deltaY) > MIN_DISTANCE) {
                                // A negative delta means the finger moved down, e.g. start 50 and
                                // now 200 give -150, past the 100 limit; the button is revealed
                                // only when the view is at its top and the button is hidden.
                                if (deltaY < 0) {
                                    if (scrollView.getScrollY() == 0 && shareTextView.getVisibility() == View.GONE) {
                                        // Scales the height from 0 to full over 150 ms, so the
                                        // button appears to drop in.
                                        ScaleAnimation anim = new ScaleAnimation(1.0f, 1.0f, 0.0f, 1.0f);
                                        anim.setDuration(150);
                                        shareTextView.startAnimation(anim);
                                        shareTextView.setVisibility(View.VISIBLE);
                                    }
                                }
                            }
                            break;
                        case MotionEvent.ACTION_UP:
                            downY = 0;
                            break;
                    }
                    // Returning false lets the ScrollView still receive the event and scroll as
                    // usual.
                    return false;
                }
            });
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        if (scrollView != null) {
            // Returns to the top on each start, which is also the only position where the share
            // pull works.
            scrollView.smoothScrollTo(0, 0);
        }
    }

    /**
     * Returns the saved order from the first settings row, or null when the table has none.
     */
    public ArrayList<String> getPyramicSettings(){
        ArrayList<String> result = null;
        ContentResolver cr = getContentResolver();

        Cursor cursor = cr.query(LorsaliaProvider.SETTINGS_CONTENT_URI,
                SettingsTable.ALL_COLUMNS, null, null, null);
        if (cursor.moveToFirst()) {
            Settings s = new Settings(cursor);
            // The stored string ends with a comma, and String.split drops trailing empty strings,
            // so "A,B,C,D," yields four items.
            result = new ArrayList<String>(Arrays.asList(s.getPyramic_order().split(",")));
        }
        cursor.close();
        return result;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Null when the no-scan layout was shown, so nothing is saved in that case.
        if(_padapter != null){
            printList();
            savePyramicString();
        }
    }

    /**
     * Joins the adapter's current order with a comma after each item, e.g. "A,B,C,D,", then
     * updates the first settings row by its _id, or inserts a new row when the table is empty.
     */
    public void savePyramicString()
    {
        ContentResolver cr = getContentResolver();

        Cursor cursor = cr.query(
                LorsaliaProvider.SETTINGS_CONTENT_URI,
                SettingsTable.ALL_COLUMNS,
                null,
                null, null);

        StringBuilder sb = new StringBuilder();
        for (String str : _padapter.getPyramicOrder()) {
            sb.append(str).append(",");
        }
        if(cursor.moveToFirst()){
            Settings s = new Settings(cursor);
            s.setPyramic_order(sb.toString());
            cr.update(LorsaliaProvider.SETTINGS_CONTENT_URI, s.getContentValues(),
                    "_id=?", new String[]{Long.toString(s.getId())});
        } else {
            Settings s = new Settings();
            s.setPyramic_order(sb.toString());
            cr.insert(LorsaliaProvider.SETTINGS_CONTENT_URI, s.getContentValues());
        }
        cursor.close();
    }

    /**
     * Logs the same joined string that savePyramicString stores.
     */
    public void printList(){
        StringBuilder sb = new StringBuilder();
        for (String str : _padapter.getPyramicOrder()) {
            sb.append(str).append(",");
        }
        Log.d(TAG, "Order list -- " + sb.toString());
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        setDefaultRightButton();
        // Assigned before restoreActionBar runs; the share image also prefixes this title.
        m_action_bar_title = "TRENDS";
        restoreActionBar();
        return super.onCreateOptionsMenu(menu);
    }

    private void goToIndividualViewActivity(String vital_type) {
        Intent intent = new Intent(this, VitalsViewActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The default category name goes under graph_type_key for the vitals screen.
        intent.putExtra("graph_type_key", vital_type);
        startActivity(intent);
    }
}
