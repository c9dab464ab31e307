package com.lorsalia.schs.help;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsalia.schs.Fixtures;
import com.lorsalia.schs.R;
import com.lorsalia.schs.contentprovider.model.Alert_Settings;
import com.lorsalia.schs.sal.SalBenchActivity;
import com.lorsalia.schs.ui.activities.*;
import com.lorsalia.schs.utils.AccountUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Help, the info screens, the navigation drawer and the SalBench screen. */
@RunWith(RobolectricTestRunner.class)
public class HelpScreensTest {

    private static <T extends Activity> T open(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static Intent next() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String answer() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txt_help_text)).getText().toString();
    }

    private static View bar(Activity a, int id) {
        return a.getActionBar().getCustomView().findViewById(id);
    }

    private static String title(Activity a) {
        return ((TextView) bar(a, R.id.txt_nav_title)).getText().toString();
    }

    /** Taps the action bar's left button, which closes the screen. */
    private static void back(Activity a) {
        bar(a, R.id.nav_action_left_btn).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void drawerOpensEachScreenAndMenuButtonTogglesIt() throws Exception {
        Fixtures.user();
        HelpActivity help = open(HelpActivity.class, null);
        DrawerLayout layout = (DrawerLayout) help.findViewById(R.id.drawer_layout);
        for (boolean open : new boolean[]{true, false}) {
            bar(help, R.id.nav_action_left_btn).performClick();
            // Robolectric never draws, so the slide's frame step is called here once the clock has passed it
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            layout.computeScroll();
            idle();
            assertEquals(open, help.isDrawerOpen());
        }

        // Help from Help stays; every other row finishes the screen and opens its own
        Class<?>[] screens = {TrendsActivity.class, ScanActivity.class, HistoryActivity.class, SettingsActivity.class,
                null, GlobalBodyMapActivity.class};
        for (int i = 0; i < screens.length; i++) {
            HelpActivity from = open(HelpActivity.class, null);
            ((ListView) from.findViewById(R.id.navigation_drawer)).performItemClick(null, i, i);
            Intent started = next();
            assertEquals(screens[i] == null ? null : screens[i].getName(),
                    started == null ? null : started.getComponent().getClassName());
            assertEquals(screens[i] != null, from.isFinishing());
        }
    }

    @Test
    public void helpTopicsAnswersPagesAndSupportMail() throws Exception {
        Application app = Fixtures.user();
        ListView topics = (ListView) open(HelpActivity.class, null).findViewById(R.id.list_help_items);
        assertEquals(8, topics.getCount());
        int[] questions = {2, 7, 6, 4, 5};
        for (int t = 0; t < questions.length; t++) {
            topics.performItemClick(null, t, t);
            HelpTextActivity topic = open(HelpTextActivity.class, next());
            assertEquals(HelpActivity.help_items[t], text(topic, R.id.txt_help_title));
            ListView list = (ListView) topic.findViewById(R.id.list_help_items);
            assertEquals(questions[t], list.getCount());
            for (int q = questions[t] - 1; q >= 0; q--) {
                list.performItemClick(null, q, q);
                assertTrue(answer(), answer().length() > 0 && !answer().contains("<"));
            }
            if (t == 1) {
                assertEquals("What is blood pressure?", ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());
                assertEquals("The pressure of the blood against the walls of your arteries, measured in mmHg.",
                        answer());
            }
            back(topic);
        }

        String[] pages = {"http://r.vitals-app.example/PrivacyPolicy/Scout/SCHS", "http://r.vitals-app.example/TermsOfUse/Scout/SCHS"};
        for (int p = 0; p < 2; p++) {
            topics.performItemClick(null, 5 + p, 5 + p);
            WebviewActivity page = open(WebviewActivity.class, next());
            assertEquals(pages[p], shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
            back(page);
        }

        topics.performItemClick(null, 7, 7);
        Intent chooser = next();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        assertArrayEquals(new String[]{"support@vitals-app.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // no app can send mail
        shadowOf(app).checkActivities(true);
        topics.performItemClick(null, 7, 7);
        assertEquals("Email not configured", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void infoScreensForEachVitalOutOfScopeAndTimeout() throws Exception {
        Application app = Fixtures.user();
        long now = System.currentTimeMillis();
        Fixtures.scan(app, now - 60000, 72, 118, 76, 97, 310.15);
        int[] vitals = {R.id.layout_vital_1, R.id.layout_vital_2, R.id.layout_vital_3, R.id.layout_vital_4};
        String[] titles = {"BLOOD PRESSURE", "HEART RATE", "TEMPERATURE", "SPO2"};
        ScanResultActivity result = open(ScanResultActivity.class, null);
        for (int i = 0; i < 4; i++) {
            result.findViewById(vitals[i]).performClick();
            assertEquals(titles[i], title(open(NihInfoActivity.class, next())));
        }
        assertNull(ShadowDialog.getLatestDialog());

        // a custom blood pressure range, and a newer scan whose heart rate the Scout cannot measure
        Alert_Settings ranges = AccountUtils.getAlertSettings(app);
        ranges.setBp_syst_hi(130);
        AccountUtils.updateAlertSettings(app, ranges, false);
        Fixtures.scan(app, now, 200, 118, 76, 97, 310.15);
        result = open(ScanResultActivity.class, null);
        result.findViewById(vitals[0]).performClick();
        NihInfoActivity bp = open(NihInfoActivity.class, next());
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("You have customized your ranges. These values may not apply to you.",
                warning.getListView().getAdapter().getItem(0));
        warning.getListView().performItemClick(null, 1, 1);
        assertFalse(warning.isShowing());
        back(bp);
        result.findViewById(vitals[1]).performClick();
        OutOfScopeActivity outOfScope = open(OutOfScopeActivity.class, next());
        assertEquals("OUT OF SCOPE", title(outOfScope));
        back(outOfScope);

        ScanTimeOutActivity timeout = open(ScanTimeOutActivity.class, null);
        assertTrue(shadowOf((WebView) timeout.findViewById(R.id.txt_scan_timeout)).getLastLoadData().data.contains("SCAN TIMED OUT"));
        timeout.findViewById(R.id.btn_x_cancel).performClick();
        assertEquals(ScanHomeActivity.class.getName(), next().getComponent().getClassName());
        assertTrue(timeout.isFinishing());
    }

    /** Runs the main looper until the progress field matches (at most 40 s). */
    private static String progress(Activity bench, String regex) throws InterruptedException {
        for (int i = 0; i < 400 && !text(bench, R.id.progress_value).matches(regex); i++) {
            Thread.sleep(100);
            idle();
        }
        return text(bench, R.id.progress_value);
    }

    /** The progress field after time for three more frames. */
    private static String settled(Activity bench) throws InterruptedException {
        Thread.sleep(600);
        idle();
        return text(bench, R.id.progress_value);
    }

    @Test
    public void salBenchReplaysTheRecordingUntilProgress100() throws Exception {
        Application app = Fixtures.user();
        // a debug build: SSAApplication reads the flag when it starts
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        app.onCreate();
        assertTrue(open(ScanHomeActivity.class, null).findViewById(R.id.container).performLongClick());
        SalBenchActivity bench = open(SalBenchActivity.class, next());
        assertEquals("--", text(bench, R.id.quality_value));

        // the recording plays in real time, 5 frames a second: 100 frames take 20 s
        bench.findViewById(R.id.startButton).performClick();
        assertEquals(View.VISIBLE, bench.findViewById(R.id.progress_bar).getVisibility());
        assertTrue(Integer.parseInt(progress(bench, "\\d+")) < 20);
        assertTrue(text(bench, R.id.quality_value).matches("\\d{3}") && text(bench, R.id.ind_value).matches("[0-9A-F]{8}"));
        assertEquals("100", progress(bench, "100"));
        assertEquals(View.GONE, bench.findViewById(R.id.progress_bar).getVisibility());
        assertTrue(text(bench, R.id.bp_value).matches("\\d{2,3}/\\d{2,3}"));
        assertTrue(Integer.parseInt(text(bench, R.id.hr_value)) > 30);
        Canvas canvas = new Canvas();
        bench.findViewById(R.id.stream_inspection).draw(canvas);
        assertEquals(29, shadowOf(canvas).getLinePaintHistoryCount());

        // progress 100 stopped it: after Reset nothing refills the fields
        settled(bench);
        bench.findViewById(R.id.resetButton).performClick();
        assertEquals("--", settled(bench));

        // Start runs from the beginning again; Stop halts it
        bench.findViewById(R.id.startButton).performClick();
        assertTrue(Integer.parseInt(progress(bench, "\\d+")) < 20);
        bench.findViewById(R.id.stopButton).performClick();
        assertEquals(View.INVISIBLE, bench.findViewById(R.id.progress_bar).getVisibility());
        assertEquals(settled(bench), settled(bench));
    }
}
