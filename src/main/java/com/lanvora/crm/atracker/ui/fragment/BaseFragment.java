package com.lanvora.crm.atracker.ui.fragment;

import android.view.View;
import android.widget.ProgressBar;

import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.lanvora.crm.atracker.ui.activity.MainActivity;

/**
 * Base of every screen shown in MainActivity's content area: it reports its drawer item and title,
 * and sets them on the activity whenever it is shown.
 */
public abstract class BaseFragment extends Fragment {

    /**
     * Index of the drawer item of this screen (MainActivity.DRAWER_ITEM_*), or -1 for none.
     */
    public abstract int getActiveItemId();

    /**
     * A string resource id shown as the toolbar title.
     */
    @StringRes
    public abstract int getTitle();

    /**
     * False shows the Up arrow instead of the drawer indicator and locks the drawer.
     */
    public boolean useDrawer() {
        return true;
    }

    /**
     * Returns true when the back press was handled here; otherwise MainActivity pops the screen.
     */
    public boolean onBackPressed() {
        return false;
    }

    /**
     * Runs each time the screen returns, including from the back stack, so the drawer and toolbar
     * always match the visible screen.
     */
    @Override
    public void onResume() {
        super.onResume();

        MainActivity activity = getMainActivity();
        // Null when the fragment is detached or hosted by another activity. Then the helpers below
        // do nothing or return null.
        if (activity != null) {
            activity.setActiveItem(getActiveItemId());
            activity.setupToolbar(getTitle(), useDrawer());
        }
    }

    /**
     * Closes this screen by popping the top back stack entry, which returns to the previous one.
     */
    public void finish() {
        FragmentManager fragmentManager = getFragmentManager();
        // A fragment that is not added has no back stack entry to pop.
        if (isAdded() && fragmentManager != null) {
            fragmentManager.popBackStack();
        }
    }

    public void openFragment(BaseFragment fragment, boolean clear) {
        MainActivity activity = getMainActivity();
        if (activity != null) {
            activity.openFragment(fragment, clear);
        }
    }

    public ProgressBar getProgressBar() {
        MainActivity activity = getMainActivity();
        return activity != null ? activity.getProgressBar() : null;
    }

    public View getDimBackground() {
        MainActivity activity = getMainActivity();
        return activity != null ? activity.getDimBackground() : null;
    }

    private MainActivity getMainActivity() {
        return getActivity() instanceof MainActivity ? (MainActivity) getActivity() : null;
    }
}
