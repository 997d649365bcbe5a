/*
 * Checks that WebDialog's web view client cancels an HTTP auth request when no password is stored
 * for that host and realm. The web view is read from the private mWebView field. An anonymous
 * HttpAuthHandler records whether cancel was called.
 */
package jp.melvoza.framework.dialog;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.HttpAuthHandler;
import android.webkit.WebView;

import jp.melvoza.nowsoku.AppTestCase;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class WebDialogTest extends AppTestCase {

    @Test
    public void aPasswordRequestWithNoStoredPasswordIsCancelled() {
        WebDialog dialog = new WebDialog.Builder(app).setUrl("http://now.melvoza.jp/").create();
        WebView webView = ReflectionHelpers.getField(dialog, "mWebView");
        final boolean[] cancelled = {false};
        // Only cancel is overridden, so the flag records that the handler was cancelled and not
        // asked to proceed.
        shadowOf(webView).getWebViewClient().onReceivedHttpAuthRequest(webView, new HttpAuthHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        }, "now.melvoza.jp", "staff");
        assertTrue(cancelled[0]);
    }
}
