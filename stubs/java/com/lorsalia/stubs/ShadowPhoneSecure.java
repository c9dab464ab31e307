package com.lorsalia.stubs;

import android.content.ContentResolver;
import android.provider.Settings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSettings;

/**
 * Stand-in for the phone's secure settings: Robolectric's phone has no ANDROID_ID, which
 * SSAApplication reads in onCreate: this phone's id, unless one was stored. Registered in
 * robolectric.properties.
 */
@Implements(Settings.Secure.class)
public class ShadowPhoneSecure extends ShadowSettings.ShadowSecure {
    public static final String ANDROID_ID = "3f6c2a9e81d47b05";

    @Implementation
    protected static String getString(ContentResolver resolver, String name) {
        String stored = ShadowSettings.ShadowSecure.getString(resolver, name);
        // An unstored ANDROID_ID gives this fixed value, whereas real Android returns a per-device
        // generated id.
        return stored == null && Settings.Secure.ANDROID_ID.equals(name) ? ANDROID_ID : stored;
    }
}
