/*
 * Supplies ViewPager pages for a Type_1_3_Dialog, one page per banner image of the ad. Each page
 * inflates an image view and has GifUtils load the banner bytes into it. A tap opens the image's
 * link in a viewer activity, reports a banner click to the AdListener and dismisses the owning
 * dialog. The page view is itself the key object ViewPager tracks, so destroyItem and
 * isViewFromObject work on it directly.
 */
package com.caldaza.ads.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import com.caldaza.ads.AdListener;
import com.caldaza.ads.R;
import com.caldaza.ads.dialogs.BaseDialog;
import com.caldaza.ads.dialogs.Type_1_3_Dialog;
import com.caldaza.ads.models.MAdNew;
import com.caldaza.ads.utils.GifUtils;
import com.caldaza.ads.utils.LogUtils;
import com.caldaza.ads.views.MobImageView;

import java.util.List;

public class Type13PagerAdapter extends PagerAdapter {

    private final String TAG = Type13PagerAdapter.class.getSimpleName();

    /**
     * Indexed by page position; a null entry is allowed and gives an empty page.
     */
    private List<MAdNew.Image> adsItem;

    private boolean isEncrypted;

    private Type_1_3_Dialog dialog;

    private Activity activity;

    AdListener adListener;

    /**
     * The dialog must be a Type_1_3_Dialog, or the cast below throws ClassCastException. The
     * Activity used for inflating and for starting intents is taken from that dialog.
     */
    public Type13PagerAdapter(List<MAdNew.Image> adsItem,
                              boolean isEncrypted, BaseDialog dialog, AdListener adListener) {
        this.adsItem = adsItem;
        this.isEncrypted = isEncrypted;
        this.dialog = (Type_1_3_Dialog) dialog;
        this.adListener = adListener;
        activity = dialog.getActivity();
    }

    @SuppressLint("InflateParams")
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        LayoutInflater inflater = LayoutInflater
                .from(activity);
        View view = inflater.inflate(
                R.layout.item_type_1_to_4, null);
        MobImageView imageView = view
                .findViewById(R.id.image_type_1_to_4);
        final MAdNew.Image adItem = this.adsItem.get(position);
        // A null entry still adds its inflated view, so ViewPager gets a page for every position,
        // but that page has no image and no tap handling.
        if (adItem == null) {
            container.addView(view);
            return view;
        }
        byte[] bytes = adItem.getBannerData();
        GifUtils.loadBytesToGifImage(activity, bytes, imageView, true);

        imageView.setViewListener(new MobImageView.ImageViewListener() {
            @Override
            public void onClick(View v) {
                LogUtils.log(activity, TAG, "banner image click");
                // A tap starts an ACTION_VIEW intent on the image's link, then reports click type
                // 1 and closes the dialog. The other gestures are ignored.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(adItem.getLink()));
                activity.startActivity(browserIntent);
                adListener.onClickBanners(1);
                dialog.dismiss();
            }

            @Override
            public void onLongPress(View v) {
            }

            @Override
            public void onHold() {
            }

            @Override
            public void onHoldRelease() {
            }

            @Override
            public void onScroll() {
            }
        });


        // Pages are tagged banner-view followed by their position, so the third page is
        // banner-view-2 and can be found with findViewWithTag.
        String tag = "banner-view-" + position;
        Log.d("TAG for view", tag);
        view.setTag(tag);
        container.addView(view);
        return view;

    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return adsItem.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // This matches because instantiateItem returns the page view itself as its key.
        return view == object;
    }

}
