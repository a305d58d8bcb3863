/*
 * Collects a subject, description, completion flag and optional related CRM record for a phone
 * call or message, then saves it to the CRM or queues it locally. The setters fill the call info,
 * contact lookup key, recording item and activity type before onCreateView, which uses them to
 * prefill the form and restore a stored participant. Saving routes to a local PENDING entry when
 * there is no network, to a REST callback under OAuth2, or to a background task that checks
 * credentials, creates the activity and optionally marks it completed. Every online path ends in
 * onCrmActivityCreated or onCrmActivityError, which read fields snapshotted from the form.
 */
package com.lanvora.crm.atracker.ui.fragment;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.lanvora.crm.atracker.R;
import com.lanvora.crm.atracker.TrackerApplication;
import com.lanvora.crm.atracker.connection.ConnectionThread;
import com.lanvora.crm.atracker.connection.CrmUtils;
import com.lanvora.crm.atracker.connection.auth.AuthType;
import com.lanvora.crm.atracker.connection.rest.RestApiClient;
import com.lanvora.crm.atracker.connection.rest.callback.CreateCallback;
import com.lanvora.crm.atracker.data.ActivityPhoneCallInfo;
import com.lanvora.crm.atracker.data.BaseActivity;
import com.lanvora.crm.atracker.data.CrmEntityInfo;
import com.lanvora.crm.atracker.data.PhoneActivity;
import com.lanvora.crm.atracker.data.PhoneActivityInfo;
import com.lanvora.crm.atracker.db.manager.SyncDatabaseManager;
import com.lanvora.crm.atracker.licensing.License;
import com.lanvora.crm.atracker.licensing.LicenseManager;
import com.lanvora.crm.atracker.listener.OnEditTextFocusChangeListener;
import com.lanvora.crm.atracker.listener.OnObjectFoundListener;
import com.lanvora.crm.atracker.logger.Logger;
import com.lanvora.crm.atracker.miscellaneous.ContactsUtils;
import com.lanvora.crm.atracker.miscellaneous.DeviceLogUtils;
import com.lanvora.crm.atracker.miscellaneous.FileUtils;
import com.lanvora.crm.atracker.miscellaneous.InternetUtils;
import com.lanvora.crm.atracker.miscellaneous.PermissionManager;
import com.lanvora.crm.atracker.miscellaneous.Preferences;
import com.lanvora.crm.atracker.ui.VoiceRecognition;
import com.lanvora.crm.atracker.ui.adapter.CallRecordingHistoryAdapter;
import com.lanvora.crm.atracker.ui.dialog.BaseCustomDialog;
import com.lanvora.crm.atracker.ui.dialog.TrialExpiredDialog;
import com.lanvora.crm.atracker.ui.flurry.Constants;
import com.lanvora.crm.atracker.ui.flurry.FlurryHelper;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

/**
 * This fragment is used to create activity in CRM.
 * Fill "Create New CRM activity" fragment with entered data.
 */
public class CreateCrmFragment extends BaseFragment implements OnObjectFoundListener {

    /**
     * View fields are bound by ButterKnife.bind in onCreateView and are unusable before that call.
     */
    @BindView(R.id.subject)
    EditText mSubject;
    @BindView(R.id.description)
    EditText mDescription;
    @BindView(R.id.is_make_completed)
    CheckBox mCompleted;
    @BindView(R.id.participant_text)
    TextView mParticipant;
    @BindView(R.id.participant_icon)
    ImageButton mParticipantImage;
    @BindView(R.id.parent_view)
    ViewGroup mParentView;
    /**
     * Visible only when a recording item was passed in; its checked state decides in onDestroy
     * whether the recording is kept or deleted.
     */
    @BindView(R.id.chb_save_record)
    CheckBox mSaveCallRecord;
    @BindView(R.id.voice_note)
    FloatingActionButton mVoiceNoteButton;

    /**
     * Recreated on each onCreateView, writing dictated text into mDescription; most user actions
     * call forceStop on it first so dictation cannot keep editing the form.
     */
    private VoiceRecognition mVoiceRecognition;
    private BaseCustomDialog mAlertDialog;
    /**
     * Null when the fragment is opened without a call or message, which leaves the subject empty
     * and stores 0 as the phone activity id.
     */
    private PhoneActivityInfo mPhoneActivityInfo = null;
    /**
     * Defaults to CALL; MESSAGE changes the subject prefix and makes the description start with
     * the message body.
     */
    private PhoneActivity.Type mActivityType = PhoneActivity.Type.CALL;
    /**
     * Contact lookup key; when present it names the contact in the subject and keys the stored
     * participant for the current user.
     */
    private String mLookupKey = null;
    private ProgressDialog mProgressDialog;
    /**
     * Participant chosen for the activity; null means none, and its id and type become the
     * recipient of the created activity.
     */
    private CrmEntityInfo mRelatedObject = null;
    /**
     * Set by text edits, checkbox changes and participant selection; when true, leaving asks the
     * user to confirm discarding.
     */
    private boolean mIsChanged;
    private DeviceLogUtils mDeviceLogUtils;
    /**
     * Created anew in each onCreateView before loadRelatedObject needs it.
     */
    SyncDatabaseManager syncDatabaseManager;
    /**
     * Call recording handed in by setActivityInfo; null hides the save-recording checkbox.
     */
    private CallRecordingHistoryAdapter.CallRecordHistoryItem mRecordItem;

    /**
     * Copies of the form taken in createCrmActivity so the background task and REST call read
     * plain strings instead of touching views off the UI thread.
     */
    protected String subjectString, descriptionString;
    protected boolean completedChecked;

    /**
     * Listener for EditText changes for indicating changes in the fragment.
     */
    final private TextWatcher textWatcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        // Fires for programmatic setText too, which is why the listeners are attached only after
        // the fields are prefilled.
        public void onTextChanged(CharSequence s, int start, int before,int count) {
            mIsChanged = true;
        }

        public void afterTextChanged(Editable s) {}
    };

    /**
     * Listener for posting activity.
     */
    final private CreateCallback mCreateCallback = new CreateCallback() {
        // Used only by the OAuth2 path in createCrmActivityWithOauth; both outcomes go through the
        // same handlers as the background task.
        @Override
        public void onSuccess() {
            onCrmActivityCreated();
        }

        @Override
        public void onError() {
            onCrmActivityError(getString(R.string.create_activity_fail));
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_create_crm, container, false);
        // Must exist before loadRelatedObject, which reads the stored participant through it.
        syncDatabaseManager = new SyncDatabaseManager();
        // Binding has to precede every access to the annotated view fields below.
        ButterKnife.bind(this, rootView);
        // The subject is prefilled before its TextWatcher is attached at the next steps, so
        // generated text does not count as a user change.
        updateSubjectField();
        loadRelatedObject();
        // Needed by createDescription, which reads the message body through it for MESSAGE
        // activities.
        mDeviceLogUtils = new DeviceLogUtils();
        mIsChanged = false;
        mSubject.addTextChangedListener(textWatcher);
        createDescription();
        // Attached after createDescription so the prefilled body and signature do not set
        // mIsChanged.
        mDescription.addTextChangedListener(textWatcher);
        mCompleted.setOnCheckedChangeListener((button, checked) -> {
            // Moving focus to the parent view takes it off the text fields when the checkbox is
            // toggled.
            mParentView.requestFocus();
            mIsChanged = true;
        });
        // Runs on every view creation; an invalid license shows a dialog over the form rather than
        // blocking its creation.
        checkLicense();

        setHasOptionsMenu(true);

        mSubject.setOnFocusChangeListener(new OnEditTextFocusChangeListener(getContext()));
        mSubject.requestFocus();

        mVoiceRecognition = new VoiceRecognition(mDescription, mVoiceNoteButton, null);
        mVoiceRecognition.setupVoiceRecognition(getActivity());
        // Reads mRecordItem, so setActivityInfo has to be called before the view is created.
        mSaveCallRecord.setVisibility(mRecordItem == null ? View.GONE : View.VISIBLE);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Also runs when returning from FindRelatedObjectFragment, whose onObjectFound has set
        // mRelatedObject; the chosen participant is displayed and stored here.
        if (mRelatedObject != null) {
            Drawable drawable = DrawableCompat.wrap(getIconForRelatedObject());
            DrawableCompat.setTint(drawable, ContextCompat.getColor(getContext(), R.color.accent));
            // Shifts the icon 6 pixels left while keeping its size, e.g. a 24-pixel-wide icon gets
            // left -6 and right 18.
            drawable.setBounds(new Rect(-6, 0, drawable.getIntrinsicWidth() - 6,
                    drawable.getIntrinsicHeight()));
            mParticipant.setCompoundDrawables(drawable, null, null, null);
            mParticipant.setText(mRelatedObject.getName());
            // Saving the participant under the lookup key lets loadRelatedObject restore it the
            // next time this contact is logged.
            if (mLookupKey != null) {
                syncDatabaseManager.updateParticipant(Preferences.getCurrentUserId(), mLookupKey,
                        mRelatedObject);
            }
            // The delete icon tells onClickParticipant that a tap on the button clears the
            // participant rather than searching.
            mParticipantImage.setImageResource(R.drawable.icon_delete);
            mIsChanged = true;
        }
    }

    @Override
    public void onDestroyView() {
        // Each onCreateView sets up a new recognizer, so each view's one is released with it.
        mVoiceRecognition.destroy();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Dictation is stopped before the form is torn down so it cannot write into a dying view.
        mVoiceRecognition.forceStop();
        if (mRecordItem != null) {
            // With a recording present, a checked box adds it to the call record history, and an
            // unchecked box deletes its file, so the file never outlives the screen unsaved.
            if (mSaveCallRecord.isChecked()) {
                syncDatabaseManager.addCallRecordItem(mRecordItem);
                TrackerApplication.showToast(R.string.call_recording_saved);
            }
            else {
                FileUtils.deleteFile(mRecordItem.fileName);
            }
        }
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Show only save button in action bar
        inflater.inflate(R.menu.save_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Stops dictation before any menu action, including the save that reads the description.
        mVoiceRecognition.forceStop();

        int id = item.getItemId();

        // Home button on action bar
        if (id == android.R.id.home) onBackPressed();

        // Save runs after the home check, so both are tested independently before the event is
        // passed to the superclass.
        if (id == R.id.save) createNewActivity();

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onBackPressed() {
        mVoiceRecognition.forceStop();
        // Unsaved changes raise a confirm dialog whose discard button finishes the fragment and
        // whose cancel button only closes the dialog; with no changes it finishes at once.
        if (mIsChanged) {
            mAlertDialog = new BaseCustomDialog(getActivity());
            mAlertDialog.setTitle(R.string.create_activity_discard);
            mAlertDialog.setMessage(getString(R.string.create_activity_confirm_cancel_create));
            mAlertDialog.setPositiveButton(R.string.discard_btn, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    finish();
                }
            });
            mAlertDialog.setNegativeButton(R.string.cancel_btn, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            mAlertDialog.show();
        } else {
            finish();
        }
        // Returning true reports the back press as handled in either branch, including while the
        // dialog is still open.
        return true;
    }

    @Override
    public void onObjectFound(String name, String type, String id) {
        // Only records the selection; the label, icon and stored participant are applied in
        // onResume when this fragment returns to the foreground.
        mRelatedObject = new CrmEntityInfo(id, type, name);
    }

    @OnClick({ R.id.participant_icon, R.id.participant_text })
    public void onClickParticipant(View view) {
        mVoiceRecognition.forceStop();
        // With a participant set, only the delete button clears it and a tap on the text does
        // nothing; with none set, either view opens the search.
        if (mRelatedObject != null) {
            if (view instanceof ImageButton) {
                mRelatedObject = null;
                // Clearing the stored participant for the contact keeps loadRelatedObject from
                // restoring it next time.
                if (mLookupKey != null) {
                    syncDatabaseManager.updateParticipant(Preferences.getCurrentUserId(), mLookupKey,
                            null);
                }
                mParticipantImage.setImageResource(R.drawable.icon_search_account);
                mParticipant.setText("");
                mParticipant.setCompoundDrawables(null, null, null, null);
            }
        } else {
            // This fragment is registered as the listener so the search result lands in
            // onObjectFound.
            openFragment(new FindRelatedObjectFragment()
                    .setCallInfo(mPhoneActivityInfo)
                    .setOnObjectFoundListener(this), false);
        }
    }


    /**
     * Reads the current license and, if invalid, shows a dialog that leads to the purchase screen
     * unless the dialog reports the issue resolved when dismissed.
     */
    private void checkLicense() {
        final License license = LicenseManager.getInstance(getActivity()).getCurrentLicense();
        if (!license.isValid()) {
            final TrialExpiredDialog dlgTrialExpired = new TrialExpiredDialog(getActivity(), mParentView, license);
            dlgTrialExpired.setPositiveButton(R.string.ok_btn, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dlgTrialExpired.dismiss();
                }
            });
            // Cancel, OK and any other dismissal all end here, so this is the one place that
            // decides whether to open PurchaseFragment.
            dlgTrialExpired.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    // Unregisters the dialog from new-license notifications once it closes.
                    LicenseManager.removeOnNewLicenseListener(dlgTrialExpired);
                    if (!dlgTrialExpired.isIssueResolved()) {
                        openFragment(new PurchaseFragment(), true);
                    }
                }
            });
            dlgTrialExpired.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    dlgTrialExpired.dismiss();
                }
            });
            if (license.isValid()) {
                dlgTrialExpired.setNegativeButton(R.string.no_btn, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dlgTrialExpired.dismiss();
                    }
                });
            }
            dlgTrialExpired.show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Reacts only to the audio request and only when the first permission was granted, then
        // resumes dictation.
        if (requestCode == PermissionManager.AUDIO_PERMISSIONS_REQUEST && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            mVoiceRecognition.toggleListening(true, false);
        }
    }

    /**
     * Post activity to CRM.
     */
    private void createNewActivity() {
        // A non-empty subject is required; without a network the activity is stored locally as
        // PENDING instead of being posted.
        if (mSubject.getText().toString().length() > 0) {
            if (!InternetUtils.hasAvailableNetwork(getContext())) {
                createOfflineActivity();
            } else {
                createCrmActivity();
            }
        } else {
            // Inform the user about entering the Subject
            showErrorDialog(getString(R.string.create_activity_no_subject_error));
        }
    }

    /**
     * This method is used to define activity info before opening fragment.
     * @param info - activity info
     * @param lookupKey - contacts lookup key
     * @param record - call recording item, or null if there is none
     */
    public CreateCrmFragment setActivityInfo(PhoneActivityInfo info, String lookupKey,
                                             CallRecordingHistoryAdapter.CallRecordHistoryItem record) {

        // Must be called before the fragment's view is created, since onCreateView reads all three
        // values; returns this for chaining.
        mLookupKey = lookupKey;
        mPhoneActivityInfo = info;
        mRecordItem = record;
        return this;
    }

    /**
     * This method is used to define activity info before opening fragment.
     * @param type - activity type
     */
    public CreateCrmFragment setActivityType(PhoneActivity.Type type) {
        // Like setActivityInfo, it affects the form only when set before onCreateView; returns
        // this for chaining.
        mActivityType = type;
        return this;
    }

    /**
     * Method updates the subject field with the string from either
     * the contact name or the phone number.
     */
    private void updateSubjectField() {
        // Builds the subject from type, direction and party, e.g. an incoming call with no lookup
        // key gives "Call from " followed by the number, and an outgoing message to a contact
        // gives "Message to " plus the contact name.
        if (mPhoneActivityInfo != null) {
            String subjectBase;
            if(mActivityType == PhoneActivity.Type.MESSAGE) {
                subjectBase = "Message ";
            } else {
                subjectBase = "Call ";
            }

            if (mPhoneActivityInfo.getType() == PhoneActivityInfo.DirectionType.OUTGOING) {
                subjectBase += "to ";
            } else {
                subjectBase += "from ";
            }

            if (mLookupKey != null) {
                // Set subject's header for the contact name
                subjectBase += ContactsUtils.getNameForContact(mLookupKey);
            } else if (mPhoneActivityInfo != null) {
                // Otherwise use the incoming/outgoing phone number
                subjectBase += mPhoneActivityInfo.getNumber();
            }

            mSubject.setText(subjectBase);
        }
    }

    private void loadRelatedObject() {
        // Runs only for a known contact and when no participant was chosen yet, reading the one
        // stored for the current user and this lookup key.
        if (mLookupKey != null && mRelatedObject == null) {
            try {
                mRelatedObject = syncDatabaseManager.getParticipantByLookupKey(
                        Preferences.getCurrentUserId(), mLookupKey);
                // A stored record lacking a name or type is dropped so the form shows no
                // participant and the search stays available.
                if (mRelatedObject != null && !TextUtils.isEmpty(mRelatedObject.getName()) &&
                        !TextUtils.isEmpty(mRelatedObject.getType())) {

                    // Unlike onResume, no tint is applied here; onResume then redraws the icon
                    // tinted since mRelatedObject is set.
                    Drawable drawable = getIconForRelatedObject();
                    drawable.setBounds(new Rect(-6, 0, drawable.getIntrinsicWidth() - 6,
                            drawable.getIntrinsicHeight()));
                    mParticipant.setCompoundDrawables(drawable, null, null, null);
                    mParticipant.setText(mRelatedObject.getName());
                    mParticipantImage.setImageResource(R.drawable.icon_delete);
                } else {
                    mRelatedObject = null;
                }
            } catch (Exception e) {
                // Failures are logged and the form continues without a participant, leaving
                // mRelatedObject as it was.
                Logger.logApplicationException(e,
                        "CreateCrmFragment" + ".loadRelatedObject: Failed.");
            }
        }
    }

    private Drawable getIconForRelatedObject() {
        // Requires mRelatedObject to be non-null; types are compared case-insensitively, and any
        // type other than contact, lead or account falls back to the user icon, logged unless it
        // is systemuser.
        if ("contact".equalsIgnoreCase(mRelatedObject.getType())) {
            return ContextCompat.getDrawable(getActivity(), R.drawable.icon_related_contact);
        } else if ("lead".equalsIgnoreCase(mRelatedObject.getType())) {
            return ContextCompat.getDrawable(getActivity(), R.drawable.icon_related_lead);
        } else if ("account".equalsIgnoreCase(mRelatedObject.getType())) {
            return ContextCompat.getDrawable(getActivity(), R.drawable.icon_related_account);
        } else if ("systemuser".equalsIgnoreCase(mRelatedObject.getType())) {
            return ContextCompat.getDrawable(getActivity(), R.drawable.icon_related_user);
        }
        Logger.logMessage(
                "CreateCrmFragment" + ".getIconForRelatedObject: Received unknown " +
                        "entity type: " + mRelatedObject.getType());
        return ContextCompat.getDrawable(getActivity(), R.drawable.icon_related_user);
    }

    /**
     * If network is available -
     * this will display a progress dialog and then post the CRM activity
     * with the entered subject, description and completed state.
     */
    private void createCrmActivity() {
        // The dialog cannot be cancelled, so the user waits until one of the result handlers
        // dismisses it.
        mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setCancelable(false);
        mProgressDialog.setMessage(getString(R.string.create_activity_authenticate_message));
        mProgressDialog.setOwnerActivity(getActivity());
        mProgressDialog.show();

        // The snapshot is taken before postCrmActivity because both posting paths read these
        // fields rather than the views.
        subjectString = mSubject.getText().toString();
        descriptionString = mDescription.getText().toString();
        completedChecked = mCompleted.isChecked();

        postCrmActivity();
    }

    /**
     * Create activity in local database.
     */
    private void createOfflineActivity() {
        // Reads the views directly, since this path runs on the UI thread, either from
        // createNewActivity or from onCrmActivityError.
        ActivityPhoneCallInfo newActivity = new ActivityPhoneCallInfo();
        newActivity.setPhoneActivityInfo(mPhoneActivityInfo);
        newActivity.setSubject(mSubject.getText().toString());
        newActivity.setDescription(mDescription.getText().toString());
        if (mRelatedObject != null) {
            newActivity.setRecipientId(mRelatedObject.getId());
            newActivity.setRecipientType(mRelatedObject.getType());
        }
        newActivity.setCompleted(mCompleted.isChecked());

        // Stored in PENDING state with a phone activity id of 0 when no call info was provided.
        long result = syncDatabaseManager.addPhoneActivity(
                new PhoneActivity(
                        Preferences.getCurrentUserId(),
                        mPhoneActivityInfo == null ? 0 : mPhoneActivityInfo.getId(),
                        BaseActivity.ActivityState.PENDING,
                        newActivity,
                        mActivityType));

        // A positive row id confirms the insert; otherwise no toast appears.
        if (result > 0) {
            Toast.makeText(getContext(), getString(R.string.create_activity_logged_message), Toast.LENGTH_LONG).show();
        }
        FlurryHelper.logEvent(Constants.EVENT_ACTIVITY_CREATED_OFFLINE);
        // The fragment closes whether or not the insert succeeded.
        this.finish();
    }

    /**
     * Show error dialog with needed text
     * @param message - text shown in the dialog
     */
    private void showErrorDialog(String message) {
        // Shares mAlertDialog with onBackPressed; the single button only dismisses, leaving the
        // form open for corrections.
        mAlertDialog = new BaseCustomDialog(getContext());
        mAlertDialog.setTitle(R.string.create_activity_alert_base_title);
        mAlertDialog.setPositiveButton(R.string.create_activity_alert_button_title,
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        mAlertDialog.setMessage(message);
        mAlertDialog.show();
    }

    /**
     * Method creates the logged messages in the description.
     */
    private void createDescription() {
        // Cleared first so the signature and body are not appended to existing text when the view
        // is recreated.
        mDescription.setText("");
        if (mPhoneActivityInfo == null || PhoneActivity.Type.CALL == mActivityType) {
            appendSignatureToDescription();
        } else {
            // For messages the description starts with the message body found by the call info id,
            // if any, and the signature follows.
            String messagebody = mDeviceLogUtils.getMessageBodyById(mPhoneActivityInfo.getId());
            if(messagebody != null) {
                mDescription.setText(messagebody);
            }
            appendSignatureToDescription();
        }
    }

    /**
     * Add signature string to the description, when auto include signature enabled.
     */
    private void appendSignatureToDescription() {
        // The format string receives the current description and the signature, so the signature
        // is appended after whatever text is already there.
        if (Preferences.isSignatureEnabled()) {
            mDescription
                    .setText(getString(R.string.description_with_signature_pattern,
                            mDescription.getText(), Preferences.getSignature()));
        }
    }

    /** Method that perform creation of a CRM activity which is validation of authentication,
     * CRM state, credentials and unrestricted certificates.
     * Creates new CRM call activity pass all the data collected so far,
     * then create the done state for that activity.
     */
    private void postCrmActivity() {
        // OAuth2 goes through the REST client and its callback; every other auth type runs the
        // PerformCreate task.
        if (AuthType.OAUTH2.equals(Preferences.getAuthType())) {
            createCrmActivityWithOauth();
        } else {
            new PerformCreate().execute();
        }
    }

    /**
     * Try to create CRM activity with available OAuth tokens.
     */
    private void createCrmActivityWithOauth() {
        // The authenticate message shown by createCrmActivity is replaced since OAuth skips the
        // credential check stage.
        mProgressDialog.setMessage(getString(R.string.create_activity_perform_create_message));
        RestApiClient.getInstance().postCrmActivity(
                subjectString,
                descriptionString,
                completedChecked,
                mPhoneActivityInfo,
                mRelatedObject,
                mCreateCallback);
    }

    /**
     * Called on the UI thread by both posting paths; it records the phone activity locally as
     * CREATED with no content, then closes the screen.
     */
    private void onCrmActivityCreated() {
        mProgressDialog.dismiss();

        FlurryHelper.logEvent(Constants.EVENT_ACTIVITY_CREATED_ONLINE);
        int currentUserId = Preferences.getCurrentUserId();
        // Save offline result
        long result;
        // Uses id 0 when the activity was not tied to call info, matching createOfflineActivity.
        result = syncDatabaseManager.addEmptyPhoneActivity(
                currentUserId,
                mPhoneActivityInfo == null ? 0 : mPhoneActivityInfo.getId(),
                BaseActivity.ActivityState.CREATED,
                mActivityType);

        // The local table is cleaned only after the CREATED row was added.
        if (result > 0) {
            Toast.makeText(getContext(), getString(R.string.create_activity_success_message), Toast.LENGTH_LONG).show();
            // Clean database when user already loaded created activity
            syncDatabaseManager.cleanActivitiesTable(currentUserId);
        } else {
            // A failed local insert is only logged; the remote activity already exists and the
            // fragment still finishes.
            Logger.logMessage("CreateCrmFragment" +
                    ".onPostExecute: addEmptyCallActivity not created activity");
        }

        finish();
    }

    private void onCrmActivityError(String errorMessage) {
        // If the network disappeared the activity is queued offline and the fragment closes;
        // otherwise the error is shown and the form stays open for another try.
        mProgressDialog.dismiss();
        if (!InternetUtils.hasAvailableNetwork(getContext())) {
            createOfflineActivity();
        } else {
            showErrorDialog(errorMessage);
        }
    }

    @Override
    public int getActiveItemId() {
        // Returns -1, which selects no navigation item for this screen.
        return -1;
    }

    @Override
    public int getTitle() {
        return R.string.create_activity_drawer_title;
    }

    @Override
    public boolean useDrawer() {
        // Returning false keeps the navigation drawer off for this screen.
        return false;
    }

    /**
     * An asynchronous update, create, changing state of a CRM activity
     * and login to the CRM server upon the first available login credential.
     */
    private class PerformCreate extends AsyncTask<Void, String, String> {
        /**
         * Result of the credential check, reused as the connection for executePhoneCall and as the
         * source of the owner id.
         */
        private CrmUtils.CrmCredentials crmCredentials;
        /**
         * Set on the UI thread when the untrusted-server dialog is shown, so getCrmCredentials
         * asks at most once per task.
         */
        private boolean isAlreadyAskedToAllowUntrasted;

        @Override
        protected void onPostExecute(String errorMessage) {
            // Null means success; any string is a message shown to the user unless the network has
            // dropped meanwhile.
            if (errorMessage != null)
                onCrmActivityError(errorMessage);
            else
                onCrmActivityCreated();
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                // A non-null result is a user-facing error and stops the task before anything is
                // sent.
                String error = getCrmCredentials();

                // Credentials check failed
                if (error != null) {
                    return error;
                }

                // Sends the message to onProgressUpdate, which updates the progress dialog on the
                // UI thread.
                publishProgress(getString(R.string.create_activity_perform_create_message));
                ActivityPhoneCallInfo newActivity = new ActivityPhoneCallInfo();
                newActivity.setPhoneActivityInfo(mPhoneActivityInfo);
                newActivity.setSubject(subjectString);
                newActivity.setDescription(descriptionString);
                if (mRelatedObject != null) {
                    newActivity.setRecipientId(mRelatedObject.getId());
                    newActivity.setRecipientType(mRelatedObject.getType());
                }

                // Creates the activity with the snapshotted subject and description; the returned
                // object carries the new activity's id and any error.
                CrmUtils.CrmCredentials callResult = CrmUtils.executePhoneCall(
                        getContext(),
                        crmCredentials,
                        crmCredentials.id,
                        newActivity,
                        mRelatedObject);

                // A failure is logged and its error string returned, skipping the state change.
                if (!callResult.isValid()) {
                    Logger.logMessage("CreateCrmFragment" +
                            ".PerformCreate().doInBackground: executePhoneCall failed with: " +
                            callResult.error);
                    return callResult.error;
                }

                // Marking completed is a second request using the call result as credentials and
                // its id as the target activity.
                if (completedChecked) {
                    publishProgress(getString(R.string.create_activity_changing_activity_state));
                    CrmUtils.CrmCredentials stateResult = CrmUtils.executeChangeState(
                            getContext(),
                            callResult,
                            callResult.id);
                    if (!stateResult.isValid()) {
                        Logger.logMessage("CreateCrmFragment" +
                                ".PerformCreate().doInBackground: executeChangeState failed " +
                                "with: " + stateResult.error);
                        return stateResult.error;
                    }
                }

                // Null reaches onPostExecute as success, leading to onCrmActivityCreated.
                return null;

            } catch (Exception e) {
                Logger.logApplicationException(e, "CreateCrmFragment" +
                        ".PerformCreate().doInBackground: caught exception.");
                // Any exception in the steps above becomes the generic failure message.
                return getString(R.string.create_activity_fail);
            }
        }

        private String getCrmCredentials() {
            // Runs on the background thread; returns null when the credentials are valid,
            // otherwise a message for the user.
            crmCredentials = CrmUtils.checkCredentialsAndGetUserId(getContext());

            if (!crmCredentials.isValid()) {
                Logger.logMessage("CreateCrmFragment" +
                        ".PerformCreate().doInBackground: " +
                        "checkCredentialsAndGetUserId failed with: " +
                        crmCredentials.error);

                // Missing login data maps to a localized message; every other failure returns the
                // raw error text from CrmUtils.
                if  (crmCredentials.error.equals(CrmUtils.ERROR_NOT_HAVE_DATA_FOR_AUTHORIZE))
                    return getString(R.string.create_activity_no_credential_error);
                else if (crmCredentials.isUntrustedIssue()) {
                    // Asks only on the first untrusted-certificate failure and only when such
                    // certificates are not already allowed.
                    if (!isAlreadyAskedToAllowUntrasted &&
                            !Preferences.getAllowNotTrustedServerCertificates()) {
                        // Blocks this background thread until the user answers the dialog.
                        askAllowUntrustedServer();

                        // Retry once the user has allowed untrusted certificates
                        if (Preferences.getAllowNotTrustedServerCertificates()) {
                            // Retries once after the user enabled untrusted certificates; since
                            // the flag is now set, a repeat failure returns the error instead of
                            // asking again.
                            return getCrmCredentials();
                        }
                        return crmCredentials.error;
                    }
                }
                return crmCredentials.error;
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            // Runs on the UI thread with the message passed to publishProgress.
            mProgressDialog.setMessage(progress[0]);
        }

        private void askAllowUntrustedServer() {
            // Local monitor shared with the dialog buttons, used to park the background thread
            // until the user answers.
            final Object lock = new Object();
            // The lock is held while posting the dialog and released only by wait, so a button's
            // notify cannot run before the wait begins.
            synchronized (lock) {
                // UI must be run under separated thread to avoid deadlock
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        final BaseCustomDialog dialog = new BaseCustomDialog(getActivity());
                        dialog.setTitle(R.string.connection_not_trusted_alert_title);
                        dialog.setMessage(getActivity().getString(R.string.connection_not_trusted_alert_message));
                        dialog.setPositiveButton(R.string.enable_btn, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInt, int id) {
                                // Enabling stores the preference before notify, so the waiting
                                // thread sees it when getCrmCredentials checks it.
                                Preferences.setAllowNotTrustedServerCertificates(true);
                                dialogInt.dismiss();
                                synchronized (lock) {
                                    // Each button wakes the waiting task after dismissing the
                                    // dialog; cancel leaves the preference unchanged.
                                    lock.notify();
                                }
                            }
                        });
                        dialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInt, int id) {
                                dialogInt.dismiss();
                                synchronized (lock) {
                                    lock.notify();
                                }
                            }
                        });
                        dialog.show();
                        // Set on the UI thread once the dialog is shown, before any answer
                        // arrives.
                        isAlreadyAskedToAllowUntrasted = true;
                    }
                });

                try {
                    // Releases the lock so a button handler can enter and notify; an interruption
                    // is logged and the task continues with the current preference.
                    lock.wait();
                } catch (InterruptedException exception) {
                    Logger.logApplicationException(exception, ConnectionThread.class.toString() +
                            ".run: waiting of answer to allow untrusted has been " +
                            "interrupted.");
                }
            }
        }
    }
}
