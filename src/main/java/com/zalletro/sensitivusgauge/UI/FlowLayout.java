/*
 * Lays out children in rows that wrap at the available width. onMeasure measures each child, works
 * out its position and stores it in the child's FlowLayoutParams. onLayout only places children at
 * those stored positions, so layout depends on the measure pass before it. Spacing between
 * children and between rows comes from the FlowLayout styleable attributes.
 */
package com.zalletro.sensitivusgauge.UI;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.zalletro.sensitivusgauge.R;

import java.util.Locale;

/** Places children from left to right and then on a new line from top to bottom */
public class FlowLayout extends ViewGroup {
    /**
     * Pixels between neighbours in a row and between rows; both stay 0 when not set in XML.
     */
    private int horizontalSpacing = 0;
    private int verticalSpacing = 0;

    public FlowLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        readAttributes(context, attrs);
    }

    private void readAttributes(final Context context, final AttributeSet attrs) {
        TypedArray a = null;
        if (attrs != null) {
            a = context.obtainStyledAttributes(attrs, R.styleable.FlowLayout);
        }

        if (a != null) {
            // Index 0 of R.styleable.FlowLayout is read as horizontal spacing and index 1 as
            // vertical spacing.
            horizontalSpacing = a.getDimensionPixelSize(0, 0);
            verticalSpacing = a.getDimensionPixelSize(1, 0);
            a.recycle();
        }
    }

    @Override
    protected boolean checkLayoutParams(final ViewGroup.LayoutParams p) {
        // Makes every child carry FlowLayoutParams, which onMeasure and onLayout cast to; other
        // params are converted through generateLayoutParams.
        return p instanceof FlowLayoutParams;
    }

    @Override
    protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
        for (int i = 0, count = getChildCount(); i < count; i++) {
            final View child = getChildAt(i);
            final FlowLayoutParams fflp = (FlowLayoutParams) child.getLayoutParams();
            // Stored positions are relative to this view and already include padding, so l and t
            // are not used.
            child.layout(fflp.posX, fflp.posY,
                fflp.posX + child.getMeasuredWidth(),
                fflp.posY + child.getMeasuredHeight());
        }
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // The right edge, in the same coordinates as currentX, past which a child starts a new
        // row.
        int maxWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingRight();
        // An UNSPECIFIED width gives no limit, so all children stay on one row.
        boolean mustWrap = MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED;

        int currentX = getPaddingLeft();
        int currentY = getPaddingTop();
        int lineHeight = 0;
        int maxLineWidth = 0;
        int n = 0;

        for (int i = 0, count = getChildCount(); i < count; i++) {
            final View child = getChildAt(i);
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            final int childWidth = child.getMeasuredWidth();
            final int childHeight = child.getMeasuredHeight();

            // The currentX check stops a child that is first on its row from wrapping, so a child
            // wider than the row sits alone and may overflow. Example: limit 100, no padding,
            // spacing 10, children 40, 40 and 40. The first two go at x 0 and 50, currentX reaches
            // 100, and the third wraps to x 0 on the next row.
            if (mustWrap && currentX + childWidth > maxWidth && currentX != getPaddingLeft()) {
                currentY += lineHeight + verticalSpacing;
                Log.d("FlowLayout", String.format(Locale.getDefault(), "Grow line by %d to %d",
                    lineHeight + verticalSpacing, currentY));

                // currentX includes the spacing after the row's last child, so that spacing is
                // removed; in the example the first row measures 90.
                maxLineWidth = Math.max(maxLineWidth, currentX - horizontalSpacing);
                n++;
                currentX = getPaddingLeft();
                lineHeight = 0;
            }

            Log.d("FlowLayout", String.format(Locale.getDefault(),
                "Place %d on line %d at (%d,%d), w=%d h=%d", i, n, currentX, currentY, childWidth, childHeight));

            ((FlowLayoutParams)child.getLayoutParams()).posX = currentX;
            ((FlowLayoutParams)child.getLayoutParams()).posY = currentY;

            currentX += childWidth + horizontalSpacing;

            lineHeight = Math.max(lineHeight, childHeight);
        }

        // Accounts for the last row, which never passes through the wrap branch.
        maxLineWidth = Math.max(maxLineWidth, currentX - horizontalSpacing);

        // maxLineWidth already includes the left padding because currentX starts there, so only
        // the right padding is added.
        int contentWidth = maxLineWidth + getPaddingRight();
        int contentHeight = currentY + lineHeight + getPaddingBottom();

        // resolveSize caps the content size under an AT_MOST spec and uses the given size under
        // EXACTLY.
        setMeasuredDimension(
            resolveSize(contentWidth, widthMeasureSpec),
            resolveSize(contentHeight, heightMeasureSpec));
    }

    @Override protected FlowLayoutParams generateDefaultLayoutParams() {
        return new FlowLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public FlowLayoutParams generateLayoutParams(final AttributeSet attrs) {
        return new FlowLayoutParams(getContext(), attrs);
    }

    @Override
    protected FlowLayoutParams generateLayoutParams(final ViewGroup.LayoutParams p) {
        // Only width and height carry over from the incoming params.
        return new FlowLayoutParams(p.width, p.height);
    }

    /** Extra fields for a view in a FlowLayout */
    public static class FlowLayoutParams extends ViewGroup.LayoutParams {
        /**
         * Written by onMeasure and read by onLayout.
         */
        int posX;
        int posY;

        public FlowLayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        public FlowLayoutParams(int width, int height) {
            super(width, height);
        }
    }
}
