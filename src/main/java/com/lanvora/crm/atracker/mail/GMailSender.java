package com.lanvora.crm.atracker.mail;

import com.lanvora.crm.atracker.listener.SendEmailListener;
import com.lanvora.crm.atracker.logger.Logger;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Sends HTML mail, with the current log file attached, from the sender's account through its
 * SMTP server.
 */
public class GMailSender extends javax.mail.Authenticator {
    private final Session session;

    public GMailSender() {
        Properties props = new Properties();
        props.put("mail.transport.protocol", "smtp");
        props.put("mail.smtp.host", Constants.MAIL_HOST);
        props.put("mail.smtp.port", String.valueOf(Constants.MAIL_PORT));
        props.put("mail.smtp.auth", "true");
        // Uses implicit SSL from the first byte, so MAIL_PORT must be an SSL port, not a STARTTLS
        // one.
        props.put("mail.smtp.ssl.enable", "true");
        // Connect and read timeouts are 30000 ms, that is 30 s each, so a dead server blocks
        // sendMail for about that long per step.
        props.put("mail.smtp.connectiontimeout", "30000");
        props.put("mail.smtp.timeout", "30000");
        // Passing this makes the session ask getPasswordAuthentication for credentials, since
        // mail.smtp.auth is true.
        session = Session.getInstance(props, this);
    }

    @Override
    protected PasswordAuthentication getPasswordAuthentication() {
        return new PasswordAuthentication(Constants.MAIL_FROM_USERNAME, Constants.MAIL_FROM_PASSWORD);
    }

    /**
     * Blocks until the message is sent; tells the listener on success and throws on failure.
     */
    public void sendMail(String subject, String htmlBody, SendEmailListener listener) throws Exception {
        MimeMessage message = new MimeMessage(session);
        message.setFrom(new InternetAddress(Constants.MAIL_FROM_USERNAME));
        // parse accepts a comma-separated list, so MAIL_TO may hold several recipients.
        message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(Constants.MAIL_TO));
        message.setSubject(subject, "UTF-8");
        message.setSentDate(new Date());

        MimeMultipart content = new MimeMultipart();
        MimeBodyPart body = new MimeBodyPart();
        body.setContent(htmlBody, "text/html; charset=UTF-8");
        content.addBodyPart(body);
        // A missing or unattachable log leaves the mail with just the HTML body.
        addLogFile(content);
        message.setContent(content);

        // Blocks on the network, so this must not run on the main thread. Any failure propagates
        // to the caller before the listener is called.
        Transport.send(message);
        Logger.logMessage("GMailSender.sendMail(): mail sent.");
        listener.onSuccessfullySent();
    }

    private void addLogFile(MimeMultipart content) throws MessagingException {
        File logFile = Logger.getCurrentLogFile();
        if (logFile == null || !logFile.isFile()) {
            return;
        }
        MimeBodyPart attachment = new MimeBodyPart();
        try {
            attachment.attachFile(logFile);
        } catch (IOException e) {
            Logger.logApplicationException(e, "GMailSender.addLogFile(): cannot attach the log.");
            return;
        }
        content.addBodyPart(attachment);
    }
}
