package se.belbevio.boatweather.util;

import android.app.Activity;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.Days;

import se.belbevio.boatweather.R;

/**
 * A collection of date utilities.
 */
public final class DateUtils {

	/**
	 * The pattern's 'Z' is a literal, so the time zone comes only from setTimeZone in
	 * parseIsoDate. The instance is shared and mutable, and SimpleDateFormat is not thread-safe,
	 * so concurrent parses can corrupt each other.
	 */
	public static SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'",
			Locale.getDefault());

	/**
	 * Returns an "smart" label of the specified date/time. The label will be
	 * today, tomorrow, the day of the week of the date or, for dates further
	 * away, the short date.
	 * 
	 * @param date
	 *            the date to create a label for.
	 * @return the date label.
	 */
	public static String dayLabel(final Date date, final Activity activity) {
		DateTime now = new DateTime();
		DateTime when = new DateTime(date);
		DateTime startOfToday = now.withTimeAtStartOfDay();
		DateTime startOfDate = when.withTimeAtStartOfDay();

		// Counted between the two midnights, so 23:59 today and 00:01 tomorrow are one day apart.
		// Past dates give negative numbers and get the short date.
		int dayNum = Days.daysBetween(startOfToday, startOfDate).getDays();

		String dayString = activity.getString(R.string.natureHarborTodayText);
		if (dayNum != 0) {
			if (dayNum == 1) {
				dayString = activity.getString(R.string.natureHarborTomorrowText);
			} else if (dayNum > 0 && dayNum < 5) {
				Calendar calendar = Calendar.getInstance(Locale.getDefault());
				calendar.setTime(date);
				final int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
				switch (dayOfWeek) {
				case Calendar.MONDAY:
					dayString = activity.getString(R.string.natureHarborMondayText);
					break;
				case Calendar.TUESDAY:
					dayString = activity.getString(R.string.natureHarborTuesdayText);
					break;
				case Calendar.WEDNESDAY:
					dayString = activity.getString(R.string.natureHarborWednesdayText);
					break;
				case Calendar.THURSDAY:
					dayString = activity.getString(R.string.natureHarborThursdayText);
					break;
				case Calendar.FRIDAY:
					dayString = activity.getString(R.string.natureHarborFridayText);
					break;
				case Calendar.SATURDAY:
					dayString = activity.getString(R.string.natureHarborSaturdayText);
					break;
				case Calendar.SUNDAY:
					dayString = activity.getString(R.string.natureHarborSundayText);
					break;
				}
			} else {
				dayString = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault()).format(date);
			}
		}
		return dayString;
	}

	/**
	 * Parser an ISO8601 date.
	 * 
	 * @param date
	 *            date in ISO8601 format.
	 * @return the parsed date.
	 */
	public static Date parseIsoDate(final String date) {
		try {
			// Set on every call because the format is public and could have been given another
			// zone elsewhere.
			isoFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			return isoFormat.parse(date);
		} catch (Exception e) {
			// Every parse failure becomes unchecked, with the input text kept in the message.
			throw new RuntimeException("Could not parse date: " + date + ".", e);
		}
	}
	
	/**
	 * Passes a date through a calendar in the default time zone; the instant
	 * itself is unchanged.
	 * 
	 * @param utcDate the date in UTC.
	 * @return the date read back from the default time zone calendar.
	 */
	public static Date toDefaultZone(Date utcDate) {
		Calendar c = Calendar.getInstance(TimeZone.getDefault());
		c.setTime(utcDate);
		return c.getTime();
	}
}
