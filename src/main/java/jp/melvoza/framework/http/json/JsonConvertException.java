/*
 * Checked exception that carries the underlying failure of a JSON conversion as its cause.
 */
package jp.melvoza.framework.http.json;

/**
 * JSON変換クライアント可接時の例外オブジェクト
 * 
 *
 */
public class JsonConvertException extends Exception {

    /** serialVersionUID */
	private static final long serialVersionUID = 1L;

	/**
	 * 
	 * @param t エラーの例外オブジェクト
	 */
    public JsonConvertException(Throwable t) {
        super(t);
    }
}
