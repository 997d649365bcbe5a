package jp.melvoza.framework.http.json;

import jp.melvoza.framework.http.HttpResponseConvertException;
import jp.melvoza.framework.http.HttpResponseConverter;

/**
 * JSON解析抽象クラス
 * 
 * 定められたJSONのための解析オブジェクトを実装
 * 
 *
 */
public abstract class JsonParser implements HttpResponseConverter {

	/**
	 * Turns the parser-specific JsonConvertException into the converter contract's
	 * HttpResponseConvertException, keeping the original exception as its cause.
	 */
	@Override
	public <T> T convert(String response, Class<T> clazz) throws HttpResponseConvertException {
		try {
			return toObject(response, clazz);
		} catch (JsonConvertException e) {
			throw new HttpResponseConvertException(e);
		}
	}

	/**
	 * JSON解析して、Javaオブジェクトに変換する
	 * 
	 * @param jsonStr JSONテキスト
	 * @param clazz 変換先オブジェクトのクラス情報
	 * @return 変換済みJavaオブジェクト
	 * @throws JsonConvertException
	 */
	public abstract <T> T toObject(String jsonStr, Class<T> clazz) throws JsonConvertException;
	
	/**
	 * Javaオブジェクトから、JSONテキストを作成する
	 * 
	 * @param obj Javaオブジェクト
	 * @return JSONテキスト
	 * @throws JsonConvertException
	 */
	public abstract String toJson(Object obj) throws JsonConvertException;
}
