/*
 * Base RecyclerView adapter for phone activity log lists. setLogs supplies the full list,
 * onFilterValueChange narrows the shown rows by name or number, and setActivities supplies tracked
 * activities whose state picks each row's status icon. Subclasses only choose the direction icon
 * through renderDirectionType. A tap opens the fragment's decision dialog for the record, and a
 * long press edits or creates the tracking rule for the contact behind the number. Icons are
 * loaded once in the constructor from the fragment's context, so the fragment must be attached
 * when the adapter is built.
 */
package com.lanvora.crm.atracker.ui.adapter;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.lanvora.crm.atracker.R;
import com.lanvora.crm.atracker.TrackerApplication;
import com.lanvora.crm.atracker.data.PhoneActivity;
import com.lanvora.crm.atracker.data.PhoneActivityInfo;
import com.lanvora.crm.atracker.data.TrackingRule;
import com.lanvora.crm.atracker.db.manager.SyncDatabaseManager;
import com.lanvora.crm.atracker.logger.Logger;
import com.lanvora.crm.atracker.miscellaneous.ContactsUtils;
import com.lanvora.crm.atracker.miscellaneous.DateTimeUtils;
import com.lanvora.crm.atracker.miscellaneous.Preferences;
import com.lanvora.crm.atracker.ui.dialog.ChangeDecisionDialog;
import com.lanvora.crm.atracker.ui.fragment.LogListFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public abstract class LogListAdapter extends RecyclerView.Adapter<LogListAdapter.ViewHolder> {

    /**
     * logs is what is shown and indexed by position. allLogs is the unfiltered source that every
     * filter starts from. After setLogs both refer to the same list.
     */
    protected List<PhoneActivityInfo> logs = new ArrayList<>();
    protected List<PhoneActivityInfo> allLogs = new ArrayList<>();

    /**
     * volatile makes a list reference set by setActivities visible to other threads at bind time.
     * The list contents themselves are not guarded.
     */
    protected volatile List<PhoneActivity> activities = new ArrayList<>();

    protected Drawable trackedDrawable;
    protected Drawable pendingDrawable;
    protected Drawable notTrackedDrawable;
    protected Drawable incomingDrawable;
    protected Drawable outgoingDrawable;
    protected Drawable missedDrawable;


    protected LogListFragment mParentFragment;

    /**
     * All six icons are fetched once here and shared by every row, which avoids a lookup on each
     * bind.
     */
    public LogListAdapter(LogListFragment fragment) {
        mParentFragment = fragment;
        trackedDrawable = ContextCompat.getDrawable(fragment.getContext(), R.drawable.icon_tracked);
        pendingDrawable = ContextCompat.getDrawable(fragment.getContext(), R.drawable.icon_pending);
        notTrackedDrawable = ContextCompat.getDrawable(fragment.getContext(), R.drawable.icon_not_tracked);
        incomingDrawable = ContextCompat.getDrawable(fragment.getContext(), R.drawable.icon_calllog_incoming);
        outgoingDrawable = ContextCompat.getDrawable(fragment.getContext(), R.drawable.icon_calllog_outgoing);
        missedDrawable = ContextCompat.getDrawable(fragment.getContext(), R.drawable.icon_calllog_missed);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_call_log_row, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return logs.size();
    }

    /**
     * Neither setter notifies the RecyclerView. setLogs also drops any filter in effect, because
     * logs is reset to the full list.
     */
    public void setLogs(List<PhoneActivityInfo> items) {
        logs = items;
        allLogs = items;
    }

    public void setActivities(List<PhoneActivity> items) {
        activities = items;
    }

    /**
     * Keeps records whose cached name contains the filter ignoring case, or whose number contains
     * it exactly. For example, "an" keeps a record named "Anna", and "12" keeps the number "0123".
     * An empty or null filter keeps every record.
     */
    public void onFilterValueChange(String filter) {
        List<PhoneActivityInfo> filteredList = new ArrayList<>();
        for (PhoneActivityInfo record : allLogs) {
            // an empty filter keeps every record
            if (TextUtils.isEmpty(filter)
                    || record.getCachedName() != null && record.getCachedName().toLowerCase(Locale.getDefault()).contains(filter.toLowerCase(Locale.getDefault()))
                    || record.getNumber() != null && record.getNumber().contains(filter)
                    || record.getCachedName() != null && record.getCachedName().toLowerCase(Locale.getDefault()).contains(filter.toLowerCase(Locale.getDefault()))) {
                filteredList.add(record);
            }
        }

        // Only the shown list is replaced. allLogs stays intact, so clearing the filter brings
        // back every record.
        logs = filteredList;
        notifyDataSetChanged();
    }

    protected PhoneActivityInfo getItem(int position) {
        return logs.get(position);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // A new manager is created for each bind and captured by the long-press handler and the
        // dialog callback below.
        final SyncDatabaseManager sync = new SyncDatabaseManager();
        final PhoneActivityInfo item = getItem(position);

        String name = item.getCachedName();

        if (name != null) {
            holder.mTitle.setText(name);
            holder.mSummary.setVisibility(View.VISIBLE);
            holder.mSummary.setText(item.getNumber());
        } else {
            holder.mTitle.setText(item.getNumber());
            holder.mSummary.setVisibility(View.INVISIBLE);
        }

        holder.mDate.setText(DateTimeUtils.formatDateAsTimeAgo(item.getDate()));
        renderDirectionType(holder, item);

        // Searches linearly for the activity whose device log id equals the item's id. The first
        // match sets the icon, and the loop stops there. The icon is cleared first, so a recycled
        // row with no match, or a match in another state, shows no status icon.
        final int count = activities.size();
        holder.mState.setImageDrawable(null);

        for (int i = 0; i < count; i++) {
            PhoneActivity activity = activities.get(i);
            if (item.getId() == activity.getDeviceLogId()) {
                switch (activity.getActivityState()) {
                    case PENDING:
                        holder.mState.setImageDrawable(pendingDrawable);
                        break;

                    case CREATED:
                        holder.mState.setImageDrawable(trackedDrawable);
                        break;

                    case FAILED:
                        holder.mState.setImageDrawable(notTrackedDrawable);
                        break;
                }
                break;
            }
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time, so the current item is used after the list
                // changes. NO_POSITION: the row is being removed or the data just changed.
                if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) {
                    return;
                }
                PhoneActivityInfo activity = getItem(holder.getAdapterPosition());
                // A message without an address (a draft) has no number to look up or track.
                if (TextUtils.isEmpty(activity.getNumber())) {
                    return;
                }
                String key = ContactsUtils.getLookupKeyForContact(mParentFragment.getContext(), activity.getNumber());
                mParentFragment.showDecisionDialog(key, activity);
            }
        });

        // The position is not checked for NO_POSITION here. In that case getItem throws, the catch
        // logs it, and the handler returns false, so the long press is not consumed.
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                try {
                    PhoneActivityInfo phoneActivity = getItem(holder.getAdapterPosition());

                    final String lookupKey = ContactsUtils
                            .getLookupKeyForContact(mParentFragment.getContext(), phoneActivity.getNumber());

                    // Rules are keyed by contact lookup key, so a number that is not a saved
                    // contact gets a toast instead of the dialog.
                    if (lookupKey == null) {
                        TrackerApplication.showToast(R.string.rule_only_for_contacts);
                        return true;
                    }

                    // A null rule means the current user has no rule for this contact yet. The
                    // confirm callback then adds a rule instead of updating one.
                    final TrackingRule rule = sync.getRuleByLookupKey(Preferences.getCurrentUserId(), lookupKey);
                    final ChangeDecisionDialog changeDialog = new ChangeDecisionDialog(mParentFragment.getActivity(), rule, mParentFragment.getViewGroup());
                    // Runs when the dialog confirms. The selected decisions are read at that
                    // moment, not when the dialog opens.
                    changeDialog.setListener(new Runnable() {
                        @Override
                        public void run() {
                            final ChangeDecisionDialog.Decisions decision = changeDialog.getSelectedDecisions();

                            if (rule != null) {
                                sync.updateRule(rule.getId(), decision.callsDecision, decision.messagesDecision);
                            } else {
                                sync.addRule(Preferences.getCurrentUserId(), lookupKey, decision.callsDecision, decision.messagesDecision);
                            }
                            changeDialog.dismiss();
                        }
                    });
                    changeDialog.show();

                    return true;
                } catch (Exception e) {
                    Logger.logApplicationException(e, "CallLogFragment" + ".onCreateView: Failed.");
                }

                return false;
            }
        });
    }

    /**
     * Subclasses set holder.mDirection from the item's direction type, using the icons loaded in
     * the constructor.
     */
    protected abstract void renderDirectionType(ViewHolder holder, PhoneActivityInfo item);

    static class ViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.phone_call_number1)
        TextView mTitle;

        @BindView(R.id.phone_call_number2)
        TextView mSummary;

        @BindView(R.id.phone_call_date)
        TextView mDate;

        @BindView(R.id.img_phone_call_direction)
        ImageView mDirection;

        @BindView(R.id.img_phone_call_state)
        ImageView mState;

        ViewHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);
        }
    }
}
