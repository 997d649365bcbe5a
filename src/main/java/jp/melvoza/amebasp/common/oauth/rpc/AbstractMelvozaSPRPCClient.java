/*
 * Base for RPC clients: subclasses keep the given OAuth manager and call createRPCProxy to get a
 * service proxy whose results go to a listener.
 */
package jp.melvoza.amebasp.common.oauth.rpc;

import jp.melvoza.amebasp.common.oauth.MelvozaOAuthManager;
import jp.melvoza.amebasp.common.oauth.MelvozaOAuthRequestListener;
import jp.melvoza.amebasp.common.platform.MelvozaPlatformConst;

/**
 * RPCサーバを呼び出すクライアントの基底クラス
 */
public abstract class AbstractMelvozaSPRPCClient {

	/** OAuth連携用オブジェクト */
	protected MelvozaOAuthManager oauthManager;

	public AbstractMelvozaSPRPCClient(final MelvozaOAuthManager oauthManager) {
		this.oauthManager = oauthManager;
	}

	/**
	 * RPCサーバのサービスのプロキシを作成する。結果はリスナーに渡される。
	 * @param serviceClass サービスのインターフェース
	 * @param listener リクエストリスナー
	 * @return プロキシ
	 */
	protected <T> T createRPCProxy(final Class<T> serviceClass, final MelvozaOAuthRequestListener listener) {
		// Every proxy targets the configured RPC_SERVER_URL; the true flag is passed to the
		// manager unchanged.
		return oauthManager.createRPCProxy(serviceClass, MelvozaPlatformConst.RPC_SERVER_URL, true, listener);
	}
}
