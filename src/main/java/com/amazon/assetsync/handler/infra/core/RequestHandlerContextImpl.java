/*
 * Holds the state that the steps handling one request share: the request, a callback that delivers
 * at most one response, a synchronized attribute map and the future of the work currently in
 * progress. When the request has a positive timeout, construction schedules a timer on the
 * non-blocking pool. If the timer fires first, onTimeout marks the context cancelled, sends a
 * TIMEOUT error and cancels the registered work with interruption. Both response paths first
 * cancel the timer and clear the tracked future, so work should be registered through
 * registerCurrentHandlingFuture for a timeout to reach it.
 */
package com.amazon.assetsync.handler.infra.core;

import com.amazon.assetsync.AssetSyncError;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Default implementation of {@link RequestHandlerContext}.
 */
public class RequestHandlerContextImpl implements RequestHandlerContext {
    private final ExecutionContext mExecutionContext;
    private final Request mRequest;
    /**
     * Wrapped at construction so a late timeout and a normal response cannot both reach the
     * client; whichever arrives second is logged and dropped.
     */
    private final EnsureOnceResponseCallback mResponseCallback;
    /**
     * A plain HashMap; each access goes through the synchronized setAttribute or
     * getObjectAttribute, which serialize it across threads.
     */
    private final Map<String, Object> mAttributes;

    /**
     * The work a timeout cancels; replaced by each registerCurrentHandlingFuture call, so only the
     * latest registration is tracked, and cleared to null once a response is set.
     */
    private Future mCurrentHandlingFuture;
    /**
     * Null when the request has no positive timeout or once the timer has been cancelled.
     */
    private Future mTimeoutFuture;

    /**
     * Set only by onTimeout and read through isCancelled.
     */
    private boolean mCancelled;

    /**
     *
     * @param executionContext the executionContext to use for this handling.
     * @param request the request object to use for this handling.
     * @param responseCallback the callback to use for communication back to the client.
     */
    public RequestHandlerContextImpl(ExecutionContext executionContext,
                                     Request request,
                                     ResponseCallback responseCallback) {
        if(executionContext == null) {
            throw new IllegalArgumentException("executionContext cannot be null");
        }

        if(request == null) {
            throw new IllegalArgumentException("request cannot be null");
        }

        if(responseCallback == null) {
            throw new IllegalArgumentException("responseCallback cannot be null");
        }

        this.mExecutionContext = executionContext;
        this.mRequest = request;
        this.mResponseCallback = new EnsureOnceResponseCallback(responseCallback);
        this.mAttributes = new HashMap<String, Object>();
        // Example: timeoutMs 5000 runs onTimeout about 5000 ms later, while 0 or -1 leaves this
        // null and the request never times out.
        this.mTimeoutFuture = request.timeoutMs() > 0 ? scheduleTimeoutTask(request.timeoutMs()) : null;
        this.mCancelled = false;
    }

    @Override
    public ExecutionContext executionContext() {
        return mExecutionContext;
    }

    @Override
    public Request request() {
        return mRequest;
    }

    @Override
    public ResponseCallback responseCallback() {
        return mResponseCallback;
    }

    private Map<String, Object> attributes() {
        return mAttributes;
    }

    @Override
    public synchronized void setAttribute(String name, Object value) {
        attributes().put(name, value);
    }

    @Override
    public synchronized Object getObjectAttribute(String name) {
        return attributes().get(name);
    }

    @Override
    public String getStringAttribute(String name) {
        // A missing name gives null; a stored value that is not a String throws
        // ClassCastException.
        return (String) getObjectAttribute(name);
    }

    @Override
    public int getIntAttribute(String name, int defaultValue) {
        // Only a missing or null value falls back to the default, so an unset name with default 3
        // returns 3; a non-Integer value throws ClassCastException.
        Integer value = (Integer) getObjectAttribute(name);
        return ((value != null) ? value.intValue() : defaultValue);
    }

    private synchronized void setCurrentHandlingFuture(Future currentHandlingFuture) {
        mCurrentHandlingFuture = currentHandlingFuture;
    }

    private synchronized Future getCurrentHandlingFuture() {
        return mCurrentHandlingFuture;
    }

    @Override
    public void setRequestError(AssetSyncError error, String message) {
        // Same order as setResponse: stop the timer, drop the tracked future, then deliver, and
        // the once-only wrapper discards the delivery if a response was already sent.
        cancelTimeoutFuture();
        setCurrentHandlingFuture(null);
        responseCallback().onResponse(new ErrorResponse(error, message));
    }

    @Override
    public void setResponse(Response response) {
        cancelTimeoutFuture();
        setCurrentHandlingFuture(null);
        responseCallback().onResponse(response);
    }

    @Override
    public <V> void registerCurrentHandlingFuture(ListenableFuture<V> currentHandlingFuture,
            FutureCallback<V> callback) {
        // Recorded before the callback is attached, so a timeout firing in between can still
        // cancel it; the callback itself runs on the non-blocking pool.
        setCurrentHandlingFuture(currentHandlingFuture);
        executionContext().addCallback(ExecutionContext.Pool.NON_BLOCKING, currentHandlingFuture, callback);
    }

    @Override
    public synchronized boolean isCancelled() {
        return mCancelled;
    }

    private synchronized void setCancelled(boolean cancelled) {
        this.mCancelled = cancelled;
    }

    private Future scheduleTimeoutTask(int requestTtlMillis) {
        // Runs onTimeout once, on the non-blocking pool, after the request's timeout has passed.
        return mExecutionContext.schedule(ExecutionContext.Pool.NON_BLOCKING,
                new Runnable() {
                    @Override
                    public void run() {
                        onTimeout();
                    }
                },
                requestTtlMillis,
                TimeUnit.MILLISECONDS);
    }

    /**
     * Cancels any current handling future and sets a timeout error response
     */
    void onTimeout() {
        // Set before the error is delivered, so any code that receives the TIMEOUT response
        // already sees isCancelled return true.
        setCancelled(true);
        // Read before setRequestError, which clears the field to null; reading it afterwards would
        // always give null and the running work would never be cancelled.
        Future currentHandlingFuture = getCurrentHandlingFuture();
        setRequestError(AssetSyncError.TIMEOUT, String.format("Unable to process request within specified timeout of %d millis", request().timeoutMs()));
        // Cancelled with interruption only after the error is sent, and any response the cancelled
        // work then produces is dropped by the once-only wrapper.
        if (currentHandlingFuture != null) currentHandlingFuture.cancel(true);
    }

    /**
     * If there is a timeout future, cancel it and set it null. A timeout task that is already
     * running is not interrupted, since it may be the one calling this.
     */
    private synchronized void cancelTimeoutFuture() {
        if (mTimeoutFuture != null) mTimeoutFuture.cancel(false);
        // Cleared so that later calls from the other response path do nothing.
        mTimeoutFuture = null;
    }
}
