package de.ixlavan.sophia.service.web;

import org.json.JSONObject;

/**
 * Receives the answer of a WebRequest on the main thread.
 */
public interface ResultHandler {
    void onResult(WebRequest request, JSONObject result);

    // also called for a cancelled request (request.isCanceled() is true then)
    void onFail(WebRequest request);
}
