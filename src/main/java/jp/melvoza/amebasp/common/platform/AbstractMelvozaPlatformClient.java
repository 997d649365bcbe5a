/*
 * Base for platform API clients; it only stores the OAuth manager that subclasses use to send
 * their requests.
 */
package jp.melvoza.amebasp.common.platform;

import jp.melvoza.amebasp.common.oauth.MelvozaOAuthManager;

/**
 * プラットフォームAPIのクライアントの基底クラス
 */
public abstract class AbstractMelvozaPlatformClient {

    /** OAuth連携用オブジェクト */
    protected MelvozaOAuthManager oauthManager;

    public AbstractMelvozaPlatformClient(MelvozaOAuthManager oauthManager) {
        this.oauthManager = oauthManager;
    }
}
