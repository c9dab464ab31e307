/*
 * Formats a date with a SimpleDateFormat pattern, but shows TODAY or YESTERDAY instead when the
 * pattern has a day letter and the date falls on the current or previous calendar day.
 */
package com.lorsalia.schs.utils;

import android.annotation.SuppressLint;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtils {
	@SuppressLint("SimpleDateFormat")
	public static String formatDate(Date date, String pattern) {
		Date currentDate = new Date();
		Date yesterdayDate = new Date();

		Calendar dateCal = Calendar.getInstance();
		Calendar currentCal = Calendar.getInstance();
		Calendar yesterdayCal = Calendar.getInstance();

		String formattedDate;

		dateCal.setTime(date);
		currentCal.setTime(currentDate);

		yesterdayCal.setTime(yesterdayDate);
		// Subtracting one DATE through Calendar rolls back across month and year ends, so January
		// 1 gives December 31 of the previous year.
		yesterdayCal.add(Calendar.DATE, -1);

		// Lowercasing makes both 'd' and 'D' trigger the day check, so "HH:mm" always formats
		// normally while "dd MMM" can become TODAY. Days are compared in the default time zone
		// that Calendar.getInstance() uses.
		if (pattern.toLowerCase().contains("d")) {
			if (dateCal.get(Calendar.YEAR) == currentCal.get(Calendar.YEAR)
					&& dateCal.get(Calendar.MONTH) == currentCal.get(Calendar.MONTH)
					&& dateCal.get(Calendar.DATE) == currentCal.get(Calendar.DATE)) {
				formattedDate = "TODAY";
			} else if (dateCal.get(Calendar.YEAR) == yesterdayCal.get(Calendar.YEAR)
					&& dateCal.get(Calendar.MONTH) == yesterdayCal.get(Calendar.MONTH)
					&& dateCal.get(Calendar.DATE) == yesterdayCal.get(Calendar.DATE)) {
				formattedDate = "YESTERDAY";
			} else {
				SimpleDateFormat formatter = new SimpleDateFormat(pattern);
				formattedDate = formatter.format(date);
			}
		} else {
			SimpleDateFormat formatter = new SimpleDateFormat(pattern);
			formattedDate = formatter.format(date);
		}

		return formattedDate;
	}
}
