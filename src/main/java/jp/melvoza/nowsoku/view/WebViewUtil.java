/*
 * Adds app behaviour to WebViews: it keeps and reloads the last requested URL through WebViewEx,
 * and searches page content for an HTML class with a bundled script. A search needs setJsCallback
 * first, which exposes a JsCallback to the page and stores it on the view's tag. find returns
 * without effect when that tag is missing. Each find queues its listener and loads the script on
 * the main thread. The script's onFound calls reach the queue's head listener on the main thread,
 * and onFinish removes that head.
 */
package jp.melvoza.nowsoku.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import jp.melvoza.nowsoku.R;
import jp.melvoza.nowsoku.utils.DLog;

import org.apache.commons.io.IOUtils;

/**
 * アプリ依存のWebViewの機能をサポートするクラスです。
 * 
 */
public final class WebViewUtil {

    private static final String TAG = WebViewUtil.class.getSimpleName();
    
    /**private constructor. */
    private WebViewUtil() {
        
    }
    
    /**
     * 最後にリクエストしたURLを返します。
     * 
     * @param webview 対象となるWebView
     * @return URL
     */
    public static String getLastUrl(WebView webview) {
        String url = null;
        // Views other than WebViewEx keep no last URL, so the URL currently shown is returned
        // instead.
        if (!(webview instanceof WebViewEx)) {
            DLog.critical(TAG, "not WebViewEx");
            url = webview.getUrl();
        } else {
            WebViewEx webviewEx = (WebViewEx) webview;
            url = webviewEx.getLastUrl();
        }
        
        return url;
    }
    
    
    
    /**
     * 最後にリクエストしたURLをセットします。
     * 
     * @param webview 対象となるWebView
     * @param lastUrl lastUrl
     */
    public static void setLastUrl(WebView webview, String lastUrl) {
        DLog.d(TAG, "(ENTER)setLastUrl(%s)", lastUrl);
        
        // エラーの場合は登録しない
        if ("file:///android_asset/webview_error.html".equals(lastUrl)) {
            return;
        }
        
        // Only WebViewEx can store the URL; for other views the value is dropped and only logged.
        if (!(webview instanceof WebViewEx)) {
            DLog.critical(TAG, "not WebViewEx");
        } else {
            WebViewEx webviewEx = (WebViewEx) webview;
            webviewEx.setLastUrl(lastUrl);
        }        
    }
    
    
    /**
     * WebView上の最後にリクエストしたURLを再読み込みします。
     * @param webview 対象となるWebView
     */
    public static void releadLastUrl(WebView webview) {
        // Reloads whatever getLastUrl returns, so for a plain WebView this reloads the current
        // URL.
        String lastUrl = getLastUrl(webview);
        webview.loadUrl(lastUrl);
    }
    
    
    /**
     * JavaScriptCallbackの登録を行います。
     * 
     * @param webview 対象となるWebView
     */
    public static void setJsCallback(WebView webview) {
        
        JsCallback jsCallback = new JsCallback();
        // addJavascriptInterface exposes the object to page scripts under this name. Its calls
        // arrive on a WebView background thread, which is why JsCallback posts its results to the
        // main looper.
        webview.addJavascriptInterface(jsCallback, "jsCallback");
        // The tag keeps the same instance for find, which also treats the tag's presence as proof
        // that this method has run.
        webview.setTag(R.id.webview_jscallback, jsCallback);
    }
    
    
    /**
     * findメソッドのJavascript実装を取得します。
     * 
     * @param context コンテキスト
     * @return javascriptコード
     */
    private static String getJs(Context context) {
        
        // The script is read from the raw resource on every call, line by line, with a newline
        // added after each line.
        InputStream in = context.getResources().openRawResource(R.raw.webviewutil);
        BufferedReader reader = null;
        StringBuffer javaScript = new StringBuffer();
        
        try {
            reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                javaScript.append(line);
                javaScript.append('\n');
            }
            reader.close();
            
        } catch (IOException e) {
            // On a read error, the text read so far is returned, which may be empty.
            DLog.critical(TAG, "could not read webviewutil.js");
        } finally {
            IOUtils.closeQuietly(reader);
        }
        
        return javaScript.toString();
    }
    
    
    /**
     * WebView内から文字列を検索し、見つかったら指定されたListenerに対して非同期で通知します。
     * 
     * @param webview 対象のWebView
     * @param htmlClass 検索対象のhtml上のclass
     * @param listener 見つかった場合に委譲されるListener
     */
    public static void find(final WebView webview, String htmlClass, OnFindListener listener) {
        if (webview.getTag(R.id.webview_jscallback) == null) {
            return;
        }
        
        // htmlClass title gives the call className("title"); appended after the script text.
        // htmlClass is placed between the quotes unchanged.
        final String js = getJs(webview.getContext());
        final String func = "className(\"" + htmlClass + "\");";
        
        // WebView methods belong on its UI thread, so the listener registration and the script
        // load are posted to the main looper, and find itself can be called from any thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // コールバックをセット
                JsCallback jsCallback = (JsCallback) webview.getTag(R.id.webview_jscallback);
                // Each search's listener waits in line for its own script's results, so a second
                // search started before the first script ran keeps its results.
                jsCallback.setListener(listener);
                
                try {
                    // コードを起動
                    webview.loadUrl("javascript:" + js + func);
                } catch (NullPointerException exception) {
                    exception.printStackTrace();
                }
            }
        });
        
    }
    
    /**
     * Javascriptからのコールバックをサポートするクラスです。
     * 
     */
    private static final class JsCallback {
        
        private static final String TAG = JsCallback.class.getSimpleName();
        
        // コールバック (one for each script loaded, in the order the scripts run)
        private final Queue<OnFindListener> mListeners = new ConcurrentLinkedQueue<OnFindListener>();

        /**
         * コールバックをセットします。
         * 
         * @param listener コールバック
         */
        void setListener(OnFindListener listener) {
            // Listeners are appended in the order find posts them, which is the order their
            // scripts are loaded.
            mListeners.add(listener);
        }
        
        
        /**
         * 文字列を見つけた場合の処理です。
         * 
         * @param message 見つかった文字列
         */
        @JavascriptInterface
        public void onFound(String message) {
            DLog.d(TAG, "onFound(%s)", message);
            // peek, not poll: the head listener stays for further onFound calls until onFinish
            // removes it, and a result arriving with an empty queue is dropped.
            OnFindListener listener = mListeners.peek();
            if (listener != null) {
                // Delivered on the main thread, so listeners can touch views.
                new Handler(Looper.getMainLooper()).post(new OnFoundRunner(listener, message));
            }
        }
        
        
        /**
         * 処理を終了する通知です。
         */
        @JavascriptInterface
        @SuppressLint("NewApi")
        public void onFinish() {
            DLog.d(TAG, "onFinish");
            // The finished search's listener is dropped; the next search's gets the next script's
            // results.
            mListeners.poll();
        }
    }
    
    /**
     * 文字列を見つけた場合の実行クラスです。
     * 
     */
    private static final class OnFoundRunner implements Runnable {
        
        private final OnFindListener mListener;
        private final String mMessage;
        
        OnFoundRunner(OnFindListener listener, String message) {
            mListener = listener;
            mMessage = message;
        }

        @Override
        public void run() {
            // Runs on the main thread, posted by onFound.
            mListener.onFound(mMessage);
        }
    }
    
    /**
     * 文字列が見つかった場合のコールバックです。
     * 
     */
    public interface OnFindListener {
        /**
         * 文字列を見つけた場合の処理です。
         * 
         * @param message 見つかった文字列
         */
        public abstract void onFound(String message);
    }
    

}
