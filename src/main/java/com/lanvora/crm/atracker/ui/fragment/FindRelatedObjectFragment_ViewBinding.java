/*
 * Connects FindRelatedObjectFragment to its layout. The constructor looks up the three required
 * views by id and stores them in the fragment's fields. It also attaches the find button's click
 * handler. unbind() later clears those fields and detaches the handler, and it may be called only
 * once.
 */
package com.lanvora.crm.atracker.ui.fragment;

import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lanvora.crm.atracker.R;

public class FindRelatedObjectFragment_ViewBinding implements Unbinder {
    private FindRelatedObjectFragment target;

    /**
     * Keeps the button so unbind can remove its click listener.
     */
    private View view7f090104;

    public FindRelatedObjectFragment_ViewBinding(final FindRelatedObjectFragment target, View source) {
        this.target = target;

        View view;
        target.mSearchText = Utils.findRequiredViewAsType(source, R.id.find_object_edit_text, "field 'mSearchText'", EditText.class);
        target.mInitialText = Utils.findRequiredViewAsType(source, R.id.find_object_initial_text, "field 'mInitialText'", TextView.class);
        target.mListView = Utils.findRequiredViewAsType(source, R.id.list_view, "field 'mListView'", ExpandableListView.class);
        // findRequiredView fails when the id is missing from the layout; the string names the
        // method for that error.
        view = Utils.findRequiredView(source, R.id.find_object_button, "method 'findObjectButton_onClick'");
        view7f090104 = view;
        // Rapid repeat clicks are ignored by DebouncingOnClickListener before
        // findObjectButton_onClick is reached.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.findObjectButton_onClick();
            }
        });
    }

    @Override
    public void unbind() {
        FindRelatedObjectFragment target = this.target;
        // target is set to null below, so a second unbind throws here.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mSearchText = null;
        target.mInitialText = null;
        target.mListView = null;

        view7f090104.setOnClickListener(null);
        view7f090104 = null;
    }
}
