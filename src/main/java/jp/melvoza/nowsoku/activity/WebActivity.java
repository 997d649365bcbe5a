/*
 * Hosts a WebFragment that shows a web page, with a close button and an action bar that swipe mode
 * hides. Callers open it through start, which passes the URL and optionally a mode and title as
 * extras and always uses request code 1001. onCreate adds the fragment only on first creation and,
 * after recreation, takes the one the fragment manager restored. A new intent with a URL loads it
 * in the existing fragment, and Back walks the fragment's history before leaving. Result code 2 is
 * set on login success or when a child started with 1001 returns 2, and the activity then
 * finishes.
 */
package jp.melvoza.nowsoku.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.bugsense.trace.BugSenseHandler;

import jp.melvoza.nowsoku.R;
import jp.melvoza.nowsoku.fragment.web.WebFragment;
import jp.melvoza.nowsoku.utils.DLog;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Webページを表示するためのActivity
 */
public class WebActivity extends AbstractFragmentActivity implements View.OnClickListener {
    /* constant */
    // URLのみを指定して起動する
    public static final String EXTRA_URL = "extra_url";
    public static final String TAG = "WebViewActivity";
    // デバッグフラグ
    public static final boolean DEBUG = false;
    // 通常モード
    public static final int MODE_NORMAL = 0;
    // スワイプモード
    public static final int MODE_SWIPE = 1;
    // モード
    private static final String EXTRA_MODE = "extra_mode";
    // タイトル
    private static final String EXTRA_TITLE = "extra_title";
    // 初期URL
    private static final String DEFAULT_URL = "";
    // WebFragment
    private WebFragment mWebFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        BugSenseHandler.initAndStartSession(this, "YOUR_BUGSENSE_API_KEY");

        setContentView(R.layout.activity_web);

        Button btnClose = (Button) findViewById(R.id.web_btn_close);
        btnClose.setOnClickListener(this);

        // インテント取得
        String url = DEFAULT_URL;
        // Defaults used when the intent has no extras: empty URL, normal mode, no title.
        int mode = MODE_NORMAL;
        String title = null;
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // URL取得
            url = bundle.getString(EXTRA_URL);
            // Bundle.getInt returns 0, which equals MODE_NORMAL, when the extra is absent, so the
            // one-URL start opens in normal mode.
            mode = bundle.getInt(EXTRA_MODE);
            title = bundle.getString(EXTRA_TITLE);
        }

        if (mode == MODE_SWIPE) {
            // Swipe mode hides the action bar layout.
            findViewById(R.id.web_layout_actionbar).setVisibility(View.GONE);
        }

        // WebFragment
        if (savedInstanceState != null) {
            // After recreation the fragment manager has already restored the fragment added
            // earlier, so adding another would duplicate it.
            mWebFragment = (WebFragment) getSupportFragmentManager().findFragmentById(R.id.web_fragment);
            return;
        }
        // The transaction uses commitAllowingStateLoss, so it does not throw if state has already
        // been saved.
        mWebFragment = WebFragment.newInstance(url, mode, title);

        // 各種FragmentをViewにセットさせる
        getSupportFragmentManager().beginTransaction()
                .add(R.id.web_fragment, mWebFragment)
                .commitAllowingStateLoss();

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String url = null;
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            // URL取得
            url = bundle.getString(EXTRA_URL);
        }

        // Intents without a URL are ignored and the current page stays; mWebFragment is the one
        // set in onCreate.
        if (url != null) {
            // URL指定
            mWebFragment.loadUrl(url);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


        switch (requestCode) {
            case 1001:
                // A child returning 2 passes 2 upward and this activity finishes too, so a stack
                // of WebActivities unwinds after a login; other codes are forwarded with a copy of
                // data (null when data is null) while this one stays open.
                if (resultCode == 2) {
                    // リロードさせる
                    setResult(resultCode);
                    finish();
                } else {
                    setResult(resultCode, ObjectUtils.clone(data));
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        // Only a Back press on ACTION_DOWN is handled here; every other key or action gets the
        // default behavior.
        switch (event.getAction()) {
            case KeyEvent.ACTION_DOWN:
                switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK:
                        // Back navigates inside the page history and is consumed, so the activity
                        // is not closed while history remains.
                        if (mWebFragment.canGoBack()) {
                            mWebFragment.stopLoading();
                            mWebFragment.goBack();
                            result = true;
                        } else {
                            result = super.onKeyDown(keyCode, event);
                        }
                        break;
                    default:
                        result = super.onKeyDown(keyCode, event);
                        break;
                }
                break;
            default:
                result = super.onKeyDown(keyCode, event);
                break;
        }
        return result;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.web_btn_close:
                // Finishes with whatever result was set before, or RESULT_CANCELED if none was.
                finish();
                break;
            default:
                // Only the close button registers this listener, so any other id is logged as
                // unexpected.
                DLog.critical(TAG, "invalid view : %d", v.getId());
                break;
        }
    }

    @Override
    protected void onLoginSuccess() {
        super.onLoginSuccess();
        // Code 2 is the value onActivityResult treats as reload, so parent WebActivities finish as
        // well.
        setResult(2);
        finish();
    }

    /**
     * {@link WebActivity}を開く
     *
     * @param activity Activity
     * @param url      URL
     */
    public static final void start(Activity activity, String url) {
        DLog.d(TAG, "start(url = %s", url);
        Intent intent = new Intent(activity, WebActivity.class);
        intent.putExtra(EXTRA_URL, url);
        // Request code 1001 is the one onActivityResult handles when this activity starts another
        // WebActivity.
        activity.startActivityForResult(intent, 1001);
    }

    /**
     * {@link WebActivity}を開く
     *
     * @param activity Activity
     * @param url      URL
     * @param mode     モード
     * @param title    タイトル
     */
    public static final void start(Activity activity, String url, int mode, String title) {
        DLog.d(TAG, "start(url = %s, mode = %d, title = %s", url, mode, title);
        Intent intent = new Intent(activity, WebActivity.class);
        intent.putExtra(EXTRA_URL, url);
        intent.putExtra(EXTRA_MODE, mode);
        intent.putExtra(EXTRA_TITLE, title);
        activity.startActivityForResult(intent, 1001);
    }
}
