/*
 * Looks up the note field, the record button and the address field by id in the inflated dialog
 * view and assigns them to SendEmailDialog's fields. The lookup fails with the field name if a
 * view is missing or has the wrong type. unbind nulls the fields and throws if it is called twice.
 */
package com.lanvora.crm.atracker.ui.dialog;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.lanvora.crm.atracker.R;

public class SendEmailDialog_ViewBinding implements Unbinder {
  private SendEmailDialog target;

  public SendEmailDialog_ViewBinding(SendEmailDialog target, View source) {
    this.target = target;

    target.mMailDescription = Utils.findRequiredViewAsType(source, R.id.mail_description, "field 'mMailDescription'", EditText.class);
    target.mRecordBtn = Utils.findRequiredViewAsType(source, R.id.record_btn, "field 'mRecordBtn'", ImageButton.class);
    target.mUserEmail = Utils.findRequiredViewAsType(source, R.id.user_email, "field 'mUserEmail'", EditText.class);
  }

  @Override
  public void unbind() {
    SendEmailDialog target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mMailDescription = null;
    target.mRecordBtn = null;
    target.mUserEmail = null;
  }
}
