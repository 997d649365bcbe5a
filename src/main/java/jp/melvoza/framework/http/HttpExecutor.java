/*
 * Sends an HTTP request through an HttpRequester and turns the response body into a T. The caller
 * first picks a method with get(), post(), put(), delete() or multipartpost(), which only records
 * it. Then executeSync runs the request on the calling thread, or executeAsync starts an AsyncTask
 * that reports to an AsyncResponseListener. Both paths go through parseResponse: a status of 300
 * or more becomes an HttpRequestException carrying the status and body. Otherwise the body goes to
 * convertResponseEntity, which subclasses may override. Conversion errors are wrapped in
 * HttpRequestException, so callers handle a single checked type.
 */
package jp.melvoza.framework.http;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;

public class HttpExecutor<T> {

    /**
     * 0 means no method has been chosen, and both execute methods throw IllegalArgumentException
     * in that state. The choice is kept after a request, so the same executor can be run again
     * with the same method.
     */
    private int mMethod = 0;

    private static final int GET = 1;

    private static final int POST = 2;

    private static final int PUT = 3;

    private static final int DELETE = 4;

    private static final int MULTIPART = 5;

    /**
     * Holds the task started by the latest executeAsync call, and each call replaces it.
     */
    protected AsyncTask<?, ?, T> mAsyncTask = null;

    protected final HttpRequester mHttpRequester;

    protected final HttpResponseConverter mHttpResponseConverter;

    /**
     * Codes 300 and above count as failures. For example, 200 and 204 are converted, while 301,
     * 404 and 500 throw.
     */
    private static final int STATUS_CODE_OK_LIMIT = 300;

    /**
     * Read once, when the class is loaded.
     */
    private static final int sSdkVersion = android.os.Build.VERSION.SDK_INT;

    public HttpExecutor(HttpRequester httpRequester, HttpResponseConverter httpResponseConverter) {
        this.mHttpRequester = httpRequester;
        this.mHttpResponseConverter = httpResponseConverter;
    }

    @SuppressWarnings("boxing")
    protected T parseResponse(Response response, Class<T> clazz) throws HttpResponseConvertException,
            HttpRequestException {
        // The status is checked before conversion, so an error body never reaches the converter
        // and travels in the exception instead.
        int statusCode = response.getStatusCode();
        if (statusCode >= STATUS_CODE_OK_LIMIT) {
            // 例外発行処理
            throw new HttpRequestException().addHttpStatusCode(statusCode).addHttpEntity(response.getStringEntity());
        }

        return convertResponseEntity(response.getStringEntity(), clazz);
    }

    /**
     * @param responseEntity String Class<T>
     * @return T
     */
    protected T convertResponseEntity(String responseEntity, Class<T> clazz) throws HttpResponseConvertException {
        // Uses the converter passed to the constructor; HttpCustomExecutor overrides this method
        // and so never touches that converter.
        return mHttpResponseConverter.convert(responseEntity, clazz);
    }

    /**
     * get実行用の呼び出し<br>
     * 
     * @return {@link HttpExecutor}メソッドチェイン用に自身を返す
     */
    public HttpExecutor<T> get() {
        // Sends nothing by itself. The request happens only when executeSync or executeAsync is
        // called.
        this.mMethod = GET;
        return this;
    }

    /**
     * post実行用の呼び出し<br>
     * 
     * @return {@link HttpExecutor}メソッドチェイン用に自身を返す
     */
    public HttpExecutor<T> post() {
        this.mMethod = POST;
        return this;
    }

    /**
     * put実行用の呼び出し<br>
     * 
     * @return {@link HttpExecutor}メソッドチェイン用に自身を返す
     */
    public HttpExecutor<T> put() {
        this.mMethod = PUT;
        return this;
    }

    /**
     * delete実行用の呼び出し<br>
     * 
     * @return {@link HttpExecutor}メソッドチェイン用に自身を返す
     */
    public HttpExecutor<T> delete() {
        this.mMethod = DELETE;
        return this;
    }

    /**
     * multipart post実行用の呼び出し<br>
     * 
     * @return {@link HttpExecutor}メソッドチェイン用に自身を返す
     */
    public HttpExecutor<T> multipartpost() {
        this.mMethod = MULTIPART;
        return this;
    }

    /**
     * 同期リクエスト.呼び出し時に何らかのリクエストが必須
     * 
     * @param clazz Class<T>
     * @return T
     * @throws HttpRequestException HttpRequestException
     */
    public T executeSync(Class<T> clazz) throws HttpRequestException {
        // Blocks the calling thread for the whole request. An HttpRequestException from the status
        // check passes straight through, and the IllegalArgumentException for an unset method is
        // unchecked.
        try {
            switch (this.mMethod) {
                case GET:
                    return parseResponse(mHttpRequester.get(), clazz);
                case POST:
                    return parseResponse(mHttpRequester.post(), clazz);
                case PUT:
                    return parseResponse(mHttpRequester.put(), clazz);
                case DELETE:
                    return parseResponse(mHttpRequester.delete(), clazz);
                case MULTIPART:
                    return parseResponse(mHttpRequester.multipartpost(), clazz);
                default:
                    throw new IllegalArgumentException(
                            "call get() or post() or put() or delete() or multipartpost() before this method.");
            }
        } catch (HttpResponseConvertException e) {
            // Wraps the conversion failure, keeping it as the cause, so callers catch only
            // HttpRequestException.
            throw new HttpRequestException(e);
        }
    }

    /**
     * 非同期リクエスト.
     * 呼び出し時に何らかのリクエストが必須
     * 呼び出し時に{@link AsyncResponseListener}が必須
     * 
     * @param clazz The class
     * @param listener AsyncResponseListener
     * @return HttpExecutor
     */
    @SuppressLint("InlinedApi")
    public HttpExecutor<T> executeAsync(Class<T> clazz, AsyncResponseListener<T> listener) {
        // Uses the same dispatch as executeSync but returns at once, after only starting the task.
        // The result arrives later through the listener.
        switch (this.mMethod) {
            case GET:
                // Below API 13, execute() is used; from there on,
                // executeOnExecutor(THREAD_POOL_EXECUTOR) lets several requests run at once
                // instead of on the serial executor that execute() uses on newer releases.
                if (sSdkVersion < Build.VERSION_CODES.HONEYCOMB_MR2) {
                    mAsyncTask = new getTask(mHttpRequester, clazz, listener).execute();
                } else {
                    mAsyncTask = new getTask(mHttpRequester, clazz, listener)
                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                break;
            case POST:
                if (sSdkVersion < Build.VERSION_CODES.HONEYCOMB_MR2) {
                    mAsyncTask = new postTask(mHttpRequester, clazz, listener).execute();
                } else {
                    mAsyncTask = new postTask(mHttpRequester, clazz, listener)
                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                break;
            case PUT:
                if (sSdkVersion < Build.VERSION_CODES.HONEYCOMB_MR2) {
                    mAsyncTask = new putTask(mHttpRequester, clazz, listener).execute();
                } else {
                    mAsyncTask = new putTask(mHttpRequester, clazz, listener)
                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                break;
            case DELETE:
                if (sSdkVersion < Build.VERSION_CODES.HONEYCOMB_MR2) {
                    mAsyncTask = new deleteTask(mHttpRequester, clazz, listener).execute();
                } else {
                    mAsyncTask = new deleteTask(mHttpRequester, clazz, listener)
                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                break;
            case MULTIPART:
                if (sSdkVersion < Build.VERSION_CODES.HONEYCOMB_MR2) {
                    mAsyncTask = new multipartpostTask(mHttpRequester, clazz, listener).execute();
                } else {
                    mAsyncTask = new multipartpostTask(mHttpRequester, clazz, listener)
                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                break;
            // With no method chosen, this throws on the caller's thread and starts no task.
            default:
                throw new IllegalArgumentException(
                        "call get() or post() or put() or delete() or multipartpost() before this method.");
        }
        // Returns this, so the caller can keep the executor and reach mAsyncTask.
        return this;
    }

    /**
     * Runs the GET off the main thread and reports on the main thread. postTask, putTask,
     * deleteTask and multipartpostTask have the same shape and differ only in the requester call.
     */
    private class getTask extends AsyncTask<Void, Integer, T> {

        private final HttpRequester httpRequester;

        private final Class<T> clazz;

        private final AsyncResponseListener<T> listener;

        /**
         * Written in doInBackground and read in onPostExecute; AsyncTask runs those two steps in
         * that order.
         */
        private HttpRequestException e = null;

        public getTask(HttpRequester httpRequester, Class<T> clazz, AsyncResponseListener<T> listener) {
            super();
            this.httpRequester = httpRequester;
            this.clazz = clazz;
            this.listener = listener;
        }

        @Override
        protected T doInBackground(Void... params) {
            try {
                // Calls the outer executor's parseResponse, so a subclass's convertResponseEntity
                // also applies here.
                return parseResponse(httpRequester.get(), this.clazz);
            } catch (HttpRequestException e) {
                this.e = e;
            } catch (HttpResponseConvertException e) {
                this.e = new HttpRequestException(e);
            }
            // A null result is how doInBackground signals failure to onPostExecute.
            return null;
        }

        @Override
        protected void onPostExecute(T response) {
            // With a null listener, the request still runs but its outcome is dropped. A converter
            // that returns null without throwing also lands in onFailure, with whatever e holds.
            if (listener != null) {
                if (response != null) {
                    listener.onSuccess(response);
                } else {
                    listener.onFailure(e);
                }
            }
        }
    }

    /**
     * Same flow as getTask, but it sends the request through httpRequester.post().
     */
    private class postTask extends AsyncTask<Void, Integer, T> {

        private final HttpRequester httpRequester;

        private final Class<T> clazz;

        private final AsyncResponseListener<T> listener;

        private HttpRequestException e = null;

        public postTask(HttpRequester httpRequester, Class<T> clazz, AsyncResponseListener<T> listener) {
            super();
            this.httpRequester = httpRequester;
            this.clazz = clazz;
            this.listener = listener;
        }

        @Override
        protected T doInBackground(Void... params) {
            try {
                return parseResponse(httpRequester.post(), this.clazz);
            } catch (HttpRequestException e) {
                this.e = e;
            } catch (HttpResponseConvertException e) {
                this.e = new HttpRequestException(e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(T response) {
            if (listener != null) {
                if (response != null) {
                    listener.onSuccess(response);
                } else {
                    listener.onFailure(e);
                }
            }
        }
    }

    /**
     * Same flow as getTask, but it sends the request through httpRequester.put().
     */
    private class putTask extends AsyncTask<Void, Integer, T> {

        private final HttpRequester httpRequester;

        private final Class<T> clazz;

        private final AsyncResponseListener<T> listener;

        private HttpRequestException e = null;

        public putTask(HttpRequester httpRequester, Class<T> clazz, AsyncResponseListener<T> listener) {
            super();
            this.httpRequester = httpRequester;
            this.clazz = clazz;
            this.listener = listener;
        }

        @Override
        protected T doInBackground(Void... params) {
            try {
                return parseResponse(httpRequester.put(), this.clazz);
            } catch (HttpRequestException e) {
                this.e = e;
            } catch (HttpResponseConvertException e) {
                this.e = new HttpRequestException(e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(T response) {
            if (listener != null) {
                if (response != null) {
                    listener.onSuccess(response);
                } else {
                    listener.onFailure(e);
                }
            }
        }
    }

    /**
     * Same flow as getTask, but it sends the request through httpRequester.delete().
     */
    private class deleteTask extends AsyncTask<Void, Integer, T> {

        private final HttpRequester httpRequester;

        private final Class<T> clazz;

        private final AsyncResponseListener<T> listener;

        private HttpRequestException e = null;

        public deleteTask(HttpRequester httpRequester, Class<T> clazz, AsyncResponseListener<T> listener) {
            super();
            this.httpRequester = httpRequester;
            this.clazz = clazz;
            this.listener = listener;
        }

        @Override
        protected T doInBackground(Void... params) {
            try {
                return parseResponse(httpRequester.delete(), this.clazz);
            } catch (HttpRequestException e) {
                this.e = e;
            } catch (HttpResponseConvertException e) {
                this.e = new HttpRequestException(e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(T response) {
            if (listener != null) {
                if (response != null) {
                    listener.onSuccess(response);
                } else {
                    listener.onFailure(e);
                }
            }
        }
    }

    /**
     * Same flow as getTask, but it sends the request through httpRequester.multipartpost().
     */
    private class multipartpostTask extends AsyncTask<Void, Integer, T> {

        private final HttpRequester httpRequester;

        private final Class<T> clazz;

        private final AsyncResponseListener<T> listener;

        private HttpRequestException e = null;

        public multipartpostTask(HttpRequester httpRequester, Class<T> clazz, AsyncResponseListener<T> listener) {
            super();
            this.httpRequester = httpRequester;
            this.clazz = clazz;
            this.listener = listener;
        }

        @Override
        protected T doInBackground(Void... params) {
            try {
                return parseResponse(httpRequester.multipartpost(), this.clazz);
            } catch (HttpRequestException e) {
                this.e = e;
            } catch (HttpResponseConvertException e) {
                this.e = new HttpRequestException(e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(T response) {
            if (listener != null) {
                if (response != null) {
                    listener.onSuccess(response);
                } else {
                    listener.onFailure(e);
                }
            }
        }

        /**
         * After a cancel, AsyncTask skips onPostExecute, and this empty override adds nothing, so
         * the listener receives neither callback.
         */
        @Override
        protected void onCancelled() {
        }
    }
}
