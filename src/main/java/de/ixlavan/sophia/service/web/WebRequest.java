package de.ixlavan.sophia.service.web;

/**
 * A running request of the WebService; a cancelled request reports onFail.
 */
public class WebRequest {

    private volatile boolean canceled;

    public void cancel() {
        canceled = true;
    }

    public boolean isCanceled() {
        return canceled;
    }
}
