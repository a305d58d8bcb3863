/*
 * Lets the user search the CRM for a record by text and hand the chosen record back through an
 * OnObjectFoundListener. A search starts from the button or the Enter key and shows a
 * non-cancelable progress dialog. It then runs one of two paths. With OAuth2 it uses a single REST
 * call whose callback refills the shared group lists in place. Otherwise a PerformSearch task runs
 * four separate lookups in the background and copies its results over on the UI thread. The
 * expandable list shows those groups, and tapping a child works out its type and id, reports them
 * and closes the fragment.
 */
package com.lanvora.crm.atracker.ui.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.lanvora.crm.atracker.R;
import com.lanvora.crm.atracker.connection.CrmSearchData;
import com.lanvora.crm.atracker.connection.CrmUtils;
import com.lanvora.crm.atracker.connection.auth.AuthType;
import com.lanvora.crm.atracker.connection.crm2013.RetrieveMultipleByPhoneOrNameCrm2013Operation;
import com.lanvora.crm.atracker.connection.rest.RestApiClient;
import com.lanvora.crm.atracker.connection.rest.callback.SearchCallback;
import com.lanvora.crm.atracker.connection.rest.objects.EntityType;
import com.lanvora.crm.atracker.data.PhoneActivityInfo;
import com.lanvora.crm.atracker.listener.OnEditTextFocusChangeListener;
import com.lanvora.crm.atracker.listener.OnObjectFoundListener;
import com.lanvora.crm.atracker.logger.Logger;
import com.lanvora.crm.atracker.miscellaneous.Preferences;
import com.lanvora.crm.atracker.ui.adapter.FindRelatedObjectAdapter;
import com.lanvora.crm.atracker.ui.dialog.BaseCustomDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FindRelatedObjectFragment extends BaseFragment {
    /**
     * Parallel lists: mGroups.get(i) is the header of the children in mChildren.get(i), so both
     * must always grow and be cleared together. The adapter is built over these same instances, so
     * they are only mutated in place and never reassigned.
     */
    private final List<Map<String, String>> mGroups = new ArrayList<Map<String, String>>();
    private final List<List<Map<String, String>>> mChildren = new ArrayList<>();

    @BindView(R.id.find_object_edit_text)
    EditText mSearchText;
    @BindView(R.id.find_object_initial_text)
    TextView mInitialText;
    @BindView(R.id.list_view)
    ExpandableListView mListView;

    private FindRelatedObjectAdapter mAdapter;
    private PhoneActivityInfo mPhoneActivityInfo;

    private OnObjectFoundListener mOnObjectFoundListener;
    private BaseCustomDialog mErrorDialog;
    private ProgressDialog mDialog;
    private SearchCallback mSearchCallback;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_find_related_object, container, false);
        ButterKnife.bind(this, root);

        mSearchText.setOnKeyListener(new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event)
            {
                // Only the key-up of Enter triggers a search and is consumed. The key-down and
                // every other key return false so the EditText still handles them.
                if ((event.getAction() == KeyEvent.ACTION_UP) && ( keyCode == KeyEvent.KEYCODE_ENTER))
                {
                    onFindObjectPressedHandler();
                    return true;
                }
                return false;
            }
        });

        mListView.setOnChildClickListener(new objectClickListener());
        // Runs after the views are bound, so setCallInfo must be called before the view is created
        // for the field to be prefilled.
        loadIntentData(); //load data from PhoneActivityInfo to mSearchText

        mSearchText.setOnFocusChangeListener(new OnEditTextFocusChangeListener(getContext()));
        mSearchText.requestFocus();

        // Created after loadIntentData, over the still-empty shared lists, which later searches
        // fill.
        mAdapter = new FindRelatedObjectAdapter(getActivity(), mGroups, mChildren);
        mListView.setAdapter(mAdapter);

        return root;
    }

    @Override
    public void onStop() {
        // mDialog is only set once a search starts, hence the null check.
        if (mDialog != null) {
            mDialog.cancel();
        }
        super.onStop();
    }

    /**
     * Fluent setter; returns this so it can be chained with setOnObjectFoundListener when the
     * fragment is built.
     */
    public FindRelatedObjectFragment setCallInfo(PhoneActivityInfo phoneActivityInfo) {
        mPhoneActivityInfo = phoneActivityInfo;
        return this;
    }

    public FindRelatedObjectFragment setOnObjectFoundListener(OnObjectFoundListener onObjectFoundListener) {
        mOnObjectFoundListener = onObjectFoundListener;
        return this;
    }

    private void loadIntentData() {
        if (mPhoneActivityInfo != null) {
            try {
                String fullName = mPhoneActivityInfo.getCachedName();
                // Prefers the cached contact name and falls back to the raw phone number. For
                // example, with no cached name the field shows the number itself.
                mSearchText.setText(fullName != null ? fullName : mPhoneActivityInfo.getNumber());

            } catch (Exception ex) {
                Logger.logApplicationException(ex, "FindRelatedObjectFragment"
                        + ".loadIntentData: Failed.");
            }
        }
    }

    @OnClick(R.id.find_object_button)
    public void findObjectButton_onClick() {
        onFindObjectPressedHandler();
    }

    private void onFindObjectPressedHandler() {
        mListView.requestFocus();

        String searchCriteria = mSearchText.getText().toString();
        // The text is trimmed only for this emptiness test, so "   " shows the warning while "
        // Smith " is sent with its spaces.
        if (searchCriteria.trim().length() > 0) {

            mDialog = new ProgressDialog(getActivity());
            // Not cancelable, so it stays up until a search path dismisses it or onStop cancels
            // it.
            mDialog.setCancelable(false);
            mDialog.setMessage(getString(R.string.find_object_authenticate_message));
            mDialog.setOwnerActivity(getActivity());
            mDialog.show();

            // OAuth2 goes through the REST client; every other auth type uses the background task
            // with the stored credentials.
            if (AuthType.OAUTH2.equals(Preferences.getAuthType())) {
                searchEntities(searchCriteria);
            } else {
                new PerformSearch().execute(searchCriteria);
            }

        } else {
            showErrorDialog(R.string.find_object_warning_title, getString(R.string.find_object_perform_warning_change_search_criteria));
        }
    }

    private void searchEntities(String criteria) {
        // Replaces the authenticate message set by the caller, since this path has no separate
        // credential step.
        mDialog.setMessage(getString(R.string.find_object_perform_search_message));

        mSearchCallback = new SearchCallback() {
            @Override
            public void onSuccess(Map<EntityType, List<Map<String, String>>> result) {
                // Every callback first dismisses the dialog and clears the shared lists. The
                // success paths then refill them, and the other paths leave them empty for
                // noResultsFound.
                onEntitiesSearchComplete();
                processEntities(result);
                updateSearchData();
            }

            @Override
            public void onPartialSuccess(Map<EntityType, List<Map<String, String>>> result) {
                onEntitiesSearchComplete();
                processEntities(result);
                updateSearchData();

                // Partial results are still listed, and the dialog tells the user that some
                // lookups failed.
                showErrorDialog(R.string.dialog_search_result_partial_success_title,
                        getString(R.string.dialog_search_result_partial_success_message));
            }

            @Override
            public void onNothingFound() {
                onEntitiesSearchComplete();
                noResultsFound();

                showErrorDialog(R.string.find_object_nothing_found_title,
                        getString(R.string.find_object_nothing_found));
            }

            @Override
            public void onError() {
                onEntitiesSearchComplete();
                noResultsFound();

                showErrorDialog(R.string.find_object_base_error_title,
                        getString(R.string.dialog_search_result_error));
            }
        };

        RestApiClient.getInstance().searchEntities(criteria, mSearchCallback);
    }

    private void processEntities(Map<EntityType, List<Map<String, String>>> foundEntities) {
        // Groups follow the iteration order of the returned map, and no sorting is done here. A
        // type whose list is empty still gets a group, labelled with a count of 0.
        for (Map.Entry<EntityType, List<Map<String, String>>> entry : foundEntities.entrySet()) {
            EntityType entityType = entry.getKey();
            List<Map<String, String>> entitiesList = entry.getValue();

            // For example, CONTACT with 3 matches gives the header "Contacts (3)". A type outside
            // the four handled ones makes getDisplayNameByEntity throw IllegalArgumentException.
            String groupName = getGroupName(entityType, entitiesList.size());
            addGroup(mGroups, mChildren, groupName, entityType.entityName, entitiesList);
        }
    }

    /**
     * Must run before processEntities, or new groups would be appended after the previous search's
     * results.
     */
    private void onEntitiesSearchComplete() {
        mDialog.dismiss();

        mGroups.clear();
        mChildren.clear();
        hideKeyboard();
    }

    /**
     * Appends one header map with the keys "groupName" and "groupEntity" to groups and the child
     * list to children at the same index. This keeps the two lists parallel.
     */
    private void addGroup(List<Map<String, String>> groups, List<List<Map<String, String>>> children,
                          String groupName, String groupEntity, List<Map<String, String>> child) {
        Map<String, String> group = new HashMap<>();
        group.put("groupName", groupName);
        group.put("groupEntity", groupEntity);
        groups.add(group);

        children.add(child);
    }

    private String getGroupName(EntityType entityType, int entityCount) {
        return getDisplayNameByEntity(entityType) + " (" + entityCount + ")";
    }

    private String getDisplayNameByEntity(EntityType entityType) {
        // Only CONTACT, ACCOUNT, SYSTEM_USER and LEAD are mapped; any other value throws.
        switch (entityType) {
            case CONTACT:
                return "Contacts";

            case ACCOUNT:
                return "Accounts";

            case SYSTEM_USER:
                return "Users";

            case LEAD:
                return "Leads";

            default:
                throw new IllegalArgumentException("Not supported entity");
        }
    }

    private void showErrorDialog(int titleResId, String textMsg) {
        // The dialog is created on first use and reused afterwards; only its title and message
        // change per call.
        if (mErrorDialog == null) {
            mErrorDialog = new BaseCustomDialog(getActivity());
            // Always overwritten by the setTitle call below; this is just the initial value.
            mErrorDialog.setTitle(R.string.find_object_base_error_title);
            mErrorDialog.setPositiveButton(R.string.find_object_error_dialog_button_label, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }
        mErrorDialog.setTitle(titleResId);
        mErrorDialog.setMessage(textMsg);
        mErrorDialog.show();
    }

    private void updateSearchData() {
        // The adapter reads the shared lists directly, so it only needs a notification after they
        // change.
        mAdapter.notifyDataSetChanged();

        mInitialText.setVisibility(View.GONE);
        mListView.setVisibility(View.VISIBLE);

        // Collapses every group so a new result set opens with only its headers showing.
        for(int i = 0; i < mAdapter.getGroupCount(); i++)
            mListView.collapseGroup(i);
    }

    private void noResultsFound() {
        // The lists were cleared before this is called, so the notify empties the list before it
        // is hidden.
        mAdapter.notifyDataSetChanged();

        mListView.setVisibility(View.GONE);
        mInitialText.setVisibility(View.VISIBLE);
    }

    private void hideKeyboard()
    {
        // Uses the search field's window token; getActivity() must not be null, so this only works
        // while the fragment is attached.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mSearchText.getWindowToken(), 0);
    }

    private class objectClickListener implements ExpandableListView.OnChildClickListener {
        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
            // The positions index the shared lists directly, which works because the adapter is
            // built over the same lists.
            Map<String, String> currentItem = mChildren.get(groupPosition).get(childPosition);
            String objectType = "contact";
            // Contacts, leads and users carry the full-name attribute, while accounts only have
            // the name attribute, so the name is used as a fallback.
            String name = currentItem.get(CrmSearchData.ATTRIBUTE_NAME_FULLNAME);
            if (name == null) {
                name = currentItem.get(CrmSearchData.ATTRIBUTE_NAME_NAME);
            }
            String objectId = "";

            // The keys are checked in this order, and the first present id key decides the type.
            // If none matches, objectId stays "" and the type stays "contact".
            if (currentItem.containsKey("contactid")) {
                objectId = currentItem.get("contactid");
                objectType = "contact";
            } else if (currentItem.containsKey("leadid")) {
                objectId = currentItem.get("leadid");
                objectType = "lead";
            } else if (currentItem.containsKey("accountid")) {
                objectId = currentItem.get("accountid");
                objectType = "account";
            } else if (currentItem.containsKey("systemuserid")) {
                objectId = currentItem.get("systemuserid");
                objectType = "systemuser";
            }

            // Unless the item is marked "true" for "id_immutable", the first and last characters
            // are removed. This happens when the key is absent or set to "false". For example,
            // "{1A2B}" becomes "1A2B".
            if (!"true".equals(currentItem.get("id_immutable"))) {
                if (!currentItem.containsKey(RetrieveMultipleByPhoneOrNameCrm2013Operation.NEED_REMOVE_FIRST_CHARACTER_FROM_ENTITYID_ENTITY_KEY)
                        || "false".equals(currentItem.get(RetrieveMultipleByPhoneOrNameCrm2013Operation.NEED_REMOVE_FIRST_CHARACTER_FROM_ENTITYID_ENTITY_KEY))) {
                    objectId = objectId.substring(1, objectId.length() - 1);
                }
            }

            if (mOnObjectFoundListener != null) {
                mOnObjectFoundListener.onObjectFound(name, objectType, objectId);
            }

            // Closes the fragment right after reporting, so only one item can be picked per visit.
            finish();
            // Returns false, leaving the click otherwise unhandled by this listener.
            return false;
        }
    }

    /**
     * Returns null on success or a message to show on failure. Results are gathered off the UI
     * thread into the task's own lists; onPostExecute moves them into mGroups/mChildren, which the
     * adapter reads on the UI thread.
     */
    private class PerformSearch extends AsyncTask<String, String, String> {
        /**
         * Filled only on the background thread. onPostExecute then copies them into the shared
         * lists.
         */
        private final List<Map<String, String>> mFoundGroups = new ArrayList<>();
        private final List<List<Map<String, String>>> mFoundChildren = new ArrayList<>();

        @Override
        protected String doInBackground(String... searchText) {
            try {
                // Credentials are checked before any lookup. When they are not valid, the task
                // returns an error text instead of searching.
                final CrmUtils.CrmCredentials crmCredentials = CrmUtils.checkCredentialsAndGetUserId(getContext());
                if (!crmCredentials.isValid()) {
                    Logger.logMessage("FindRelatedObjectFragment.PerformCreate().doInBackground: checkCredentialsAndGetUserId failed with: " + crmCredentials.error);
                    // The missing-data case is mapped to a localized message; any other error
                    // string is returned as it stands.
                    if (crmCredentials.error.equals(CrmUtils.ERROR_NOT_HAVE_DATA_FOR_AUTHORIZE)) {
                        return getString(R.string.find_object_no_credential_error);
                    }
                    return crmCredentials.error;
                }

                // Sorts by full name only, ignoring case, with null names first. For example,
                // comparing null with "Adam" gives -1, and "bob" with "Alice" gives a positive
                // value. Items that lack the attribute all compare equal, and Collections.sort is
                // stable, so those keep their returned order.
                Comparator<Map<String, String>> cmp = (o1, o2) -> {
                    String value1 = o1.get(CrmSearchData.ATTRIBUTE_NAME_FULLNAME);
                    String value2 = o2.get(CrmSearchData.ATTRIBUTE_NAME_FULLNAME);
                    if ((value1 == null) && (value2 == null))
                        return 0;
                    else if (value1 == null)
                        return -1;
                    else if (value2 == null)
                        return 1;
                    else
                        return value1.compareToIgnoreCase(value2);
                };

                // The four lookups append groups in this fixed order: accounts, contacts, leads,
                // users.
                publishProgress(getString(R.string.find_object_perform_search_message));

                // Columns to retrieve. The id column is the one the click listener later looks for
                // to pick the object type.
                String[] accountsColumns = {
                        "accountid",
                        CrmSearchData.ATTRIBUTE_NAME_NAME,
                        "statecode",
                        "telephone1"};

                // Searches the listed phone and fax fields, and the name field for text. The last
                // two arguments give the name attribute and the auth type from the credentials.
                List<Map<String, String>> accounts = CrmUtils.executeRetrieveMultipleByPhoneOrName(getContext(), crmCredentials,
                        new CrmSearchData("account",
                                searchText[0],
                                new CrmSearchData.FieldToSearch[] { CrmSearchData.FieldToSearch.ADDRESS1_TELEPHONE1,
                                        CrmSearchData.FieldToSearch.ADDRESS1_TELEPHONE2, CrmSearchData.FieldToSearch.ADDRESS1_TELEPHONE3, CrmSearchData.FieldToSearch.ADDRESS2_TELEPHONE1,
                                        CrmSearchData.FieldToSearch.ADDRESS2_TELEPHONE2, CrmSearchData.FieldToSearch.ADDRESS2_TELEPHONE3, CrmSearchData.FieldToSearch.TELEPHONE1,
                                        CrmSearchData.FieldToSearch.TELEPHONE2, CrmSearchData.FieldToSearch.TELEPHONE3, CrmSearchData.FieldToSearch.FAX,
                                        CrmSearchData.FieldToSearch.ADDRESS1_FAX, CrmSearchData.FieldToSearch.ADDRESS2_FAX},

                                new CrmSearchData.FieldToSearch[] { CrmSearchData.FieldToSearch.NAME },
                                accountsColumns,
                                CrmSearchData.ATTRIBUTE_NAME_NAME, crmCredentials.authType));
                // Empty or null results add no group, so no group means nothing was found.
                if (accounts != null && accounts.size() > 0) {
                    Collections.sort(accounts, cmp);
                    // The header label and entity are built here directly rather than through
                    // getGroupName. Users get the entity "user" at the end of the method.
                    addGroup(mFoundGroups, mFoundChildren, "Accounts (" + accounts.size() + ")", "account", accounts);
                }
                // Contacts additionally return the job title and search the assistant, manager and
                // mobile phone fields.
                String[] contactsColumns = {
                        "contactid",
                        CrmSearchData.ATTRIBUTE_NAME_FULLNAME,
                        "statecode",
                        "jobtitle",
                        "telephone1"};

                List<Map<String, String>> contacts = CrmUtils.executeRetrieveMultipleByPhoneOrName(getContext(), crmCredentials,
                        new CrmSearchData("contact",
                                searchText[0],
                                new CrmSearchData.FieldToSearch[] { CrmSearchData.FieldToSearch.ADDRESS1_TELEPHONE1,
                                        CrmSearchData.FieldToSearch.ADDRESS1_TELEPHONE2, CrmSearchData.FieldToSearch.ADDRESS1_TELEPHONE3, CrmSearchData.FieldToSearch.ADDRESS2_TELEPHONE1,
                                        CrmSearchData.FieldToSearch.ADDRESS2_TELEPHONE2, CrmSearchData.FieldToSearch.ADDRESS2_TELEPHONE3, CrmSearchData.FieldToSearch.ASSISTANT_PHONE,
                                        CrmSearchData.FieldToSearch.MANAGER_PHONE, CrmSearchData.FieldToSearch.MOBILE_PHONE, CrmSearchData.FieldToSearch.TELEPHONE1,
                                        CrmSearchData.FieldToSearch.TELEPHONE2, CrmSearchData.FieldToSearch.TELEPHONE3, CrmSearchData.FieldToSearch.FAX,
                                        CrmSearchData.FieldToSearch.ADDRESS1_FAX, CrmSearchData.FieldToSearch.ADDRESS2_FAX},

                                new CrmSearchData.FieldToSearch[] { CrmSearchData.FieldToSearch.FULLNAME },
                                contactsColumns,
                                CrmSearchData.ATTRIBUTE_NAME_FULLNAME, crmCredentials.authType));
                if (contacts != null && contacts.size() > 0) {
                    Collections.sort(contacts, cmp);
                    addGroup(mFoundGroups, mFoundChildren, "Contacts (" + contacts.size() + ")", "contact", contacts);
                }

                // Leads additionally return the company name and search the mobile phone field.
                String[] leadsColumns = {
                        "leadid",
                        CrmSearchData.ATTRIBUTE_NAME_FULLNAME,
                        "statecode",
                        "telephone1",
                        "companyname"};

                List<Map<String, String>> leads = CrmUtils.executeRetrieveMultipleByPhoneOrName(getContext(), crmCredentials,
                        new CrmSearchData("lead",
                                searchText[0],
                                new CrmSearchData.FieldToSearch[] { CrmSearchData.FieldToSearch.ADDRESS1_TELEPHONE1,
                                        CrmSearchData.FieldToSearch.ADDRESS1_TELEPHONE2, CrmSearchData.FieldToSearch.ADDRESS1_TELEPHONE3, CrmSearchData.FieldToSearch.ADDRESS2_TELEPHONE1,
                                        CrmSearchData.FieldToSearch.ADDRESS2_TELEPHONE2, CrmSearchData.FieldToSearch.ADDRESS2_TELEPHONE3, CrmSearchData.FieldToSearch.MOBILE_PHONE,
                                        CrmSearchData.FieldToSearch.TELEPHONE1, CrmSearchData.FieldToSearch.TELEPHONE2, CrmSearchData.FieldToSearch.TELEPHONE3,
                                        CrmSearchData.FieldToSearch.FAX, CrmSearchData.FieldToSearch.ADDRESS1_FAX, CrmSearchData.FieldToSearch.ADDRESS2_FAX},

                                new CrmSearchData.FieldToSearch[] { CrmSearchData.FieldToSearch.FULLNAME },
                                leadsColumns,
                                CrmSearchData.ATTRIBUTE_NAME_FULLNAME, crmCredentials.authType));
                if (leads != null && leads.size() > 0) {
                    Collections.sort(leads, cmp);
                    addGroup(mFoundGroups, mFoundChildren, "Leads (" + leads.size() + ")", "lead", leads);
                }

                // Users return "isdisabled" instead of "statecode" and search home and mobile
                // phones but no main telephone fields.
                String[] usersColumns = {
                        "systemuserid",
                        CrmSearchData.ATTRIBUTE_NAME_FULLNAME,
                        "isdisabled",
                        "address1_telephone1"};

                List<Map<String, String>> systemUsers = CrmUtils.executeRetrieveMultipleByPhoneOrName(getContext(), crmCredentials,
                        new CrmSearchData("systemuser",
                                searchText[0],
                                new CrmSearchData.FieldToSearch[] { CrmSearchData.FieldToSearch.ADDRESS1_TELEPHONE1,
                                        CrmSearchData.FieldToSearch.ADDRESS1_TELEPHONE2, CrmSearchData.FieldToSearch.ADDRESS1_TELEPHONE3, CrmSearchData.FieldToSearch.ADDRESS2_TELEPHONE1,
                                        CrmSearchData.FieldToSearch.ADDRESS2_TELEPHONE2, CrmSearchData.FieldToSearch.ADDRESS2_TELEPHONE3, CrmSearchData.FieldToSearch.HOME_PHONE,
                                        CrmSearchData.FieldToSearch.MOBILE_PHONE, CrmSearchData.FieldToSearch.ADDRESS1_FAX, CrmSearchData.FieldToSearch.ADDRESS2_FAX},

                                new CrmSearchData.FieldToSearch[] { CrmSearchData.FieldToSearch.FULLNAME },
                                usersColumns,
                                CrmSearchData.ATTRIBUTE_NAME_FULLNAME, crmCredentials.authType));
                if (systemUsers != null && systemUsers.size() > 0) {
                    Collections.sort(systemUsers, cmp);
                    addGroup(mFoundGroups, mFoundChildren, "Users (" + systemUsers.size() + ")", "user", systemUsers);
                }

                // A null result signals success to onPostExecute, even when no group was added.
                return null;
            } catch (Exception ex) {
                Logger.logApplicationException(ex, "FindRelatedObjectFragment.PerformSearch().doInBackground: caught exception.");
                // Any exception from any of the four lookups discards every group gathered so far,
                // because onPostExecute copies them only on success.
                return getString(R.string.find_object_fail);
            }
        }

        @Override
        protected void onPostExecute(String error) {
            // Dismissed before any branch, so the dialog also closes on error.
            mDialog.dismiss();
            // Earlier results are replaced only by a completed search, followed by the refresh below.
            if (error == null) {
                // Only runs when the task reported no error.
                mGroups.clear();
                mGroups.addAll(mFoundGroups);
                mChildren.clear();
                mChildren.addAll(mFoundChildren);
            }
            // On error the previous results stay on screen and only the error dialog is shown.
            if (error != null) {
                showErrorDialog(R.string.find_object_base_error_title, error);
            } else if (mGroups.size() == 0) {
                noResultsFound();
            } else  {
                updateSearchData();
            }
            hideKeyboard();
        }

        @Override
        protected void onProgressUpdate(String... args) {
            // Runs on the UI thread with the text passed to publishProgress in doInBackground.
            mDialog.setMessage(args[0]);
        }
    }

    @Override
    public int getTitle() {
        // Title shown for this screen.
        return R.string.create_activity_find_related_object_label;
    }

    @Override
    public boolean useDrawer() {
        // This screen does not use the navigation drawer.
        return false;
    }

    @Override
    public int getActiveItemId() {
        // Returns -1 instead of an item id.
        return -1;
    }
}
