/*
 * Reports an authentication failure by showing the caller's error message plus advice text chosen
 * from the saved connection mode and auth type. The advice string is formatted with bold tags and
 * converted from HTML before display. Besides OK, a second button opens SendEmailDialog with the
 * progress bar and dim overlay passed in here. An in-layout button closes this dialog and notifies
 * an optional listener so the caller can open the connection settings.
 */
package com.lanvora.crm.atracker.ui.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.lanvora.crm.atracker.R;
import com.lanvora.crm.atracker.connection.auth.AuthType;
import com.lanvora.crm.atracker.listener.OnOpenConnectionDialogListener;
import com.lanvora.crm.atracker.miscellaneous.Account;
import com.lanvora.crm.atracker.miscellaneous.Preferences;

import java.util.Locale;

public class LoginIssuesDialog extends BaseCustomDialog {

    @BindView(R.id.advices_text)
    TextView mAdvices;

    @BindView(R.id.error_text)
    TextView mErrorText;

    @BindView(R.id.open_connection_settings_dialog)
    Button mOpenConnectionSettings;

    private Activity mActivity;
    private ViewGroup mParent;
    /**
     * The progress bar and dim overlay, like the stored activity and parent, are not used here and
     * are held only to be handed to SendEmailDialog.
     */
    private ProgressBar mProgressBar;
    private View mDimLayout;
    /**
     * Optional, and null until attachConnectionDialogClickListener is called; without it the
     * settings button only dismisses.
     */
    private OnOpenConnectionDialogListener mOnOpenConnectionDialogListener;

    public LoginIssuesDialog(Activity activity , ViewGroup parent, ProgressBar progressBar, View dim, String message) {
        super(activity);
        mParent = parent;
        mActivity = activity;
        mProgressBar = progressBar;
        mDimLayout = dim;

        LayoutInflater inflater = LayoutInflater.from(activity);
        View view = inflater.inflate(R.layout.dialog_login_issues, parent, false);
        ButterKnife.bind(this, view);

        setTitle(R.string.connection_authentication_failed);
        setCustomView(view);

        // Follows the same mapping the connection settings dialog saves. On-premise ignores the
        // auth type. Online picks the Office 365 advice only for AuthType.Office365, so Passport
        // or any other value gets the Microsoft-account advice.
        String adviceMessage;
        if (Preferences.getUseCrmOnline()) {
            if (Preferences.getAuthType() == AuthType.Office365) {
                adviceMessage = getHelpingMessage(Account.OFFICE365);
            }
            else {
                adviceMessage = getHelpingMessage(Account.MICROSOFT);
            }
        } else {
            adviceMessage = getHelpingMessage(Account.ONPREMISE);
        }

        mErrorText.setText(message);
        mAdvices.setText(highlight(adviceMessage));

        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismiss();
            }
        });

        setLaterButton(R.string.login_issues_trouble_connecting, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SendEmailDialog sendEmailDialog = new SendEmailDialog(mActivity, mParent, mProgressBar, mDimLayout);
                sendEmailDialog.show();
            }
        });
        
    }

    /**
     * Dismisses before notifying, so this dialog is already closing when the listener reacts. With
     * no listener attached the button simply closes the dialog.
     */
    @OnClick(R.id.open_connection_settings_dialog)
    void openConnectionSettingsDialog() {
        dismiss();
        if (mOnOpenConnectionDialogListener != null) {
            mOnOpenConnectionDialogListener.onOpenConnectionDialogClick();
        }
    }

    public void attachConnectionDialogClickListener(OnOpenConnectionDialogListener listener) {
        mOnOpenConnectionDialogListener = listener;
    }


    /**
     * Maps each account kind to its advice string resource. Any other Account value yields an
     * empty string, which highlight turns into empty text.
     */
    private String getHelpingMessage(Account account)
    {
        switch (account) {
            case MICROSOFT:
                return mContext.getString(R.string.login_issues_crm_online_advice);

            case OFFICE365:
                return mContext.getString(R.string.login_issues_crm_online_office365_advice);

            case ONPREMISE:
                return mContext.getString(R.string.login_issues_on_premise_advice);

            default:
                return "";
        }
    }

    /**
     * Each advice string is used as a format pattern whose first two arguments are an opening and
     * a closing bold tag; a pattern with %1$s and %2$s around a word shows that word bold. Unused
     * arguments are ignored. Newlines become <br> because Html.fromHtml treats raw newlines as
     * plain whitespace.
     */
    private Spanned highlight(String html)
    {
        return Html.fromHtml(String.format(Locale.getDefault(), html, "<b>", "</b>")
                .replace("\n", "<br>"));
    }

}
