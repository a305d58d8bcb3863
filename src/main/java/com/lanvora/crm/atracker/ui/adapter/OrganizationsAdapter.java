/*
 * Lists organizations by friendly name and reports the one the user taps to the listener given at
 * construction. onCreateViewHolder inflates a dialog row whose ViewHolder binds its name view
 * through ButterKnife, and onBindViewHolder fills in that name and sets the row's click handler.
 * The list is stored as passed, not copied, so getItemCount and each bind read the caller's list
 * as it stands at that moment.
 */
package com.lanvora.crm.atracker.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.lanvora.crm.atracker.R;
import com.lanvora.crm.atracker.data.OrganizationInfo;
import com.lanvora.crm.atracker.listener.OrganizationPickedListener;

import java.util.ArrayList;

public class OrganizationsAdapter extends RecyclerView.Adapter<OrganizationsAdapter.ViewHolder> {

    private ArrayList<OrganizationInfo> organizations;
    private OrganizationPickedListener mListener;

    public OrganizationsAdapter(ArrayList<OrganizationInfo> orgs, OrganizationPickedListener listener) {
        organizations = orgs;
        mListener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.dialog_organization_row, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final OrganizationsAdapter.ViewHolder holder, int position) {
        // Each bind replaces the click listener, so a recycled row never reports the organization
        // it showed before.
        holder.mOrganizationName.setText(organizations.get(position).getOrganizationFriendlyName());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time rather than captured at bind, so the
                // organization matches the row's current place.
                mListener.onOrganizationPicked(getItem(holder.getAdapterPosition()));
            }
        });
    }

    @Override
    public int getItemCount() {
        return organizations.size();
    }

    private OrganizationInfo getItem(int i) {
        return organizations.get(i);
    }

    public long getItemId(int i) {
        return i;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.txt_name)
        TextView mOrganizationName;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }
}
