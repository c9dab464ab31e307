/*
 * Opens the help screens, the timeout screen, the navigation drawer and the bench screen with
 * Robolectric for a user from Fixtures.user, and drives them by clicks. Started intents come from
 * the application shadow, dialogs from the latest-dialog shadows and text from views by id. A
 * screen a click starts is not launched by Robolectric, so each test opens it from the popped
 * intent. The bench test runs in real time, polling its progress field with sleeps and looper
 * runs, so it takes tens of seconds.
 */
package com.lorsalia.schs.help;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsalia.schs.Fixtures;
import com.lorsalia.schs.R;
import com.lorsalia.schs.sal.SalBenchActivity;
import com.lorsalia.schs.ui.activities.GlobalBodyMapActivity;
import com.lorsalia.schs.ui.activities.HelpActivity;
import com.lorsalia.schs.ui.activities.HelpTextActivity;
import com.lorsalia.schs.ui.activities.HistoryActivity;
import com.lorsalia.schs.ui.activities.ScanActivity;
import com.lorsalia.schs.ui.activities.ScanHomeActivity;
import com.lorsalia.schs.ui.activities.ScanTimeOutActivity;
import com.lorsalia.schs.ui.activities.SettingsActivity;
import com.lorsalia.schs.ui.activities.TrendsActivity;
import com.lorsalia.schs.ui.activities.WebviewActivity;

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

/** Help, the timeout screen, the navigation drawer and the SalBench screen. */
@RunWith(RobolectricTestRunner.class)
public class HelpScreensTest {

    private static <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setup runs create, start, post-create, resume and visible, so the views are attached and
        // their listeners set before the test clicks them.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static Intent next() {
        // Each call removes the intent it returns, so a second call gives the following one, or
        // null when no more were started.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static void idle() {
        // Runs the tasks already due on the main looper without moving its clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String answer() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txt_help_text)).getText().toString();
    }

    private static View bar(Activity a, int id) {
        // Action bar buttons live in the bar's custom view, so they are looked up there.
        return a.getActionBar().getCustomView().findViewById(id);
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
        // The same left button is clicked twice: the first click must open the drawer and the
        // second must close it.
        for (boolean open : new boolean[]{true, false}) {
            bar(help, R.id.nav_action_left_btn).performClick();
            // Robolectric never draws, so the slide's frame step is called here once the clock has passed it
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // computeScroll advances the drawer's settle step and idle runs what it posts, so
            // isDrawerOpen then reports the end state.
            layout.computeScroll();
            idle();
            assertEquals(open, help.isDrawerOpen());
        }

        // Help from Help stays; every other row finishes the screen and opens its own
        Class<?>[] screens = {TrendsActivity.class, ScanActivity.class, HistoryActivity.class, SettingsActivity.class,
                null, GlobalBodyMapActivity.class};
        for (int i = 0; i < screens.length; i++) {
            // A fresh screen is opened for every row, because each other row finishes the screen
            // it was tapped on.
            HelpActivity from = open(HelpActivity.class, null);
            ((ListView) from.findViewById(R.id.navigation_drawer)).performItemClick(null, i, i);
            Intent started = next();
            // Compares class names, with null standing for no started screen, so the Help row is
            // checked the same way as the others.
            assertEquals(screens[i] == null ? null : screens[i].getName(),
                    started == null ? null : started.getComponent().getClassName());
            assertEquals(screens[i] != null, from.isFinishing());
        }
    }

    @Test
    public void helpTopicsAnswersPagesAndSupportMail() throws Exception {
        Application app = Fixtures.user();
        ListView topics = (ListView) open(HelpActivity.class, null).findViewById(R.id.list_help_items);
        // Of the 8 topic rows, row 1 opens a topic screen, rows 5 and 6 open web pages and row 7
        // starts mail.
        assertEquals(8, topics.getCount());
        topics.performItemClick(null, 1, 1);
        HelpTextActivity topic = open(HelpTextActivity.class, next());
        assertEquals(HelpActivity.help_items[1], text(topic, R.id.txt_help_title));
        ListView list = (ListView) topic.findViewById(R.id.list_help_items);
        assertEquals(7, list.getCount());
        list.performItemClick(null, 6, 6);
        // The answer must be non-empty and contain no "<", so any markup in the answer source must
        // be rendered rather than shown as raw tags.
        assertTrue(answer(), answer().length() > 0 && !answer().contains("<"));
        back(topic);

        String[] pages = {"http://r.vitals-app.example/PrivacyPolicy/Scout/SCHS", "http://r.vitals-app.example/TermsOfUse/Scout/SCHS"};
        for (int p = 0; p < 2; p++) {
            // Rows 5 and 6 load the two page addresses above in that order.
            topics.performItemClick(null, 5 + p, 5 + p);
            WebviewActivity page = open(WebviewActivity.class, next());
            assertEquals(pages[p], shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
            back(page);
        }

        topics.performItemClick(null, 7, 7);
        Intent chooser = next();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the actual send intent in EXTRA_INTENT, so type and recipient are
        // read from that inner intent.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        assertArrayEquals(new String[]{"support@vitals-app.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // no app can send mail
        shadowOf(app).checkActivities(true);
        topics.performItemClick(null, 7, 7);
        assertEquals("Email not configured", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void timeoutScreenGoesHome() throws Exception {
        Fixtures.user();
        ScanTimeOutActivity timeout = open(ScanTimeOutActivity.class, null);
        // The timeout message is loaded as data into a WebView, so the check reads the last loaded
        // data rather than a text view.
        assertTrue(shadowOf((WebView) timeout.findViewById(R.id.txt_scan_timeout)).getLastLoadData().data.contains("SCAN TIMED OUT"));
        timeout.findViewById(R.id.btn_x_cancel).performClick();
        assertEquals(ScanHomeActivity.class.getName(), next().getComponent().getClassName());
        assertTrue(timeout.isFinishing());
    }

    /** Runs the main looper until the progress field matches (at most 40 s). */
    private static String progress(Activity bench, String regex) throws InterruptedException {
        // 400 rounds of 100 ms give the 40 s limit. The last text is returned even when it never
        // matched, so the caller's assertion reports it.
        for (int i = 0; i < 400 && !text(bench, R.id.progress_value).matches(regex); i++) {
            Thread.sleep(100);
            idle();
        }
        return text(bench, R.id.progress_value);
    }

    /** The progress field after time for three more frames. */
    private static String settled(Activity bench) throws InterruptedException {
        // 600 ms is three frames at the five frames a second the replay runs at.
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
        // The long click must report it was handled, and the intent it starts is the one the bench
        // is opened from.
        assertTrue(open(ScanHomeActivity.class, null).findViewById(R.id.container).performLongClick());
        SalBenchActivity bench = open(SalBenchActivity.class, next());
        assertEquals("--", text(bench, R.id.quality_value));

        // the recording plays in real time, 5 frames a second: 100 frames take 20 s
        bench.findViewById(R.id.startButton).performClick();
        assertEquals(View.VISIBLE, bench.findViewById(R.id.progress_bar).getVisibility());
        // The first number read must be under 20, which at 5 frames a second falls within the
        // first 4 s, so the replay starts from the beginning.
        assertTrue(Integer.parseInt(progress(bench, "\\d+")) < 20);
        // Once updates arrive, quality shows three digits and ind shows eight hex digits.
        assertTrue(text(bench, R.id.quality_value).matches("\\d{3}") && text(bench, R.id.ind_value).matches("[0-9A-F]{8}"));
        assertEquals("100", progress(bench, "100"));
        assertEquals(View.GONE, bench.findViewById(R.id.progress_bar).getVisibility());
        assertTrue(text(bench, R.id.bp_value).matches("\\d{2,3}/\\d{2,3}"));
        assertTrue(text(bench, R.id.hr_value).matches("\\d+"));

        // progress 100 stopped it: after Reset nothing refills the fields
        settled(bench);
        bench.findViewById(R.id.resetButton).performClick();
        assertEquals("--", settled(bench));

        // Start runs from the beginning again; Stop halts it
        bench.findViewById(R.id.startButton).performClick();
        assertTrue(Integer.parseInt(progress(bench, "\\d+")) < 20);
        bench.findViewById(R.id.stopButton).performClick();
        assertEquals(View.INVISIBLE, bench.findViewById(R.id.progress_bar).getVisibility());
        // Two readings 600 ms apart must match, so no frame updates the field after Stop.
        assertEquals(settled(bench), settled(bench));
    }
}
