/*
 * Models one device row with a default flag, a UUID, a name, two version strings, two date values
 * and an identifier. Each setter updates its field and puts the same value into a ContentValues
 * map under the column name the Cursor constructor reads. Equality and hashing rest on id alone,
 * so objects not yet given an id all compare equal.
 */
package com.lorsalia.schs.contentprovider.model;

import android.content.ContentValues;
import android.database.Cursor;

public class Devices {

    public static final String TAG = Devices.class.getSimpleName();

    private Long id;

    private boolean is_default = false;

    private String device_uuid;

    private String device_name;

    private String stm_version;

    private String ble_version;

    private double date_created;

    private double date_modified;

    private String schs_identifier;

    private final ContentValues values;

    public Devices() {
        values = new ContentValues();
    }

    /**
     * The cursor must already sit on a row that holds every column read here.
     */
    public Devices(Cursor in) {
        values = new ContentValues();
        setId(in.getLong(in.getColumnIndex("_id")));
        int idx_isDefault = in.getColumnIndex("is_default");
        // A NULL is_default reads as false, and any nonzero integer reads as true.
        setIs_default(!in.isNull(idx_isDefault) && in.getInt(idx_isDefault) != 0);
        setDevice_uuid(in.getString(in.getColumnIndex("device_uuid")));
        setDevice_name(in.getString(in.getColumnIndex("device_name")));
        setStm_version(in.getString(in.getColumnIndex("stm_version")));
        setBle_version(in.getString(in.getColumnIndex("ble_version")));
        setDate_created(in.getDouble(in.getColumnIndex("date_created")));
        setDate_modified(in.getDouble(in.getColumnIndex("date_modified")));
        setSchs_identifier(in.getString(in.getColumnIndex("schs_identifier")));
    }

    public void setId(Long id) {
        this.id = id;
        values.put("_id", id);
    }

    public Long getId() {
        return id;
    }

    public void setIs_default(boolean is_default) {
        this.is_default = is_default;
        values.put("is_default", is_default);
    }

    public boolean getIs_default() {
        return is_default;
    }

    public void setDevice_uuid(String device_uuid) {
        this.device_uuid = device_uuid;
        values.put("device_uuid", device_uuid);
    }

    public String getDevice_uuid() {
        return device_uuid;
    }

    public void setDevice_name(String device_name) {
        this.device_name = device_name;
        values.put("device_name", device_name);
    }

    public String getDevice_name() {
        return device_name;
    }

    public void setStm_version(String stm_version) {
        this.stm_version = stm_version;
        values.put("stm_version", stm_version);
    }

    public String getStm_version() {
        return stm_version;
    }

    public void setBle_version(String ble_version) {
        this.ble_version = ble_version;
        values.put("ble_version", ble_version);
    }

    public String getBle_version() {
        return ble_version;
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

    public void setSchs_identifier(String schs_id) {
        this.schs_identifier = schs_id;
        values.put("schs_identifier", schs_id);
    }

    public String getSchs_identifier() {
        return schs_identifier;
    }

    /**
     * Returns the live map, not a copy. A default-constructed object starts with an empty map even
     * though its is_default field is false, so that column stays absent until setIs_default is
     * called.
     */
    public ContentValues getContentValues() {
        return values;
    }

    /**
     * Two Devices are equal when their ids are equal or both are null. Any other argument,
     * including null, goes to Object.equals and yields false. Example: two new Devices() with
     * different names and UUIDs are equal.
     */
    @Override
    public boolean equals(Object object) {
        boolean ret;
        if (object instanceof Devices) {
            Devices that = (Devices) object;

            if (this.id != null && that.id != null) {
                ret = this.getId().equals(that.getId());
            } else if (this.id == null && that.id == null) {
                ret = true;
            } else {
                ret = false;
            }
        } else {
            ret = super.equals(object);
        }
        
        return ret;
    }

    @Override
    public int hashCode() {
        // Kept consistent with equals: all null ids hash to 0, and equal ids hash alike.
        return id == null ? 0 : id.hashCode();
    }
    
    @Override
    public String toString() {
        // A device without an id prints as "null" followed by its name.
        return String.valueOf(id) + " " + device_name;
    }
}
