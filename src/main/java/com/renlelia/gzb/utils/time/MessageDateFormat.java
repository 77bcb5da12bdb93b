package com.renlelia.gzb.utils.time;

import android.content.Context;

import com.syvitec.uisdk.R;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Message date format.
 */
public class MessageDateFormat extends Format {

	/**
	 * Every pattern, zone and locale yields an equal, stateless formatter, so which cached
	 * instance is returned does not matter.
	 */
	private static final FormatCache<MessageDateFormat> cache = new FormatCache<MessageDateFormat>() {
		@Override
		protected MessageDateFormat createInstance(String pattern,
				TimeZone timeZone, Locale locale) {
			return new MessageDateFormat();
		}
	};

	private MessageDateFormat() {

	}

	/**
	 * Returns the cached instance.
	 * 
	 * @return
	 */
	public static MessageDateFormat getInstance() {
		return cache.getInstance();
	}

	/**
	 * Formats a date or a time according to the local conventions.
	 * 
	 * @param context
	 * @param date
	 * @return
	 * @see {@link java.text.Format#format(Object)}
	 */
	public final String format(Context context, Date date) {
		return format(context, date, new StringBuffer()).toString();
	}

	/**
	 * Formats a date or a time according to the local conventions.
	 * 
	 * @param context
	 * @param timestamp
	 * @return
	 * @see {@link java.text.Format#format(Object)}
	 */
	public final String format(Context context, long timestamp) {
		return format(context, new Date(timestamp), new StringBuffer()).toString();
	}

	/** {@inheritDoc} */
	@Override
	public StringBuffer format(Object obj, StringBuffer toAppendTo,
			FieldPosition pos) {
		if (obj instanceof Date) {
			// The java.text.Format entry point has no context, so the built-in labels are used and
			// the FieldPosition is ignored.
			return format(null, (Date) obj, toAppendTo);
		} else if (obj instanceof Long) {
			return format(null, new Date((Long) obj), toAppendTo);
		} else {
			// Only Date and Long are accepted; anything else, including null, fails here.
			throw new IllegalArgumentException("Unknown class: " + (obj == null ? "<null>" : obj.getClass().getName()));
		}
	}

	/**
	 * Today shows "today HH:mm", yesterday only the label, this year "MM-dd", older "yyyy-MM-dd";
	 * e.g. 5 March of an earlier year gives 2023-03-05.
	 */
	private StringBuffer format(final Context context, Date date, StringBuffer buffer) {
		Date nowDate = new Date();
		Calendar now = Calendar.getInstance();
		now.setFirstDayOfWeek(Calendar.MONDAY);
		now.setTime(nowDate);

		Calendar yestoday = Calendar.getInstance();
		yestoday.setFirstDayOfWeek(Calendar.MONDAY);
		// Yesterday is now minus one day, compared by calendar day, so a time late the previous
		// evening still counts as yesterday.
		yestoday.setTime(ApacheDateUtils.addDays(nowDate, -1));

		Calendar dateCalendar = Calendar.getInstance();
		dateCalendar.setFirstDayOfWeek(Calendar.MONDAY);
		dateCalendar.setTime(date);

		// With no context, as on the Format.format path, the Chinese labels are used instead of
		// the string resources.
		String today = context == null ? "今天" : context.getString(R.string.today);
		String toyesterday = context == null ? "昨天" : context.getString(R.string.yesterday_text);
		if (isSameDay(now, dateCalendar)) {
			buffer.append(today)
					.append(' ')
					.append(addZeroPrefix(dateCalendar.get(Calendar.HOUR_OF_DAY)))
					.append(':')
					.append(addZeroPrefix(dateCalendar.get(Calendar.MINUTE)));
		} else if (isSameDay(yestoday, dateCalendar)) {
			buffer.append(toyesterday);
		} else if (isSameYear(now, dateCalendar)) {
			// Calendar months run from 0, hence the plus one.
			buffer.append(addZeroPrefix(dateCalendar.get(Calendar.MONTH) + 1))
					.append("-")
					.append(addZeroPrefix(dateCalendar.get(Calendar.DAY_OF_MONTH)));
		} else {
			buffer.append(dateCalendar.get(Calendar.YEAR))
					.append("-")
					.append(addZeroPrefix(dateCalendar.get(Calendar.MONTH) + 1))
					.append("-")
					.append(addZeroPrefix(dateCalendar.get(Calendar.DAY_OF_MONTH)));
		}
		return buffer;
	}
	
	/**
	 * Formats a date or a time according to the local conventions.
	 * 
	 * @param context
	 * @param timestamp
	 * @return
	 * @see {@link java.text.Format#format(Object)}
	 */
	public StringBuffer formatForChat(Context context, long timestamp) {
		StringBuffer buffer = new StringBuffer();
		Date nowDate = new Date();

		Calendar now = Calendar.getInstance();
		now.setFirstDayOfWeek(Calendar.MONDAY);
		now.setTime(nowDate);

		Calendar yestoday = Calendar.getInstance();
		yestoday.setFirstDayOfWeek(Calendar.MONDAY);
		yestoday.setTime(ApacheDateUtils.addDays(nowDate, -1));

		Calendar dateCalendar = Calendar.getInstance();
		dateCalendar.setFirstDayOfWeek(Calendar.MONDAY);
		dateCalendar.setTime(new Date(Long.valueOf(timestamp)));

		String today = context == null ? "今天" : context.getString(R.string.today);
		String toyesterday = context == null ? "昨天" : context.getString(R.string.yesterday_text);
		if (isSameDay(now, dateCalendar)) {
			buffer.append(today)
					.append(' ')
					.append(addZeroPrefix(dateCalendar.get(Calendar.HOUR_OF_DAY)))
					.append(':')
					.append(addZeroPrefix(dateCalendar.get(Calendar.MINUTE)));
		} else if (isSameDay(yestoday, dateCalendar)) {
			buffer.append(toyesterday) 					//yesterday
					.append(' ')
					.append(addZeroPrefix(dateCalendar.get(Calendar.HOUR_OF_DAY)))
					.append(':')
					.append(addZeroPrefix(dateCalendar.get(Calendar.MINUTE)));
		} else if (isSameYear(now, dateCalendar)) {
			buffer.append(addZeroPrefix(dateCalendar.get(Calendar.MONTH) + 1))
					.append("-")
					.append(addZeroPrefix(dateCalendar.get(Calendar.DAY_OF_MONTH))) //month day
					.append(' ')
					.append(addZeroPrefix(dateCalendar.get(Calendar.HOUR_OF_DAY)))//hour
					.append(':')
					.append(addZeroPrefix(dateCalendar.get(Calendar.MINUTE)));//minute
		} else {
			buffer.append(dateCalendar.get(Calendar.YEAR))
					.append("-")
					.append(addZeroPrefix(dateCalendar.get(Calendar.MONTH) + 1)) //year month
					.append("-")
					.append(addZeroPrefix(dateCalendar.get(Calendar.DAY_OF_MONTH)))//day
					.append(' ')
					.append(addZeroPrefix(dateCalendar.get(Calendar.HOUR_OF_DAY)))//hour
					.append(':')
					.append(addZeroPrefix(dateCalendar.get(Calendar.MINUTE)));//minute
		}
		return buffer;
	}

	/**
	 * 判断是否同一天
	 * You must be consistent with {@link ApacheDateUtils#isSameDay(Date, Date)}.
	 * 
	 * @param date1
	 * @param date2
	 * @return
	 */
	public static boolean isSameDay(Date date1, Date date2) {
		if (date1 == null || date2 == null) {
			throw new IllegalArgumentException("The date must not be null");
		}
		Calendar cal1 = Calendar.getInstance();
		cal1.setTime(date1);
		Calendar cal2 = Calendar.getInstance();
		cal2.setTime(date2);
		return isSameDay(cal1, cal2);
	}

	/**
	 * You must be consistent with {@link ApacheDateUtils#isSameDay(Calendar, Calendar)}.
	 *
	 * @param cal1
	 * @param cal2
	 * @return
	 */
	public static boolean isSameDay(Calendar cal1, Calendar cal2) {
		return ApacheDateUtils.isSameDay(cal1, cal2);
	}

	/**
	 * 是否同一个星期
	 * 
	 * @param date1
	 * @param date2
	 * @return
	 */
	public static boolean isSameWeek(Date date1, Date date2) {
		if (date1 == null || date2 == null) {
			throw new IllegalArgumentException("The date must not be null");
		}
		Calendar cal1 = Calendar.getInstance();
		cal1.setTime(date1);
		Calendar cal2 = Calendar.getInstance();
		cal2.setTime(date2);
		return isSameWeek(cal1, cal2);
	}

	/**
	 * 是否同一个星期
	 * 
	 * @param cal1
	 * @param cal2
	 * @return
	 */
	public static boolean isSameWeek(Calendar cal1, Calendar cal2) {
		if (cal1 == null || cal2 == null) {
			throw new IllegalArgumentException("The date must not be null");
		}
		// Each date is moved back to the first day of its week in the calendars' own settings and
		// those days are compared, so a week spanning New Year is one week; the Date overloads
		// build default calendars, so the week start is the locale default, not Monday.
		Calendar weekStart1 = (Calendar) cal1.clone();
		weekStart1.add(Calendar.DATE, -((weekStart1.get(Calendar.DAY_OF_WEEK) - weekStart1.getFirstDayOfWeek() + 7) % 7));
		Calendar weekStart2 = (Calendar) cal2.clone();
		weekStart2.add(Calendar.DATE, -((weekStart2.get(Calendar.DAY_OF_WEEK) - weekStart2.getFirstDayOfWeek() + 7) % 7));
		return isSameDay(weekStart1, weekStart2);
	}

	/**
	 * 是否同一个年
	 * 
	 * @param date1
	 * @param date2
	 * @return
	 */
	public static boolean isSameYear(Date date1, Date date2) {
		if (date1 == null || date2 == null) {
			throw new IllegalArgumentException("The date must not be null");
		}
		Calendar cal1 = Calendar.getInstance();
		cal1.setTime(date1);
		Calendar cal2 = Calendar.getInstance();
		cal2.setTime(date2);
		return isSameYear(cal1, cal2);
	}

	/**
	 * 是否同一个年
	 * 
	 * @param cal1
	 * @param cal2
	 * @return
	 */
	public static boolean isSameYear(Calendar cal1, Calendar cal2) {
		if (cal1 == null || cal2 == null) {
			throw new IllegalArgumentException("The date must not be null");
		}
		// Era is compared too, so matching year numbers in different eras are not treated as the
		// same year.
		return (cal1.get(Calendar.ERA) == cal2.get(Calendar.ERA)
				&& cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR));
	}

	public static String addZeroPrefix(int num) {//10以下加0
		// Pads only values below 10 to two digits; e.g. 7 gives "07", 12 stays "12".
		return num < 10 ? "0" + String.valueOf(num) : String.valueOf(num);
	}

	public static String addZeroPrefix(String num) {//一位数前加0
		// Pads only a one-character string; an empty or longer string is returned unchanged.
		return num.length() == 1 ? "0" + num : String.valueOf(num);
	}

	@Override
	public Object parseObject(String source, ParsePosition pos) {
		// Parsing is not supported; it always returns null and leaves pos unchanged.
		return null;
	}

}
