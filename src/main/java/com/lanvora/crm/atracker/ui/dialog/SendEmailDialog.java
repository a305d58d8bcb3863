/*
 * Collects a contact address and a free-text note, typed or dictated through VoiceRecognition, and
 * emails a report that adds device and settings details to them. On Send, an empty or malformed
 * address shows a toast and reopens a fresh copy of the dialog holding the entered text. A valid
 * address shows the progress bar, dims the background and runs GMailSender on a background thread.
 * The sender reports through the SendEmailListener callbacks. Both callbacks post back to the main
 * thread to restore the UI. On failure, the user is offered an email client that receives the same
 * body plus the current log, attached as a file or appended as text.
 */
package com.lanvora.crm.atracker.ui.dialog;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import androidx.core.content.FileProvider;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.lanvora.crm.atracker.R;
import com.lanvora.crm.atracker.TrackerApplication;
import com.lanvora.crm.atracker.connection.auth.AuthType;
import com.lanvora.crm.atracker.listener.SendEmailListener;
import com.lanvora.crm.atracker.logger.Logger;
import com.lanvora.crm.atracker.mail.GMailSender;
import com.lanvora.crm.atracker.miscellaneous.InternetUtils;
import com.lanvora.crm.atracker.miscellaneous.Preferences;
import com.lanvora.crm.atracker.ui.VoiceRecognition;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SendEmailDialog extends BaseCustomDialog implements SendEmailListener {
    private static final Pattern VALID_EMAIL_ADDRESS_REGEX = Pattern.compile(
            "^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,6}$", Pattern.CASE_INSENSITIVE
    );

    @BindView(R.id.mail_description) EditText mMailDescription;
    @BindView(R.id.record_btn) ImageButton mRecordBtn;
    @BindView(R.id.user_email) EditText mUserEmail;

    private Activity mActivity;
    /**
     * The progress bar and dimming view belong to the caller and may be null; every use checks
     * them first.
     */
    private ProgressBar mProgressBar;
    private View mDimmedBackground;

    public SendEmailDialog(Activity activity, final ViewGroup viewGroup, ProgressBar progressBar, View dimmedBackground) {
        super(activity);

        mActivity = activity;
        mProgressBar = progressBar;
        mDimmedBackground = dimmedBackground;

        // Passing viewGroup with attach=false gives the inflated root proper layout parameters
        // without adding it to that parent.
        View dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_send_email, viewGroup, false);
        setCustomView(dialogView);
        ButterKnife.bind(this, dialogView);

        // The recorder writes dictated text into mMailDescription, so that field must already be
        // bound here.
        final VoiceRecognition voiceRecognition = new VoiceRecognition(mMailDescription, null, mRecordBtn);
        voiceRecognition.setupVoiceRecognition(activity);

        setMessage(R.string.send_email_message);
        setPositiveButton(R.string.send_btn, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Voice input is stopped and released first so it cannot keep writing into the
                // text fields while they are read.
                voiceRecognition.destroy();
                EmailValidation emailValidation = emailIsValid();
                if (emailValidation != EmailValidation.EMAIL_VALID) {
                    TrackerApplication.showToast(mActivity.getString(emailValidation == EmailValidation.EMAIL_EMPTY
                            ? R.string.send_email_no_email_specified
                            : R.string.send_email_not_valid_email));
                    // Reopen the dialog with the entered data so the user can correct it
                    SendEmailDialog reopenedDialog = new SendEmailDialog(mActivity, viewGroup, mProgressBar, mDimmedBackground);
                    reopenedDialog.setData(mUserEmail.getText().toString(), mMailDescription.getText().toString());
                    reopenedDialog.show();
                } else {
                    if (mProgressBar != null) {
                        mProgressBar.setVisibility(View.VISIBLE);
                    }
                    if (mDimmedBackground != null) {
                        mDimmedBackground.setAlpha(0.3f);
                    }
                    // Sending runs off the main thread; the result arrives through
                    // onSuccessfullySent or onSendEmailFailure.
                    new Thread(new MailSendTask()).start();
                }
            }
        });
        setCancellable(false);
        setNegativeButton(R.string.cancel_btn, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                voiceRecognition.destroy();
                dismiss();
            }
        });

        // Pre-fills the address field and places the cursor at its end so the user can edit it
        // right away.
        mUserEmail.setText(getEmail());
        mUserEmail.setSelection(mUserEmail.getText().length());
    }

    /**
     * Returns the first account of type "com.google" whose name matches Patterns.EMAIL_ADDRESS, or
     * an empty string when there is none, which leaves the field blank.
     */
    private String getEmail() {
        final Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        final Account[] accounts = AccountManager.get(mContext).getAccountsByType("com.google");
        for (Account account : accounts) {
            if (emailPattern.matcher(account.name).matches()) {
                return account.name;
            }
        }
        return "";
    }

    private enum EmailValidation {
        EMAIL_VALID,
        EMAIL_EMPTY,
        EMAIL_NOT_VALID
    }

    private EmailValidation emailIsValid() {
        // Emptiness is checked before the regex so the user gets the specific "no email" message;
        // a value of only spaces is not empty and ends as EMAIL_NOT_VALID.
        if (mUserEmail.getText().toString().length() == 0) {
            return EmailValidation.EMAIL_EMPTY;
        }

        final Matcher matcher = VALID_EMAIL_ADDRESS_REGEX.matcher(mUserEmail.getText().toString());

        // Because the pattern is anchored with ^ and $, find succeeds only when the whole text
        // matches.
        return matcher.find() ? EmailValidation.EMAIL_VALID : EmailValidation.EMAIL_NOT_VALID;
    }

    public void setData(String userEmail, String mailBody) {
        mUserEmail.setText(userEmail);
        mMailDescription.setText(mailBody);
    }

    @Override
    public void onSuccessfullySent() {
        // The sender calls this from a worker thread, so the view changes and the toast are posted
        // to the main looper.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mProgressBar != null) {
                    mProgressBar.setVisibility(View.GONE);
                }
                if (mDimmedBackground != null) {
                    mDimmedBackground.setAlpha(0.0f);
                }

                TrackerApplication.showToast(mActivity.getString(R.string.send_email_sent));
            }
        });
    }

    @Override
    public void onSendEmailFailure() { // Offer to send through an email client
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mProgressBar != null) {
                    mProgressBar.setVisibility(View.GONE);
                }
                if (mDimmedBackground != null) {
                    mDimmedBackground.setAlpha(0.0f);
                }

                // The failure prompt is a separate dialog, built and shown on the main thread.
                final BaseCustomDialog dialog = new BaseCustomDialog(mActivity);
                dialog.setMessage(R.string.send_email_not_sent);
                dialog.setPositiveButton(R.string.open_btn, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent mailClient = new Intent(Intent.ACTION_SEND);
                        mailClient.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mailbox.example",});
                        mailClient.putExtra(Intent.EXTRA_SUBJECT, mActivity.getString(R.string.send_email_email_subject));
                        mailClient.putExtra(Intent.EXTRA_TEXT, constructBody());
                        // Grants the chosen mail app read access to the log URI attached below.
                        mailClient.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                        final File currentLogFile = Logger.getCurrentLogFile();
                        if (currentLogFile != null) {
                            // From Android N onward a content URI is used, with authority package
                            // name + ".record_provider"; older versions get a plain file URI.
                            mailClient.putExtra(Intent.EXTRA_STREAM, Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                                    ? FileProvider.getUriForFile(mActivity,
                                    TrackerApplication.getAppContext().getPackageName() + ".record_provider", currentLogFile)
                                    : Uri.fromFile(currentLogFile));
                        } else {
                            // Without a log file to attach, the log content follows the body set
                            // above.
                            mailClient.putExtra(Intent.EXTRA_TEXT, constructBody() + Logger.getContent());
                        }

                        // The body uses <br>, <b> and <i> tags, so it is sent as HTML.
                        mailClient.setType("text/html");
                        mActivity.startActivity(Intent.createChooser(mailClient, "Send mail..."));
                    }
                });
                dialog.setNegativeButton(R.string.cancel_btn, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismiss();
                    }
                });
                dialog.show();
            }
        });
    }

    /**
     * Any exception from creating the sender or sending is logged and turned into
     * onSendEmailFailure; success is reported by the sender itself through the listener passed as
     * SendEmailDialog.this.
     */
    private class MailSendTask implements Runnable {
        @Override
        public void run() {
            try {
                GMailSender sender = new GMailSender();
                sender.sendMail(mActivity.getString(R.string.send_email_email_subject), constructBody(), SendEmailDialog.this);
            } catch (Exception e) {
                // String.valueOf keeps a null exception message from reaching Log.e as null.
                Log.e("SendMail", String.valueOf(e.getMessage()));
                onSendEmailFailure();
            }
        }
    }

    /**
     * Builds the HTML body in three parts: a "From:" line, a block of device and settings values
     * separated by <br>, and the user note, or a fixed placeholder when the note field is empty.
     */
    private String constructBody() {
        final String deviceInfo = "<br>" + "<i>Device:</i> " + Build.MANUFACTURER
                + ", <i>Model:</i> " + Build.MODEL + ", <i>Android:</i> "
                + Build.VERSION.RELEASE + " (SDK version " + Build.VERSION.SDK_INT
                + "); <br>" + "<b>Url:</b> " + Preferences.getUrl()
                + "<br>" + "<b>CRM Online checked:</b> " + Preferences.getUseCrmOnline()
                + "<br>" + "<b>Office 365 checked:</b> " + (Preferences.getAuthType() == AuthType.Office365)
                + "<br>" + "<b>Username:</b> " + Preferences.getCryptedUserName()
                + "<br>" + "<b>Network:</b> " + InternetUtils.getNetworkStatus()
                + "\n";

        final String userNote = mMailDescription.getText().length() > 0
                ? ("<br>" + "<b>User note:</b> " + mMailDescription.getText())
                : ("<br>" + "User has not added any comments.");

        final String from = "<b>From:</b> " + mUserEmail.getText().toString() + "<br>";
        return from + deviceInfo + userNote;
    }
}
