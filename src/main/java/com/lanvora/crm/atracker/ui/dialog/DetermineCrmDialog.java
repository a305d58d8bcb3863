/*
 * Shows a help dialog with a guide image and a single button that closes it. The layout is
 * inflated against the given parent, bound and installed as the custom view before the image is
 * set, since the image field stays null until binding.
 */
package com.lanvora.crm.atracker.ui.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.lanvora.crm.atracker.R;

public class DetermineCrmDialog extends BaseCustomDialog {

    @BindView(R.id.guide_img)
    ImageView mGuideImg;

    public DetermineCrmDialog(Activity activity, ViewGroup parent)
    {
        super(activity);
        LayoutInflater inflater = LayoutInflater.from(activity);
        View view = inflater.inflate(R.layout.dialog_determine_crm, parent, false);
        ButterKnife.bind(this, view);

        setTitle(R.string.connection_determine_crm);
        setCustomView(view);

        // mContext is an inherited field; ContextCompat.getDrawable loads the drawable the same
        // way on every API level.
        mGuideImg.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.guide));

        setPositiveButton(R.string.connection_go_back, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismiss();
            }
        });

    }

}
