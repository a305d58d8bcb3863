/*
 * Edits one text signature kept in Preferences. The constructor inflates and binds the layout,
 * then fills the field with the stored value. OK saves the current text, including an empty one,
 * and closes the dialog. Cancel closes it without saving.
 */
package com.lanvora.crm.atracker.ui.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.lanvora.crm.atracker.R;
import com.lanvora.crm.atracker.miscellaneous.Preferences;

public class SignatureDialog extends BaseCustomDialog {

    @BindView(R.id.signature) EditText mSignature;

    public SignatureDialog(Activity activity) {
        super(activity);
        setTitle(R.string.settings_dialog_signature_title);
        setCancellable(true);

        final View dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_signature, null);
        setCustomView(dialogView);
        // Binding must precede the setText call at the end of the constructor, which writes into
        // mSignature.
        ButterKnife.bind(this, dialogView);

        setPositiveButton(R.string.ok_btn, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The text is saved exactly as entered, with no trimming or validation.
                Preferences.setSignature(mSignature.getText().toString());
                cancel();
            }
        });
        setNegativeButton(R.string.cancel_btn, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                cancel();
            }
        });

        mSignature.setText(Preferences.getSignature());
    }
}
