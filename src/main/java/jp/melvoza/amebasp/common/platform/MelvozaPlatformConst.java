/*
 * Reads the environment's config bundle once, when the class is initialized, and exposes three
 * trimmed server URLs from it. MODE "product" or "sap" picks the bundle with that suffix; any
 * other MODE, null included, falls back to staging. A missing bundle or key fails class
 * initialization, so every later use of these constants fails too.
 */
package jp.melvoza.amebasp.common.platform;

import java.util.ResourceBundle;

import jp.melvoza.amebasp.common.oauth.MelvozaOAuthConst;

/**
 * プラットフォームのサーバのURL。melvozaSP の MODE に応じた環境毎設定
 * (melvozaSPConfig_product / _staging / _sap、それ以外は staging) から読みます。
 */
public class MelvozaPlatformConst {

    /** 環境毎設定 リソースバンドル */
    private static final ResourceBundle configResourceBundle = ResourceBundle.getBundle(
            "product".equals(MelvozaOAuthConst.MODE) || "sap".equals(MelvozaOAuthConst.MODE)
                    ? "melvozaSPConfig_" + MelvozaOAuthConst.MODE : "melvozaSPConfig_staging");

    /** プラットフォームAPIのURL("/"で終わる) */
    public static final String PLATFORM_SERVER_URL = configResourceBundle.getString("PLATFORM_SERVER_URL").trim();

    /** 絵文字APIのURL("/"で終わる) */
    public static final String EMOJI_SERVER_URL = configResourceBundle.getString("EMOJI_SERVER_URL").trim();

    /** JSON-RPCのURL */
    public static final String RPC_SERVER_URL = configResourceBundle.getString("RPC_SERVER_URL").trim();

    private MelvozaPlatformConst() {
    }
}
