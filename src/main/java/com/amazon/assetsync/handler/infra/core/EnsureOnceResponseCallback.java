package com.amazon.assetsync.handler.infra.core;

import android.util.Log;

import com.amazon.assetsync.log.Tag;

/**
 * Wrapper for a {@link ResponseCallback} that ensures that the wrapped callback will only ever be
 * called once, even if the callback is erroneously invoked more than once by its upstream.
 */
public class EnsureOnceResponseCallback implements ResponseCallback {
    private static final String TAG = Tag.create(EnsureOnceResponseCallback.class);

    private final ResponseCallback mCallback;
    /**
     * Only read or changed under this object's lock, so two racing calls cannot both see it as
     * false.
     */
    private boolean mCalled;


    public EnsureOnceResponseCallback(ResponseCallback callback) {
        if(callback == null) {
            throw new IllegalArgumentException("Callback must not be null");
        }

        this.mCallback = callback;
        this.mCalled = false;
    }

    /**
     * Only sends the response to the wrapped callback if it hasn't already been called.
     * Logs a warning and throws it away otherwise.
     */
    @Override
    public synchronized void onResponse(Response response) {
        if(mCalled) {
            Log.w(TAG, "onResponse callback called more than once");
        } else {
            mCalled = true;
            // The wrapped callback runs while the lock is held, so a second concurrent call waits
            // for it to return and is then dropped.
            mCallback.onResponse(response);
        }
    }

    public ResponseCallback getCallback() {
        return mCallback;
    }
}
