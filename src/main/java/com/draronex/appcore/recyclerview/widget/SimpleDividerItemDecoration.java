/*
 * Converts the dp sizes to pixels once, reserves that many pixels under every child through
 * getItemOffsets, and in onDraw paints a filled rectangle into each reserved gap. Each divider
 * starts the given inset from the list's left padding and ends at its right padding. Only children
 * currently laid out are drawn, so the work per frame follows the visible rows.
 */
package com.draronex.appcore.recyclerview.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.draronex.appcore.R;

/**
 * Divider line below each row of a vertical list: paddingLeft and dividerHeight in dp. A height
 * of 0 leaves the rows as they are.
 */
public class SimpleDividerItemDecoration extends RecyclerView.ItemDecoration {

    private final int paddingLeft;
    private final int dividerHeight;
    private final Paint paint = new Paint();

    public SimpleDividerItemDecoration(Context context, int paddingLeftDp, int dividerHeightDp) {
        float density = context.getResources().getDisplayMetrics().density;
        // Rounded to whole pixels: 0.5 dp at density 3.0 gives round(1.5) = 2 px.
        paddingLeft = Math.round(paddingLeftDp * density);
        dividerHeight = Math.round(dividerHeightDp * density);
        paint.setColor(context.getResources().getColor(R.color.ds_divider));
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // The gap is reserved under every row, the last one included; a height of 0 reserves
        // nothing.
        outRect.set(0, 0, 0, dividerHeight);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (dividerHeight <= 0) {
            return;
        }
        int left = parent.getPaddingLeft() + paddingLeft;
        int right = parent.getWidth() - parent.getPaddingRight();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // Starts below the child's bottom margin, where the gap from getItemOffsets begins, so
            // the divider does not overlap the row.
            int top = child.getBottom() + params.bottomMargin;
            c.drawRect(left, top, right, top + dividerHeight, paint);
        }
    }
}
