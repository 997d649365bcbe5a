/*
 * Handler base that holds its target only weakly, so queued messages do not keep the target alive.
 * Once the target is collected, messages are dropped with an error log; otherwise each is passed
 * with the target to the subclass's handleMessage.
 */
package jp.melvoza.nowsoku.utils;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;

public abstract class WeakReferenceHandler<T> extends Handler {
    
	private static final String TAG = WeakReferenceHandler.class.getSimpleName();
	
    private final WeakReference<T> mRef;

    public WeakReferenceHandler(T t) {
        mRef = new WeakReference<T>(t);
    }

    @Override public final void handleMessage(Message msg) {
        final T ref = mRef.get();
        if (ref == null) {
        	Log.e(TAG, "ref is null");
            return;
        }
        handleMessage(ref, msg);
    }

    protected abstract void handleMessage(final T ref, final Message msg);
}
