/*
 * Shows a full-screen banner image that either opens a link or simply closes. newInstance hides
 * the floating notification button and stores the image URL, link target and link type as fragment
 * arguments. The untitled dialog window is stretched to fill the screen, the banner layout is
 * inflated as its content, and Glide loads the image from the stored URL. Tapping the image or the
 * close button shows the floating button again and dismisses the dialog; tapping the image first
 * routes the link. onDismiss then forwards to any listener set through setOnDismissListener.
 */
package com.caldaza.gui;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.caldaza.CaldaZaHelper;
import com.caldaza.CaldaZaSDK;
import com.caldaza.R;
import com.caldaza.component.GameConfigManager;

public class BannerDialogFragment extends DialogFragment {

    private ImageView imgBanner;
    private ImageButton imgClose;
    /**
     * Optional external listener, kept here and called from onDismiss because callers have no
     * handle on the Dialog the fragment builds.
     */
    private DialogInterface.OnDismissListener mOnDismissListener;

    /**
     * Hides the floating button as soon as the banner is built; only the two click handlers in
     * onViewCreated show it again. The three keys must match the ones read back from getArguments
     * in onViewCreated.
     */
    public static BannerDialogFragment newInstance(String bannerUrl, String deepLinkUrl, String typeLink) {
        CaldaZaHelper.hideNotiFloatButton();
        Bundle args = new Bundle();
        args.putString("url_banner", bannerUrl);
        args.putString("url_deep_link", deepLinkUrl);
        args.putString("type_link", typeLink);
        BannerDialogFragment fragment = new BannerDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        RelativeLayout layout_main = new RelativeLayout(getActivity());
        ViewGroup.LayoutParams mainParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layout_main.setLayoutParams(mainParams);
        // The window is untitled and stretched to match parent in both directions so the banner
        // covers the screen; the empty RelativeLayout only holds the place until DialogFragment
        // sets the view from onCreateView as content.
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layout_main);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // super runs first so the fragment's own dismissal handling finishes before the listener,
        // which receives the same DialogInterface.
        super.onDismiss(dialog);

        if (mOnDismissListener != null) {
            mOnDismissListener.onDismiss(dialog);
        }
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
        this.mOnDismissListener = onDismissListener;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // Keeps the image and close button in fields so the click handlers wired in onViewCreated
        // can reach them.
        View view = inflater.inflate(R.layout.dialog_banner, container);
        imgBanner = view.findViewById(R.id.img_banner);
        imgClose = view.findViewById(R.id.btn_close);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The request is resized to 900 by 400 pixels before it is set into the banner view.
        Glide.with(view.getContext()).load(getArguments().getString("url_banner")).
                apply(new RequestOptions().override(900, 400)).into(imgBanner);
        imgBanner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // show float button sau khi tat dialog
                CaldaZaHelper.showNotiFloatButton(GameConfigManager.getInstance().getGameConfig().getEx());

                // Only a type_link of exactly "browser" opens the link with an ACTION_VIEW intent;
                // any other value, null included, hands the link to the SDK's customUrl.
                if (TextUtils.equals(getArguments().getString("type_link"), "browser")) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse(getArguments().getString("url_deep_link"))));
                } else {
                    CaldaZaSDK.getInstance().customUrl(getArguments().getString("url_deep_link"));
                }
                // Dismissal comes after the link is routed, so onDismiss and the external listener
                // run once the intent or SDK call has been made.
                dismiss();
            }
        });

        imgClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // show float button sau khi tat dialog
                CaldaZaHelper.showNotiFloatButton(GameConfigManager.getInstance().getGameConfig().getEx());
                dismiss();
            }
        });
    }
}
