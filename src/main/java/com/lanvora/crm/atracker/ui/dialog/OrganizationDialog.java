/*
 * Shows a list of organizations that cannot be cancelled by a touch outside the dialog. The
 * constructor fills a RecyclerView through OrganizationsAdapter with a default listener that only
 * dismisses. setOnItemClickListener replaces that adapter with one wired to the caller's listener
 * over the same list. That replacement drops the default, so the caller's listener then decides
 * whether the dialog closes.
 */
package com.lanvora.crm.atracker.ui.dialog;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.lanvora.crm.atracker.R;
import com.lanvora.crm.atracker.data.OrganizationInfo;
import com.lanvora.crm.atracker.listener.OrganizationPickedListener;
import com.lanvora.crm.atracker.ui.adapter.OrganizationsAdapter;

import java.util.ArrayList;

public class OrganizationDialog extends BaseCustomDialog {
    @BindView(R.id.list_organizations)
    RecyclerView mOrganizationsList;

    private OrganizationsAdapter mAdapter;
    /**
     * Kept so setOnItemClickListener can build a new adapter over the same list; the field refers
     * to the caller's list rather than a copy.
     */
    private ArrayList<OrganizationInfo> mOrganizations;

    public OrganizationDialog(Activity activity, ArrayList<OrganizationInfo> organizations, ViewGroup parent)
    {
        super(activity);
        LayoutInflater inflater = LayoutInflater.from(activity);
        View view = inflater.inflate(R.layout.dialog_organization, parent, false);
        setCustomView(view);
        mOrganizations = organizations;

        setCancellable(false);
        setCanceledOnTouchOutside(false);
        setCancellable(false);


        ButterKnife.bind(this, view);

        setTitle(R.string.connection_select_organization);
        mOrganizationsList.setLayoutManager(new LinearLayoutManager(activity));
        // Tells RecyclerView that adapter changes do not alter the list view's own size, so it can
        // skip re-measuring itself.
        mOrganizationsList.setHasFixedSize(true);
        mAdapter = new OrganizationsAdapter(organizations, new OrganizationPickedListener() {
            @Override
            public void onOrganizationPicked(OrganizationInfo info) {
                dismiss();
            }
        });
        mOrganizationsList.setAdapter(mAdapter);
    }


    /**
     * Valid only after construction, since it uses the bound list view. It swaps in a fresh
     * adapter instead of updating the existing one, so the dismiss-on-pick behaviour set in the
     * constructor no longer applies.
     */
    public void setOnItemClickListener(OrganizationPickedListener organizationPickedListener)
    {
        mAdapter = new OrganizationsAdapter(mOrganizations, organizationPickedListener);
        mOrganizationsList.setAdapter(mAdapter);
    }
}
