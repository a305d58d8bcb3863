package com.lanvora.crm.atracker.listener;

public interface LoginListener {
    void onLoginStatusChanged();
}
