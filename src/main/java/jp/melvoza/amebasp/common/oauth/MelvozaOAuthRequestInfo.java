/*
 * Immutable bundle of everything needed to send one request later: manager, URL, HTTP method,
 * parameters, files, RPC input, listener and response converter. The fields are final, but the
 * maps and DTO are stored as passed and not copied, so a caller that changes them afterwards
 * changes the stored request.
 */
package jp.melvoza.amebasp.common.oauth;

import java.util.Map;

import jp.melvoza.amebasp.common.oauth.rpc.RPCInputDto;

/**
 * 送信するリクエストの情報
 */
public class MelvozaOAuthRequestInfo {

	/** 送信するマネージャー */
	public final MelvozaOAuthManager oauthManager;

	/** リクエストURL(nullの場合は送信せずに成功とする) */
	public final String url;

	/** HTTPメソッド({@link AbstractMelvozaOAuthManager}のHTTP_METHOD_*) */
	public final int httpMethod;

	/** リクエストパラメータ */
	public final Map<String, String> parameterMap;

	/** 送信するファイル(項目名からbyte配列) */
	public final Map<String, byte[]> fileParameterMap;

	/** RPCの入力 */
	public final RPCInputDto inputDto;

	/** リクエストリスナー */
	public final MelvozaOAuthRequestListener listener;

	/** レスポンスの変換クラス */
	public final MelvozaOAuthReponseConverter responseConverter;

	/**
	 * Assigns every argument unchanged and checks nothing, so null maps, DTO, listener or
	 * converter are accepted here.
	 */
	public MelvozaOAuthRequestInfo(MelvozaOAuthManager oauthManager, String url, int httpMethod,
			Map<String, String> parameterMap, Map<String, byte[]> fileParameterMap, RPCInputDto inputDto,
			MelvozaOAuthRequestListener listener, MelvozaOAuthReponseConverter responseConverter) {
		this.oauthManager = oauthManager;
		this.url = url;
		this.httpMethod = httpMethod;
		this.parameterMap = parameterMap;
		this.fileParameterMap = fileParameterMap;
		this.inputDto = inputDto;
		this.listener = listener;
		this.responseConverter = responseConverter;
	}
}
