/*
 * Turns a response body string into an instance of the requested class.
 */
package jp.melvoza.framework.http;

/**
 * レスポンス文字列→オブジェクトの変換を行う。
 * 
 */
public interface HttpResponseConverter {

    public <T> T convert(String responseString, Class<T> classOfT) throws HttpResponseConvertException;

}
