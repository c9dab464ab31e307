/*
 * Models one user profile row: identifiers, username, name and pass code, birthday, gender,
 * weight, height, avatar path, unit preference and two date values. Each setter updates its field
 * and writes the same value into a ContentValues map under a column name, which getContentValues
 * hands out. The no-argument constructor fills defaults, including a random profile_id and a
 * locale-based unit preference. The Cursor constructor rebuilds a profile from a row, defaulting
 * the NULL columns it checks for and mapping the stored gender number back to a SubjectGender.
 */
package com.lorsalia.schs.contentprovider.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.lorsalia.schs.utils.Constant;

import java.util.Calendar;
import java.util.Locale;
import java.util.Random;

public class Profiles {

    /**
     * The number each constant carries is what gets stored. The numbers skip 7, 9 and 11, so from
     * SubjectGenderHermaphrodite on they no longer equal the ordinal.
     */
    public enum SubjectGender {

        SubjectGenderUndetermined(0),
        SubjectGenderFemale(1),
        SubjectGenderMale(2),
        SubjectGenderFemalePseudoHermaphrodite(3),
        SubjectGenderMalePseudoHermaphrodite(4),
        SubjectGenderMaleChangedToFemale(5),
        SubjectGenderFemaleChangedToMale(6),
        SubjectGenderHermaphrodite(8),
        SubjectGenderAmbiguous(10),
        SubjectGenderOther(12);

        private int value;

        SubjectGender(int val) {
            value = val;
        }

        public int getValue() {
            return value;
        }
    }

    private Long id;

    private long profile_id;

    private String username;

    private boolean is_push_notification_enable;

    private String profile_name;

    private String profile_pass_code;

    private double birthday;

    /**
     * Null after the no-argument constructor, which sets no gender.
     */
    private SubjectGender gender;

    private double weight;
    
    private double height;

    private String avatar_file_path;

    private int unit_preference;

    /**
     * Neither constructor fills this or temperature_unit; only their own setters do.
     */
    private String height_unit;

    private String temperature_unit;

    private double date_created;

    private double date_modified;

    private final ContentValues values;

    public Profiles() {
        values = new ContentValues();
        
        // A random 64-bit value, possibly negative; nothing here compares it with profile_ids
        // already stored.
        setProfile_id(new Random().nextLong());
        // Only a default locale exactly equal to Locale.US picks the US preference; others, such
        // as en_CA, get metric.
        setUnit_preference(Locale.getDefault().equals(Locale.US) ? Constant.PREFS_US : Constant.PREFS_METRIC);
        setWeight(68.0);
        setHeight(173.0);
        
        // Calendar.getInstance() starts at the current moment, and only year, month (0, the first
        // month) and day of month are replaced. The time of day therefore stays that of
        // construction. The epoch milliseconds are then widened to a double.
        Calendar defaultBirthday = Calendar.getInstance();
        defaultBirthday.set(Calendar.YEAR, 1975);
        defaultBirthday.set(Calendar.MONTH, 0);
        defaultBirthday.set(Calendar.DAY_OF_MONTH, 1);
        setBirthday(defaultBirthday.getTimeInMillis());
    }

    public Profiles(Cursor in) {
        values = new ContentValues();

        // The cursor must already sit on a row that holds every column read here.
        setId(in.getLong(in.getColumnIndex("_id")));
        setProfile_id(in.getLong(in.getColumnIndex("profile_id")));
        setUsername(in.getString(in.getColumnIndex("username")));
        // NULL reads as false, and any nonzero integer reads as true.
        setIs_push_notification_enable(in.isNull(in.getColumnIndex("is_push_notification_enable")) ? false : in.getInt(in.getColumnIndex("is_push_notification_enable")) != 0);
        setProfile_name(in.getString(in.getColumnIndex("profile_name")));
        setProfile_pass_code(in.getString(in.getColumnIndex("profile_pass_code")));
        setBirthday(in.getDouble(in.getColumnIndex("birthday")));
        // Gender is stored by its value, which is not always its ordinal
        int genderValue = in.getInt(in.getColumnIndex("gender"));
        SubjectGender storedGender = null;
        for (SubjectGender candidate : Profiles.SubjectGender.values()) {
            if (candidate.getValue() == genderValue) {
                storedGender = candidate;
                break;
            }
        }
        // When no constant carries the number, it is used as an ordinal instead. Example: 8
        // matches SubjectGenderHermaphrodite by value. 7 matches nothing and becomes values()[7],
        // also SubjectGenderHermaphrodite. 11, 13 or more, or a negative number, matches nothing
        // and lies outside the ten-element array, so an ArrayIndexOutOfBoundsException is thrown.
        setGender(storedGender != null ? storedGender : Profiles.SubjectGender.values()[genderValue]);
        setWeight(in.getDouble(in.getColumnIndex("weight")));
        setHeight(in.getDouble(in.getColumnIndex("height")));
        setAvatar_file_path(in.getString(in.getColumnIndex("avatar_file_path")));
        // A NULL unit_preference gets the same locale-based default as a new profile.
        if (in.isNull(in.getColumnIndex("unit_preference"))) {
            setUnit_preference(Locale.getDefault().equals(Locale.US) ? Constant.PREFS_US : Constant.PREFS_METRIC);
        } else {
            setUnit_preference(in.getInt(in.getColumnIndex("unit_preference")));
        }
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

    public void setProfile_id(long profile_id) {
        this.profile_id = profile_id;
        values.put("profile_id", profile_id);
    }

    public long getProfile_id() {
        return profile_id;
    }

    public void setUsername(String username) {
        this.username = username;
        values.put("username", username);
    }

    public String getUsername() {
        return username;
    }

    public void setIs_push_notification_enable(boolean is_push_notification_enable) {
        this.is_push_notification_enable = is_push_notification_enable;
        values.put("is_push_notification_enable", is_push_notification_enable);
    }

    public boolean getIs_push_notification_enable() {
        return is_push_notification_enable;
    }

    public void setProfile_name(String profile_name) {
        this.profile_name = profile_name;
        values.put("profile_name", profile_name);
    }

    public String getProfile_name() {
        return profile_name;
    }

    public void setProfile_pass_code(String profile_pass_code) {
        this.profile_pass_code = profile_pass_code;
        values.put("profile_pass_code", profile_pass_code);
    }

    public String getProfile_pass_code() {
        return profile_pass_code;
    }

    public void setBirthday(double birthday) {
        this.birthday = birthday;
        values.put("birthday", birthday);
    }

    public double getBirthday() {
        return birthday;
    }

    /**
     * gender must be non-null, because its getValue() is what gets stored; a null throws
     * NullPointerException.
     */
    public void setGender(SubjectGender gender) {
        this.gender = gender;
        values.put("gender", gender.getValue());
    }

    public SubjectGender getGender() {
        return gender;
    }

    public void setWeight(double weight) {
        this.weight = weight;
        values.put("weight", weight);
    }

    public double getWeight() {
        return weight;
    }

    public void setHeight(double height) {
        this.height = height;
        values.put("height", height);
    }

    public double getHeight() {
        return height;
    }

    public void setAvatar_file_path(String avatar_file_path) {
        this.avatar_file_path = avatar_file_path;
        values.put("avatar_file_path", avatar_file_path);
    }

    public String getAvatar_file_path() {
        return avatar_file_path;
    }

    public void setUnit_preference(int unit_preference) {
        this.unit_preference = unit_preference;
        values.put("unit_preference", unit_preference);
    }

    public int getUnit_preference() {
        return unit_preference;
    }
    
    public void setHeight_unit(String height_unit) {
        this.height_unit = height_unit;
        values.put("height_unit", height_unit);
    }

    public String getHeight_unit() {
        return height_unit;
    }

    public void setTemperature_unit(String temperature_unit) {
        this.temperature_unit = temperature_unit;
        values.put("temperature_unit", temperature_unit);
    }

    public String getTemperature_unit() {
        return temperature_unit;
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

    /**
     * Returns the live map, not a copy. After the no-argument constructor it holds only
     * profile_id, unit_preference, weight, height and birthday.
     */
    public ContentValues getContentValues() {
        return values;
    }
}
