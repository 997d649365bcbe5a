/*
 * Small working replacement for the push-notification SDK's RequestListener
 * (jp.co.cyberagent.notification.gcm), which no registry serves: the answer to one call to the
 * push server, given on the main thread.
 */
package jp.co.cyberagent.notification.gcm.rpc;

public interface RequestListener<T> {

    void onSuccess(T result);

    void onFailure(Throwable t);
}
