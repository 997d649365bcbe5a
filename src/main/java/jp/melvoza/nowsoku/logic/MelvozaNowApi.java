/*
 * Singleton wrapper that builds HTTP requests to the app backend and converts their JSON responses
 * into response objects, sending the same user agent and sharing one converter. Most calls are
 * asynchronous and report through OnResponseListener with a status, a message and a payload.
 * tracking alone runs synchronously and throws HttpRequestException to its caller. When the
 * executor reports an HttpRequestException, each async method passes status 900 with null message
 * and payload. On success, setDevice and getProfile pass the status carried in the response body,
 * and the list, config and blacklist fetches pass a fixed 200. syncCookie copies cookies into the
 * HTTP layer and removeAllCookie clears them.
 */
package jp.melvoza.nowsoku.logic;

import android.content.Context;

import java.net.HttpURLConnection;

import jp.melvoza.framework.http.AsyncResponseListener;
import jp.melvoza.framework.http.HttpExecutor;
import jp.melvoza.framework.http.HttpRequestException;
import jp.melvoza.framework.http.HttpRequester;
import jp.melvoza.framework.http.HttpResponseConverter;
import jp.melvoza.framework.http.json.JsonicParser;
import jp.melvoza.framework.utils.CookieUtil;
import jp.melvoza.framework.utils.VersionUtil;
import jp.melvoza.nowsoku.constant.Constants;
import jp.melvoza.nowsoku.constant.Urls;
import jp.melvoza.nowsoku.response.BaseResponse;
import jp.melvoza.nowsoku.response.ConfigResponse;
import jp.melvoza.nowsoku.response.HaBlacklist;
import jp.melvoza.nowsoku.response.NetaListResponse;
import jp.melvoza.nowsoku.response.UserResponse;
import jp.melvoza.nowsoku.utils.DLog;
import jp.melvoza.nowsoku.utils.WebSettingUtil;

public final class MelvozaNowApi {

    public static final String TAG = MelvozaNowApi.class.getSimpleName();

    public static final boolean DEBUG = false;

    private final Context mContext;

    /**
     * Read once in the constructor and sent on every request built here.
     */
    private final String mUserAgent;

    private static MelvozaNowApi sInstance;

    private static final String URL_BASE = Urls.URL_BASE;
    
    /**
     * One converter shared by every executor this class creates.
     */
    private final HttpResponseConverter mJsonParser = new JsonicParser(DEBUG);

    private MelvozaNowApi(Context context) {
        mContext = context.getApplicationContext();
        mUserAgent = WebSettingUtil.getUserAgent(context);
        DLog.d(TAG, "User-Agent: %s", mUserAgent);
        // When Urls.BASIC_AUTHORIZE is on, credentials for four hosts on port 80 are registered
        // statically on HttpRequester. They therefore apply to every later request, not just those
        // from this class.
        if (Urls.BASIC_AUTHORIZE) {
            HttpRequester.setBasicAuthorize("stg.app.example", 80,
                    Constants.BASIC_AUTH_ID, Constants.BASIC_AUTH_PASS);
            HttpRequester.setBasicAuthorize("stg.stat.app.example", 80,
                    Constants.BASIC_AUTH_ID, Constants.BASIC_AUTH_PASS);
            HttpRequester.setBasicAuthorize("stg2.app.example", 80,
                    Constants.BASIC_AUTH_ID, Constants.BASIC_AUTH_PASS);
            HttpRequester.setBasicAuthorize("stg2.stat.app.example", 80,
                    Constants.BASIC_AUTH_ID, Constants.BASIC_AUTH_PASS);
        }
    }

    /**
     * Only the first call constructs. Later contexts are ignored, which is harmless since only the
     * application context is kept.
     */
    public static synchronized MelvozaNowApi getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new MelvozaNowApi(context);
        }
        return sInstance;
    }

    public void syncCookie() {
        DLog.d(TAG, "setCookie to HttpClient");
        // Hands HttpRequester the cookies CookieUtil returns for that URL; requests sent after
        // this call carry them, earlier ones did not.
        HttpRequester.setCookie(CookieUtil.getCookie(mContext, "http://melvoza.jp"));
    }

    public void removeAllCookie() {
        HttpRequester.removeAllCookie();
    }
    
    public static interface OnResponseListener<T> {
        public void onResult(int status, String message, T contents);
    }
    
    public void setDevice(final OnResponseListener<String> listener) {
        
        // Sent as a POST with the device type and the app version name as parameters.
        final String url = URL_BASE + "/api/setDevice";
        
        final HttpRequester httpRequest = new HttpRequester.Builder(url)
        .userAgent(mUserAgent)
        .parameter("device", "android")
        .parameter("version", VersionUtil.getVersionName(mContext))
        .create();
        
        new HttpExecutor<BaseResponse>(httpRequest, mJsonParser)
            .post()
            .executeAsync(BaseResponse.class, new AsyncResponseListener<BaseResponse>() {
                @Override
                public void onSuccess(BaseResponse response) {
                    if (listener != null) {
                        // The status and message come from the response body, not the HTTP layer.
                        // A body status other than 200 therefore reaches the listener, and
                        // MelvozaGcmLogic then skips registration. Contents is always an empty
                        // string.
                        listener.onResult(response.getStatus(), response.getMessage(), "");
                    }
                }

                @Override
                public void onFailure(HttpRequestException e) {
                    DLog.d(TAG, "failed : %s", url);
                    e.printStackTrace();
                    if (listener != null) {
                        // Failure is reported as status 900 with null message and contents, so
                        // callers must check the status before using either.
                        listener.onResult(900, null, null);
                    }
                }
            });
    }
    
    /**
     * Blocks until the response arrives and lets HttpRequestException propagate instead of
     * reporting 900 like the async methods.
     */
    public BaseResponse tracking(final String actionType, final String subAction, String actionParam) 
    throws HttpRequestException {
        
        final String url = URL_BASE + "/api/tracking";
        
        final HttpRequester httpRequest = new HttpRequester.Builder(url)
        .userAgent(mUserAgent)
        .parameter("actionType", actionType)
        .parameter("subAction", subAction)
        .parameter("actionParam", actionParam)
        .create();
        
        // A GET carrying actionType, subAction and actionParam as parameters.
        return new HttpExecutor<BaseResponse>(httpRequest, mJsonParser)
            .get()
            .executeSync(BaseResponse.class);
    }
    
    public void getNewNetaList(final OnResponseListener<NetaListResponse> listener) {
        getNetaList(listener, Urls.URL_NETA_LIST);
    }
    
    public void getPopularNetaList(final OnResponseListener<NetaListResponse> listener) {
        getNetaList(listener, Urls.URL_POPULAR_LIST);
    }
    
    public void getNetaListSummerCampaign(final OnResponseListener<NetaListResponse> listener) {
        getNetaList(listener, Urls.URL_SUMMER_CAMPAIGN);
    }
    
    /**
     * Shared by the new, popular and campaign fetches, which differ only in the URL passed in.
     */
    private void getNetaList(final OnResponseListener<NetaListResponse> listener, final String url) {
        
        DLog.d(TAG, "getNetaList(%s)", url);
        
        final HttpRequester httpRequest = new HttpRequester.Builder(url)
        .userAgent(mUserAgent)
        .create();
        
        new HttpExecutor<NetaListResponse>(httpRequest, mJsonParser)
            .get()
            .executeAsync(NetaListResponse.class, new AsyncResponseListener<NetaListResponse>() {
                @Override
                public void onSuccess(NetaListResponse response) {
                    if (listener != null) {
                        // Status is always 200 and message null here; any status inside
                        // NetaListResponse is not read.
                        listener.onResult(HttpURLConnection.HTTP_OK, null, response);
                    }
                }

                @Override
                public void onFailure(HttpRequestException e) {
                    DLog.d(TAG, "failed : %s", url);
                    e.printStackTrace();
                    if (listener != null) {
                        listener.onResult(900, null, null);
                    }
                }
            });
    }
    
    public void getConfig(final OnResponseListener<ConfigResponse> listener) {
        
        // A full URL from Urls, not built on URL_BASE like setDevice, tracking and getProfile.
        final String url = Urls.URL_CONFIG;
        
        final HttpRequester httpRequest = new HttpRequester.Builder(url)
        .userAgent(mUserAgent)
        .create();
        
        new HttpExecutor<ConfigResponse>(httpRequest, mJsonParser)
            .get()
            .executeAsync(ConfigResponse.class, new AsyncResponseListener<ConfigResponse>() {
                @Override
                public void onSuccess(ConfigResponse response) {
                    if (listener != null) {
                        listener.onResult(HttpURLConnection.HTTP_OK, null, response);
                    }
                }

                @Override
                public void onFailure(HttpRequestException e) {
                    DLog.d(TAG, "failed : %s", url);
                    e.printStackTrace();
                    if (listener != null) {
                        listener.onResult(900, null, null);
                    }
                }
            });
    }
    
    public void getHaBlacklist(final OnResponseListener<HaBlacklist> listener) {
        
        final String url = Urls.URL_HA_BLACKLIST;
        
        final HttpRequester httpRequest = new HttpRequester.Builder(url)
        .userAgent(mUserAgent)
        .create();
        
        new HttpExecutor<HaBlacklist>(httpRequest, mJsonParser)
            .get()
            .executeAsync(HaBlacklist.class, new AsyncResponseListener<HaBlacklist>() {
                @Override
                public void onSuccess(HaBlacklist response) {
                    if (listener != null) {
                        listener.onResult(HttpURLConnection.HTTP_OK, null, response);
                    }
                }

                @Override
                public void onFailure(HttpRequestException e) {
                    DLog.d(TAG, "failed : %s", url);
                    e.printStackTrace();
                    if (listener != null) {
                        listener.onResult(900, null, null);
                    }
                }
            });
    }
    
    public void getProfileNotice(final OnResponseListener<UserResponse> listener) {
        getProfile(listener, "noticeCount");
    }
    public void getProfileFollow(final OnResponseListener<UserResponse> listener) {
        getProfile(listener, "followCount");
    }
    
    /**
     * fields is appended directly: getProfileNotice yields URL_BASE +
     * "/api/userProfile?fields=noticeCount".
     */
    public void getProfile(final OnResponseListener<UserResponse> listener, String fields) {
        
        final String url = URL_BASE + "/api/userProfile?fields=" + fields;
        
        final HttpRequester httpRequest = new HttpRequester.Builder(url)
        .userAgent(mUserAgent)
        .create();
        
        new HttpExecutor<UserResponse>(httpRequest, mJsonParser)
            .get()
            .executeAsync(UserResponse.class, new AsyncResponseListener<UserResponse>() {
                @Override
                public void onSuccess(UserResponse response) {
                    if (listener != null) {
                        // Status and message are taken from the response body, and the whole
                        // response is passed as contents.
                        listener.onResult(response.getStatus(), response.getMessage(), response);
                    }
                }

                @Override
                public void onFailure(HttpRequestException e) {
                    DLog.d(TAG, "failed : %s", url);
                    e.printStackTrace();
                    if (listener != null) {
                        listener.onResult(900, null, null);
                    }
                }
            });       
    }
}
