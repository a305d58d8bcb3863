package com.lanvora.crm.atracker.listener;

/**
 * Has a single method, so a lambda or method reference can implement it.
 */
@FunctionalInterface
public interface OnOpenConnectionDialogListener {
    void onOpenConnectionDialogClick();
}
