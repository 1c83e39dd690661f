package com.dralario.http;

/**
 * The listener interface for receiving the result of an HttpRequest.
 * The request calls this listener once it has finished, whether it
 * succeeded or failed.
 * 
 */
public interface HttpListener {

    /**
     * This method handles the server response of a finished request.
     *
     * @param request is HttpRequest type object. This object contain response of server.
     */
    public void notifyResponse(HttpRequest request);
}
