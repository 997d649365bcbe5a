/*
 * Checks that the mixi authorize screen runs the code exchange outside the web view callback. When
 * onPageStarted returns, the screen is still open. It finishes only later, with a cancelled
 * result, because the exchange fails.
 */
package jp.melvoza.amebasp.common.android.mixi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.WebView;

import jp.melvoza.amebasp.AmebaspTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MixiAuthorizeActivityTest extends AmebaspTestCase {

    @Test
    public void codeExchangeDoesNotHoldTheWebViewCallback() {
        Activity screen = Robolectric.buildActivity(MixiAuthorizeActivity.class).setup().get();
        WebView webView = (WebView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);

        // secure.mixi-platform.com is not stood in: the exchange fails, and the screen then closes
        shadowOf(webView).getWebViewClient().onPageStarted(webView, "https://mixi.jp/connect_authorize_success.html?code=abc", null);
        // The screen is still open right after the callback returns, so the exchange did not run
        // and end inside the callback.
        assertFalse(screen.isFinishing());
        // The failed exchange closes the screen afterwards, so the test polls until the screen is
        // finishing before it reads the result code.
        waitFor(screen::isFinishing);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
    }
}
