/*
 * Checks that the Facebook authorize screen finishes with a cancelled result when the code it
 * receives cannot be exchanged for a token, even though a token was saved beforehand. The test
 * stores that token, builds the screen, and hands a success redirect straight to the screen's web
 * view client.
 */
package jp.melvoza.amebasp.common.android.facebook;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.WebView;

import jp.melvoza.amebasp.AmebaspTestCase;
import jp.melvoza.amebasp.common.oauth.MelvozaOAuthToken;

import org.junit.Test;
import org.robolectric.Robolectric;

public class FacebookAuthorizeActivityTest extends AmebaspTestCase {

    @Test
    public void failedCodeExchangeIsNoAuthorizeEvenWithAnEarlierToken() {
        // The token is saved before the screen exists, so the test shows that an existing token
        // does not turn a failed exchange into a success.
        new FacebookOAuthManager(activity).setOAuthToken(new MelvozaOAuthToken("earlier", null, -1));
        Activity screen = Robolectric.buildActivity(FacebookAuthorizeActivity.class).setup().get();
        WebView webView = (WebView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);

        // graph.facebook.com is not stood in: the exchange fails
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "fbconnect://success?code=abc");
        // waitFor polls until the screen finishes, because finishing may come after the redirect
        // call has returned.
        waitFor(screen::isFinishing);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
    }
}
