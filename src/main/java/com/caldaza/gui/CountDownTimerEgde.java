/*
 * Shows a countdown to a wall-clock deadline and can draw its text turned a quarter turn. The base
 * is an absolute System.currentTimeMillis time; updateText subtracts the current time, formats the
 * remaining whole seconds, can wrap them in a user format string, and sets the text. Ticking runs
 * only while the view is both started and visible. updateRunning watches those two flags and posts
 * or cancels a Handler message that calls updateText again every second. When the remaining time
 * reaches zero, the done callback and the completion listener fire and the view stops itself.
 * onMeasure and onDraw swap width and height so the text can run vertically.
 */
package com.caldaza.gui;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Message;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.widget.Chronometer;

import java.util.Formatter;
import java.util.IllegalFormatException;
import java.util.Locale;

public class CountDownTimerEgde extends Chronometer {
    private static final String TAG = "CountdownChronometer";

    /**
     * A callback that notifies when the countdown has reached zero.
     */
    public interface CountdownListener {
        void done();
    }

    /**
     * Deadline in System.currentTimeMillis milliseconds, unlike the elapsedRealtime base of the
     * platform Chronometer; setBase, start and stop here do not call through to Chronometer.
     */
    private long mBase;
    /**
     * mVisible and mStarted are the two inputs to updateRunning; mRunning holds the last combined
     * state it acted on.
     */
    private boolean mVisible;
    private boolean mStarted;
    private boolean mRunning;
    private Chronometer.OnChronometerTickListener mOnChronometerTickListener;
    /**
     * What-code of the self-posted tick message, used both to post it and to remove it.
     */
    private static final int TICK_WHAT = 3;
    /**
     * Last computed mBase minus now, in milliseconds; it turns negative once the deadline has
     * passed.
     */
    private long runningTime;
    private CountdownListener countdownListener;
    /**
     * Called through the tick-listener interface when a running or starting countdown finds the
     * deadline passed, separate from the per-second tick listener.
     */
    private Chronometer.OnChronometerTickListener mOnCountdownCompleteListener;


    public Chronometer.OnChronometerTickListener getOnCompleteListener() {
        return mOnCountdownCompleteListener;
    }


    public void setOnCompleteListener(Chronometer.OnChronometerTickListener onCountdownCompleteListener) {
        mOnCountdownCompleteListener = onCountdownCompleteListener;
    }

    public void setCountdownListener(CountdownListener countdownListener) {
        this.countdownListener = countdownListener;
    }

    public CountDownTimerEgde(Context context) {
        this(context, null);
    }


    public CountDownTimerEgde(Context context, long base) {
        this(context, null, 0, base);
    }


    /**
     * Inflated from XML with base 0, which is long past, so the text shows the zero state until
     * setBase gives a real deadline.
     */
    public CountDownTimerEgde(Context context, AttributeSet attrs) {
        this(context, attrs, 0, 0);
    }


    public CountDownTimerEgde(Context context, AttributeSet attrs, int defStyle, long base) {
        super(context, attrs, defStyle);
        init(base);
    }

    private void init(long base) {
        mBase = base;
        updateText(System.currentTimeMillis());
        int gravity = getGravity();
        // A bottom vertical gravity is replaced by top and recorded as topDown false, which makes
        // onDraw rotate by +90 degrees instead of -90; any other gravity leaves topDown true.
        if (Gravity.isVertical(gravity) && (gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM) {
            setGravity(gravity & Gravity.HORIZONTAL_GRAVITY_MASK | Gravity.TOP);
            topDown = false;
        } else {
            topDown = true;
        }

    }


    @Override
    public void setBase(long base) {
        mBase = base;
        // The tick listener fires on every base change, even while stopped, and before the text is
        // refreshed, so getRunningTime inside it still returns the previous value.
        dispatchChronometerTick();
        updateText(System.currentTimeMillis());
    }


    @Override
    public long getBase() {
        return mBase;
    }


    @Override
    public void setFormat(String format) {
        try {
            // updateText applies the format with the remaining-time string as its only argument,
            // e.g. "Ends in %s"; the builder is created once, sized from the first non-null
            // format.
            mFormat = format;
            if (format != null && mFormatBuilder == null) {
                mFormatBuilder = new StringBuilder(format.length() * 2);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public String getFormat() {
        return mFormat;
    }

    private String mFormat;
    private StringBuilder mFormatBuilder;
    private Formatter mFormatter;
    private Locale mFormatterLocale;
    private Object[] mFormatterArgs = new Object[1];
    private final static String TIME_PADDING = "";
    private final static char TIME_SEPARATOR = ':';

    private String mChronoFormat;


    public void setCustomChronoFormat(String format) {
        mChronoFormat = format;
    }


    public String getCustomChronoFormat() {
        return mChronoFormat;
    }


    @Override
    public void setOnChronometerTickListener(Chronometer.OnChronometerTickListener listener) {

        // Stored here instead of in Chronometer, so only dispatchChronometerTick calls it: once
        // per second while running and on each setBase.
        mOnChronometerTickListener = listener;
    }


    @Override
    public Chronometer.OnChronometerTickListener getOnChronometerTickListener() {
        return mOnChronometerTickListener;
    }


    @Override
    public void start() {
        // start and stop only set the request flag; ticking also needs the window to be visible.
        mStarted = true;
        updateRunning();
    }


    @Override
    public void stop() {
        mStarted = false;
        updateRunning();
    }


    @Override
    public void setStarted(boolean started) {
        mStarted = started;
        updateRunning();
    }


    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Detaching counts as invisible, which cancels any pending tick.
        mVisible = false;
        updateRunning();
    }


    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        mVisible = visibility == VISIBLE;
        updateRunning();
    }

    private StringBuilder mRecycle = new StringBuilder(8);

    /**
     * Remaining milliseconds are truncated to whole seconds, so 999 ms left already counts as
     * expired and returns false. In that case done is called on every call, including from setBase
     * or a restart, and the displayed seconds are clamped to 0.
     */
    private synchronized boolean updateText(long now) {
        boolean runLonger = true;
        try {
            runningTime = mBase - now;
            long seconds = runningTime / 1000;
            if (seconds <= 0) {
                runLonger = false;
                if (countdownListener != null) {
                    countdownListener.done();
                }
                seconds = 0;
            }
            String text = formatRemainingTime(mRecycle, seconds);
            if (mFormat != null) {
                Locale loc = Locale.getDefault();
                // The Formatter is rebuilt when the default locale changes and always writes into
                // the shared builder.
                if (mFormatter == null || !loc.equals(mFormatterLocale)) {
                    mFormatterLocale = loc;
                    mFormatter = new Formatter(mFormatBuilder, loc);
                }
                mFormatBuilder.setLength(0);
                mFormatterArgs[0] = text;
                try {
                    mFormatter.format(mFormat, mFormatterArgs);
                    text = mFormatBuilder.toString();
                } catch (IllegalFormatException ex) {
                    // An invalid format is logged once per view, and the unwrapped time text is
                    // shown instead.
                    if (!mLogged) {
                        Log.w(TAG, "Illegal format string: " + mFormat);
                        mLogged = true;
                    }
                }
            }
            setText(text);

        } catch (Exception e) {
            // Any other exception is printed, and the method still returns runLonger as set so
            // far.
            e.printStackTrace();
        }
        return runLonger;
    }

    private boolean mLogged;


    private void updateRunning() {
        try {
            // Work is done only when the combined state changes, so repeated start calls post no
            // extra tick messages.
            boolean running = mVisible && mStarted;
            if (running != mRunning) {
                if (running) {
                    if (updateText(System.currentTimeMillis())) {
                        dispatchChronometerTick();
                        // The first tick is sent one second after the immediate update; each
                        // handled tick then schedules the next.
                        mHandler.sendMessageDelayed(Message.obtain(mHandler, TICK_WHAT), 1000);
                    } else {
                        // Starting after expiry posts no tick, reports completion as the tick does
                        // (updateText has reported done), and leaves the view stopped.
                        mHandler.removeMessages(TICK_WHAT);
                        running = false;
                        mStarted = false;
                        dispatchCountdownCompleteEvent();
                    }
                } else {
                    // Stopping or hiding cancels the pending tick but keeps mBase, so on resuming
                    // the text jumps to the true remaining time.
                    mHandler.removeMessages(TICK_WHAT);
                }
                mRunning = running;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressWarnings("HandlerLeak")
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message m) {
            try {
                // Ignores a tick delivered after mRunning has gone false.
                if (mRunning) {
                    if (updateText(System.currentTimeMillis())) {

                        dispatchChronometerTick();
                        sendMessageDelayed(Message.obtain(this, TICK_WHAT), 1000);
                    } else {
                        // The completion listener runs before stop(), so isRunning still returns
                        // true inside it.
                        dispatchCountdownCompleteEvent();
                        stop();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    void dispatchChronometerTick() {
        Chronometer.OnChronometerTickListener listener = mOnChronometerTickListener;
        if (listener != null) {
            listener.onChronometerTick(this);
        }
    }

    void dispatchCountdownCompleteEvent() {
        Chronometer.OnChronometerTickListener listener = mOnCountdownCompleteListener;
        if (listener != null) {
            listener.onChronometerTick(this);
        }
    }

    /**
     * Splits whole seconds by repeated division; e.g. 90061 s gives 1 day, 1 hour, 1 minute and 1
     * second.
     */
    private String formatRemainingTime(StringBuilder recycle, long time) {
        try {
            long seconds = time;

            long days = 0;

            if (seconds >= 60 * 60 * 24) {
                days = seconds / (60 * 60 * 24);
                seconds -= days * (60 * 60 * 24);
            }

            long hours = 0;
            if (seconds >= 60 * 60) {
                hours = seconds / (60 * 60);
                seconds -= hours * (60 * 60);
            }

            long minutes = 0;
            if (seconds >= 60) {
                minutes = seconds / 60;
                seconds -= minutes * 60;
            }

            // Round the hour up when minutes remain, carrying into the day after 23h
            if (days > 0 && hours == 23 && minutes > 0) {
                hours = 0;
                days += 1;
            } else if (days > 0 && hours >= 0 && hours < 23 && minutes > 0) {
                hours += 1;
            }

            // 100 days or more returns only the padding constant; 1 to 99 days take the day
            // branch, and anything under a day takes the hour-minute-second branch.
            if (days >= 100) {
                return TIME_PADDING;
            } else if (days > 0 && days < 100) {
                return formatRemainingTimes(recycle, FAST_FORMAT_DHHMMSS, days, hours, minutes, seconds);
            } else
                return formatRemainingTimes(recycle, hours, minutes, seconds);


        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached only after an exception has been caught.
        return "0";

    }

    private static final String FAST_FORMAT_DHHMMSS = "%1$02d:%2$02d:%3$02d:%4$02d";
    private static final String FAST_FORMAT_HMMSS = "%1$02d:%2$02d:%3$02d";
    private static final String FAST_FORMAT_MMSS = "%1$02d:%2$02d";

    /**
     * Format string
     */
    private static String formatRemainingTimes(StringBuilder recycle, String format, long days, long hours, long minutes, long seconds) {
        try {
            // When the day format is passed in, the text is built by hand and the pattern itself
            // is never applied: the day count with "d", then, unless hours is 0 or 24, a separator
            // and the hour digits with "h".
            if (FAST_FORMAT_DHHMMSS.equals(format)) {


                if (null == recycle) {
                    recycle = new StringBuilder(8);
                } else {
                    recycle.setLength(0);
                }

                if (hours != 24 && hours != 0) {
                    recycle.append(days + "d");


                    recycle.append(TIME_PADDING);
                    recycle.append(TIME_SEPARATOR);

                    //append second character
                    if (hours < 10) {
                        recycle.append(TIME_PADDING);
                    } else {
                        long digit = hours / 10;
                        recycle.append(toDigitChar(digit));
                    }

                    recycle.append(toDigitChar(hours % 10) + "h");

                    //append total result
                    return recycle.toString();

                } else {
                    recycle.append(days + "d");
                    return recycle.toString();
                }

            }

            // Any other format goes to String.format with all four values.
            return String.format(format, days, hours, minutes, seconds);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "0";
    }

    /**
     * Leading zero fields are dropped. Hours appear only when non-zero, minutes when non-zero, and
     * a separator follows each field shown. Seconds get a leading zero only when a larger field
     * precedes them; e.g. 1 h 5 min 7 s gives "1:05:07".
     */
    private static String formatRemainingTimes(StringBuilder recycle, long hours, long minutes, long seconds) {

        if (null == recycle) {
            recycle = new StringBuilder(9);
        } else {
            recycle.setLength(0);
        }

        //append first character
        if (hours != 0) {
            recycle.append(hours + "");
            recycle.append(TIME_SEPARATOR);
        } else {
            recycle.append(TIME_PADDING);
        }


        if (hours > 0) {

            if (minutes != 0) {
                //append second character
                if (minutes < 10 && minutes != 0) {
                    recycle.append("0" + minutes % 10);
                } else
                    recycle.append(minutes);
                recycle.append(TIME_SEPARATOR);
            } else {
                recycle.append("00");
                recycle.append(TIME_SEPARATOR);
            }
        } else {


            if (minutes != 0) {
                //append second character
                if (minutes < 10 && minutes != 0) {
                    recycle.append(minutes % 10);
                } else
                    recycle.append(minutes);
                recycle.append(TIME_SEPARATOR);
            } else {
                recycle.append(TIME_PADDING);
            }
        }

        //append third character
        if (hours > 0 || minutes > 0) {
            if (seconds < 10) {
                recycle.append("0");
            } else {
                long digit = seconds / 10;

                recycle.append(toDigitChar(digit));
            }

            // Built digit by digit through toDigitChar; seconds here are below 60, so the tens
            // digit is 0 to 5.
            recycle.append(toDigitChar(seconds % 10));
        } else {
            if (seconds < 10) {
                recycle.append(TIME_PADDING);
            } else {
                long digit = seconds / 10;
                recycle.append(toDigitChar(digit));
            }

            recycle.append(toDigitChar(seconds % 10));
        }

        //append total result

        return recycle.toString();

    }

    /**
     * Milliseconds to the deadline as of the last updateText; not clamped, so negative after
     * expiry.
     */
    public long getRunningTime() {
        return runningTime;
    }


    public boolean isRunning() {
        return mRunning;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height spec is measured as width and vice versa, and the result is swapped back, so
        // the view reserves room for text turned a quarter turn; this happens whether or not
        // setDraw enabled rotation.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    boolean topDown;
    boolean isRotate;

    /**
     * Turns on the rotated drawing in onDraw.
     */
    public void setDraw(boolean draw) {
        isRotate = draw;
    }


    @Override
    protected void onDraw(Canvas canvas) {
        // With topDown, the origin moves to the bottom-left and a -90 degree turn makes text read
        // bottom to top; otherwise it moves to the top-right and +90 reads top to bottom. The
        // layout is then offset by the padding and drawn, with canvas state saved and restored
        // around it.
        if (isRotate) {
            TextPaint textPaint = getPaint();
            textPaint.setColor(getCurrentTextColor());
            textPaint.drawableState = getDrawableState();
            canvas.save();

            if (topDown) {
                canvas.translate(0, getHeight());
                canvas.rotate(-90);
            } else {
                canvas.translate(getWidth(), 0);
                canvas.rotate(90);
            }

            canvas.translate(getCompoundPaddingLeft(), getExtendedPaddingTop());
            getLayout().draw(canvas);
            canvas.restore();
        }
    }


    /**
     * Maps 0 to 9 onto the characters '0' to '9' by offset; e.g. 7 becomes '7'.
     */
    private static char toDigitChar(long digit) {
        return (char) (digit + '0');
    }
}
