/*
 * Collects dialog settings through chained setters and only turns them into an AppCompat
 * AlertDialog when show() runs. show() calls create(), which builds a fresh AlertDialog from the
 * stored fields each time, then widens the window to full screen width and lets the title wrap. A
 * setter called after show() therefore affects only the next show(). cancel() and dismiss() act on
 * the dialog built by the last show(), so show() must have run before either of them.
 */
package com.lanvora.crm.atracker.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Spanned;
import android.text.SpannedString;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.lanvora.crm.atracker.R;

public class BaseCustomDialog {

    /**
     * Package-visible so that subclasses in this package can resolve strings with it, as the rule
     * dialogs do for their toast text.
     */
    Context mContext;
    /**
     * Null until the first show(), and replaced by a new dialog on each later show().
     */
    private AlertDialog mDialog;
    private String mTitle;
    private Spanned mMessage;
    private DialogInterface.OnCancelListener mOnCancelListener;
    private DialogInterface.OnDismissListener mOnDismissListener;
    private DialogInterface.OnClickListener mNegativeButtonListener;
    private DialogInterface.OnClickListener mPositiveButtonListener;
    private DialogInterface.OnClickListener mLaterButtonListener;
    /**
     * A value of 0, the default, means no button of that kind; create() adds a button only for an
     * id above 0.
     */
    private int mNegativeButtonTextId;
    private int mPositiveButtonTextId;
    private int mLaterButtonTextId;
    private boolean mCancellable = true;
    private boolean mCanceledOnTouchOutside = true;
    private View mCustomView;
    private DialogInterface.OnKeyListener mOnKeyListener;
    private boolean mIsShowing;

    public BaseCustomDialog(Context context) {
        mContext = context;
    }

    public void show() {
        // Rebuilding here means every show() reflects the current field values rather than the
        // ones from an earlier showing.
        create();
        mIsShowing = true;
        mDialog.show();

        // The window layout and title lookup come after mDialog.show(), since the AlertDialog
        // installs its content views while it is being shown.
        Window window = mDialog.getWindow();
        if (window != null) {
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            TextView alertTitle = window.findViewById(R.id.alertTitle);
            if (alertTitle != null) {
                // Turning off single-line mode lets a long title wrap over several lines instead
                // of being cut off.
                alertTitle.setSingleLine(false);
            }
        }
    }

    public void cancel() {
        mIsShowing = false;
        mDialog.cancel();
    }

    public void dismiss() {
        mIsShowing = false;
        mDialog.dismiss();
    }

    public void setOnCancelListener(DialogInterface.OnCancelListener onCancelListener) {
        mOnCancelListener = onCancelListener;
    }

    public boolean isShowing() {
        return mIsShowing;
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
        mOnDismissListener = onDismissListener;
    }

    public BaseCustomDialog setCancellable(boolean cancellable) {
        mCancellable = cancellable;
        return this;
    }

    public BaseCustomDialog setTitle(String title) {
        mTitle = title;
        return this;
    }

    public BaseCustomDialog setTitle(int titleId) {
        mTitle = mContext.getString(titleId);
        return this;
    }

    public BaseCustomDialog setMessage(int id) {
        mMessage = new SpannedString(mContext.getString(id));
        // Passes the wrapped string on to setMessage(Spanned), which stores it again and returns
        // this, so the result matches setMessage(String) on the resolved text.
        return setMessage(mMessage);
    }

    public BaseCustomDialog setMessage(String message) {
        mMessage = new SpannedString(message);
        return this;
    }

    public BaseCustomDialog setMessage(Spanned spanned) {
        mMessage = spanned;
        return this;
    }

    /**
     * Package-private so that only classes in this package, such as the rule dialogs, can supply a
     * custom layout.
     */
    BaseCustomDialog setCustomView(View customView) {
        mCustomView = customView;
        return this;
    }

    public BaseCustomDialog setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
        mNegativeButtonTextId = textId;
        mNegativeButtonListener = listener;
        return this;
    }

    /**
     * create() places this button in the AlertDialog's neutral slot.
     */
    BaseCustomDialog setLaterButton(int textId, DialogInterface.OnClickListener listener) {
        mLaterButtonTextId = textId;
        mLaterButtonListener = listener;
        return this;
    }

    public BaseCustomDialog setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
        mPositiveButtonTextId = textId;
        mPositiveButtonListener = listener;
        return this;
    }

    public BaseCustomDialog setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
        mCanceledOnTouchOutside = canceledOnTouchOutside;
        return this;
    }

    void setOnKeyListener(DialogInterface.OnKeyListener onKeyListener) {
        mOnKeyListener = onKeyListener;
    }

    private void create() {
        AlertDialog.Builder builder;

        builder = new AlertDialog.Builder(mContext, R.style.AlertDialogStyle);

        if (mCustomView != null) {
            // After an earlier show() the view still sits in that dialog, so it is detached first.
            if (mCustomView.getParent() != null) {
                ((ViewGroup) mCustomView.getParent()).removeView(mCustomView);
            }
            builder.setView(mCustomView);
        }

        // Applied before creation; setCanceledOnTouchOutside is set on the built dialog further
        // down.
        builder.setCancelable(mCancellable);

        if (mTitle != null) {
            builder.setTitle(mTitle);
        }

        if (mMessage != null) {
            builder.setMessage(mMessage);
        }

        // For example, setNegativeButton(R.string.cancel_btn, listener) stores a positive resource
        // id, so the button appears; if it is never called, the id stays 0 and no negative button
        // is added.
        if (mNegativeButtonTextId > 0) {
            builder.setNegativeButton(mNegativeButtonTextId, mNegativeButtonListener);
        }

        if (mPositiveButtonTextId > 0) {
            builder.setPositiveButton(mPositiveButtonTextId, mPositiveButtonListener);
        }

        if (mLaterButtonTextId > 0) {
            builder.setNeutralButton(mLaterButtonTextId, mLaterButtonListener);
        }

        mDialog = builder.create();
        // Listeners are attached to each newly built dialog, and a field that is still null is
        // passed as is.
        mDialog.setOnCancelListener(mOnCancelListener);
        mDialog.setOnDismissListener(mOnDismissListener);
        // On the platform Dialog, passing true here also turns cancelling back on, so a dialog
        // that must not be cancellable needs both flags set to false.
        mDialog.setCanceledOnTouchOutside(mCanceledOnTouchOutside);
        mDialog.setOnKeyListener(mOnKeyListener);
    }

}
