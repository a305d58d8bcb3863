/*
 * Shows saved call recordings in a RecyclerView. fromCursor turns rows of the call-record table
 * into CallRecordHistoryItem objects, and setItems gives that list to the adapter.
 * onBindViewHolder fills each row with a name or number, a relative date and a direction icon.
 * Pressing a row's play button passes the item at the row's current position to the
 * OnRecordItemClickListener given at construction. The adapter stores the caller's list reference
 * and never notifies the RecyclerView itself.
 */
package com.lanvora.crm.atracker.ui.adapter;

import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.lanvora.crm.atracker.R;
import com.lanvora.crm.atracker.TrackerApplication;
import com.lanvora.crm.atracker.data.PhoneActivityInfo;
import com.lanvora.crm.atracker.db.tables.CallRecordTable;
import com.lanvora.crm.atracker.miscellaneous.ContactsUtils;
import com.lanvora.crm.atracker.miscellaneous.DateTimeUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CallRecordingHistoryAdapter extends RecyclerView.Adapter<CallRecordingHistoryAdapter.ViewHolder> {

    /**
     * Null until setItems is called. getItemCount treats null as an empty list, but getItem and
     * binding read the list directly.
     */
    private List<CallRecordHistoryItem> mItems;

    private final OnRecordItemClickListener mListener;

    /**
     * The listener is called directly on every play click, with no check of its own.
     */
    public CallRecordingHistoryAdapter(OnRecordItemClickListener listener) {
        this.mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_call_recording_history_row, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final CallRecordHistoryItem item = mItems.get(position);

        // With a contact name, the name is the title and the number goes to the summary line.
        // Without one, the number is the title and the summary is INVISIBLE, so it is hidden but
        // keeps its layout space.
        if (item.contactName != null) {
            holder.mName.setText(item.contactName);
            holder.mSummary.setVisibility(View.VISIBLE);
            holder.mSummary.setText(item.number);
        } else {
            holder.mName.setText(item.number);
            holder.mSummary.setVisibility(View.INVISIBLE);
        }

        // date must be non-null here. It is passed as epoch milliseconds to the relative-time
        // formatter.
        holder.mDate.setText(DateTimeUtils.formatDateAsTimeAgo(item.date.getTime()));
        // A new listener is set on every bind and replaces the one left from the row's previous
        // item when the view is recycled.
        holder.mPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The item is looked up at click time, so the row's current position is used
                // rather than the one it had when the listener was set. NO_POSITION: the row is
                // being removed or the list just changed.
                if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) {
                    return;
                }
                CallRecordHistoryItem callRecordHistoryItem = mItems
                        .get(holder.getAdapterPosition());
                mListener.onPlayClicked(callRecordHistoryItem);
            }
        });

        // Each bind fetches a fresh drawable from the application context. Only these three types
        // set an icon.
        switch (item.type){
            case INCOMING:
                holder.direction.setImageDrawable(ContextCompat.getDrawable(TrackerApplication.getAppContext(), R.drawable.icon_calllog_incoming));
                break;

            case OUTGOING:
                holder.direction.setImageDrawable(ContextCompat.getDrawable(TrackerApplication.getAppContext(), R.drawable.icon_calllog_outgoing));
                break;

            case MISSED:
                holder.direction.setImageDrawable(ContextCompat.getDrawable(TrackerApplication.getAppContext(), R.drawable.icon_calllog_missed));
                break;
        }
    }

    @Override
    public int getItemCount() {
        // Before setItems is called the list is null, and this reports zero rows.
        return mItems != null ? mItems.size() : 0;
    }

    /**
     * Only stores the reference. The caller must notify the RecyclerView after replacing the list.
     */
    public void setItems(List<CallRecordHistoryItem> items) {
        this.mItems = items;
    }

    public CallRecordHistoryItem getItem(int position) {
        return mItems.get(position);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.txt_name)
        TextView mName;

        @BindView(R.id.phone_call_number2)
        TextView mSummary;

        @BindView(R.id.img_phone_call_direction)
        ImageView direction;

        @BindView(R.id.txt_date)
        TextView mDate;

        @BindView(R.id.btn_play)
        ImageButton mPlayButton;

        ViewHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);
        }
    }

    public interface OnRecordItemClickListener {

        void onPlayClicked(CallRecordHistoryItem item);
    }

    /**
     * Serializable, so a whole item can be put into a Bundle or Intent. Its Date and enum fields
     * are serializable too.
     */
    public static class CallRecordHistoryItem implements Serializable {

        /**
         * -1 for items built with the six-argument constructor, which have no database row id.
         */
        public final int id;

        public final String lookupKey;

        public final String number;

        public final String contactName;

        public final Date date;

        public final String fileName;

        public PhoneActivityInfo.DirectionType type;

        /**
         * The parameter order differs between the two constructors: this one takes lookupKey
         * before number, the other takes number before lookupKey, and the delegating call below
         * reorders them to match.
         */
        public CallRecordHistoryItem(String lookupKey,
                                     String number,
                                     String contactName,
                                     Date date,
                                     String fileName,
                                     PhoneActivityInfo.DirectionType type) {
            this(-1, number, lookupKey, contactName, date, fileName, type);
        }

        public CallRecordHistoryItem(int id,
                                     String number,
                                     String lookupKey,
                                     String contactName,
                                     Date date,
                                     String fileName,
                                     PhoneActivityInfo.DirectionType type) {
            this.id = id;
            this.lookupKey = lookupKey;
            this.number = number;
            this.contactName = contactName;
            this.date = date;
            this.type = type;
            this.fileName = fileName;
        }

        /**
         * Reads from the cursor's current position to its end with moveToNext, so a fresh cursor
         * yields every row and an already-advanced one skips the rows before it. A null cursor
         * gives an empty list. The cursor is left open for the caller.
         */
        public static List<CallRecordHistoryItem> fromCursor(Cursor cursor) {
            List<CallRecordHistoryItem> items = new ArrayList<>();

            if (cursor != null) {
                while (cursor.moveToNext()){
                    int id = cursor.getInt(cursor.getColumnIndex(CallRecordTable._ID));
                    String lookupKey = cursor.getString(cursor.getColumnIndex(CallRecordTable._LOOKUP_KEY));
                    // Looks up the contact's display name once for each row while the list is
                    // being built.
                    String contactName = ContactsUtils.getNameForContact(lookupKey);
                    String number = cursor.getString(cursor.getColumnIndex(CallRecordTable._CALL_NUMBER));
                    long date = cursor.getLong(cursor.getColumnIndex(CallRecordTable._CALL_DATE));
                    // The stored int is used as an index into DirectionType.values(), so it must
                    // follow the enum's declaration order. A value below zero or at or past the
                    // number of constants throws ArrayIndexOutOfBoundsException.
                    int type = cursor.getInt(cursor.getColumnIndex(CallRecordTable._CALL_TYPE));
                    String fileName = cursor.getString(cursor.getColumnIndex(CallRecordTable._FILE_NAME));

                    items.add(new CallRecordHistoryItem(id,
                            number,
                            lookupKey,
                            contactName,
                            new Date(date),
                            fileName,
                            PhoneActivityInfo.DirectionType.values()[type]));
                }
            }

            return items;
        }
    }
}
