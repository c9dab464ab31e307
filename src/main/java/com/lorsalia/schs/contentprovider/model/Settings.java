/*
 * Holds one settings row (toggles for SpO2, blood pressure and temperature, creation and
 * modification dates, and an ordering string) as fields that each setter mirrors into a
 * ContentValues map. The Cursor constructor reads a row through those setters, turning integer
 * flag columns into booleans, and getContentValues returns that same map for writing the row back.
 */
package com.lorsalia.schs.contentprovider.model;

import android.content.ContentValues;
import android.database.Cursor;

public class Settings {
    //! row id
    private Long id;
    //! user id
    private boolean user_id;
    //! is spo2 enabled
    private boolean is_spo2_enabled;
    //! is blood pressure enable
    private boolean is_blood_pressure_enable;
    //! is temperature enable
    private boolean is_temperature_enable;
    //! date created
    private double date_created;
    //! date when was last modified
    private double date_modified;
    //! pyramic order
    private String pyramic_order;

    /**
     * Filled only by setters, so a Settings made with the no-arg constructor has an empty map
     * until a setter runs.
     */
    private final ContentValues values = new ContentValues();

    public Settings() {
    }

    /**
     * The cursor must already be on a row. Each flag column becomes false when NULL and otherwise
     * true for any nonzero int: NULL gives false, 0 gives false, 2 gives true.
     */
    public Settings(final Cursor cursor) {
        setId(cursor.getLong(cursor.getColumnIndex("_id")));
        setUser_id(cursor.isNull(cursor.getColumnIndex("user_id")) ? false : cursor.getInt(cursor.getColumnIndex("user_id")) != 0);
        setIs_spo2_enabled(cursor.isNull(cursor.getColumnIndex("is_spo2_enabled")) ? false : cursor.getInt(cursor.getColumnIndex("is_spo2_enabled")) != 0);
        setIs_blood_pressure_enable(cursor.isNull(cursor.getColumnIndex("is_blood_pressure_enable")) ? false : cursor.getInt(cursor.getColumnIndex("is_blood_pressure_enable")) != 0);
        // Same rule as the lines above, written with && instead of the ternary; short-circuiting
        // skips getInt when the column is NULL.
        setIs_temperature_enable(!cursor.isNull(cursor.getColumnIndex("is_temperature_enable")) && cursor.getInt(cursor.getColumnIndex("is_temperature_enable")) != 0);
        setDate_created(cursor.getDouble(cursor.getColumnIndex("date_created")));
        setDate_modified(cursor.getDouble(cursor.getColumnIndex("date_modified")));
        setPyramic_order(cursor.getString(cursor.getColumnIndex("pyramic_order")));
    }

    public void setId(Long _id) {
        this.id = _id;
        values.put("_id", _id);
    }

    public Long getId() {
        return id;
    }

    /**
     * Booleans go into the map as Boolean values, whereas a cursor yields these flags as ints that
     * the constructor converts.
     */
    public void setUser_id(boolean userId) {
        this.user_id = userId;
        values.put("user_id", userId);
    }

    public boolean getUser_id() {
        return user_id;
    }

    public void setIs_spo2_enabled(boolean is_enabled) {
        this.is_spo2_enabled = is_enabled;
        values.put("is_spo2_enabled", is_enabled);
    }

    public boolean getIs_spo2_enabled() {
        return is_spo2_enabled;
    }

    public void setIs_blood_pressure_enable(boolean is_enable) {
        this.is_blood_pressure_enable = is_enable;
        values.put("is_blood_pressure_enable", is_enable);
    }

    public boolean getIs_blood_pressure_enable() {
        return is_blood_pressure_enable;
    }

    public void setIs_temperature_enable(boolean is_enable) {
        this.is_temperature_enable = is_enable;
        values.put("is_temperature_enable", is_enable);
    }

    public boolean getIs_temperature_enable() {
        return is_temperature_enable;
    }

    public void setDate_created(double dateCreated) {
        this.date_created = dateCreated;
        values.put("date_created", dateCreated);
    }

    public double getDate_created() {
        return date_created;
    }

    public void setDate_modified(double dateModified) {
        this.date_modified = dateModified;
        values.put("date_modified", dateModified);
    }

    public double getDate_modified() {
        return date_modified;
    }

    public void setPyramic_order(String pyramicOrder) {
        this.pyramic_order = pyramicOrder;
        values.put("pyramic_order", pyramicOrder);
    }

    public String getPyramic_order() {
        return pyramic_order;
    }

    /**
     * Returns the live map rather than a copy, so setter calls made after this still show up in
     * it.
     */
    public ContentValues getContentValues() {
        return values;
    }
}
