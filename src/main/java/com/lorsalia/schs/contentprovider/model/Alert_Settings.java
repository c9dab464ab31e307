/*
 * Models one alert-settings row: an on flag plus low and high thresholds for temperature, heart
 * rate, blood pressure (systolic and diastolic) and SpO2, with a profile_id and two date values.
 * Every setter writes its field and also puts the same value into a ContentValues map, under the
 * column name the Cursor constructor reads. Each threshold setter also recomputes its group's on
 * flag. The flag is turned off only while the whole group holds exactly the default thresholds, so
 * the flags follow the thresholds rather than what was last passed to an on setter.
 */
package com.lorsalia.schs.contentprovider.model;

import android.content.ContentValues;
import android.database.Cursor;

public class Alert_Settings {

    /**
     * Kept in step with the fields by every setter. getContentValues hands out this same instance,
     * so setter calls made later also change a map the caller already holds.
     */
    private final ContentValues values;

    private Long id;

    private long alert_setting_id;

    private long profile_id;

    /**
     * Stored as 1 or 0, and the boolean getter and setter convert. Each threshold setter of the
     * group overwrites it; heart_rate_on, bp_on and spo2_on work the same way.
     */
    private int temperature_on;

    private double temperature_hi;

    private double temperature_low;

    private int heart_rate_on;

    private double heart_rate_hi;

    private double heart_rate_low;

    private int bp_on;

    private double bp_syst_hi;

    private double bp_syst_low;

    private double bp_dias_hi;

    private double bp_dias_low;

    private int spo2_on;

    private double spo2_hi;

    private double spo2_low;

    private double date_created;

    private double date_modified;

    /**
     * The explicit setX_on(false) calls are overwritten by the threshold setters that follow.
     * Earlier calls in a group compare against fields still at 0.0 and switch the flag on.
     * Example: setBp_dias_low(60.0) sees bp_syst_hi at 0.0 and sets bp_on true, then
     * setBp_syst_hi(120.0) finds 120/90/80/60 and sets it false. Each flag ends false only because
     * the last threshold call of its group sees the full default set.
     */
    public Alert_Settings() {
        values = new ContentValues();

        setBp_on(false);
        setBp_dias_low(60.0);
        setBp_dias_hi(80.0);
        setBp_syst_low(90.0);
        setBp_syst_hi(120.0);

        setSpo2_on(false);
        setSpo2_low(96.0);
        setSpo2_hi(100.0);

        // Temperature thresholds are stored in Kelvin
        setTemperature_on(false);
        setTemperature_low(309.5944);
        setTemperature_hi(310.65);

        setHeart_rate_on(false);
        setHeart_rate_low(60.0);
        setHeart_rate_hi(100.0);
    }

    /**
     * The cursor must already sit on a row that holds every column read here. Each stored on flag
     * is read first, then replaced when its thresholds are loaded, so the flag ends up derived
     * from those thresholds. Example: temperature_on 1 with hi 310.65 and low 309.5944 gives
     * getTemperature_on() false.
     */
    public Alert_Settings(Cursor in) {
        values = new ContentValues();
        setId(in.getLong(in.getColumnIndex("_id")));
        // Read with getInt because the setter takes an int, even though the field is a long.
        setAlert_setting_id(in.getInt(in.getColumnIndex("alert_setting_id")));
        setProfile_id(in.getInt(in.getColumnIndex("profile_id")));
        setTemperature_on(in.getInt(in.getColumnIndex("temperature_on")) == 1);
        setTemperature_hi(in.getDouble(in.getColumnIndex("temperature_hi")));
        setTemperature_low(in.getDouble(in.getColumnIndex("temperature_low")));
        setHeart_rate_on(in.getInt(in.getColumnIndex("heart_rate_on")) == 1);
        setHeart_rate_hi(in.getDouble(in.getColumnIndex("heart_rate_hi")));
        setHeart_rate_low(in.getDouble(in.getColumnIndex("heart_rate_low")));
        setBp_on(in.getInt(in.getColumnIndex("bp_on")) == 1);
        setBp_syst_hi(in.getDouble(in.getColumnIndex("bp_syst_hi")));
        setBp_syst_low(in.getDouble(in.getColumnIndex("bp_syst_low")));
        setBp_dias_hi(in.getDouble(in.getColumnIndex("bp_dias_hi")));
        setBp_dias_low(in.getDouble(in.getColumnIndex("bp_dias_low")));
        setSpo2_on(in.getInt(in.getColumnIndex("spo2_on")) == 1);
        setSpo2_hi(in.getDouble(in.getColumnIndex("spo2_hi")));
        setSpo2_low(in.getDouble(in.getColumnIndex("spo2_low")));
        setDate_created(in.getDouble(in.getColumnIndex("date_created")));
        setDate_modified(in.getDouble(in.getColumnIndex("date_modified")));
    }

    public void setId(Long id) {
        this.id = id;
        values.put("_id", id);
    }

    public Long getId() {
        return id;
    }

    public void setAlert_setting_id(int alert_setting_id) {
        this.alert_setting_id = alert_setting_id;
        values.put("alert_setting_id", alert_setting_id);
    }

    public long getAlert_setting_id() {
        return alert_setting_id;
    }

    public void setProfile_id(int profile_id) {
        this.profile_id = profile_id;
        values.put("profile_id", profile_id);
    }

    public long getProfile_id() {
        return profile_id;
    }

    public void setTemperature_hi(double temperature_hi) {
        // Compares the new high with the current low field by exact double equality, so any other
        // pair, even one off in the last digit, turns the flag on. The check runs before the
        // assignment but already sees the pair as it will be after this call.
        if (temperature_hi == 310.65 && temperature_low == 309.5944) {
            setTemperature_on(false);
        } else {
            setTemperature_on(true);
        }
        this.temperature_hi = temperature_hi;
        values.put("temperature_hi", temperature_hi);
    }

    public double getTemperature_hi() {
        return temperature_hi;
    }

    public void setTemperature_low(double temperature_low) {
        // Here the parameter shadows the low field and the high comes from the field, so the check
        // again sees the pair after this update.
        if (temperature_hi == 310.65 && temperature_low == 309.5944) {
            setTemperature_on(false);
        } else {
            setTemperature_on(true);
        }
        this.temperature_low = temperature_low;
        values.put("temperature_low", temperature_low);
    }

    public double getTemperature_low() {
        return temperature_low;
    }

    public void setHeart_rate_hi(double heart_rate_hi) {
        if (heart_rate_hi == 100 && heart_rate_low == 60) {
            setHeart_rate_on(false);
        } else {
            setHeart_rate_on(true);
        }
        this.heart_rate_hi = heart_rate_hi;
        values.put("heart_rate_hi", heart_rate_hi);
    }

    public double getHeart_rate_hi() {
        return heart_rate_hi;
    }

    public void setHeart_rate_low(double heart_rate_low) {
        if (heart_rate_hi == 100 && heart_rate_low == 60) {
            setHeart_rate_on(false);
        } else {
            setHeart_rate_on(true);
        }
        this.heart_rate_low = heart_rate_low;
        values.put("heart_rate_low", heart_rate_low);
    }

    public double getHeart_rate_low() {
        return heart_rate_low;
    }

    public void setBp_syst_hi(double bp_syst_hi) {
        // A single flag covers all four blood-pressure thresholds. It goes off only while systolic
        // is 90 to 120 and diastolic is 60 to 80 together, so changing just one of them turns
        // bp_on on.
        if (bp_syst_hi == 120 && bp_syst_low == 90 && bp_dias_hi == 80 && bp_dias_low == 60) {
            setBp_on(false);
        } else {
            setBp_on(true);
        }
        this.bp_syst_hi = bp_syst_hi;
        values.put("bp_syst_hi", bp_syst_hi);
    }

    public double getBp_syst_hi() {
        return bp_syst_hi;
    }

    public void setBp_syst_low(double bp_syst_low) {
        if (bp_syst_hi == 120 && bp_syst_low == 90 && bp_dias_hi == 80 && bp_dias_low == 60) {
            setBp_on(false);
        } else {
            setBp_on(true);
        }
        this.bp_syst_low = bp_syst_low;
        values.put("bp_syst_low", bp_syst_low);
    }

    public double getBp_syst_low() {
        return bp_syst_low;
    }

    public void setSpo2_hi(double spo2_hi) {
        if (spo2_hi == 100 && spo2_low == 96) {
            setSpo2_on(false);
        } else {
            setSpo2_on(true);
        }
        this.spo2_hi = spo2_hi;
        values.put("spo2_hi", spo2_hi);
    }

    public double getSpo2_hi() {
        return spo2_hi;
    }

    public void setSpo2_low(double spo2_low) {
        if (spo2_hi == 100 && spo2_low == 96) {
            setSpo2_on(false);
        } else {
            setSpo2_on(true);
        }
        this.spo2_low = spo2_low;
        values.put("spo2_low", spo2_low);
    }

    public double getSpo2_low() {
        return spo2_low;
    }

    public void setDate_created(double date_created) {
        this.date_created = date_created;
        values.put("date_created", date_created);
    }

    public double getDate_created() {
        return date_created;
    }

    public void setDate_modified(double date_modified) {
        this.date_modified = date_modified;
        values.put("date_modified", date_modified);
    }

    public double getDate_modified() {
        return date_modified;
    }

    public void setBp_dias_hi(double bp_dias_hi) {
        // Same four-way check; here bp_dias_hi is the new value and the other three come from the
        // fields.
        if (bp_syst_hi == 120 && bp_syst_low == 90 && bp_dias_hi == 80 && bp_dias_low == 60) {
            setBp_on(false);
        } else {
            setBp_on(true);
        }
        this.bp_dias_hi = bp_dias_hi;
        values.put("bp_dias_hi", bp_dias_hi);
    }

    public double getBp_dias_hi() {
        return bp_dias_hi;
    }

    public void setBp_dias_low(double bp_dias_low) {
        if (bp_syst_hi == 120 && bp_syst_low == 90 && bp_dias_hi == 80 && bp_dias_low == 60) {
            setBp_on(false);
        } else {
            setBp_on(true);
        }
        this.bp_dias_low = bp_dias_low;
        values.put("bp_dias_low", bp_dias_low);
    }

    public double getBp_dias_low() {
        return bp_dias_low;
    }

    public boolean getBp_on() {
        return bp_on == 1;
    }

    public void setBp_on(boolean bp_on) {
        this.bp_on = bp_on ? 1 : 0;
        values.put("bp_on", bp_on);
    }

    public boolean getTemperature_on() {
        return temperature_on == 1;
    }

    public void setTemperature_on(boolean temperature_on) {
        this.temperature_on = temperature_on ? 1 : 0;
        values.put("temperature_on", temperature_on);
    }

    public boolean getSpo2_on() {
        return spo2_on == 1;
    }

    public void setSpo2_on(boolean spo2_on) {
        this.spo2_on = spo2_on ? 1 : 0;
        values.put("spo2_on", spo2_on);
    }

    public boolean getHeart_rate_on() {
        return heart_rate_on == 1;
    }

    public void setHeart_rate_on(boolean heart_rate_on) {
        this.heart_rate_on = heart_rate_on ? 1 : 0;
        values.put("heart_rate_on", heart_rate_on);
    }

    /**
     * Holds only keys that some setter has written, so a default-constructed object has no _id,
     * alert_setting_id, profile_id or date keys.
     */
    public ContentValues getContentValues() {
        return values;
    }


}
