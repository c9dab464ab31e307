/*
 * Starts the home screen with Robolectric and reads which activity it launches next, after each
 * first-run flag is set through AccountUtils. The expected order is the activation screen, then
 * profile creation, then nothing once a profile name is chosen. A second test sets a two-character
 * ANDROID_ID, reruns the application's onCreate and checks the first bytes of the device id.
 */
package com.lorsalia.schs;

import android.app.Application;
import android.content.Intent;
import android.provider.Settings;

import com.lorsalia.schs.ui.activities.ActivateActivity;
import com.lorsalia.schs.ui.activities.ProfilesActivity;
import com.lorsalia.schs.ui.activities.ScanHomeActivity;
import com.lorsalia.schs.utils.AccountUtils;
import com.lorsalia.stubs.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** First-run routing from the launcher: activation, then profile creation, then home. */
@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {

    /**
     * Calls Phone.setUp again before each launch, yet the flags stored on app between calls still
     * steer the routing. A null next intent means home kept the user, so home must then not be
     * finishing.
     */
    private static Intent launch() throws Exception {
        Application app = Phone.setUp();
        ActivityController<ScanHomeActivity> home = Robolectric.buildActivity(ScanHomeActivity.class).setup();
        Intent next = shadowOf(app).getNextStartedActivity();
        if (next == null) {
            assertFalse(home.get().isFinishing());
        }
        return next;
    }

    @Test
    public void routesToActivationThenProfileThenHome() throws Exception {
        Application app = Phone.setUp();
        assertEquals(ActivateActivity.class.getName(), launch().getComponent().getClassName());

        AccountUtils.setActivatedComplete(app, true);
        Intent profiles = launch();
        assertEquals(ProfilesActivity.class.getName(), profiles.getComponent().getClassName());
        // The profile screen must be asked to create a profile; the extra is read with a default
        // of false, so a missing extra fails the check.
        assertEquals(true, profiles.getBooleanExtra(ProfilesActivity.EXTRA_PROFILE_CREATE, false));

        AccountUtils.setChosenProfileName(app, "Ann");
        assertNull(launch());
    }

    /** A phone whose id is shorter than the 8 bytes the scans send still starts the app. */
    @Test
    public void startsWithAShortPhoneId() throws Exception {
        Application app = Phone.setUp();
        // The id is written before onCreate runs again so that the application reads the new
        // value.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1");
        app.onCreate();
        // Only the first two bytes are compared, so the length and filling of the rest of the
        // array are left open.
        assertArrayEquals(new byte[] {'a', '1'}, Arrays.copyOf(SSAApplication.getDeviceId_2(), 2));
    }
}
