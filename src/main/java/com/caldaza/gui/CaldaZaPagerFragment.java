/*
 * Builds its whole view tree in code in the Activity constructor: a vertical LinearLayout with a
 * tab strip on top and a ViewPager filling the rest. The strip is rebuilt from the adapter's page
 * titles when an adapter is set, when a page is selected, or when notifiTabsChanged is called from
 * outside. Tapping a tab moves the pager. rootView is created once and reused each time the
 * fragment's view is requested.
 */
package com.caldaza.gui;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * The dashboard's content: a row of tabs (the sub-menu titles) over a pager of web pages.
 */
public class CaldaZaPagerFragment extends Fragment {

    private static final String TAG = "CaldaZaPagerFragment";

    private LinearLayout rootView;
    private LinearLayout tabs;
    private ViewPager viewPager;
    private PagerAdapter adapter;
    private CaldaZaWebFragment.EventListener webEventListener;

    public CaldaZaPagerFragment() {
    }

    public CaldaZaPagerFragment(Activity activity) {
        rootView = new LinearLayout(activity);
        rootView.setOrientation(LinearLayout.VERTICAL);
        tabs = new LinearLayout(activity);
        tabs.setBackgroundColor(Color.rgb(0x26, 0x32, 0x38));
        rootView.addView(tabs, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        viewPager = new ViewPager(activity);
        viewPager.setId(View.generateViewId());
        // Recolours the tabs on every page change, so the highlight follows swipes as well as
        // taps.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                notifiTabsChanged();
            }
        });
        // Height 0 with weight 1 gives the pager all the space left under the tab strip.
        rootView.addView(viewPager, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The same rootView is returned every time. It is detached from its old parent first
        // because Android throws when a View that already has a parent is added again.
        if (rootView.getParent() != null) {
            ((ViewGroup) rootView.getParent()).removeView(rootView);
        }
        return rootView;
    }

    public void addOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        viewPager.addOnPageChangeListener(listener);
    }

    public void setWebEventListener(CaldaZaWebFragment.EventListener listener) {
        webEventListener = listener;
    }

    /**
     * The page is set without animation. The tabs are then rebuilt because both the titles and the
     * selection now come from the new adapter.
     */
    public void setAdapter(PagerAdapter adapter, int page) {
        this.adapter = adapter;
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(page, false);
        notifiTabsChanged();
    }

    public int countTabs() {
        // Returns 0 before any adapter is set, so notifiTabsChanged then leaves an empty strip.
        return adapter == null ? 0 : adapter.getCount();
    }

    public void showTabs(boolean animate) {
        setTabsVisible(true, animate);
    }

    public void hideTabs(boolean animate) {
        setTabsVisible(false, animate);
    }

    private void setTabsVisible(boolean visible, boolean animate) {
        // Returns early when the strip is already in the requested state, so repeated calls don't
        // replay the fade.
        if ((tabs.getVisibility() == View.VISIBLE) == visible) {
            return;
        }
        if (animate) {
            // A 200 ms fade in the requested direction. The visibility itself changes at once
            // below.
            AlphaAnimation fade = visible ? new AlphaAnimation(0f, 1f) : new AlphaAnimation(1f, 0f);
            fade.setDuration(200);
            tabs.startAnimation(fade);
        }
        // Hidden means GONE rather than INVISIBLE, so the weighted pager takes over the freed
        // height.
        tabs.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /** Rebuilds the tab titles (a title carries the notification mark while it has one). */
    public void notifiTabsChanged() {
        // Removes and recreates every tab view on each call. With equal weights, four tabs each
        // take a quarter of the width.
        tabs.removeAllViews();
        for (int i = 0; i < countTabs(); i++) {
            // Copied into a final local so each click listener keeps its own index.
            final int position = i;
            TextView tab = new TextView(tabs.getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(8, 16, 8, 16);
            boolean selected = i == viewPager.getCurrentItem();
            tab.setTextColor(selected ? Color.WHITE : Color.LTGRAY);
            tab.setBackgroundColor(selected ? Color.rgb(0x15, 0x65, 0xC0) : Color.TRANSPARENT);
            tab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                }
            });
            tabs.addView(tab, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        }
    }
}
