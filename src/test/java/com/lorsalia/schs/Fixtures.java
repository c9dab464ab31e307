/*
 * Stores test state through the same content provider and AccountUtils calls the app itself uses,
 * so the screens under test read it as real data. user inserts one profile row, then records it as
 * chosen and marks metric units, activation and the tutorial as done. scan inserts one scan-result
 * row and returns its id, which tests use to open or change that scan.
 */
package com.lorsalia.schs;

import android.app.Application;
import android.content.ContentUris;
import android.content.Context;

import com.lorsalia.schs.contentprovider.LorsaliaProvider;
import com.lorsalia.schs.contentprovider.model.Profiles;
import com.lorsalia.schs.contentprovider.model.RawScanResultsContentValuesHolder;
import com.lorsalia.schs.utils.AccountUtils;
import com.lorsalia.schs.utils.Constant;
import com.lorsalia.stubs.Phone;

/** The state a user reaches through the first-run screens, stored through the app's own code. */
public final class Fixtures {
    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private Fixtures() {
    }

    /** The phone with the app activated, a chosen metric profile (Ann, 70 kg, 165 cm, female) and the tutorial done. */
    public static Application user() throws Exception {
        Application app = Phone.setUp();
        Profiles profile = new Profiles();
        profile.setProfile_name("Ann");
        profile.setWeight(70);
        profile.setHeight(165);
        profile.setGender(Profiles.SubjectGender.SubjectGenderFemale);
        profile.setUnit_preference(Constant.PREFS_METRIC);
        AccountUtils.setPrefsMetrics(app, Constant.PREFS_METRIC);
        // The chosen id is the row id parsed from the URI that insert returns, cast to int, so the
        // profile must be inserted before it can be chosen.
        AccountUtils.setChosenProfileId(app, (int) ContentUris.parseId(
                app.getContentResolver().insert(LorsaliaProvider.PROFILES_CONTENT_URI, profile.getContentValues())));
        AccountUtils.setChosenProfileName(app, "Ann");
        AccountUtils.setActivatedComplete(app, true);
        AccountUtils.setFinishTutorial(app);
        return app;
    }

    /** A scan result stored as ScanActivity stores one; temperature in Kelvin. Returns its row id. */
    public static long scan(Context context, long time, double hr, double syst, double dias, double spo2, double tempK) {
        RawScanResultsContentValuesHolder result = new RawScanResultsContentValuesHolder();
        result.setHeart_rate(hr);
        // Pulse rate is stored equal to heart rate, so each scan carries one rate value in both
        // columns.
        result.setPulse_rate(hr);
        result.setBp_syst(syst);
        result.setBp_dias(dias);
        result.setSpo2(spo2);
        // Kelvin as stored by the app: 310.15 K is 37.0 degrees C, which the results tests expect
        // to see for the older scan.
        result.setTemp_core(tempK);
        result.setDate_created(time);
        // Returns the new row's id, parsed from the URI the provider returns; tests pass it as a
        // scan result id.
        return ContentUris.parseId(context.getContentResolver().insert(LorsaliaProvider.SCANRESULTS_CONTENT_URI,
                result.getContentValues()));
    }
}
