/*
 * Connects a CreateCrmFragment to its inflated layout: the constructor looks up each required view
 * by id, casts it and stores it in the fragment's fields, and sends clicks on the participant text
 * and the participant icon to onClickParticipant. unbind reverses this by clearing every field and
 * detaching both click listeners. The constructor must run before unbind, and unbind may run only
 * once per binding.
 */
package com.lanvora.crm.atracker.ui.fragment;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lanvora.crm.atracker.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class CreateCrmFragment_ViewBinding implements Unbinder {
  private CreateCrmFragment target;

  /**
   * Holds the participant text view so unbind can still remove its click listener after the
   * fragment's fields have been cleared.
   */
  private View view7f0901a1;

  /**
   * Holds the participant icon for the same reason, so its listener can be removed in unbind.
   */
  private View view7f0901a0;

  public CreateCrmFragment_ViewBinding(final CreateCrmFragment target, View source) {
    this.target = target;

    View view;
    target.mSubject = Utils.findRequiredViewAsType(source, R.id.subject, "field 'mSubject'", EditText.class);
    // The view is found as a plain View first, so one reference can be cast into the fragment
    // field and also kept for the click listener.
    view = Utils.findRequiredView(source, R.id.participant_text, "field 'mParticipant' and method 'onClickParticipant'");
    target.mParticipant = Utils.castView(view, R.id.participant_text, "field 'mParticipant'", TextView.class);
    view7f0901a1 = view;
    // A debouncing listener passes on one click and ignores rapid repeats that follow it.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickParticipant(p0);
      }
    });
    target.mDescription = Utils.findRequiredViewAsType(source, R.id.description, "field 'mDescription'", EditText.class);
    target.mCompleted = Utils.findRequiredViewAsType(source, R.id.is_make_completed, "field 'mCompleted'", CheckBox.class);
    target.mSaveCallRecord = Utils.findRequiredViewAsType(source, R.id.chb_save_record, "field 'mSaveCallRecord'", CheckBox.class);
    view = Utils.findRequiredView(source, R.id.participant_icon, "field 'mParticipantImage' and method 'onClickParticipant'");
    target.mParticipantImage = Utils.castView(view, R.id.participant_icon, "field 'mParticipantImage'", ImageButton.class);
    view7f0901a0 = view;
    // Both participant views call the same handler, which receives the clicked view as p0 to tell
    // them apart.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickParticipant(p0);
      }
    });
    target.mVoiceNoteButton = Utils.findRequiredViewAsType(source, R.id.voice_note, "field 'mVoiceNoteButton'", FloatingActionButton.class);
    target.mParentView = Utils.findRequiredViewAsType(source, R.id.parent_view, "field 'mParentView'", ViewGroup.class);
  }

  @Override
  public void unbind() {
    CreateCrmFragment target = this.target;
    // Because target is set to null next, a second unbind fails here instead of clearing fields
    // twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mSubject = null;
    target.mParticipant = null;
    target.mDescription = null;
    target.mCompleted = null;
    target.mSaveCallRecord = null;
    target.mParticipantImage = null;
    target.mVoiceNoteButton = null;
    target.mParentView = null;

    // Removing the listeners drops the anonymous classes that hold the fragment, so the views no
    // longer reference it.
    view7f0901a1.setOnClickListener(null);
    view7f0901a1 = null;
    view7f0901a0.setOnClickListener(null);
    view7f0901a0 = null;
  }
}
