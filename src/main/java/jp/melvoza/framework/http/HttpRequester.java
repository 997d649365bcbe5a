/*
 * Sends GET, POST, PUT, DELETE and multipart POST requests through one process-wide Apache
 * HttpClient and wraps each reply in a Response. A Builder collects the URL, headers, form
 * parameters, files, response charset and an optional progress listener, and create() hands them
 * to a requester. Each verb method turns the parameters into a query string, a URL-encoded body or
 * a multipart body, then passes the request to executeHttpRequest. That method adds the user
 * headers, records the request so abortHttpRequest can cancel it, and runs it. The static client
 * holds the shared cookie store and Basic credentials, which the static setters change for every
 * request in the process.
 */
package jp.melvoza.framework.http;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HttpRequester {

    public static final String TAG = HttpRequester.class.getSimpleName();
    public static final boolean DEBUG = false;
    /**
     * 30 * 1000 ms is 30 seconds to open a connection; the socket timeout below is the same 30
     * seconds of waiting for data.
     */
    private static final int CONNECTION_TIME_OUT = 30 * 1000;
    private static final int SOCKET_TIME_OUT = 30 * 1000;

    /**
     * Built once when the class loads and shared by every requester and thread, so its cookies,
     * credentials and connection pool are global.
     */
    private static HttpClient sHttpClient = createHttpClient(CONNECTION_TIME_OUT, SOCKET_TIME_OUT);

    /**
     * Volatile so that abortHttpRequest, called on another thread, sees the request that
     * executeHttpRequest stored just before blocking in execute.
     */
    private volatile HttpRequestBase mCurrentHttpRequest;
    private final String url;
    /**
     * The maps are the Builder's own objects, not copies, so Builder calls made after create()
     * still change this requester.
     */
    private Map<String, String> headers;
    private Map<String, String> params;
    private Map<String, File> files;
    /**
     * Used only to decode the response body; request bodies and query strings are always encoded
     * as UTF-8.
     */
    private String defaultCharset;
    /**
     * When non-null, multipartpost uses the counting entity so upload progress is reported.
     */
    private CountingMultipartEntity.ProgressListener progressListener;

    /**
     * BASIC認証を行う.
     * 
     * @param host
     * @param port
     * @param userName
     * @param password
     */
    public static void setBasicAuthorize(String host, int port, String userName, String password) {
        // Credentials go into the shared client's provider for this host and port, so every later
        // request to that host:port from any requester sends them. The cast holds because
        // createHttpClient returns a DefaultHttpClient.
        Credentials credentials = new UsernamePasswordCredentials(userName, password);
        AuthScope scope = new AuthScope(host, port);
        ((DefaultHttpClient)sHttpClient).getCredentialsProvider().setCredentials(scope, credentials);
    }

    /**
     * Cookieをセットする.
     * 
     * @param cookies
     */
    public static void setCookie(List<BasicClientCookie> cookies) {
        // A null or empty list leaves the store untouched.
        if (cookies == null || cookies.isEmpty()) {
            return;
        }
        // Cookies are added to the existing shared store rather than replacing its contents.
        CookieStore store = ((DefaultHttpClient)sHttpClient).getCookieStore();
        for (BasicClientCookie cookie : cookies) {
            store.addCookie(cookie);
        }
        ((DefaultHttpClient)sHttpClient).setCookieStore(store);
    }

    /**
     * Cookieを削除する.
     */
    public static void removeAllCookie() {
        // Clears every cookie in the shared store, including those received from servers.
        CookieStore store = ((DefaultHttpClient)sHttpClient).getCookieStore();
        store.clear();
        ((DefaultHttpClient)sHttpClient).setCookieStore(store);
    }

    private static final DefaultHttpClient createHttpClient(int connectionTimeout, int socketTimeout) {
        SchemeRegistry supportedSchemes = new SchemeRegistry();

        SocketFactory sf = PlainSocketFactory.getSocketFactory();

        // Plain sockets serve http on port 80 and the default SSL factory serves https on 443; no
        // other scheme can be requested.
        supportedSchemes.register(new Scheme("http", sf, 80));

        SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();
        supportedSchemes.register(new Scheme("https", sslSocketFactory, 443));

        HttpParams httpParams = createHttpParams(connectionTimeout, socketTimeout);
        // With redirects off, 3xx replies return to the caller as they are, and the target can be
        // read with Response.getHeader("Location").
        HttpClientParams.setRedirecting(httpParams, false); // do not follow redirects.

        // The thread-safe manager pools connections so the single static client can serve
        // concurrent requesters.
        ClientConnectionManager ccm = new ThreadSafeClientConnManager(httpParams,
            supportedSchemes);
        return new DefaultHttpClient(ccm, httpParams);
    }

    private static final HttpParams createHttpParams(int connectionTimeout, int socketTimeout) {
        HttpParams params = new BasicHttpParams();
        // With stale checking off, pooled connections are not probed before reuse;
        // executeHttpRequest calls closeExpiredConnections before each request.
        HttpConnectionParams.setStaleCheckingEnabled(params, false);
        HttpConnectionParams.setConnectionTimeout(params, connectionTimeout);
        HttpConnectionParams.setSoTimeout(params, socketTimeout);
        HttpConnectionParams.setSocketBufferSize(params, 8192);
        return params;
    }

    private HttpRequester(Builder builder) {
        this.url = builder.url;
        this.headers = builder.headers;
        this.params = builder.params;
        this.files = builder.files;
        this.progressListener = builder.progressListener;
        // A builder that never set a charset, or set null, gets UTF-8.
        this.defaultCharset = builder.defaultCharset != null ? builder.defaultCharset : "UTF-8";
    }

    /*
     * HTTP 接続
     */

    @SuppressWarnings({
            "unchecked", "rawtypes"
    })
    Response get() throws HttpRequestException {
        // パラメータがある場合の処理
        if (params != null && !params.isEmpty()) {
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            for (Map.Entry<String, String> pair : params.entrySet()) {
                nameValuePairs.add(new BasicNameValuePair(pair.getKey(), pair.getValue()));
            }
            // Pairs are form-encoded in UTF-8 and joined with '&', e.g. {q="a b"} gives
            // "url?q=a+b"; their order follows HashMap iteration.
            String query = URLEncodedUtils.format(nameValuePairs, "UTF-8");
            HttpGet get = new HttpGet(url + "?" + query);

            // ヘッダを加える
            get.setHeader("Content-Type",
                "application/x-www-form-urlencoded; charset=utf-8");

            return executeHttpRequest(get);

        } else {
            // パラメータがない場合の処理
            HttpGet get = new HttpGet(url);

            // ヘッダを加える
            get.setHeader("Content-Type",
                "application/x-www-form-urlencoded; charset=utf-8");

            return executeHttpRequest(get);
        }
    }

    Response post() throws HttpRequestException {
        HttpPost post = new HttpPost(url);
        if (params != null && !params.isEmpty()) {
            List<NameValuePair> requestEntity = new ArrayList<NameValuePair>();
            for (Map.Entry<String, String> pair : params.entrySet()) {
                requestEntity.add(new BasicNameValuePair(pair.getKey(), pair.getValue()));
            }
            try {
                // Form body in UTF-8; with no parameters the POST goes out with no body but the
                // same Content-Type.
                post.setEntity(new UrlEncodedFormEntity(requestEntity, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                throw new HttpRequestException(e);
            }
        }
        // A user header of the same name overrides this, because executeHttpRequest applies user
        // headers later with setHeader.
        post.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
        return executeHttpRequest(post);
    }

    Response put() throws HttpRequestException {
        HttpPut put = new HttpPut(url);
        if (params != null && !params.isEmpty()) {
            List<NameValuePair> requestEntity = new ArrayList<NameValuePair>();
            for (Map.Entry<String, String> pair : params.entrySet()) {
                requestEntity.add(new BasicNameValuePair(pair.getKey(), pair.getValue()));
            }
            try {
                // Same encoding as post(); with no parameters the PUT has no body.
                put.setEntity(new UrlEncodedFormEntity(requestEntity, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                throw new HttpRequestException(e);
            }
        }
        put.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
        return executeHttpRequest(put);
    }

    Response delete() throws HttpRequestException {
        // Parameters and files are ignored; only the URL and headers are sent.
        HttpDelete delete = new HttpDelete(url);
        delete.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
        return executeHttpRequest(delete);
    }

    Response multipartpost() throws HttpRequestException {
        final HttpPost post = new HttpPost(url);
        // Both entity kinds get the same parts; only the counting one reports progress. No
        // Content-Type is set here, so the entity's multipart type with its boundary is used
        // unless a user header sets one.
        if (progressListener != null) {
            try {
                post.setEntity(createCountingMultipartEntity(files, params, progressListener));
            } catch (UnsupportedEncodingException e) {
                throw new HttpRequestException(e);
            }
        } else {
            try {
                post.setEntity(createMultipartEntity(files, params));
            } catch (UnsupportedEncodingException e) {
                throw new HttpRequestException(e);
            }
        }
        return executeHttpRequest(post);
    }

    /**
     * Abort the underlying {@link HttpRequestBase}.
     */
    void abortHttpRequest() {
        // Does nothing before the first request. During a blocking execute, the abort makes
        // execute throw an IOException, which reaches the caller as HttpRequestException.
        if (mCurrentHttpRequest != null) {
            try {
                mCurrentHttpRequest.abort();
            } catch (Exception e) { // NOPMD
                // NO-OP, we only call this method to quit our current request.
            }
        }
    }

    private MultipartEntity createMultipartEntity(Map<String, File> files,
            Map<String, String> params) throws UnsupportedEncodingException {
        // Each parameter becomes a text/plain UTF-8 part, then each file becomes an octet-stream
        // part.
        MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);

        if (params != null && !params.isEmpty()) {
            for (Map.Entry<String, String> pair : params.entrySet()) {
                entity.addPart(pair.getKey(), new StringBody(pair.getValue(), "text/plain",
                    Charset.forName("UTF-8")));
            }
        }

        if (files != null && !files.isEmpty()) {
            for (Map.Entry<String, File> pair : files.entrySet()) {
                File file = pair.getValue();
                // Null files and files missing on disk are skipped, so the request still goes out
                // without those parts.
                if (file == null) {
                    continue;
                }
                if (file.exists() && pair.getValue() != null) {
                    entity.addPart(pair.getKey(), new FileBody(file, "application/octet-stream"));
                }
            }
        }
        return entity;
    }

    private CountingMultipartEntity createCountingMultipartEntity(Map<String, File> files,
            Map<String, String> params, CountingMultipartEntity.ProgressListener listener)
            throws UnsupportedEncodingException {

        // Same part layout as createMultipartEntity, except that parameters with null values are
        // skipped; the entity reports to listener as it writes.
        CountingMultipartEntity entity = new CountingMultipartEntity(
            HttpMultipartMode.BROWSER_COMPATIBLE, listener);

        if (params != null && !params.isEmpty()) {
            for (Map.Entry<String, String> pair : params.entrySet()) {
                if (pair.getValue() != null) {
                    entity.addPart(
                        pair.getKey(),
                        new StringBody(pair.getValue(), "text/plain",
                            Charset.forName("UTF-8")));
                }
            }
        }

        if (files != null && !files.isEmpty()) {
            for (Map.Entry<String, File> pair : files.entrySet()) {
                File file = pair.getValue();
                if (file == null) {
                    continue;
                }
                if (file.exists()) {
                    entity.addPart(pair.getKey(), new FileBody(file, "application/octet-stream"));
                }
            }
        }

        return entity;
    }

    private Response executeHttpRequest(HttpRequestBase httpRequest) throws HttpRequestException {
        // ユーザーヘッダを加える
        if (headers != null && headers.size() > 0) {
            for (Map.Entry<String, String> h : headers.entrySet()) {
                httpRequest.setHeader(h.getKey(), h.getValue());
            }
        }

        try {
            // Closes pooled connections whose keep-alive has run out before one is picked for this
            // request.
            sHttpClient.getConnectionManager().closeExpiredConnections();
            // Stored before execute so abortHttpRequest can reach the request while execute
            // blocks.
            mCurrentHttpRequest = httpRequest;
            HttpResponse response = sHttpClient.execute(httpRequest);
            try {
                // The Response constructor reads the whole body and closes the stream, so the
                // returned object holds no open connection.
                return new Response(response, defaultCharset);
            } catch (ParseException pe) {
                throw new HttpRequestException(pe);
            }
        } catch (ClientProtocolException cpe) {
            // Protocol, I/O and parse failures are all wrapped in HttpRequestException, the only
            // checked exception callers see; this includes I/O errors thrown while Response reads
            // the body.
            throw new HttpRequestException(cpe);
        } catch (IOException ioe) {
            throw new HttpRequestException(ioe);
        }
    }

    @SuppressWarnings({"unused"})
    private void showCookies() {
        CookieStore store = ((DefaultHttpClient)sHttpClient).getCookieStore();
        List<Cookie> cookies = store.getCookies();
        for (Cookie c : cookies) {
            Log.d(TAG, "cookie domain = " + c.getDomain() + ", path = " +
                c.getPath() + ", name " + c.getName() + ", value = " +
                c.getValue());
        }
    }

    public static class Builder {

        private final String url;
        private Map<String, String> headers;
        private Map<String, String> params;
        private Map<String, File> files;
        private CountingMultipartEntity.ProgressListener progressListener;
        private String defaultCharset;

        /**
         * Starts with Accept-Language set to the default locale's language code, e.g. "ja"; a
         * later acceptLanguage call replaces it because header() overwrites by key.
         */
        public Builder(String url) {
            this.url = url;
            acceptLanguage(Locale.getDefault().getLanguage());
        }

        public Builder userAgent(String userAgent) {
            header("User-Agent", userAgent);
            return this;
        }

        public Builder acceptLanguage(String acceptLanguage) {
            header("Accept-Language", acceptLanguage);
            return this;
        }

        public Builder acceptEncodingGzip() {
            header("Accept-Encoding", "gzip, deflate");
            return this;
        }

        /**
         * The map is created even when the pair is rejected. A null or empty key or value is
         * dropped silently, and a repeated key keeps the last value.
         */
        public Builder header(String key, String value) {
            if (headers == null) {
                headers = new HashMap<String, String>();
            }
            if (key != null && !"".equals(key) && value != null && !"".equals(value)) {
                headers.put(key, value);
            }
            return this;
        }

        /**
         * Same rules as header(), so a parameter with an empty value can't be sent.
         */
        public Builder parameter(String key, String value) {
            if (params == null) {
                params = new HashMap<String, String>();
            }
            if (key != null && !"".equals(key) && value != null && !"".equals(value)) {
                params.put(key, value);
            }
            return this;
        }

        /**
         * Files go into a separate map that only multipartpost reads; get, post and put ignore
         * them.
         */
        public Builder parameter(String key, File value) {
            if (files == null) {
                files = new HashMap<String, File>();
            }
            if (key != null && !"".equals(key) && value != null) {
                files.put(key, value);
            }
            return this;
        }

        public Builder multipartProgressListener(final OnMultipartProgressListener listener) {
            // Adapts the public listener to the counting entity's callback, passing num and total
            // through unchanged.
            this.progressListener = new CountingMultipartEntity.ProgressListener() {
                @Override
                public void transferred(long num, long total) {
                    listener.onProgressChanged(num, total);
                }
            };
            return this;
        }

        /**
         * Affects only how the response body is decoded; null falls back to UTF-8 in the
         * requester.
         */
        public Builder defaultCharset(String defaultCharset) {
            this.defaultCharset = defaultCharset;
            return this;
        }

        public HttpRequester create() {
            return new HttpRequester(this);
        }
    }
}
