/*
 * Shows pending phone activities as rows of subject, description and how long ago each was
 * created. The list comes from setList and is read by reference. The owner changes the list and
 * then calls onItemInserted, onItemDeleted or onDataChanged so the RecyclerView redraws the
 * affected rows. onBindViewHolder reads each activity's call info and shows a placeholder when the
 * description is missing.
 */
package com.lanvora.crm.atracker.ui.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.lanvora.crm.atracker.R;
import com.lanvora.crm.atracker.data.ActivityPhoneCallInfo;
import com.lanvora.crm.atracker.data.PhoneActivity;
import com.lanvora.crm.atracker.miscellaneous.DateTimeUtils;

import java.util.ArrayList;
import java.util.List;

public class PendingActivitiesAdapter extends RecyclerView.Adapter<PendingActivitiesAdapter.ViewHolder> {

    /**
     * Starts empty, so there are no rows before setList. setList may also store null, which
     * getItemCount reports as zero.
     */
    private List<PhoneActivity> pendingActivities = new ArrayList<>();

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.fragment_pending_activities_row, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull PendingActivitiesAdapter.ViewHolder holder, int position) {
        PhoneActivity activity = getItem(position);
        ActivityPhoneCallInfo info = activity.getPhoneCallInfo();
        // A row stored without a subject has no call info.
        holder.mSubject.setText(info == null ? null : info.getSubject());
        // Covers both missing call info and a null or empty description, e.g. a description of ""
        // shows "<no description>".
        if (info == null || TextUtils.isEmpty(info.getDescription())) {
            holder.mDescription.setText("<no description>");
        } else {
            holder.mDescription.setText(info.getDescription());
        }
        String creationTime = DateTimeUtils.formatDateAsTimeAgo(activity.getCreateTime());
        holder.mCreationTime.setText(creationTime);
    }

    /**
     * Only swaps the reference; nothing redraws until the caller uses one of the notify methods
     * below.
     */
    public void setList(List<PhoneActivity> list) {
        pendingActivities = list;
    }

    /**
     * The list must already hold the new item at position, so that getItemCount matches the
     * insertion.
     */
    public void onItemInserted(int position) {
        notifyItemInserted(position);
    }

    public void onItemDeleted(int position) {
        notifyItemRemoved(position);
    }

    public void onDataChanged() {
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        if (pendingActivities != null) {
            return pendingActivities.size();
        } else {
            return 0;
        }
    }

    public PhoneActivity getItem(int position) {
        return pendingActivities.get(position);
    }

    /**
     * Returns the position itself, so an activity's id shifts when rows before it are inserted or
     * deleted.
     */
    public long getItemId(int i) {
        return i;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.subject)
        TextView mSubject;

        @BindView(R.id.description)
        TextView mDescription;

        @BindView(R.id.creation_time)
        TextView mCreationTime;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }
}
