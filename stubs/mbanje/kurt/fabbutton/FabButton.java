/*
 * Stand-in for the FabButton widget of the "fabbutton" library (mbanje.kurt.fabbutton), a
 * floating action button that draws a progress ring around its icon. The library is not served
 * by any Maven registry, so this plain FrameLayout keeps only what the app calls: an
 * indeterminate progress indicator shown over its content (an icon placed inside it in the
 * layout) between showProgress(true) and onProgressCompleted().
 */
package mbanje.kurt.fabbutton;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

public class FabButton extends FrameLayout {

    private final ProgressBar mProgress;

    public FabButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
        mProgress = new ProgressBar(context);
        mProgress.setIndeterminate(true);
        mProgress.setVisibility(View.GONE);
        addView(mProgress, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
    }

    public void showProgress(boolean show) {
        mProgress.bringToFront();
        mProgress.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void onProgressCompleted() {
        showProgress(false);
    }
}
