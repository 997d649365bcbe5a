/*
 * Converts JSON text to objects and objects back to JSON text with the JSONIC library's
 * JSON.decode and JSON.encode. Each JSONException is rethrown as JsonConvertException, so callers
 * handle one checked type. An optional flag writes every decoded input and encoded output to the
 * debug log.
 */
package jp.melvoza.framework.http.json;

import android.util.Log;

import net.arnx.jsonic.JSON;
import net.arnx.jsonic.JSONException;

/**
 * Jsonicライブラリを使って、処理実装
 * 
 * 
 */
public class JsonicParser extends JsonParser {

    private static final String TAG = "JsonicParser";

    /**
     * Fixed at construction and false by default; when true, whole JSON strings, including any
     * field values, go to Log.d under TAG.
     */
    private final boolean mShowLog;

    public JsonicParser() {
        mShowLog = false;
    }

    public JsonicParser(boolean showLog) {
        mShowLog = showLog;
    }

    @Override
    public <T> T toObject(String jsonStr, Class<T> clazz) throws JsonConvertException {
        try {
            if (mShowLog) {
                Log.d(TAG, "decode : " + jsonStr);
            }
            return JSON.decode(jsonStr, clazz);
        } catch (JSONException e) {
            throw new JsonConvertException(e);
        }
    }

    @Override
    public String toJson(Object obj) throws JsonConvertException {
        try {
            String result = JSON.encode(obj);
            if (mShowLog) {
                Log.d(TAG, "encode : " + result);
            }
            return result;
        } catch (JSONException e) {
            throw new JsonConvertException(e);
        }
    }
}
