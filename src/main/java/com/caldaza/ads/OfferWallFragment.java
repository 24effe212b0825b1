/*
 * Shows an offer wall: onCreateView binds the layout's views and calls loadAd, which requests the
 * wall over HTTP when the network is up and the status is INIT, behind a blocking spinner. The
 * Retrofit callback parses the reply into model and featureItems, then downloads each featured
 * banner as raw bytes with Glide. When the count of downloaded banners reaches the featured count,
 * the status becomes LOADED, the AdListener is told and show renders the page. doShow fills a grid
 * of items and a swipeable, optionally auto-scrolling pager of banners whose title, indicator and
 * buttons follow the selected page. A click on a grid item, banner or download button launches
 * that item's package or open URL; adStatus, model, featureItems and the banner counter are shared
 * by the callbacks and rendering.
 */
package com.caldaza.ads;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.caldaza.ads.adapters.OfferWallAdapter;
import com.caldaza.ads.helper.autoscrollviewpager.AutoScrollViewPager;
import com.caldaza.ads.models.MOfferWall;
import com.caldaza.ads.models.MOfferWallItem;
import com.caldaza.ads.utils.Connectivity;
import com.caldaza.ads.utils.Constants;
import com.caldaza.ads.utils.DeviceUtils;
import com.caldaza.ads.utils.GifUtils;
import com.caldaza.ads.utils.LogUtils;
import com.caldaza.ads.utils.NetUtils;
import com.caldaza.ads.utils.Utils;
import com.caldaza.ads.views.ExpandableHeightGridView;
import com.caldaza.ads.views.GifImageView;
import com.caldaza.ads.views.MobImageView;
import com.caldaza.ads.views.MobIndicator;

import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class OfferWallFragment extends Fragment {
    public static String TAG = "OfferWallFragment";
    /**
     * Host used as the Context for connectivity checks, requests, the spinner, Glide, inflation
     * and app launches; set by the one-argument constructor or refreshed in onCreate.
     */
    private Activity activity;
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Codes passed to AdListener.onAdLoadedError here: 100 for no network or a failed request, 101
     * when the reply cannot be read or parsed, 103 for a server status of 0 or a failed banner
     * download.
     */
    public static final int ERROR_CONNECTION = 100;

    public static final int ERROR_CORRUPTED = 101;

    public static final int ERROR_EMPTY = 102;

    public static final int ERROR_SERVER = 103;
    public static final long TIMEOUT = 30000;
    private String mParam1;
    private String mParam2;
    private ExpandableHeightGridView gridView;
    private Button btnDownload;

    private Button btnDownloadCoin;
    private TextView tvFree;

    private TextView tvName;

    private TextView tvNumber;

    /**
     * The model's featured list, read by the pager adapter, the title and button updates and the
     * click listeners; assigned in onResponse before the status check.
     */
    private ArrayList<MOfferWallItem> featureItems;
    /**
     * Parsed server reply; null until the first response arrives, so doShow must not run before
     * then.
     */
    private MOfferWall model;

    private MobIndicator layoutIndicators;

    private OnFragmentInteractionListener mListener;

    private ScrollView scrollView;


    RelativeLayout layoutButton;

    private RelativeLayout layoutDownload;

    RelativeLayout featuredInfo;
    LinearLayout layoutGameName;
    TextView txtCoin;
    TextView txtDownload;
    private View layoutFeatured;
    private AutoScrollViewPager viewPager;

    /**
     * Banners downloaded so far for the current reply; reset to 0 before the downloads start and
     * compared against the featured count on each success.
     */
    private int countLoadedBanner;
    protected AdListener adListener;
    private ProgressDialog progress;

    /**
     * loadAd only starts a request from INIT, so any later call, including one after ERROR, leaves
     * the status and screen unchanged.
     */
    protected Status adStatus = Status.INIT;

    /**
     * Normal flow is INIT to LOADING, then PARTIAL_LOADED while some banners are in, and LOADED
     * once all are. ERROR is set for no network, a failed request or banner, a server status of 0
     * or any exception while parsing.
     */
    public enum Status {
        INIT, LOADING, PARTIAL_LOADED, LOADED, ERROR
    }
    /**
     * A fragment is not attached while it is being constructed, so getActivity gives null here and
     * activity is filled in by onCreate.
     */
    public OfferWallFragment() {
        activity = getActivity();
    }

    /**
     * Lets a host pass its activity up front; a fragment the system recreates goes through the
     * no-argument constructor instead and gets its activity in onCreate.
     */
    @SuppressLint("ValidFragment")
    public OfferWallFragment(Activity activity) {
        this.activity = activity;
    }
    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment OfferWallFragment.
     */
    public static OfferWallFragment newInstance(String param1, String param2) {
        // The values travel in the arguments bundle so they survive fragment recreation; onCreate
        // reads them back into mParam1 and mParam2.
        OfferWallFragment fragment = new OfferWallFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment is attached by now, so its host is known also when built without one.
        activity = getActivity();
        // Arguments are null when the fragment was built with a constructor rather than
        // newInstance, so the parameters stay null then.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the framework adds the returned view to the container
        // itself.
        View view = inflater.inflate(R.layout.dialog_offerwall_, container, false);
        layoutFeatured = view.findViewById(R.id.layout_featured);
        viewPager=  view.findViewById(R.id.view_pager);
        gridView= view.findViewById(R.id.spotsView);
        scrollView= view.findViewById(R.id.sc_spots);
        btnDownloadCoin=  view.findViewById(R.id.btn_coin);
        layoutIndicators=  view.findViewById(R.id.layout_offerwall_indicators);
        featuredInfo=  view.findViewById(R.id.layout_featured_info);
        layoutButton=  view.findViewById(R.id.layout_button);
        layoutDownload= view.findViewById(R.id.layout_game_download);
        btnDownload=  view.findViewById(R.id.btn_download_now);
        txtCoin=  view.findViewById(R.id.txt_mobcoin);
        layoutGameName =   view.findViewById(R.id.layout_game_name);
        tvFree=   view.findViewById(R.id.tv_free);
        tvNumber= view.findViewById(R.id.tv_number);
        tvName= view.findViewById(R.id.tv_name_game);
        txtDownload=  view.findViewById(R.id.txt_download);
        // show after loadAd only renders when the status is already LOADED, such as a view rebuilt
        // after a finished load. On a first creation with network, loadAd sets LOADING and show
        // does nothing; without network loadAd sets ERROR, and show skips its own error report
        // because the status is already ERROR.
        loadAd();
        show();
        return view;

    }

    /**
     * Passes the URI to the interaction listener when one is set; otherwise the call does nothing.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }



    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the listener here keeps a detached fragment from holding on to its former host.
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Must be set before loadAd to hear the result; every notification path checks it for null
     * first.
     */
    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public boolean isLoading() {
        return (adStatus == Status.LOADING);
    }

    /**
     * True once at least one banner, but not every one, has downloaded and no banner has failed.
     */
    public boolean isPartialLoaded() {
        return (adStatus == Status.PARTIAL_LOADED);
    }

    public boolean isLoaded() {
        return (adStatus == Status.LOADED);
    }

    protected boolean isInInitState() {
        return (adStatus == Status.INIT);
    }
    /**
     * Starts at most one request per fragment. Without network it sets ERROR, reports
     * ERROR_CONNECTION and dismisses any spinner, whatever the current status is.
     */
    public void loadAd() {
        Log.i(TAG, "loadAd");
        if (Connectivity.isNetworkAvailable(activity)) {
            if (isInInitState()) {
                try {
                    adStatus = Status.LOADING;
                    showProgress();
                    // The reply arrives later in mResultListener; the spinner shown just before is
                    // closed only by the result paths.
                    NetUtils.getAsyc(activity, Constants.URL_GET_OFFERWALL, mResultListener, true);
                } catch (Exception e) {
                    e.printStackTrace();
                    if (adListener != null)
                        adListener.onAdLoadedError(ERROR_CONNECTION, "Connection error");
                }
            }
        } else {
            adStatus = Status.ERROR;
            if (adListener != null)
                adListener.onAdLoadedError(ERROR_CONNECTION, "Connection error");
            dismissProgress();
        }

    }
    /**
     * Null-checked because error paths can run before showProgress has ever created a dialog, for
     * example no network on the first loadAd.
     */
    private void dismissProgress() {
        if (progress != null)
            progress.dismiss();
    }
    /**
     * Creates a fresh non-cancelable dialog each time, so the user cannot close it and only the
     * success or error paths dismiss it.
     */
    private void showProgress() {
        progress = new ProgressDialog(activity);
        progress.setMessage("Loading ...");
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        progress.setCancelable(false);
        progress.show();
    }
    /**
     * Handles the offer wall reply: parses it, reports server errors, and starts one banner
     * download per featured item, with the downloads' callbacks deciding when the load is
     * complete.
     */
    private Callback<ResponseBody> mResultListener = new Callback<ResponseBody>() {

        private String jsonString;

        @Override
        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

            // handle the response
            try
            {

                // A missing body or text that MOfferWall cannot parse throws here or on the next
                // line and ends in the catch below as ERROR_CORRUPTED.
                jsonString = response.body().string();
                LogUtils.log(activity, TAG, "onPostExecute:" +jsonString);
                model = new MOfferWall(jsonString);
                featureItems = model.getFeaturedItems();
                // A server status of 0 ends the load; the listener gets the server's error text
                // when the model has one, otherwise the generic message.
                if (model.getStatus() == 0) {
                    adStatus = Status.ERROR;
                    if (adListener != null) {
                        String message = "Error!!!";
                        if (model.hasError()) {
                            message = model.getError();
                        }
                        adListener.onAdLoadedError(ERROR_SERVER, message);

                    }

                    dismissProgress();
                    return;
                }
                // With no featured items there is nothing to download, so the load is complete at
                // once and show renders; the loop below then runs zero times.
                if (model.getFeaturedItems().size() == 0) {
                    adStatus = Status.LOADED;

                    if (adListener != null) {
                        adListener.onAdLoaded();
                    }
                    dismissProgress();
                    show();
                }
                // Reset for every reply so counts from an earlier batch of downloads cannot carry
                // over.
                countLoadedBanner = 0;

                for (int i = 0; i < model.getFeaturedItems().size(); i++) {
                    final MOfferWallItem item = model.getFeaturedItems().get(i);
                    String url = item.getBannerUrl();


                    // Downloading as byte[] keeps the raw data, so a GIF banner can later be
                    // animated from its bytes rather than a decoded still frame.
                    Glide.with(activity).as(byte[].class).load(url).into(new SimpleTarget<byte[]>() {

                        @Override
                        public void onResourceReady(@NonNull byte[] resource, @Nullable Transition<? super byte[]> transition) {
                            item.setBannerData(resource);
                            countLoadedBanner++;
                            // Example with three featured items: the first success makes the count
                            // 1 and the status PARTIAL_LOADED, the second makes it 2 and keeps it
                            // there, the third reaches 3, so the status becomes LOADED, the
                            // listener is told and show renders.
                            if (countLoadedBanner == model.getFeaturedItems().size()) {
                                adStatus = Status.LOADED;

                                if (adListener != null) {
                                    adListener.onAdLoaded();
                                }
                                dismissProgress();
                                show();

                            } else if (countLoadedBanner >= 1 && adStatus != Status.ERROR) {
                                adStatus = Status.PARTIAL_LOADED;
                            }
                        }

                        // A banner that fails to download ends the load as an error.
                        @Override
                        public void onLoadFailed(@Nullable Drawable errorDrawable) {
                            adStatus = Status.ERROR;
                            if (adListener != null)
                                adListener.onAdLoadedError(ERROR_SERVER, "Ad load failed!");
                            dismissProgress();
                        }

                    });
                }
            } catch (Exception e)
            {
                e.printStackTrace();
                adStatus = Status.ERROR;
                if (adListener != null)
                    adListener.onAdLoadedError(ERROR_CORRUPTED, "Malform JSON data");
                // progress is non-null here because loadAd shows the spinner before sending the
                // request.
                if (progress.isShowing())
                    progress.dismiss();
            }


        }

        @Override
        public void onFailure(Call<ResponseBody> call, Throwable t) {
            // handle connection error...
            Log.d(TAG, "request faild");
            // Covers a request that never got a reply; the status becomes ERROR and the listener
            // gets ERROR_CONNECTION.
            adStatus = Status.ERROR;
            if (adListener != null)
                adListener.onAdLoadedError(ERROR_CONNECTION, "Connection error");
            if (progress.isShowing())
                progress.dismiss();
        }
    };



    /**
     * Renders only in the LOADED state. If the network has gone, the status becomes ERROR and the
     * listener is told, unless an error was told already. Exceptions are logged, not thrown.
     */
    public void show() {
        try {
            if (Connectivity.isNetworkAvailable(activity)) {
                if (isLoaded()) {
                    doShow();
                }
            } else if (adStatus != Status.ERROR) {
                adStatus = Status.ERROR;
                if (adListener != null)
                    adListener.onAdLoadedError(ERROR_CONNECTION, "please check your network!");
                dismissProgress();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs model and featureItems from a reply. Sets the indicator count, builds the featured
     * pager or hides the featured area, fills the grid, scrolls to the top and then fits the
     * button area to the featured info.
     */
    public void doShow() {
        LogUtils.log(activity, "doShow");

        layoutIndicators.setNumberOfItem(featureItems.size());
        if (model.hasFeaturedItems())
            initViewMultiFeatured(layoutIndicators);
        else {
            layoutFeatured.setVisibility(View.GONE);

        }

        gridView.setExpanded(true);
        // Keeping the grid from taking focus stops it from pulling the scroll view away from the
        // top set below.
        gridView.setFocusable(false);
        OfferWallAdapter adapter = new OfferWallAdapter(activity, model.getItems());
        gridView.setAdapter(adapter);
        // Grid clicks go through the same launcher as the featured buttons.
        adapter.setListener(mOnSelectItemListener);
        scrollView.smoothScrollTo(0, 0);


        updateDownloadLayoutHeight();


    }

    /**
     * Waits for the next layout pass, because featuredInfo has no measured height before then;
     * layoutButton then gets that height, is pinned to the parent bottom and, in landscape,
     * centred horizontally. The listener removes itself after one run, so each call resizes once.
     */
    private void updateDownloadLayoutHeight() {
        if (layoutButton == null) {
            return;
        }

        ViewTreeObserver vto = featuredInfo.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @SuppressLint("NewApi")
            @Override
            public void onGlobalLayout() {
                int height = featuredInfo.getMeasuredHeight();


                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, height);
                if (DeviceUtils.getScreenOrientation(activity) == Configuration.ORIENTATION_LANDSCAPE) {
                    lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
                }
                lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                LogUtils.log(activity, "height: " + height);


                layoutButton.setLayoutParams(lp);
                layoutButton.requestLayout();

                // Before API 16 only the older method name exists for removing a global layout
                // listener.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    featuredInfo.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {

                    featuredInfo.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                }

            }
        });
    }

    /**
     * Pages for the featured banners, built from the bytes downloaded before LOADED; each page's
     * view is its own key, added in instantiateItem and removed in destroyItem.
     */
    class OfferWallFeatureAdapter extends PagerAdapter {
        private ArrayList<MOfferWallItem> featureItem;
        private boolean isEncrypted;
        private boolean changeSized = false;
        private int position;
        private String TAG = "OfferWallFeatureAdapter";

        public OfferWallFeatureAdapter(ArrayList<MOfferWallItem> item, boolean isEncrypted) {
            super();
            featureItem = item;
            this.isEncrypted = isEncrypted;
        }

        @Override
        public boolean isViewFromObject(View v, Object obj) {
            return v == obj;
        }

        @SuppressLint("InflateParams")
        @Override
        public Object instantiateItem(ViewGroup container,
                                      final int position) {
            this.position = position;
            View view = LayoutInflater.from(activity).inflate(
                    R.layout.item_image_feature, null);
            MobImageView img = view.findViewById(R.id.image_display);

            // Every banner has its bytes by now, since the pager is only built after all downloads
            // succeeded.
            byte[] bytes = featureItem.get(position).getBannerData();
            float[] size = loadBytesToGifImageView(activity, bytes, img);

            // the pager is sized once, from the first banner's aspect ratio
            if (!changeSized) {
                ViewGroup.LayoutParams params = viewPager.getLayoutParams();
                params.width = DeviceUtils.getRealScreenWidthInPixels(activity);
                // Example: a banner sized {540, 270} gives ratio 0.5, so on a 1080 px wide screen
                // the pager becomes 1080 by 540 px.
                float ratio = size[1] / size[0];
                params.height = (int) (params.width * ratio);
                viewPager.setLayoutParams(params);

                changeSized = true;

            }

            // Only a click does anything; scroll, long press, hold and release are ignored.
            img.setViewListener(new MobImageView.ImageViewListener() {

                @Override
                public void onScroll() {
                }

                @Override
                public void onLongPress(View v) {
                }

                @Override
                public void onHoldRelease() {
                }

                @Override
                public void onHold() {
                }

                @Override
                public void onClick(View view) {
                    // Uses the position captured for this page, so each page opens its own item.
                    openFeaturedItem(position);
                }

            });
            container.addView(view);
            return view;
        }

        private void openFeaturedItem(int position) {
            // Launches with the item's package name and open URL, as the grid does.
            Utils.launchApplication(activity, featureItem.get(position).getPackageName(), featureItem.get(position).getOpenUrl());
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object obj) {
            container.removeView((View) obj);
        }

        @Override
        public int getCount() {

            return featureItem.size();
        }

        /**
         * Returns {width, height} of the scaled bitmap. GIF data animates from the raw bytes and
         * is sized from its first frame.
         */
        private float[] loadBytesToGifImageView(Context context, byte[] bytes, GifImageView imageView) {

            float[] size = {0, 0};
            if (GifUtils.isGif(bytes)) {
                size = Utils.getProperSizeForIntertitialImage(context, Utils.getBitmapfromBytes(bytes));
                imageView.setBytes(bytes);
                imageView.startAnimation();
            } else {
                Bitmap bitmap = Utils.getBitmapfromBytes(bytes);
                size = Utils.getProperSizeForIntertitialImage(context, bitmap);
                // Non-GIF banners get a scaled copy at the computed size; the int casts truncate,
                // so a width of 719.6 becomes 719.
                imageView.setImageBitmap(Bitmap.createScaledBitmap(bitmap, (int) size[0], (int) size[1], true));


            }
            return size;
        }

    }

    /**
     * Runs on each page change. Only the entry at index is applied, so an index outside the list
     * leaves the views unchanged.
     */
    private void updateFeatureTitle(int index) {
        int len = featureItems.size();

        // Built once per call and bound to index, so whichever button is wired below opens the
        // selected page's item.
        View.OnClickListener listener = onClick(index, featureItems);
        for (int i = 0; i < len; i++) {

            if (i == index) {
                try {

                    MOfferWallItem item = featureItems.get(i);
                    tvName.setText(item.getName());
                    tvNumber.setText(item.getCountDownloaded());

                    int coins = item.getCoin();


                    int screenOrientation = DeviceUtils.getScreenOrientation(activity);
                    // In portrait an item with no coins gets the download button, otherwise the
                    // coin button showing "+coins". Either opens the item.
                    if (screenOrientation == Configuration.ORIENTATION_PORTRAIT) {
                        if (coins <= 0) {
                            btnDownloadCoin.setVisibility(View.INVISIBLE);
                            btnDownload.setVisibility(View.VISIBLE);
                            btnDownload.setOnClickListener(listener);
                        } else {

                            btnDownload.setVisibility(View.INVISIBLE);
                            btnDownloadCoin.setVisibility(View.VISIBLE);
                            btnDownloadCoin.setText("+" + coins);

                            btnDownloadCoin.setOnClickListener(listener);

                        }

                    } else {

                        if (screenOrientation == Configuration.ORIENTATION_PORTRAIT) {

                            btnDownload.setOnClickListener(listener);
                        } else {
                            layoutDownload.setOnClickListener(listener);

                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Moves the indicator highlight to the selected page.
     */
    private void updateIndicators(int index) {
        layoutIndicators.updatePosition(index);
    }

    /**
     * Wires the featured pager: touch forwarding from the info overlay, the adapter, auto-slide,
     * the indicator, the first page's buttons and title, and a page listener that keeps them in
     * step.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void initViewMultiFeatured(MobIndicator layoutIndicators) {


        // forwards touches on the info overlay to the pager so it can still be swiped
        View.OnTouchListener dispatcher = new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                try {
                    viewPager.dispatchTouchEvent(event);
                } catch (Exception e) {
                }
                // Returning false lets the touched view still handle the event itself, and any
                // exception from the pager is ignored.
                return false;
            }
        };

        tvName.setOnTouchListener(dispatcher);
        tvNumber.setOnTouchListener(dispatcher);
        tvFree.setOnTouchListener(dispatcher);
        layoutIndicators.setOnTouchListener(dispatcher);
        featuredInfo.setOnTouchListener(dispatcher);
        if (layoutGameName != null) {
            layoutGameName.setVisibility(View.GONE);
        }

        viewPager.setAdapter(new OfferWallFeatureAdapter(featureItems, true));
        viewPager.setStopScrollWhenTouch(true);

        // Auto-sliding runs only for a positive interval from the server; 0 or less leaves manual
        // swiping only.
        if (model.getAutoSlideTime() > 0) {
            viewPager.setInterval(model.getAutoSlideTime());

            viewPager.startAutoScroll();
        }
        layoutIndicators.setVisibility(View.VISIBLE);
        layoutIndicators.initialize();


        for (int i = 0; i < featureItems.size(); i++) {
            // the buttons are set for the page shown first, as the title below
            if (i != viewPager.getCurrentItem()) {
                continue;
            }
            MOfferWallItem item = featureItems.get(i);

            View.OnClickListener listener = onClick(i, featureItems);

            int orientation = DeviceUtils.getScreenOrientation(activity);
            int coin = item.getCoin();

            // Example: an item with 5 coins shows "+5" on the coin button in portrait, or on
            // txtCoin next to the download area in landscape; with 0 or fewer coins only the
            // download button or area is shown.
            if (coin <= 0) {
                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    btnDownload.setVisibility(View.VISIBLE);

                    btnDownload.setOnClickListener(listener);


                    btnDownloadCoin.setVisibility(View.INVISIBLE);
                } else {

                    layoutDownload.setVisibility(View.VISIBLE);

                    layoutDownload.setOnClickListener(listener);


                    txtCoin.setVisibility(View.INVISIBLE);


                }

            } else {
                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    btnDownload.setVisibility(View.INVISIBLE);
                    btnDownloadCoin.setText("+" + coin);
                    btnDownloadCoin.setVisibility(View.VISIBLE);
                    btnDownloadCoin.setOnClickListener(listener);
                } else {
                    txtCoin.setText("+" + coin);
                    txtCoin.setVisibility(View.VISIBLE);

                    layoutDownload.setVisibility(View.VISIBLE);

                    layoutDownload.setOnClickListener(listener);

                    // Extra padding is only needed here, in landscape with coins; the method
                    // returns at once in portrait.
                    updateDownloadButtonPadding();

                }


            }


        }
        // A new pager starts on page 0, so this title matches the buttons set above; get(0) needs
        // at least one featured item.
        tvName.setText(featureItems.get(0).getName());
        tvNumber.setText(featureItems.get(0).getCountDownloaded());



        // Keeps the indicator, title and buttons in step with every page change, whether swiped or
        // auto-scrolled.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset,int positionOffsetPixels) {
                return;
            }

            @Override
            public void onPageSelected(int position) {
                updateIndicators(position);
                updateFeatureTitle(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }


        });
    }



    private void updateDownloadButtonPadding() {

        // Portrait layouts keep their padding; in landscape the download text gets 20 dp of right
        // padding.
        if (DeviceUtils.getScreenOrientation(activity) == Configuration.ORIENTATION_PORTRAIT) {
            return;
        }
        int right = Utils.dpToPx(activity, 20);
        txtDownload.setPadding(0, 0, right, 0);
    }

    /**
     * Builds a click listener bound to one position and list, routed through mOnSelectItemListener
     * so every item click launches the same way.
     */
    private View.OnClickListener onClick(final int position, final ArrayList<MOfferWallItem> items) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                mOnSelectItemListener.onItemSelected(position, items.get(position));

            }
        };
    }

    /**
     * Shared launcher for grid and featured clicks: opens the item's package, passing its open
     * URL.
     */
    private OfferWallAdapter.Listener mOnSelectItemListener = new OfferWallAdapter.Listener() {

        @Override
        public void onItemSelected(int position, MOfferWallItem item) {
            Utils.launchApplication(activity, item.getPackageName(), item.getOpenUrl());
        }
    };

    /**
     * Reports through NetUtils.putAsyc whether packageName is installed, as "installed" = "1" or
     * "0"; no callback is given, so the reply is ignored, and exceptions are logged rather than
     * thrown.
     */
    public void postBack(final Activity activity, final String url, final String packageName,
                         final boolean isAsync) {
        try {
            String installed = Utils.isPackageInstalled(activity, packageName) ? "1" : "0";
            HashMap<String, String> postData = new HashMap<String, String>();
            postData.put("installed", installed);
            NetUtils.putAsyc(activity, url, postData, null, isAsync);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }




    /**
     * Fragment.isVisible is true only while the fragment is added, not hidden, and its view is
     * attached and visible.
     */
    public boolean isShowing() {
        return this.isVisible();
    }
    public void close() {
        // Needs an attached fragment, since getActivity is null otherwise; pops the top entry of
        // the host's fragment back stack.
        getActivity().getFragmentManager().popBackStack();

    }
}
