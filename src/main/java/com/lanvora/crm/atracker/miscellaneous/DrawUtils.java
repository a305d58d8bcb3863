package com.lanvora.crm.atracker.miscellaneous;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.lanvora.crm.atracker.R;
import com.lanvora.crm.atracker.TrackerApplication;

/**
 * Provides util methods for UI drawing.
 */

public class DrawUtils {
    /**
     * Static, so it is shared by every swiped item for the whole process.
     */
    private static boolean sIconDrawn = false;

    /**
     * Draws the delete background and icon behind a view that is being swiped.
     *
     * @param viewHolderView Root view of the swiped item.
     * @param dX             Horizontal translation of the {@code viewHolderView}. Positive when swiped
     *                       to the right, negative otherwise.
     */
    public static void drawDeleteBackground(Canvas canvas, View viewHolderView, float dX) {
        // The bitmap is decoded again on every draw call.
        Bitmap icon =
                BitmapFactory.decodeResource(TrackerApplication.getAppContext().getResources(), R.drawable.icon_delete_inverse);

        // A third of the view height, used as the icon margin and size.
        float innerSpaceHeight = ((float) viewHolderView.getBottom() - viewHolderView.getTop()) / 3;
        Paint paint = new Paint();
        paint.setColor(ContextCompat.getColor(TrackerApplication.getAppContext(), R.color.accent));

        RectF background;
        RectF icon_dest;
        if (dX > 0) {
            // Swiped right: the background runs from the left edge to dX past it.
            background = new RectF(viewHolderView.getLeft(), viewHolderView.getTop(),
                    viewHolderView.getLeft() + dX, viewHolderView.getBottom());
            // Icon is a square of side h/3 inset h/3 from the edge; e.g. a 90px-high row gives a
            // 30px icon 30px in.
            icon_dest = new RectF(viewHolderView.getLeft() + innerSpaceHeight,
                    viewHolderView.getTop() + innerSpaceHeight,
                    viewHolderView.getLeft() + 2 * innerSpaceHeight,
                    viewHolderView.getBottom() - innerSpaceHeight);
        } else {
            // Swiped left: dX is negative, so right + dX is the left edge of the revealed strip.
            background = new RectF(viewHolderView.getRight() + dX, viewHolderView.getTop(),
                    viewHolderView.getRight(), viewHolderView.getBottom());
            icon_dest = new RectF(viewHolderView.getRight() - 2 * innerSpaceHeight,
                    viewHolderView.getTop() + innerSpaceHeight,
                    viewHolderView.getRight() - innerSpaceHeight,
                    viewHolderView.getBottom() - innerSpaceHeight);
        }
        canvas.drawRect(background, paint);
        // sIconDrawn never becomes true from this branch, so the icon is drawn on every call.
        if (!sIconDrawn) {
            canvas.drawBitmap(icon, null, icon_dest, paint);
        } else {
            sIconDrawn = true;
        }
    }
}
