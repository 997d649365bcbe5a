/*
 * Turns an RPC call into a JSON-RPC style request and turns the reply back into a result or an
 * exception, using the JSONIC library with the default locale. inputDtoToOutputStream writes an
 * object with method, params and a process-wide increasing id. handleRPCResponseInputStream
 * returns the reply's result when it has no error member, and otherwise converts the error code
 * into a status-coded or login-related exception.
 */
package jp.melvoza.amebasp.common.oauth.rpc;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import jp.melvoza.amebasp.common.exception.BadResponseCodeException;
import jp.melvoza.amebasp.common.exception.LoginFailureException;
import jp.melvoza.amebasp.common.exception.NeedTakeoverException;
import jp.melvoza.amebasp.common.util.ClassUtil;

import net.arnx.jsonic.JSON;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * JSON形式のRPCリクエスト／レスポンスを処理するクラス。
 */
public class JsonRPCSerializer implements RPCSerializer {

	private static final Log log = LogFactory.getLog(JsonRPCSerializer.class);

	/**コンテントタイプ*/
	public static final String CONTENT_TYPE = "application/json";

	/**JSONのIDを付与させる用の変数*/
	protected static final AtomicLong sequence = new AtomicLong(1L);

	/**ERROR CODE：解析エラー*/
	public static final int ERROR_CODE_PARSE_ERROR = -32700;

	/**ERROR CODE：無効なリクエストエラー*/
	public static final int ERROR_CODE_INVALID_REQUEST = -32600;

	/**ERROR CODE：METHODNOTFOUNDエラー*/
	public static final int ERROR_CODE_METHOD_NOT_FOUND = -32601;

	/**ERROR CODE：無効なパラメータ*/
	public static final int ERROR_CODE_INVALID_PARAMS = -32602;

	/**ERROR CODE：内部error*/
	public static final int ERROR_CODE_INTERNAL_ERROR = -32603;

	/**
	 * コンテントタイプを取得する。
	 * @return コンテントタイプ。
	 */
	@Override
	public String getContentType() {
		return CONTENT_TYPE;
	}

	/**
	 * RPC入力DTOから出力ストリームへデータを出力する。
	 * @param rpcInputDto RPC入力DTO。
	 * @param os 出力ストリーム。
	 * @throws Exception 例外。
	 **/
	@Override
	public void inputDtoToOutputStream(RPCInputDto rpcInputDto, OutputStream os) throws Exception {

		JSON json = new JSON();
		json.setLocale(Locale.getDefault());

		// リクエスト内容をMapに詰める
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		map.put("method", rpcInputDto.methodName);
		map.put("params", rpcInputDto.args);
		// getAndIncrement on the shared AtomicLong gives each request a distinct id, starting at
		// 1, even across threads.
		map.put("id", sequence.getAndIncrement());

		// With debug logging on, the request is formatted once as a pretty-printed string, so the
		// same text is both logged and sent as UTF-8.
		if (log.isDebugEnabled()) {
			// debugログを出す場合、JSONを一旦文字列にする。
			json.setPrettyPrint(true);
			String jsonString = json.format(map);
			if (log.isDebugEnabled()) {
				log.debug("リクエストで送信するJSONの内容:" + jsonString);
			}
			os.write(jsonString.getBytes("UTF-8"));
		} else {
			// debugログを出さない場合、Mapから直にストリームにする。
			json.format(map, os);
		}
	}

	/**
	 * レスポンスストリームから応答内容を受け取る。
	 * @param is 入力ストリーム。
	 * @return 応答オブジェクト。
	 * @throws Exception 例外。
	 */
	@Override
	public Object handleRPCResponseInputStream(InputStream is) throws Exception {

	JSON json = new JSON();
	json.setLocale(Locale.getDefault());

	Map<String, Object> map = (Map<String, Object>) json.parse(is);
	if (log.isDebugEnabled()) {
		log.debug("JSON形式のレスポンスの内容のMap:" + map);
	}

	// A null parse result, such as a body of JSON null, is reported as an IOException instead of
	// being returned.
	if (map == null) {
		throw new IOException("レスポンスの内容が不正です。");
	}

	// errorオブジェクトのnullチェック
	if (map.get("error") == null) {
		// 正常時の処理
		return map.get("result");

	} else {
		// 異常時の処理
		Map<String, Object> error = (Map<String, Object>) map.get("error");
		String message = ClassUtil.adjustObjectType(error.get("message"), String.class);
		int errorCode = ClassUtil.adjustObjectType(error.get("code"), Integer.class);

		// Starts at 500, so any code not listed below, for example -32000, ends as status 500.
		int responseCode = 500;
		switch (errorCode) {
			case ERROR_CODE_PARSE_ERROR:
			case ERROR_CODE_INVALID_REQUEST:
			case ERROR_CODE_METHOD_NOT_FOUND:
			case ERROR_CODE_INVALID_PARAMS:
				// Example: code -32602 falls through to here and ends as BadResponseCodeException
				// with status 400.
				responseCode = 400;
				break;
			case ERROR_CODE_INTERNAL_ERROR:
				// 内部エラー時は、dataに例外の種類が文字列として入ってくるので、それで判断する。
				String data = ClassUtil.adjustObjectType(error.get("data"), String.class);
				// The data member holds an exception's simple class name; these two names are
				// rethrown as their own types instead of a status-coded exception.
				if (NeedTakeoverException.class.getSimpleName().equals(data)) {
					throw new NeedTakeoverException();
				} else if (LoginFailureException.class.getSimpleName().equals(data)) {
					throw new LoginFailureException();
				}
				responseCode = 500;
				break;
			}
		// Every error reply ends in an exception, and this one carries the server's message and
		// the chosen status.
		throw new BadResponseCodeException(message, responseCode);
		}

	}

}
