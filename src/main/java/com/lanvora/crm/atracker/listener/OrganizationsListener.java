package com.lanvora.crm.atracker.listener;

import com.lanvora.crm.atracker.data.OrganizationInfo;

public interface OrganizationsListener {
    void onNewOrganizations(OrganizationInfo[] organizations);
}
