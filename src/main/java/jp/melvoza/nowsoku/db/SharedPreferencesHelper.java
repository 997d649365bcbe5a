/*
 * Persists three app settings in one private SharedPreferences file: an int polling interval, a
 * previous image URL string and a campaign check date string. Each getter falls back to a default
 * when its key is absent, and each setter writes one key through commit(), which stores the value
 * synchronously before returning.
 */
package jp.melvoza.nowsoku.db;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesHelper {
	
	/**
	 * The keys carry a "v2_" prefix, so renaming one leaves values saved under the old key unread.
	 */
	private static final String
		KEY_NOTICE_POLLING_TIME = "v2_notice_polling_time",
		KEY_TWITPIC_PREVIOUS_URL = "v2_twitpic_previous_url",
		KEY_SUMMER_CAMPAIGN_CHECKDATE = "v2_summer_campaign_checkdate";
	private final SharedPreferences mPreferences;
	
	public SharedPreferencesHelper(Context context) {
		mPreferences = context.getSharedPreferences("", Context.MODE_PRIVATE);
	}
	
	public final int getNoticePollingTime() {
		// Returns 60 when no value has been stored yet.
		return mPreferences.getInt(KEY_NOTICE_POLLING_TIME, 60);
	}
	
	public final void setNoticePollingTime(final int sec) {
		mPreferences.edit().putInt(KEY_NOTICE_POLLING_TIME, sec).commit();
	}
	
	public final String getTwitpicPreviousUrl() {
		return mPreferences.getString(KEY_TWITPIC_PREVIOUS_URL, "http://twitpic.com/d40tpa");
	}
	
	public final void setTwitpicPreviousUrl(final String url) {
		mPreferences.edit().putString(KEY_TWITPIC_PREVIOUS_URL, url).commit();
	}
	
	public final String getSummerCampaignCheckDate() {
		// A null result means no check date has been saved yet.
		return mPreferences.getString(KEY_SUMMER_CAMPAIGN_CHECKDATE, null);
	}
	
	public final void setSummerCampaignCheckDate(final String date) {
		mPreferences.edit().putString(KEY_SUMMER_CAMPAIGN_CHECKDATE, date).commit();
	}
	
}
