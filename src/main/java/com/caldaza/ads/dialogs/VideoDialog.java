/*
 * Plays a video ad in a dialog and controls when the viewer may close it. After setData supplies
 * the ad model, callback receives the Player. It fills the optional footer, starts playback
 * without controls, animates a progress bar across the video's duration and picks a close rule
 * from the model. When playback ends, the player view gives way to the ad's first image and the
 * close area is shown if it was hidden. The footer button opens the install link, and the close
 * area dismisses only once its icon is visible.
 */
package com.caldaza.ads.dialogs;

import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerView;
import com.caldaza.ads.R;
import com.caldaza.ads.VideoAds;
import com.caldaza.ads.models.MAdNew;
import com.caldaza.ads.utils.DeviceUtils;

public class VideoDialog extends Dialog implements VideoAds.PlayVideo {

    private static final String TAG = "VideoDialog";
    private int progressStatus = 0;

    private MAdNew mAdNew;
    private ProgressBar progressBar;
    private PlayerView playerView;
    private ImageView imageClose;
    private ImageView imageIconGame;
    private TextView txtTimeClose;
    private Button btnDownloadGame;
    private Button btnCountTime;
    private RatingBar rateStar;
    private TextView txtNameGame;
    private Player exoPlayer;
    private LinearLayout llFooter;
    private RelativeLayout rlClose;
    private Context mContext;
    private DefaultTrackSelector trackSelector;
    private ImageView imgVideo;


    public VideoDialog(Context context) {
        super(context);
    }

    public VideoDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
        mContext = context;
    }

    protected VideoDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_video_ads);
        // Registers callback with VideoAds so player setup happens when a Player is passed in.
        VideoAds.setCallback(this::callback);
        init();
        handleEvent();
    }

    private void init() {
        playerView = findViewById(R.id.player_view);
        imageClose = findViewById(R.id.img_close);
        imageIconGame = findViewById(R.id.image_icon);
        imgVideo = findViewById(R.id.img_video);
        btnCountTime = findViewById(R.id.btn_count_time);
        btnDownloadGame = findViewById(R.id.btn_download_game);
        rateStar = findViewById(R.id.rate_star);
        txtNameGame = findViewById(R.id.txt_game_name_bottom);
        txtTimeClose = findViewById(R.id.tv_close);
        rlClose = findViewById(R.id.rl_close);
        progressBar = findViewById(R.id.progressbar_video);
        llFooter = findViewById(R.id.ll_footer);
    }

    private void handleEvent() {
        rlClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The close area takes clicks even while its icon is hidden. A click releases the
                // player and dismisses only once the icon is visible, which the close rules
                // decide.
                if (imageClose.getVisibility() == View.VISIBLE) {
                    exoPlayer.release();
                    progressBar.setVisibility(View.GONE);
                    dismiss();
                }
            }
        });

        btnDownloadGame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing happens when the footer has no install link; otherwise the link opens
                // through an ACTION_VIEW intent.
                if (mAdNew.getFooter().getInstallLink() != null)
                    getContext().startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse(mAdNew.getFooter().getInstallLink())));
            }
        });
    }

    /**
     * Waits for a layout pass so the progress bar has its size before animating, then removes
     * itself so the animation starts only once.
     */
    private void setUpObserver(final int max) {
        progressBar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                startAnimation(max);
                // Both branches remove the same listener; the method has a different name before
                // API 16.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    progressBar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    progressBar.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });
    }

    /**
     * The max and the duration are both the video length in milliseconds, so the bar fills in real
     * time. A 15000 ms video sets max to 15000 and moves the bar from 0 to 15000 over 15 seconds.
     */
    private void startAnimation(int max) {
        progressBar.setMax(max);
        ValueAnimator animator = ValueAnimator.ofInt(0, max);
        animator.setInterpolator(new LinearInterpolator());
        animator.setStartDelay(0);
        animator.setDuration(max);

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int progress = (int) animation.getAnimatedValue();
                progressBar.setProgress(progress);
            }
        });
        animator.start();
    }


    @Override
    public void callback(Player player) {

        // Footer enable 0 hides the footer, and 1 fills it with a five-star rating, the logo and
        // the title. Any other value leaves the footer as the layout defines it.
        switch (mAdNew.getFooter().getEnable()) {
            case 0:
                llFooter.setVisibility(View.GONE);
                break;
            case 1:
                llFooter.setVisibility(View.VISIBLE);
                rateStar.setNumStars(5);
                // intValue drops any fraction, so the rating shows whole stars only.
                rateStar.setRating(mAdNew.getFooter().getStars().intValue());
                Glide.with(getContext())
                        .load(mAdNew.getFooter().getLogo())
                        .into(imageIconGame);
                txtNameGame.setText(mAdNew.getFooter().getTitle());
                break;
        }
        // Kept so the close click and onStop can release the player.
        exoPlayer = player;

        // Only landscape switches to zoom mode, which fills the view by cropping; in portrait the
        // player view keeps its existing resize mode.
        if (DeviceUtils.getScreenOrientation(getContext()) == Configuration.ORIENTATION_LANDSCAPE) {
            playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_ZOOM);
        }
        playerView.setUseController(false);
        exoPlayer.seekToDefaultPosition();
        exoPlayer.setPlayWhenReady(true);
        playerView.setPlayer(exoPlayer);
        setUpObserver((int) exoPlayer.getDuration());
        exoPlayer.addListener(new Player.EventListener() {
            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                // When playback ends, the video gives way to a still image. The first image's
                // source is loaded only when the image list is non-empty and that source is not
                // null.
                if (playbackState == Player.STATE_ENDED) {
                    playerView.setVisibility(View.GONE);
                    imgVideo.setVisibility(View.VISIBLE);
                    if (mAdNew.getImage().size() > 0){
                        String url = mAdNew.getImage().get(0).getImgSource();
                        if (url != null){
                            Glide.with(getContext())
                                    .load(url)
                                    .into(imgVideo);
                        }
                    }


                    // Reveals the close area for rules that hid it, such as VIDEO_TIME_UP, so the
                    // viewer can close once the video has ended.
                    if (rlClose.getVisibility() == View.GONE) {
                        rlClose.setVisibility(View.VISIBLE);
                        imageClose.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        handleTypeVideo(player);
    }

    private void handleTypeVideo(Player exoPlayer) {
        // A switch on a null String throws NullPointerException. A type that matches no case
        // leaves close visibility as laid out.
        switch (mAdNew.getClose().getType()) {
            case "IMMEDIATE":
                imageClose.setVisibility(View.VISIBLE);
                break;
            case "VIDEO_TIME_UP":
                // The whole close area stays hidden until the end-of-playback listener reveals it.
                rlClose.setVisibility(View.GONE);
                break;
            case "COUNTDOWN":
                int second = mAdNew.getClose().getNumberSecond();
                // The video's whole seconds are compared with the allowed wait N. For a 30000 ms
                // video and N of 5, 30 is greater than 5, so a 6000 ms countdown shows the
                // remaining seconds each tick before the close icon appears. Division truncates,
                // so 10900 ms against N of 10 gives 10, which is not greater and falls through.
                if (exoPlayer.getDuration() / 1000 > second) {
                    txtTimeClose.setVisibility(View.VISIBLE);
                    CountDownTimer timer = new CountDownTimer((second + 1) * 1000, 1000) {
                        @Override
                        public void onTick(long l) {
                            txtTimeClose.setText(String.valueOf(l / 1000));
                        }

                        @Override
                        public void onFinish() {
                            txtTimeClose.setVisibility(View.GONE);
                            imageClose.setVisibility(View.VISIBLE);
                        }
                    };
                    timer.start();
                    // Returning here skips the fallback timer below.
                    return;
                }
                // When the video is no longer than N seconds, the close area is hidden and a
                // silent timer over the full duration shows it again. For an 8000 ms video with N
                // of 10, the close appears after 8 seconds.
                rlClose.setVisibility(View.GONE);

                CountDownTimer timer = new CountDownTimer(exoPlayer.getDuration(), 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {

                    }

                    @Override
                    public void onFinish() {
                        rlClose.setVisibility(View.VISIBLE);
                        imageClose.setVisibility(View.VISIBLE);
                    }
                };
                timer.start();
                break;
        }
    }


    /**
     * Must be called before the dialog is created and a player is passed in, because callback and
     * the footer button read this model directly.
     */
    public void setData(MAdNew mAdNew) {
        this.mAdNew = mAdNew;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // However the dialog is dismissed, playback stops and the player is released.
        if (exoPlayer != null) {
            exoPlayer.release();
        }
    }


}
