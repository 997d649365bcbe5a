/*
 * Parses year-month-day strings separated by '-' into android Time values. It tests whether such a
 * date falls on the current local day by comparing only the year, month and day fields.
 */
package jp.melvoza.nowsoku.utils;

import android.text.format.Time;

public final class TimeUtil {
	
	private TimeUtil() {
		
	}
	
	/**
	 * 引数の時刻が本日かどうかを判定
	 * @param timeString 時刻の文字列
	 * @return 本日の場合true
	 */
	public static boolean isToday(final String timeString) {
		boolean result = false;
		Time time = parse(timeString);
		if (time != null) {
			final Time today = today();
			if (today.year == time.year && today.month == time.month
					&& today.monthDay == time.monthDay) {
				result = true;
			}
		}
		return result;
	}
	
	public static Time today() {
		final Time now = new Time();
		now.setToNow();
		// Clearing the time fields makes today() local midnight.
		now.hour = 0;
		now.minute = 0;
		now.second = 0;
		now.normalize(false);
		return now;
	}
	
	public static Time now() {
		final Time now = new Time();
		now.setToNow();
		return now;
	}
	
	public static Time parse(final String timeString) {
		final String[] strings = timeString.split("-");
		if (strings.length < 3) {
			return null;
		}
		final Time result = new Time();
		result.year = NumberUtil.parseInt(strings[0]);
		// Time months run 0 to 11, so the text month is lowered by one. A non-numeric part becomes
		// 0 via NumberUtil, and normalize then rolls it into a real date.
		result.month = NumberUtil.parseInt(strings[1]) - 1;
		result.monthDay = NumberUtil.parseInt(strings[2]);
		result.normalize(false);
		return result;
	}

}
