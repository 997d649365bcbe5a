/*
 * Reads the game settings once at class initialization from the "melvozaSPGame" resource bundle
 * and exposes them as constants: GAME_ID as a Long, GAME_KEY and GAME_SECRET as trimmed strings.
 * Each lookup swallows its own exceptions, so an absent key or a non-numeric id leaves only that
 * constant null and never fails class loading. The static block must stay above the constants,
 * because Java runs static initializers in textual order.
 */
package jp.melvoza.amebasp.common.game;

import java.util.ResourceBundle;

/**
 * MelvozaSPGameに必要な定数クラス
 *
 */
public class MelvozaSPGameAuthorityConst {

    /**
     * プロパティ
     */
    private static ResourceBundle resourceBundle;

    static {
        try {
            // A missing "melvozaSPGame" bundle is swallowed, so resourceBundle stays null and every
            // constant below becomes null.
            resourceBundle = ResourceBundle.getBundle("melvozaSPGame");
        } catch (final Exception ex) {
        }
    }

    /**
     * ゲームID
     */
    public static final Long GAME_ID = MelvozaSPGameAuthorityConst.getPropertyStringOrNullByLong("GAME_ID");

    /**
     * ゲームキー
     */
    public static final String GAME_KEY = MelvozaSPGameAuthorityConst.getPropertyStringOrNull("GAME_KEY");

    /**
     * ゲームシークレットキー
     */
    public static final String GAME_SECRET = MelvozaSPGameAuthorityConst.getPropertyStringOrNull("GAME_SECRET");

    private MelvozaSPGameAuthorityConst() {
    }

    private static String getPropertyString(final String key) {
        // Unlike the OrNull lookups, this one lets an absent key or a null bundle throw.
        return resourceBundle.getString(key).trim();
    }

    private static String getPropertyStringOrNull(final String key) {
        String ret = null;
        try {
            // Surrounding whitespace in the property value is trimmed away.
            ret = resourceBundle.getString(key).trim();
        } catch (final Exception ex) {
        }
        return ret;
    }

    private static Long getPropertyStringOrNullByLong(final String key) {
        Long ret = null;
        try {
            // Surrounding spaces are trimmed before parsing, so " 123 " gives 123 while "abc"
            // leaves the result null.
            ret = Long.parseLong(resourceBundle.getString(key).trim());
        } catch (final Exception ex) {
        }
        return ret;
    }
}
