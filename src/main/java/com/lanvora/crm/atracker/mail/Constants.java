package com.lanvora.crm.atracker.mail;

public class Constants {
    // Sender's email ID and password needs to be mentioned
    static final String MAIL_FROM_USERNAME = "sender@mail.example";
    static final String MAIL_FROM_PASSWORD = "YOUR_MAIL_PASSWORD";

    /**
     * Address that outgoing mail is sent to; sender credentials sit beside it.
     */
    static final String MAIL_TO = "support@mail.example";

    /** SMTP server of the sender's account, spoken to over SSL. */
    static final String MAIL_HOST = "smtp.gmail.com";
    static final int MAIL_PORT = 465;
}
