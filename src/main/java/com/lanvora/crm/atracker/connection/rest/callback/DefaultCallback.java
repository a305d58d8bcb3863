/*
 * Logs either kind of failure and then funnels both into onError, which does nothing unless a
 * subclass overrides it, so subclasses may handle only success and a single error path.
 */
package com.lanvora.crm.atracker.connection.rest.callback;

import com.lanvora.crm.atracker.logger.Logger;

public abstract class DefaultCallback implements Callback {
    @Override
    public void onRequestError(int code, String message) {
        Logger.logTraceMessage("Request finished with error code : " + code + ", message : " + message);
        onError();
    }

    @Override
    public void onUnhandledError(Throwable t) {
        Logger.logTraceMessage(t, "Request finished with exception");
        onError();
    }

    public void onError() {
    }
}
