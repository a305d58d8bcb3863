package com.lanvora.crm.atracker.listener;

public interface ConfigurationSuccessListener {
    void onConfigurationSuccess();
}
