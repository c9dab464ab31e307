package com.lorsalia.schs.contentprovider.adaptors;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.format.DateFormat;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Helper Class for displaying a history record , can be used either by setting db attributes, or by converting db object values with a constructor. 
 *
 */
public class HistoryListTableAdapterHelper {
    
    private String yearString;
    private String month3CharsString;
    private String fullMonthString;
    private String dateString;
    private String dayOfMonth;
    private String timeOfDay;
    private String yearAndFullMonth;

    /**
     * 	Constructor with a cursor pointing at database row to adapt
     * @param cursor
     */	
	public HistoryListTableAdapterHelper(Cursor cursor) {
		// The cursor must already sit on a row that has the _id, profile_id, time_zone and
		// date_created columns.
		setValues(cursor);
	}
	
	/**
	 * 	Constructor with a ms since 1970 for arranging historyListTableAdapter ugly fields. 
	 */	
	public HistoryListTableAdapterHelper(long dateToAdapt) {
		// Only the date strings are filled here; the ContentValues stay empty, so the database
		// getters have nothing to return.
		setDateStrings(dateToAdapt);
	}
	
	/**
	 * Takes a Cursor pointing at the desired database row, and sets adaptive member variables. 
	 * @param cursor
	 */
	public void setValues( Cursor cursor) {
		setId (cursor.getLong( cursor.getColumnIndex("_id")));
		setProfile_id (cursor.getInt  ( cursor.getColumnIndex("profile_id")));
		setTime_zone (cursor.getString( cursor.getColumnIndex("time_zone")));
		// date_created must be stored before setDateStrings, which reads it back through
		// getDate_created.
		setDate_created (cursor.getDouble( cursor.getColumnIndex("date_created")));
		// The cast drops any fractional milliseconds, e.g. 1395000000000.7 becomes 1395000000000.
		setDateStrings( (long) getDate_created());
	}
	
	/**
	 * Builds ugly junk fields from the date given.
	 */
	private void setDateStrings( long milliSecondsSince1970) {
		// All formatting uses the device's default time zone and locale, not the stored time_zone
		// column.
		Date scanDate = new Date(); 
		scanDate.setTime(milliSecondsSince1970);
		
		SimpleDateFormat year = new SimpleDateFormat("yyyy");
		yearString = year.format(scanDate.getTime());
		
		SimpleDateFormat month3Chars = new SimpleDateFormat("MMM");
		month3CharsString = month3Chars.format(scanDate.getTime());
		
		SimpleDateFormat fullMonth = new SimpleDateFormat("MMMM");
		fullMonthString = fullMonth.format(scanDate.getTime());
		
		SimpleDateFormat dayFormat = new SimpleDateFormat("dd");
		dayOfMonth = dayFormat.format(scanDate.getTime());
		
        // 12-hour clock with an unpadded hour, e.g. 9:05 rather than 09:05.
		timeOfDay = DateFormat.format("h:mm AA",  scanDate).toString();
		// e.g. "2014 - March".
		yearAndFullMonth = yearString + " - " + fullMonthString;
		// e.g. "March 05, 2014".
		dateString = DateFormat.format("MMMM dd, yyyy", scanDate).toString();
	}

	/**
     * @return the year
     */
    public String getYear() {
        return yearString;
    }

    /**
     * @return the month3Chars
     */
    public String get3CharsMonth() {
        return month3CharsString;
    }

    /**
     * @return the fullMonth
     */
    public String getFullMonth() {
        return fullMonthString;
    }

    /**
     * @return the date
     */
    public String getDate() {
        return dateString;
    }

    /**
     * @return the dateOfMonth
     */
    public String getDayOfMonth() {
        return dayOfMonth;
    }

    /**
     * @return the timeOfScan
     */
    public String getTimeOfDay() {
        return timeOfDay;
    }
    
    /**
     * @return the yearAndFullMonth
     */
    public String yearAndFullMonth() {
        return yearAndFullMonth;
    }

    /////////////// database ContentValues accessor methods ////////////////////////////////

	private final ContentValues values = new ContentValues();


	/**
	 * Default constructor.  
	 */	
	public HistoryListTableAdapterHelper() {
	}

	public void setId(Long id) {
		// Keys match the column names read in setValues, so getContentValues can be handed
		// directly to an insert or update.
		values.put("_id", id);
	}

	Long getId() {
		return values.getAsLong("_id");
	}

	public void setProfile_id(int profile_id) {
		values.put("profile_id", profile_id);
	}

	public int getProfile_id() {
		// profile_id must have been set first; unboxing a missing value throws
		// NullPointerException.
		return values.getAsInteger("profile_id");
	}


	public void setTime_zone(String time_zone) {
		values.put("time_zone", time_zone);
	}

	public String getTime_zone() {
		return values.getAsString("time_zone");
	}

	public void setDate_created(double date_created) {
		values.put("date_created", date_created);
	}

	public double getDate_created() {
		// date_created must have been set first; unboxing a missing value throws
		// NullPointerException.
		return values.getAsDouble("date_created");
	}
	
	public ContentValues getContentValues() {
		// Returns the live instance, so later setter calls change what the caller holds.
		return  values;
	}

}
