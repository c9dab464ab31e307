/*
 * Drives the result, history, trends, vitals, share and body-map screens with Robolectric for a
 * user from Fixtures, adding two stored scans where needed. It checks text, icons, started intents
 * and provider rows. Helpers open screens through full setup, read text by id, pop started
 * intents, advance the main looper clock and send raw touch events. A touch held across one second
 * of looper time acts as a long press. The history list fills on a loader thread, so rows polls
 * with real sleeps until the expected number of children appears.
 */
package com.lorsalia.schs.results;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsalia.schs.Fixtures;
import com.lorsalia.schs.R;
import com.lorsalia.schs.contentprovider.LorsaliaProvider;
import com.lorsalia.schs.contentprovider.model.Alert_Settings;
import com.lorsalia.schs.ui.activities.GlobalBodyMapActivity;
import com.lorsalia.schs.ui.activities.HelpTextActivity;
import com.lorsalia.schs.ui.activities.HistoryActivity;
import com.lorsalia.schs.ui.activities.NihInfoActivity;
import com.lorsalia.schs.ui.activities.OutOfScopeActivity;
import com.lorsalia.schs.ui.activities.ScanHomeActivity;
import com.lorsalia.schs.ui.activities.ScanResultActivity;
import com.lorsalia.schs.ui.activities.ShareActivity;
import com.lorsalia.schs.ui.activities.TrendsActivity;
import com.lorsalia.schs.ui.activities.VitalsViewActivity;
import com.lorsalia.schs.ui.widgets.graph.GraphViewData.GRAPH_VITALS_TYPE;
import com.lorsalia.schs.utils.AccountUtils;
import com.lorsalia.schs.utils.AlertUtils;
import com.lorsalia.schs.utils.AlertUtils.ALERT_TYPE;
import com.lorsalia.schs.utils.AlertUtils.VITALS_TYPE;
import com.lorsalia.schs.utils.Constant;
import com.lorsalia.schs.utils.FormatUtils;
import com.lorsalia.schs.utils.UnitConversionUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.time.Duration;
import java.util.Locale;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Results, history, trends, the vitals view, share and the body map over two stored scans. */
@RunWith(RobolectricTestRunner.class)
public class ResultsTest {
    private Application app;
    /**
     * Row id of the older scan. The newer one is inserted right after it, so its id is taken as
     * oldId + 1.
     */
    private long oldId;

    @Before
    public void setUp() throws Exception {
        app = Fixtures.user();
    }

    /** March 1 and March 10 2025 at noon UTC; the newer heart rate is above what the screens show. */
    private void scans() {
        // The first scan's values lie inside the default ranges. The second's 160 bpm shows as
        // ">150", and its 311.5 K, 38.35 degrees C, shows as 38.4.
        oldId = Fixtures.scan(app, 1740830400000L, 70, 118, 76, 98, 310.15);
        Fixtures.scan(app, 1741608000000L, 160, 145, 95, 90, 311.5);
    }

    private static <T extends Activity> T open(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    private Intent next() {
        return shadowOf(app).getNextStartedActivity();
    }

    private void assertStarted(Class<?> screen) {
        // Pops the next started intent; the test fails with a NullPointerException if nothing was
        // started.
        assertEquals(screen.getName(), next().getComponent().getClassName());
    }

    private static void idle(long ms) {
        // idleFor moves the looper clock forward and runs every task that falls due, so delayed
        // callbacks such as long-press checks fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void touch(View v, int action, int y) {
        // The event is at x 0 and the given y, with down time and event time both 0.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, y, 0));
    }

    /** The history list loads on a loader thread. */
    private static ListView rows(ListView list, int rows) throws Exception {
        // At most 200 rounds of 10 ms sleep plus 10 ms of looper time, about 2 s, before the count
        // is asserted.
        for (int i = 0; i < 200 && list.getChildCount() != rows; i++) {
            Thread.sleep(10);
            idle(10);
        }
        assertEquals(rows, list.getChildCount());
        return list;
    }

    private static ListView history(Intent intent, int rows) throws Exception {
        return rows((ListView) open(HistoryActivity.class, intent).findViewById(R.id.scan_history_listview), rows);
    }

    private static String cell(Activity a, int id) {
        // Joins the title, value, unit, the alert status only while it is visible, and the icon's
        // resource id, so one string checks the whole tile.
        View c = a.findViewById(id), status = c.findViewById(R.id.txt_vitals_alert_status);
        return text(c, R.id.txt_title) + " " + text(c, R.id.txt_vitals_info) + " " + text(c, R.id.txt_vitals_unit) + " "
                + (status.getVisibility() == View.VISIBLE ? text(c, R.id.txt_vitals_alert_status) + " " : "")
                + shadowOf(((ImageView) c.findViewById(R.id.img_alert_icon)).getDrawable()).getCreatedFromResId();
    }

    private static String trends(ListView list) {
        // Each row adds "title overview," in list order, so a reordering shows up as a different
        // string.
        String rows = "";
        for (int i = 0; i < list.getChildCount(); i++)
            rows += text(list.getChildAt(i), R.id.txt_graph_title) + " " + text(list.getChildAt(i), R.id.txt_vitals_overview) + ",";
        return rows;
    }

    @Test
    public void resultShowsVitalsKeepsTagsAndNoteAndDeletes() throws Exception {
        scans();
        Alert_Settings ranges = AccountUtils.getAlertSettings(app);
        // Lowering the SpO2 low limit to 85 puts 90 in range, which is why tile 4 shows "In Range"
        // with the custom-normal icon.
        ranges.setSpo2_low(85);
        AccountUtils.updateAlertSettings(app, ranges, false);
        Intent afterScan = new Intent(app, ScanResultActivity.class).putExtra("scan_reuslt_id", "" + (oldId + 1)).putExtra("did finish scan", true);
        ActivityController<ScanResultActivity> c = Robolectric.buildActivity(ScanResultActivity.class, afterScan).setup();
        Activity a = c.get();
        assertEquals("March 10, 2025", text(a, R.id.txt_scan_day));
        assertEquals("BLOOD PRESSURE 145/95 mmHg " + R.drawable.circle_alert_med, cell(a, R.id.layout_vital_1));
        assertEquals("HEART RATE >150 bpm " + R.drawable.results_info, cell(a, R.id.layout_vital_2));
        assertEquals("TEMPERATURE 38.4 \u2103 " + R.drawable.circle_alert_med, cell(a, R.id.layout_vital_3));
        assertEquals("SPO2 90 % In Range " + R.drawable.circle_alert_normal_custom, cell(a, R.id.layout_vital_4));

        for (int tag : new int[]{R.id.rb_consume_1, R.id.rb_activity2, R.id.rb_mood3})
            a.findViewById(tag).performClick();
        ((TextView) a.findViewById(R.id.activityAddANoteEditText)).setText("after a run");
        // The right bar button moves on to trends. Pausing and stopping the controller ends this
        // instance, so the reopened screen must read the tags and note back from storage.
        a.getActionBar().getCustomView().findViewById(R.id.nav_right_btn_txt).performClick();
        assertStarted(TrendsActivity.class);
        c.pause().stop();

        a = open(ScanResultActivity.class, afterScan);
        for (int tag : new int[]{R.id.rb_consume_1, R.id.rb_activity2, R.id.rb_mood3})
            assertTrue(((Checkable) a.findViewById(tag)).isChecked());
        assertEquals("after a run", text(a, R.id.activityAddANoteEditText));
        // Tile 2, the heart rate above the shown limit, opens the out-of-scope screen. Tile 4
        // opens the info screen, which has a dialog showing once it opens.
        a.findViewById(R.id.layout_vital_2).performClick();
        assertStarted(OutOfScopeActivity.class);
        a.findViewById(R.id.layout_vital_4).performClick();
        assertEquals("SPO2", text(open(NihInfoActivity.class, next()).getActionBar().getCustomView(), R.id.txt_nav_title));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        a.getActionBar().getCustomView().findViewById(R.id.nav_action_left_btn_text).performClick();
        // Item 1 of the dialog deletes the scan; afterwards trends starts and one row remains in
        // the provider.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertStarted(TrendsActivity.class);
        assertEquals(1, app.getContentResolver().query(LorsaliaProvider.SCANRESULTS_CONTENT_URI, null, null, null, null).getCount());
    }

    @Test
    public void historyListsNewestFirstOpensAndLongPressDeletes() throws Exception {
        scans();
        ContentValues tags = new ContentValues();
        tags.put("note", "long run");
        tags.put("mood", 1);
        // Writes the note and mood columns of the older row directly, so only that row shows a tag
        // area.
        app.getContentResolver().update(LorsaliaProvider.SCANRESULTS_CONTENT_URI, tags, "_id=?", new String[]{"" + oldId});
        ListView list = history(null, 2);
        View top = list.getChildAt(0), old = list.getChildAt(1);
        assertEquals("March 10, 2025 145/95", text(top, R.id.result_item_day) + " " + text(top, R.id.txt_vitals_mes));
        assertEquals(View.GONE, top.findViewById(R.id.scanTagsArea).getVisibility());
        assertEquals("March 01, 2025 long run", text(old, R.id.result_item_day) + " " + text(old, R.id.activityAddANoteText));
        assertEquals(View.VISIBLE, old.findViewById(R.id.img_tag1).getVisibility());

        old.performClick();
        assertEquals("" + oldId, next().getStringExtra(ScanResultActivity.SCAN_RESULT_ID));
        // Down, one second of looper time, then up counts as a long press, so no screen starts and
        // the delete dialog appears instead.
        touch(old, MotionEvent.ACTION_DOWN, 10);
        idle(1000);
        touch(old, MotionEvent.ACTION_UP, 10);
        idle(0);
        assertNull(next());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // Deleting makes the list reload on its loader to a single row, the newer scan.
        assertEquals("March 10, 2025", text(rows(list, 1).getChildAt(0), R.id.result_item_day));
    }

    @Test
    public void trendsListsVitalsDragReordersAndTapOpensVitals() throws Exception {
        // With no scans stored, trends has no list view.
        assertNull(open(TrendsActivity.class, null).findViewById(R.id.adapter_pyramic_list));

        scans();
        ActivityController<TrendsActivity> c = Robolectric.buildActivity(TrendsActivity.class).setup();
        ListView list = c.get().findViewById(R.id.adapter_pyramic_list);
        assertEquals("BLOOD PRESSURE 145/95,HEART RATE >150,TEMPERATURE 38.4,SPO2 90,", trends(list));
        View scroll = c.get().findViewById(R.id.scrollView);
        // A one-second press on the first row picks it up, the move to the third row's top carries
        // it there, and the release drops it, so blood pressure ends third.
        touch(scroll, MotionEvent.ACTION_DOWN, list.getTop() + 10);
        idle(1000);
        touch(scroll, MotionEvent.ACTION_MOVE, list.getTop() + list.getChildAt(2).getTop() + 10);
        touch(scroll, MotionEvent.ACTION_UP, 0);
        idle(0);
        assertEquals("HEART RATE >150,TEMPERATURE 38.4,BLOOD PRESSURE 145/95,SPO2 90,", trends(list));
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals("HEART RATE", next().getStringExtra(VitalsViewActivity.GRAPH_TYPE_KEY));
        c.pause().stop();

        // Results and history then lead with heart rate too, so the new order is kept beyond the
        // trends screen.
        assertEquals("HEART RATE", text(open(ScanResultActivity.class, null), R.id.txt_title));
        assertEquals("HEART RATE", text(history(null, 2).getChildAt(0), R.id.txt_vitals_label));
    }

    @Test
    public void vitalsViewShowsEachPeriodSelectsANodeAndOpensItsScans() throws Exception {
        scans();
        String[] older = {"118/76", "70", "37.0", "98"};
        VitalsViewActivity a = open(VitalsViewActivity.class, new Intent().putExtra(VitalsViewActivity.GRAPH_TYPE_KEY, TrendsActivity.pyramic_items[0]));
        a.findViewById(R.id.scans_button).performClick();
        // With no node selected, the scans button starts nothing.
        assertNull(next());
        for (int i = 0; i < 4; i++) {
            a = open(VitalsViewActivity.class, new Intent().putExtra(VitalsViewActivity.GRAPH_TYPE_KEY, TrendsActivity.pyramic_items[i]));
            ViewGroup port = a.findViewById(R.id.graph_view_port);
            // Each period button is clicked and the graph drawn into an offscreen bitmap, so its
            // drawing runs for every period. Week comes last, so the touch below lands on the week
            // graph.
            for (int period : new int[]{R.id.single_vitals_day, R.id.single_vitals_month, R.id.single_vitals_year, R.id.single_vitals_week}) {
                a.findViewById(period).performClick();
                idle(0);
                port.getChildAt(0).draw(new Canvas(Bitmap.createBitmap(port.getChildAt(0).getWidth(), port.getHeight(), Bitmap.Config.RGB_565)));
            }
            // A touch at x 0 selects the older scan's node, whose day, count and value are then
            // shown.
            touch(port.getChildAt(0), MotionEvent.ACTION_DOWN, 10);
            assertEquals("SATURDAY, MARCH 01 1 SCAN " + older[i], text(a, R.id.vitals_data_info_text) + " "
                    + text(a, R.id.vitals_data_text) + " " + text(a, R.id.resultTextCell));
        }
        // With a node selected, scans opens history for that day, which holds one row.
        a.findViewById(R.id.scans_button).performClick();
        assertEquals("March 01, 2025", text(history(next(), 1).getChildAt(0), R.id.result_item_day));
        a.getActionBar().getCustomView().findViewById(R.id.image_button).performClick();
        // The last graph opened is SpO2, so its help button opens the SpO2 topic.
        assertEquals("SpO2", text(open(HelpTextActivity.class, next()), R.id.txt_help_title));
    }

    @Test
    public void shareFromResultAndTrendsWritesTheImageAndSendsIt() throws Exception {
        scans();
        ComponentName mail = new ComponentName("com.android.email", "com.android.email.Share");
        // Registers a mail component that accepts image/png sends and grants storage permission,
        // so sharing has a target and can write the image file.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(mail);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(mail, new IntentFilter(Intent.ACTION_SEND, "image/png"));
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        Activity result = open(ScanResultActivity.class, null);
        View share = result.findViewById(R.id.share_txt), scroll = result.findViewById(R.id.sv_scan_result);
        // Two moves 190 px apart count as a scroll, which must leave the share button visible.
        touch(scroll, MotionEvent.ACTION_MOVE, 10);
        touch(scroll, MotionEvent.ACTION_MOVE, 200);
        assertEquals(View.VISIBLE, share.getVisibility());
        share.performClick();
        Activity s = open(ShareActivity.class, next());
        assertNotNull(((ImageView) s.findViewById(R.id.imageView)).getDrawable());
        // Confirm, then tap the first share target, which must be the registered mail component.
        s.findViewById(R.id.confirm_container).performClick();
        ((ViewGroup) s.findViewById(R.id.share_container)).getChildAt(0).performClick();
        Intent sent = next();
        assertEquals(mail, sent.getComponent());
        assertEquals("Vitals from Lorsalia Scout", sent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).endsWith("my recent Lorsalia Scout scan results."));
        // The stream URI points to a file that is not empty, so the image was actually written.
        assertTrue(new File(((Uri) sent.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).length() > 0);

        open(TrendsActivity.class, null).findViewById(R.id.share_txt).performClick();
        assertStarted(ShareActivity.class);
        // The trends image must be taller than four row heights, so all four vital rows are
        // captured.
        assertTrue(ShareActivity.bitmap.getHeight() > 4 * app.getResources().getDimensionPixelSize(R.dimen.pyramic_row_height));
    }

    @Test
    public void bodyMapLoadsTheNewestScanOrGoesHomeWithoutNetwork() throws Exception {
        scans();
        WebView web = open(GlobalBodyMapActivity.class, null).findViewById(R.id.webview1);
        // The URL carries the newest scan's values, temperature in degrees F (311.5 K is 101.0),
        // and one band code per vital.
        assertEquals("https://www.vitals-app.example/mobilebodymap/?&scans=2&bps=145&bpd=95&tp=101.0&hr=160&sp=90"
                + "&bpsc=5&bpdc=5&spc=3&hrc=7&tpc=5", shadowOf(web).getLastLoadedUrl());
        assertEquals("YOUR_AUTH_TOKEN", shadowOf(web).getLastAdditionalHttpHeaders().get("X-Lorsalia-Auth"));

        // 308.5 K is 95.6 degF, in the second band, also where a comma separates decimals
        Locale before = Locale.getDefault();
        // Under the German locale decimals would print with a comma, yet the URL must still read
        // 95.6.
        Locale.setDefault(Locale.GERMANY);
        try {
            Fixtures.scan(app, 1741694400000L, 70, 118, 76, 98, 308.5);
            String url = shadowOf((WebView) open(GlobalBodyMapActivity.class, null).findViewById(R.id.webview1)).getLastLoadedUrl();
            assertTrue(url, url.contains("&tp=95.6&") && url.endsWith("&tpc=2"));
        } finally {
            Locale.setDefault(before);
        }

        // With no active network the screen shows a dialog, and its positive button finishes the
        // screen and goes home.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Activity offline = open(GlobalBodyMapActivity.class, null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertTrue(offline.isFinishing());
        assertStarted(ScanHomeActivity.class);
    }

    /** The alert bands and the units the screens show values in. */
    @Test
    public void alertBandsAndDisplayedUnits() {
        AlertUtils bands = new AlertUtils(new Alert_Settings());
        // Under default alert settings a heart rate of 100 is normal, 48 is LOW_2, and an SpO2 of
        // 91 is LOW_3.
        assertEquals(ALERT_TYPE.NORMAL, bands.getAlertType(VITALS_TYPE.HEART_RATE, 100));
        assertEquals(ALERT_TYPE.LOW_2, bands.getAlertType(VITALS_TYPE.HEART_RATE, 48));
        assertEquals(ALERT_TYPE.LOW_3, bands.getAlertType(VITALS_TYPE.SPO2, 91));
        AccountUtils.setPrefsMetrics(app, Constant.PREFS_US);
        // With US units, 310.15 K shows as 98.6 degrees F.
        assertEquals("98.6 \u2109", FormatUtils.getVitalStyleString(app, GRAPH_VITALS_TYPE.TEMPERATURE, 310.15, 0, 0, 0, -1)
                + " " + GRAPH_VITALS_TYPE.TEMPERATURE.getUnitString(app));
        // A first value of 170 shows as ">150" and a second value of -1 shows as "---".
        assertEquals(">150/---", FormatUtils.getVitalStyleString(app, GRAPH_VITALS_TYPE.BLOOD_PRESSURE, 170, -1, 0, 0, -1).toString());
        // 29.3 F is -1.5 C, since (29.3 - 32) * 5 / 9 = -1.5, and adding 273.15 gives 271.65 K.
        assertEquals(271.65, UnitConversionUtils.convertFahrenheitToKelvin(29.3), 1e-9);
    }
}
