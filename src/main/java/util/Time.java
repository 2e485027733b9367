/*
 * Formats and converts times for a fixed "Poland" time zone. Current-time stamps format a fresh
 * calendar's time through shared SimpleDateFormat patterns. Millisecond conversions and
 * second-count conversions reuse the single workerCalendar, so every method that touches it is
 * static synchronized and locks on the class. Second counts are offsets from 2000-01-01, added
 * either as a fixed epoch shift or to a calendar set to a base year. DateTime2Sec maps a Date back
 * to such a count.
 */
package util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public final class Time {
	/**
	 * Every calendar from getCal uses this zone, and so do the zone-aware formats and the
	 * daylight-saving checks.
	 */
	private static final TimeZone TIME_ZONE = TimeZone.getTimeZone("Poland");
	/**
	 * Mutable calendar shared by the conversion methods, which reset its fields before each use.
	 */
	private static final Calendar workerCalendar = getCal();

	public static final Calendar getCal() {
		return GregorianCalendar.getInstance(TIME_ZONE);
	}

	private Time() {
	}

	/**
	 * Produces the 19-character strings that checkDateTimeStr and the date and time splitters
	 * expect.
	 */
	private static final SimpleDateFormat DATE_TIME_STR_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	// returns time as string
	public static String secToDMS(long s) {
		// For 3725 this gives sec 5, mins 2, hours 1 and days 0, so the result is "1:02:05s".
		long sec = s % 60;
		long mins = s / 60;
		long hours = mins / 60;
		long days = hours / 24;
		hours = hours % 24;
		mins = mins % 60;
		// A total under ten seconds is left unpadded, so 7 gives "7s", while 65 gives "1:05s".
		String dms = String.format(s < 10 ? "%ds" : "%02ds", sec);
		if (mins > 0 || hours > 0 || days > 0)
			dms = String.format(hours > 0 || days > 0 ? "%02d:" : "%d:", mins) + dms;
		if (hours > 0 || days > 0)
			dms = String.format("%d:", hours) + dms;
		if (days > 0)
			dms = String.format("%d dni,", days) + dms;
		return dms;
	}

	private static final SimpleDateFormat TIMESTAMP_TIME_FORMAT_1 = new SimpleDateFormat("HHmmss");

	// returns time as string HHMMSS
	public static String timestamp() {
		return TIMESTAMP_TIME_FORMAT_1.format(getCal().getTime());
	}

	private static final SimpleDateFormat TIMESTAMP_TIME_FORMAT_2 = new SimpleDateFormat("HH:mm:ss");

	// returns time as string HH:MM:SS
	public static String timestamp2() {
		return TIMESTAMP_TIME_FORMAT_2.format(getCal().getTime());
	}

	private static final SimpleDateFormat TIMESTAMP_PRECISE_SHORT = new SimpleDateFormat("HH:mm:ss.SSS");
	private static final SimpleDateFormat TIMESTAMP_PRECISE_FULL = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss.SSS");

	/**
	 * Saved, set to 1000 and restored around the timestampPrecise call in timestampPreciseFull.
	 */
	private static int timestampHour = 1000;

	public static String timestampPreciseFull() {
		int t = timestampHour;
		timestampHour = 1000;
		String s = timestampPrecise();
		timestampHour = t;
		return s;
	}

	public static String timestampPrecise() {
		Date now = getCal().getTime();
		return TIMESTAMP_PRECISE_FULL.format(now);
	}

	private static final SimpleDateFormat TIMESTAMP_DATE_FORMAT = new SimpleDateFormat("dd:MM:yyyy");

	public static String datestamp() {
		return TIMESTAMP_DATE_FORMAT.format(getCal().getTime());

	}

	public static synchronized String formatDateToDateTimeStr(Date date) {
		return DATE_TIME_STR_FORMAT.format(date);
	}

	private static synchronized Date sysMillisToDate(long millis) {
		workerCalendar.setTimeInMillis(millis);
		return workerCalendar.getTime();
	}

	public static synchronized String sysMillisToDateTimeStr(long millis) {
		return DATE_TIME_STR_FORMAT.format(sysMillisToDate(millis));
	}

	private static void checkDateTimeStr(String dateTimeStr) {
		if (dateTimeStr == null)
			throw new NullPointerException("DateTimeStr cannot be null!");
		// The length 19 matches the DATE_TIME_STR_FORMAT output, so index 11 starts the time part
		// and the first 10 characters hold the date.
		if (dateTimeStr.length() != 19)
			throw new IllegalArgumentException(
					"Valid dateTime string (\"" + dateTimeStr + "\") has to have exactly 19 characters ");
	}

	public static String dateTimeStrToTimeStr(String dateTimeStr) {
		checkDateTimeStr(dateTimeStr);
		return dateTimeStr.substring(11);
	}

	public static String dateTimeStrToDateStr(String dateTimeStr) {
		checkDateTimeStr(dateTimeStr);
		return dateTimeStr.substring(0, 10);
	}

	public static synchronized String sysMillisToDateStr(long millis) {
		return dateTimeStrToDateStr(DATE_TIME_STR_FORMAT.format(sysMillisToDate(millis)));
	}

	public static synchronized String sysMillisToTimeStr(long millis) {
		return dateTimeStrToTimeStr(DATE_TIME_STR_FORMAT.format(sysMillisToDate(millis)));
	}

	public static synchronized Calendar sec2Cal(long sec, int baseYear) {
		Calendar cal = getCal();
		// Jan 1 of baseYear at midnight in the zone is the origin that sec is added to.
		workerCalendar.set(baseYear, 0, 1, 0, 0, 0);
		// A count beyond one 365-day year gets one extra hour before it is converted to
		// milliseconds.
		if (sec > 365 * 24 * 3600) {
			sec += 3600;
		}
		cal.setTimeInMillis(sec * 1000 + workerCalendar.getTimeInMillis());
		// If the resulting instant falls in daylight saving time in the zone, the calendar moves
		// forward one more hour.
		if (TIME_ZONE.inDaylightTime(cal.getTime()))
			cal.add(Calendar.HOUR, +1);
		return cal;
	}

	public static String sec2TimeDate(long sec, int baseYear) {
		// Each call builds its own format and sets its zone, so the output is zone-local.
		SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss dd/MM/yyyy");
		format.setTimeZone(TIME_ZONE);
		return format.format(sec2Cal(sec, baseYear).getTime());
	}

	// seconds
	public static String secToLocalTimeDate(long sec) {
		sec += 946684800; // offset to year 2000
		SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		format.setTimeZone(TIME_ZONE);
		return format.format(new Date(sec * 1000));
	}

	// seconds
	public static String secToUtcTimeDate(long sec) {
		sec += 946684800; // offset to year 2000
		SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		// Same shift as the local variant, but the output is rendered in UTC.
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date(sec * 1000));
	}

	public static String sec2TimeDate(long sec) {
		return sec2TimeDate(sec, 2000);
	}

	public static String sec2Time(long sec) {
		sec += 946684800; // offset to year 2000
		SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss");
		format.setTimeZone(TIME_ZONE);
		return format.format(new Date(sec * 1000));
	}

	public static synchronized long DateTime2Sec(Date d) {
		// Midnight of 2000-01-01 in the zone, in seconds, is the base that the result is measured
		// from.
		workerCalendar.set(2000, 0, 1, 0, 0, 0);
		long baseSeconds = workerCalendar.getTimeInMillis() / 1000;
		// The deprecated Date getters read the fields in the JVM default zone, and those fields
		// are then applied to the calendar as local time in the zone.
		workerCalendar.set(d.getYear() + 1900, d.getMonth(), d.getDate(), d.getHours(), d.getMinutes(), d.getSeconds());
		// One hour is taken off, and a second one if the adjusted instant is in daylight saving
		// time.
		workerCalendar.add(Calendar.HOUR, -1);
		if (TIME_ZONE.inDaylightTime(workerCalendar.getTime()))
			workerCalendar.add(Calendar.HOUR, -1);
		return (workerCalendar.getTimeInMillis() / 1000 - baseSeconds);
	}

}
