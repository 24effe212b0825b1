/*
 * Shows an ad's banner images in an auto-scrolling pager with a page indicator, inside a
 * full-screen dialog. onCreate builds the pager adapter from the model's images, wires the close
 * button, and adds a root touch handler that feeds a gesture detector tied to this dialog. Once
 * the pager's view tree is laid out, the first banner's size sets the pager's width and height.
 * Extra room for padding and the indicator is added, and its amount depends on screen orientation.
 */
package com.caldaza.ads.dialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.caldaza.ads.AdListener;
import com.caldaza.ads.R;
import com.caldaza.ads.adapters.Type13PagerAdapter;
import com.caldaza.ads.helper.autoscrollviewpager.AutoScrollViewPager;
import com.caldaza.ads.models.MAdNew;
import com.caldaza.ads.utils.DeviceUtils;
import com.caldaza.ads.utils.GifUtils;
import com.caldaza.ads.utils.TouchOutSideDialogContentDetector;
import com.caldaza.ads.utils.UpdateViewUtils;
import com.caldaza.ads.views.MobIndicator;

import java.util.List;

public class Type_1_3_Dialog extends BaseDialog {

  private final String TAG = Type_1_3_Dialog.class.getSimpleName();

  protected View rootView;

  protected ImageButton btnClose;

  protected AutoScrollViewPager viewPager;

  private GestureDetector gestureDetector;

  private MobIndicator layoutIndicators;

  private boolean isEncrypted;

  private List<MAdNew.Image> adItems;

  private Type13PagerAdapter pagerAdapter;

  AdListener adListener;

  public Type_1_3_Dialog(Activity context, MAdNew model,
                         AdListener adListener) {
    super(context, model);
    // Built in the constructor so the detector already exists when onCreate wires the root view's
    // touch handler to it.
    gestureDetector = new GestureDetector(activity,
            new TouchOutSideDialogContentDetector(this));

    this.adListener = adListener;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.dialog_popup_1_3_);

    // Set before the adapter is built, because the adapter takes this flag when it is constructed.
    isEncrypted = true;
    rootView = findViewById(R.id.layout_root);
    btnClose = (ImageButton) findViewById(R.id.btn_close);
    adItems = model.getImage();
    viewPager = (AutoScrollViewPager) findViewById(R.id.view_pager);
    pagerAdapter = new Type13PagerAdapter(adItems, isEncrypted, this,
            adListener);
    viewPager.setAdapter(pagerAdapter);
    layoutIndicators = (MobIndicator) findViewById(R.id.layout_indicator);
    layoutIndicators.setViewPager(viewPager);

    rootView.setOnTouchListener(new View.OnTouchListener() {

      @SuppressLint("ClickableViewAccessibility")
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        // Returning true consumes every touch on the root, including the down event, so the
        // detector receives complete gesture sequences.
        return true;
      }
    });

    btnClose.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        Type_1_3_Dialog.this.dismiss();
      }
    });

    UpdateViewUtils.updatWhenViewTreeLoaded(activity, viewPager,
            new UpdateViewUtils.ViewTreeListener() {

              @Override
              public void done() {
                // Only the first image is measured, so the list is expected to hold at least one
                // entry. A null first entry leaves the pager at its laid-out size.
                MAdNew.Image adItem = adItems.get(0);
                if (adItem == null) return;

                byte[] bytes = adItem.getBannerData();
                // Called with no target view, only for the returned size, which is read as width
                // at index 0 and height at index 1.
                float[] size = GifUtils.loadBytesToGifImage(activity, bytes, null,
                        true);

                int orientation = DeviceUtils.getScreenOrientation(activity);
                ViewGroup.LayoutParams param = viewPager.getLayoutParams();
                // The extra space is in dp scaled by density: portrait adds 24 to the width and 84
                // to the height, landscape adds 34 to each. With density 2 and a 300 by 200
                // banner, portrait gives 348 by 368 and landscape gives 368 by 268.
                if (orientation == Configuration.ORIENTATION_PORTRAIT) {

                  param.width = (int) (size[0]
                          + DeviceUtils.getDensity(activity) * 24);
                  param.height = (int) (size[1]
                          + DeviceUtils.getDensity(activity) * 84);

                } else {
                  param.width = (int) (size[0]
                          + 2 * DeviceUtils.getDensity(activity) * 17); // padding
                  // viewpager
                  // +
                  // margin
                  // indicator
                  param.height = (int) (size[1] + DeviceUtils.getDensity(activity)
                          * 34); // padding
                  // viewpager
                  // +
                  // margin
                  // indicator
                }

                // A width that is not positive skips setLayoutParams, so no new layout is
                // requested with that size.
                if (param.width <= 0) return;

                viewPager.setLayoutParams(param);
              }

            });
  }

  @Override
  public void show() {
    super.show();
  }

}
