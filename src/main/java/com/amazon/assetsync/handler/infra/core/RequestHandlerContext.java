package com.amazon.assetsync.handler.infra.core;

import com.amazon.assetsync.AssetSyncError;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListenableFuture;

/**
 * Represents an object that requires tracking during the handling of a particular request.
 * This includes objects such as the actual request and response callback, attributes shared among
 * the steps handling the request, and contextual objects, such as the {@link ExecutionContext}.
 */
public interface RequestHandlerContext {

    /**
     * Returns the ExecutionContext associated with this RequestHandlerContext.
     *
     * @return the ExecutionContext associated with this RequestHandlerContext.
     */
    public ExecutionContext executionContext();

    /**
     * Returns the Request associated with this RequestHandlerContext.
     *
     * @return the Request associated with this RequestHandlerContext
     */
    public Request request();

    /**
     * Returns the ResponseCallback associated with this RequestHandlerContext.
     * Note that the callback doesn't need to be explicitly wrapped in an {@link EnsureOnceResponseCallback}
     * as this is done implicitly.
     *
     * @return the ResponseCallback associated with this RequestHandlerContext
     */
    public ResponseCallback responseCallback();

    /**
     * Sets an attribute in a thread-safe manner, with last-caller-wins semantics.
     * @param name name of the attribute to store the value under
     * @param value value to store
     */
    public void setAttribute(String name, Object value);

    /**
     * Gets an attribute of any type.
     * You will want to typecast the result to the appropriate type.
     * @param name name of the attribute to retrieve
     * @return the attribute value (null if not set)
     */
    public Object getObjectAttribute(String name);

    /**
     * Gets a String attribute.
     * @param name name of the attribute to retrieve
     * @return the attribute value (null if not set)
     */
    public String getStringAttribute(String name);

    /**
     * Gets an Integer attribute.
     * @param name name of the attribute to retrieve
     * @param defaultValue value to return in case attribute does not exist
     * @return the attribute value or the default value if the attribute is not set
     */
    public int getIntAttribute(String name, int defaultValue);

    /**
     * Set the response to return to the client. This also cancels the pending request timeout.
     * @param response the response to set
     */
    public void setResponse(Response response);

    /**
     * Sets an {@link ErrorResponse} with the provided error and message.
     * This is sugar for calling {@link #setResponse} with an {@link ErrorResponse}.
     *
     * @param error lib2 error
     * @param message error message to embed in the response object
     */
    public void setRequestError(AssetSyncError error, String message);

    /**
     * When a future for a current handling task is set, we track this future to cancel it later on
     * if a timeout occurs
     *
     * @param currentHandlingFuture
     *         the future of the task
     * @param callback
     *         a callback to set on the future
     * @param <V>
     *         the type returned by the future
     */
    public <V> void registerCurrentHandlingFuture(ListenableFuture<V> currentHandlingFuture, FutureCallback<V> callback);

    /**
     * Returns true if the request was cancelled, which happens when the request times out.
     * On timeout the current handling future, if any, is cancelled as well.
     * @return true if the request was cancelled
     */
    public boolean isCancelled();
}
