/*
 * Holds one raw scan result row (vital readings with their limits, a note, time zone, creation
 * date, body, mood, activity and consume states, and user profile values) both as typed fields and
 * as a ContentValues map keyed by column name. Each setter writes the field and the matching map
 * entry together, so the map holds exactly the columns whose setters have run. The Cursor
 * constructor fills every column through those same setters, so a row that has been read can be
 * written back through getContentValues. The nested ScanType enum maps scan kinds to byte codes
 * and checks whether a candidate code belongs to one of them.
 */
package com.lorsalia.schs.contentprovider.model;

import android.content.ContentValues;
import android.database.Cursor;

public class RawScanResultsContentValuesHolder {
    public static final String TAG = RawScanResultsContentValuesHolder.class.getSimpleName();
    public static final int INVALID_RESULT = -1;
    /**
     * Every setter writes into this column-name to value map, and getContentValues hands out this
     * instance itself, so a caller holding it sees later setter calls too.
     */
    private final ContentValues values = new ContentValues();

    //! row id
    private Long id;
    //! profile id
    private long profile_id;
    //! Core Temperature
    private double temp_core;
    //! Core Temperature limit
    private double temp_core_limit;
    //! Heart Rate
    private double heart_rate;
    //! Heart Rate limit
    private double heart_rate_limit;
    //! Systolic Blood Pressure
    private double bp_syst;
    //! Systolic Blood Pressure limit
    private double bp_syst_limit;
    //! Diastolic Blood Pressure
    private double bp_dias;
    //! Diastolic Blood Pressure limit
    private double bp_dias_limit;
    //! SpO2 percentage
    private double spo2;
    //! SpO2 limit
    private double spo2_limit;
    //! Pulse Rate
    private double pulse_rate;
    //! Pulse Rate limit
    private double pulse_rate_limit;
    //! Scan result note
    private String note;
    //! Time zone of this entry
    private String time_zone;
    //! Creation date
    private double date_created;
    //! Body state
    private double body;
    //! Mood state
    private int mood;
    //! Activity state
    private int activity;
    //! Consume state
    private int consume;
    //! User date of birth
    private double birthdate;
    //! User height
    private double height;
    //! User weight
    private double weight;
    //! User unit preference
    private int unit_preference;
    //! User sex
    private int sex;

    /**
     * Starts with an empty map: fields never set keep Java defaults (0, 0.0, null) but stay out of
     * the map, so an insert or update built from it names only the columns actually set.
     */
    public RawScanResultsContentValuesHolder() {
    }

    /**
     * Reads the row the cursor currently points at, so the caller must position it first, for
     * example with moveToFirst. Every column named below must be in the cursor's projection, since
     * getColumnIndex returns -1 for a name it does not have.
     */
    public RawScanResultsContentValuesHolder(final Cursor cursor) {
        // getLong returns a primitive that is boxed into the Long id, so this path always puts a
        // non-null _id into both the field and the map.
        setId(cursor.getLong(cursor.getColumnIndex("_id")));
        setProfile_id(cursor.getLong(cursor.getColumnIndex("profile_id")));

        setTemp_core(cursor.getDouble(cursor.getColumnIndex("temp_core")));
        setTemp_core_limit(cursor.getDouble(cursor.getColumnIndex("temp_core_limit")));
        setHeart_rate(cursor.getDouble(cursor.getColumnIndex("heart_rate")));
        setHeart_rate_limit(cursor.getDouble(cursor.getColumnIndex("heart_rate_limit")));
        setBp_syst(cursor.getDouble(cursor.getColumnIndex("bp_syst")));
        setBp_syst_limit(cursor.getDouble(cursor.getColumnIndex("bp_syst_limit")));
        setBp_dias(cursor.getDouble(cursor.getColumnIndex("bp_dias")));
        setBp_dias_limit(cursor.getDouble(cursor.getColumnIndex("bp_dias_limit")));
        setSpo2(cursor.getDouble(cursor.getColumnIndex("spo2")));
        setSpo2_limit(cursor.getDouble(cursor.getColumnIndex("spo2_limit")));
        setPulse_rate(cursor.getDouble(cursor.getColumnIndex("pulse_rate")));
        setPulse_rate_limit(cursor.getDouble(cursor.getColumnIndex("pulse_rate_limit")));

        setNote(cursor.getString(cursor.getColumnIndex("note")));
        setTime_zone(cursor.getString(cursor.getColumnIndex("time_zone")));
        setDate_created(cursor.getDouble(cursor.getColumnIndex("date_created")));

        // body is read as an int and widened by setBody(double), so the map holds a Double for it
        // (a stored 3 becomes 3.0), unlike the Integer entries written for mood, activity and
        // consume.
        setBody(cursor.getInt(cursor.getColumnIndex("body")));
        setMood(cursor.getInt(cursor.getColumnIndex("mood")));
        setActivity(cursor.getInt(cursor.getColumnIndex("activity")));
        setConsume(cursor.getInt(cursor.getColumnIndex("consume")));

        setBirthdate(cursor.getDouble(cursor.getColumnIndex("birthdate")));
        setHeight(cursor.getDouble(cursor.getColumnIndex("height")));
        setWeight(cursor.getDouble(cursor.getColumnIndex("weight")));
        setUnit_Preference(cursor.getInt(cursor.getColumnIndex("unit_preference")));
        setSex(cursor.getInt(cursor.getColumnIndex("sex")));
    }

    /**
     * Like every setter here, updates the field and the map entry under the same column name the
     * Cursor constructor reads, so the getter and getContentValues stay in step.
     */
    public void setId(Long _id) {
        this.id = _id;
        values.put("_id", _id);
    }

    public Long getId() {
        return id;
    }

    public void setProfile_id(long profileId) {
        this.profile_id = profileId;
        values.put("profile_id", profileId);
    }

    public long getProfile_id() {
        return profile_id;
    }

    public void setTemp_core(double temperature) {
        this.temp_core = temperature;
        values.put("temp_core", temperature);
    }

    public double getTemp_core() {
        return temp_core;
    }

    public void setTemp_core_limit(double temperature_limit) {
        this.temp_core_limit = temperature_limit;
        values.put("temp_core_limit", temperature_limit);
    }

    public double getTemp_core_limit() {
        return temp_core_limit;
    }

    public void setHeart_rate(double heart_rate) {
        this.heart_rate = heart_rate;
        values.put("heart_rate", heart_rate);
    }

    public double getHeart_rate() {
        return heart_rate;
    }

    public void setHeart_rate_limit(double heart_rate_limit) {
        this.heart_rate_limit = heart_rate_limit;
        values.put("heart_rate_limit", heart_rate_limit);
    }

    public double getHeart_rate_limit() {
        return heart_rate_limit;
    }

    public void setBp_syst(double bp_syst) {
        this.bp_syst = bp_syst;
        values.put("bp_syst", bp_syst);
    }

    public double getBp_syst() {
        return bp_syst;
    }

    public void setBp_syst_limit(double bp_syst_limit) {
        this.bp_syst_limit = bp_syst_limit;
        values.put("bp_syst_limit", bp_syst_limit);
    }

    public double getBp_syst_limit() {
        return bp_syst_limit;
    }

    public void setBp_dias(double bp_dias) {
        this.bp_dias = bp_dias;
        values.put("bp_dias", bp_dias);
    }

    public double getBp_dias() {
        return bp_dias;
    }

    public void setBp_dias_limit(double bp_dias_limit) {
        this.bp_dias_limit = bp_dias_limit;
        values.put("bp_dias_limit", bp_dias_limit);
    }

    public double getBp_dias_limit() {
        return bp_dias_limit;
    }

    public void setSpo2(double spo2) {
        this.spo2 = spo2;
        values.put("spo2", spo2);
    }

    public double getSpo2() {
        return spo2;
    }

    public void setSpo2_limit(double spo2_limit) {
        this.spo2_limit = spo2_limit;
        values.put("spo2_limit", spo2_limit);
    }

    public double getSpo2_limit() {
        return spo2_limit;
    }

    public double getPulse_rate() {
        return pulse_rate;
    }

    public void setPulse_rate(double pr) {
        this.pulse_rate = pr;
        values.put("pulse_rate", pr);
    }

    public double getPulse_rate_limit() {
        return pulse_rate_limit;
    }

    public void setPulse_rate_limit(double prl) {
        this.pulse_rate_limit = prl;
        values.put("pulse_rate_limit", prl);
    }

    public void setNote(String note) {
        this.note = note;
        values.put("note", note);
    }

    public String getNote() {
        return note;
    }

    public void setTime_zone(String time_zone) {
        this.time_zone = time_zone;
        values.put("time_zone", time_zone);
    }

    public String getTime_zone() {
        return time_zone;
    }

    public void setDate_created(double date_created) {
        this.date_created = date_created;
        values.put("date_created", date_created);
    }

    public double getDate_created() {
        return date_created;
    }

    public void setBody(double body) {
        this.body = body;
        values.put("body", body);
    }

    public double getBody() {
        return body;
    }

    public void setMood(int mood) {
        this.mood = mood;
        values.put("mood", mood);
    }

    public int getMood() {
        return mood;
    }

    public void setActivity(int activity) {
        this.activity = activity;
        values.put("activity", activity);
    }

    public int getActivity() {
        return activity;
    }

    public void setConsume(int consume) {
        this.consume = consume;
        values.put("consume", consume);
    }

    public int getConsume() {
        return consume;
    }

    public void setBirthdate(double birthdate) {
        this.birthdate = birthdate;
        values.put("birthdate", birthdate);
    }

    public double getBirthdate() {
        return birthdate;
    }

    public void setHeight(double height) {
        this.height = height;
        values.put("height", height);
    }

    public double getHeight() {
        return height;
    }

    public void setWeight(double weight) {
        this.weight = weight;
        values.put("weight", weight);
    }

    public double getWeight() {
        return weight;
    }

    public void setUnit_Preference(int preference) {
        this.unit_preference = preference;
        values.put("unit_preference", preference);
    }

    public int getUnit_preference() {
        return unit_preference;
    }

    public void setSex(int sex) {
        this.sex = sex;
        values.put("sex", sex);
    }

    public double getSex() {
        return sex;
    }

    /**
     * Returns the live map, not a copy. Putting into it directly bypasses the fields, after which
     * the getters no longer match what the map would write.
     */
    public ContentValues getContentValues() {
        return values;
    }

    /**
     * Scan kinds with byte codes 0, 1 and 2. Each int given to a constant is narrowed to a byte in
     * the constructor below.
     */
    public enum ScanType {
        INVALID_SCAN(0),
        HEAD_SCAN(1), CHEST_SCAN(2);
        private byte scanType;

        public byte getScanType() {
            return scanType;
        }

        ScanType(final int scanTypeIn) {
            this.scanType = (byte) scanTypeIn;
        }

        /**
         * Rejects anything above Byte.MAX_VALUE before the narrowing cast, so 200 fails instead of
         * wrapping to a negative byte. An in-range value such as 2 is passed to the static check,
         * where it matches CHEST_SCAN. Being an instance method, it has to be called on some
         * constant.
         */
        public boolean isValidScanType(final int scanTypeCandidate) {
            return scanTypeCandidate <= Byte.MAX_VALUE && isValidScanType((byte) scanTypeCandidate);
        }

        /**
         * Walks all constants and returns true on the first matching code. 0 matches INVALID_SCAN
         * and so passes, while -1 or 3 match nothing and fall through to false.
         */
        public static boolean isValidScanType(final byte scanTypeCandidate) {
            boolean result = false;
            for (final ScanType c : ScanType.values()) {
                if (scanTypeCandidate == c.getScanType()) {
                    return true;
                }
            }
            return result;
        }
    }

}
