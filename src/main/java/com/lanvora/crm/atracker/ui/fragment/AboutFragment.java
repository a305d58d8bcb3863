package com.lanvora.crm.atracker.ui.fragment;

import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanvora.crm.atracker.R;
import com.lanvora.crm.atracker.TrackerApplication;
import com.lanvora.crm.atracker.licensing.License;
import com.lanvora.crm.atracker.licensing.LicenseManager;
import com.lanvora.crm.atracker.miscellaneous.AppInfo;
import com.lanvora.crm.atracker.ui.activity.MainActivity;

/**
 * Shows the application name, its version and the current licence.
 */
public class AboutFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_about, container, false);

        // A null version prints as an empty string instead of "null".
        final String version = AppInfo.getApplicationVersion(getContext());
        ((TextView) view.findViewById(R.id.about_version)).setText(getString(R.string.about_version_pattern, version != null ? version : ""));

        // The expiry date follows the user's short date format.
        final License license = LicenseManager.getInstance(TrackerApplication.getAppContext()).getCurrentLicense();
        ((TextView) view.findViewById(R.id.about_license)).setText(getString(R.string.license_status_pattern,
                license.getFriendlyName(), DateFormat.getDateFormat(getContext()).format(license.getExpirationDate())));

        return view;
    }

    @Override
    public int getActiveItemId() {
        // Index of this screen's item in MainActivity's drawer list.
        return MainActivity.DRAWER_ITEM_ABOUT;
    }

    @Override
    public int getTitle() {
        return R.string.about_drawer_title;
    }
}
