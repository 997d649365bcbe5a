/*
 * Each getter reads one key with a fixed default. Each save opens an editor and calls commit,
 * which writes synchronously, so the value is stored when the call returns. Settings are kept as
 * JSON text, encoded and decoded with JSONIC. MelvozaSPNotificationClient writes all three values
 * after a successful settings fetch.
 */
package jp.melvoza.amebasp.common.android.notification;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import jp.melvoza.amebasp.common.notification.NotificationSettingDto;

import net.arnx.jsonic.JSON;

/**
 * Keeps the notification settings cache, the last-fetch time and the last Melvoza ID in the app's
 * default shared preferences.
 */
public class NotificationPreferenceManager {

        /**
         * The app-wide default preferences file, so these keys must stay distinct from keys other
         * code stores there.
         */
        private final SharedPreferences preferences;

        public static final String KEY_NOTIFICATION_SETTING = "NOTIFICATION_SETTING";
        /**
         * An empty JSON object, so the decoder always gets valid input before any setting has been
         * saved.
         */
        public static final String DEFAULT_NOTIFICATION_SETTING = "{}";

        public static final String KEY_GET_DATA_LAST_TIME = "GET_DATA_LAST_TIME";
        /**
         * Zero marks a fetch that has never been recorded.
         */
        public static final long DEFAULT_GET_DATA_LAST_TIME = 0;

        /**
         * The stored key name differs from the method names; renaming it would orphan values
         * already on devices.
         */
        public static final String KEY_LAST_AMEBAID = "LAST_AMEBAID";
        public static final String DEFAULT_LAST_AMEBAID = "";

        public NotificationPreferenceManager(final Context context) {
                preferences = PreferenceManager.getDefaultSharedPreferences(context);
        }

        public NotificationSettingDto getNotificationSetting() {
                final String json = preferences.getString(KEY_NOTIFICATION_SETTING,
                                DEFAULT_NOTIFICATION_SETTING);
                // Decodes whatever JSON was saved last.
                return JSON.decode(json, NotificationSettingDto.class);
        }

        public void saveNotificationSetting(final NotificationSettingDto notificationSetting) {
                final SharedPreferences.Editor editor = preferences.edit();
                editor.putString(KEY_NOTIFICATION_SETTING,
                                JSON.encode(notificationSetting));
                // The boolean result of commit is ignored, so a failed write goes unreported.
                editor.commit();
        }

        public long getDataGetLastTime() {
                return preferences.getLong(KEY_GET_DATA_LAST_TIME,
                                DEFAULT_GET_DATA_LAST_TIME);
        }

        /**
         * Callers pass epoch milliseconds, as from System.currentTimeMillis.
         */
        public void saveDataGetLastTime(final long time) {
                final SharedPreferences.Editor editor = preferences.edit();
                editor.putLong(KEY_GET_DATA_LAST_TIME, time);
                editor.commit();
        }

        public String getLastMelvozaId() {
                return preferences.getString(KEY_LAST_AMEBAID, DEFAULT_LAST_AMEBAID);
        }

        /**
         * Passing null removes the key, as putString treats a null value, so the next read returns
         * the default.
         */
        public void saveLastMelvozaId(final String lastMelvozaId) {
                final SharedPreferences.Editor editor = preferences.edit();
                editor.putString(KEY_LAST_AMEBAID, lastMelvozaId);
                editor.commit();
        }


}
