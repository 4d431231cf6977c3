package com.amazon.assetsync.handler.infra.core;

/**
 * Interface functioning as a generic convention for executing request-response style
 * operations by passing a request object and an asynchronous response callback. This is used to
 * ensure request information (along with a potentially shared application context) is passed down
 * from API -> Step -> Operation consistently throughout the entire breadth of the library.
 */
public interface RequestHandler {

    /**
     * Handles an incoming request.
     * @param request object representing the incoming request
     * @param responseCallback the callback to receive the response for the request
     */
    public void handle(Request request, ResponseCallback responseCallback);
}
