/*
 * Draws one 8 dp dot per page in a centred row. updatePosition repaints the current dot white and
 * the rest grey. setViewPager sets the page count, builds the dots and follows page changes.
 */
package com.caldaza.ads.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

/**
 * A row of page dots; the current page's dot is white, the others grey.
 */
public class MobIndicator extends LinearLayout {
    /**
     * setNumberOfItem alone does not rebuild the dots; initialize must run afterwards.
     */
    private int numberOfItem;
    private int position;

    public MobIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
    }

    public void setNumberOfItem(int numberOfItem) {
        this.numberOfItem = numberOfItem;
    }

    /** Takes the page count from the pager and follows its page changes. */
    public void setViewPager(ViewPager viewPager) {
        // Reads the count once; later adapter changes are not reflected. Each call adds another
        // page listener.
        numberOfItem = viewPager.getAdapter() == null ? 0 : viewPager.getAdapter().getCount();
        initialize();
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updatePosition(position);
            }
        });
    }

    /** Builds one dot per item. */
    public void initialize() {
        removeAllViews();
        // 8 dp at density 3.0 is 24 px. The 4 dp margin on each side leaves 8 dp between dots.
        int size = (int) (8 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < numberOfItem; i++) {
            View dot = new View(getContext());
            LayoutParams params = new LayoutParams(size, size);
            params.setMargins(size / 2, 0, size / 2, 0);
            addView(dot, params);
        }
        // Keeps the last position if it is still in range; otherwise it goes back to the first
        // dot.
        updatePosition(position < numberOfItem ? position : 0);
    }

    public void updatePosition(int position) {
        this.position = position;
        for (int i = 0; i < getChildCount(); i++) {
            // Builds a new oval for every dot on each call. A position outside the dots leaves
            // them all grey.
            GradientDrawable dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            dot.setColor(i == position ? Color.WHITE : Color.GRAY);
            getChildAt(i).setBackground(dot);
        }
    }
}
