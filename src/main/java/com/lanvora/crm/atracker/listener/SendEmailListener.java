package com.lanvora.crm.atracker.listener;

public interface SendEmailListener {
    /**
     * GMailSender calls only onSuccessfullySent; its send failures are thrown to the caller
     * instead.
     */
    void onSuccessfullySent();

    void onSendEmailFailure();
}
