/*
 * Lists tracking rules with a name, a coloured line each for the calls and the messages decision,
 * and the contact photo from the rule's photo URI. The constructor loads localized texts from the
 * application context. onBindViewHolder picks a text and colour by each rule type's ordinal and
 * decodes the photo, falling back to a default image. A tap hands the row's rule to the owning
 * TrackingRulesFragment so its decision can be changed. The rules list is set with setRules and
 * redrawn only through the notify wrappers.
 */
package com.lanvora.crm.atracker.ui.adapter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.lanvora.crm.atracker.R;
import com.lanvora.crm.atracker.TrackerApplication;
import com.lanvora.crm.atracker.data.TrackingRule;
import com.lanvora.crm.atracker.logger.Logger;
import com.lanvora.crm.atracker.ui.fragment.TrackingRulesFragment;

import java.io.InputStream;
import java.util.List;

public class TrackingRulesAdapter extends RecyclerView.Adapter<TrackingRulesAdapter.ViewHolder> {

    private List<TrackingRule> mRules;
    private TrackingRulesFragment mTrackingRulesFragment;
    /**
     * Indexed by a rule type's ordinal. It is static, so every constructor call overwrites it for
     * all instances.
     */
    private static String[] sRuleTexts;
    private String mCallsSuffix;
    private String mMessagesSuffix;

    public TrackingRulesAdapter(TrackingRulesFragment trackingRulesFragment) {
        mTrackingRulesFragment = trackingRulesFragment;
        // Each entry is a format string whose placeholder takes the calls or messages suffix. The
        // order here must follow the RuleType ordinals, since the index is the only link between
        // them.
        sRuleTexts = new String[]{
                TrackerApplication.getAppContext().getString(R.string.rule_not_defined),
                TrackerApplication.getAppContext().getString(R.string.track_all_for),
                TrackerApplication.getAppContext().getString(R.string.do_not_track_for),
                TrackerApplication.getAppContext().getString(R.string.ask_me_on)};
        mCallsSuffix = TrackerApplication.getAppContext().getString(R.string.target_type_calls);
        mMessagesSuffix = TrackerApplication.getAppContext().getString(R.string.target_type_messages);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.fragment_tracking_rules_row, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {

        TrackingRule rule = mRules.get(position);

        holder.mName.setText(rule.getName());

        // Only ordinals 1 to 3 have a shown text; ordinal 0 and any ordinal from 4 on hide the
        // line. E.g. ordinal 2 shows sRuleTexts[2] formatted with mCallsSuffix.
        if (rule.getCallsRuleType().ordinal() < sRuleTexts.length && rule.getCallsRuleType().ordinal() > 0) {
            holder.mCallsDecision.setVisibility(View.VISIBLE);
            holder.mCallsDecision.setText(String.format(sRuleTexts[rule.getCallsRuleType().ordinal()], mCallsSuffix));
            holder.mCallsDecision.setTextColor(getTrackingRuleFontColor(rule.getCallsRuleType()));
        } else {
            // Setting GONE here matters because holders are recycled; a row that showed a decision
            // before would otherwise keep it.
            holder.mCallsDecision.setVisibility(View.GONE);
        }

        if (rule.getMessagesRuleType().ordinal() < sRuleTexts.length && rule.getMessagesRuleType().ordinal() > 0) {
            holder.mMessagesDecision.setVisibility(View.VISIBLE);
            holder.mMessagesDecision.setText(String.format(sRuleTexts[rule.getMessagesRuleType().ordinal()], mMessagesSuffix));
            holder.mMessagesDecision.setTextColor(getTrackingRuleFontColor(rule.getMessagesRuleType()));
        } else {
            holder.mMessagesDecision.setVisibility(View.GONE);
        }

        // Stays null when there is no photo URI, no photo stream, or decoding fails, which selects
        // the default picture below.
        Bitmap bm = null;

        if (rule.getPhotoUri() != null) {
            try {

                // Returns null when the contact has no photo, which skips decoding.
                InputStream inputStream = ContactsContract.Contacts.openContactPhotoInputStream(TrackerApplication.getAppContext().getContentResolver(),
                        rule.getPhotoUri());
                if (inputStream != null) {
                    // The stream is closed even if decoding throws. Any failure is logged, and the
                    // row falls back to the default picture.
                    try {
                        bm = BitmapFactory.decodeStream(inputStream);
                    } finally {
                        inputStream.close();
                    }
                }
            } catch (Exception ex) {
                // Catching Exception here also covers an IOException from close, so a bad photo
                // never stops the row from binding.
                Logger.logApplicationException(ex, TrackingRulesAdapter.class.getSimpleName() + ".getView: Failed.");
            }
        }

        if (bm != null) {
            holder.mImage.setImageBitmap(bm);
        } else {
            // Resetting the image is needed for recycled holders, which would otherwise keep a
            // previous rule's photo.
            holder.mImage.setImageResource(R.drawable.image_contact_picture);
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time, so the rule passed matches the row's current
                // place in the list. NO_POSITION: the row is being removed or the list just changed.
                if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) {
                    return;
                }
                mTrackingRulesFragment.showChangeDecisionDialog(getItem(holder.getAdapterPosition()));
            }
        });
    }

    /**
     * NOT_SPECIFIED shares the do-not-track colour; any rule type not listed gets the primary text
     * colour.
     */
    private int getTrackingRuleFontColor(TrackingRule.RuleType ruleType) {
        switch (ruleType) {
            case TRACK_ALL:
                return ContextCompat.getColor(TrackerApplication.getAppContext(),R.color.track_all);
            case ASK_ME:
                return ContextCompat.getColor(TrackerApplication.getAppContext(), R.color.ask_me);
            case NOT_SPECIFIED:
            case DO_NOT_TRACK:
                return ContextCompat.getColor(TrackerApplication.getAppContext(), R.color.do_not_track);
            default:
                return ContextCompat.getColor(TrackerApplication.getAppContext(), R.color.text_color_primary);
        }
    }

    /**
     * Only stores the reference; the caller must follow with onDataChanged or an item notify call
     * for the list to redraw.
     */
    public void setRules(List<TrackingRule> rules) {
        mRules = rules;
    }

    /**
     * The rule must already be in the list at position, so that getItemCount agrees with the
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
        // mRules is null until setRules, so the list shows zero rows rather than failing.
        if (mRules != null) {
            return mRules.size();
        } else {
            return 0;
        }
    }

    public TrackingRule getItem(int i) {
        return mRules.get(i);
    }

    /**
     * The id is the position, so it does not stay the same across inserts and deletes.
     */
    public long getItemId(int i) {
        return i;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.tracking_rule_name)
        TextView mName;

        @BindView(R.id.tracking_rule_calls_decision)
        TextView mCallsDecision;

        @BindView(R.id.tracking_rule_messages_decision)
        TextView mMessagesDecision;

        @BindView(R.id.tracking_rule_photo)
        ImageView mImage;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }
}
