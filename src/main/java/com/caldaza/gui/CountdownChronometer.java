package com.caldaza.gui;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.widget.Chronometer;

import java.util.Formatter;
import java.util.IllegalFormatException;
import java.util.Locale;

/**
 * Specialized {@link Chronometer} that shows the time remaining until the
 * base time, using <code>System.currentTimeMillis()</code> as the clock.
 */
public class CountdownChronometer extends Chronometer {
	private static final String TAG = "CountdownChronometer";
	private long mBase;
	private String mFormat;
	private String mChronoFormat;
	private long runningTime;
	private boolean mVisible;
	private boolean mStarted;
	private boolean mRunning;
	private boolean mLogged;

	private static final String TIME_PADDING = "";
	private static final char TIME_SEPARATOR = ':';

	private StringBuilder mFormatBuilder;
	private Formatter mFormatter;
	private Locale mFormatterLocale;
	/**
	 * A single-element argument array is reused on each tick instead of being allocated.
	 */
	private Object[] mFormatterArgs = new Object[1];
	private StringBuilder mRecycle = new StringBuilder(8);

	private static final int TICK_WHAT = 3;
	private static final String FAST_FORMAT_DHHMMSS = "%1$02d:%2$02d:%3$02d:%4$02d";
	private static final String FAST_FORMAT_MMSS = "%1$02d:%2$02d";
	private static final String FAST_FORMAT_HMMSS = "%1$02d:%2$02d:%3$02d";

	/**
	 * Initialize this Chronometer object with a base of 0.
	 */
	public CountdownChronometer(Context context) {
		this(context, null, 0, 0);
	}

	public CountdownChronometer(Context context, long time) {
		this(context, null, 0, time);
	}

	/**
	 * Initialize with standard view layout information and a base of 0.
	 * 
	 * @param context
	 *            The application's environment.
	 * @param attrs
	 *            The set of attributes.
	 */
	public CountdownChronometer(Context context, AttributeSet attrs) {
		this(context, attrs, 0, 0);
	}

	/**
	 * Initialize with standard view layout information and style. Sets the base
	 * to the given time.
	 * 
	 * @param context
	 *            The application's environment.
	 * @param attrs
	 *            The set of attributes.
	 * @param defStyle
	 *            The default style to apply to this view. If 0, no style will
	 *            be applied (beyond what is included in the theme). This may
	 *            either be an attribute resource, whose value will be retrieved
	 *            from the current theme, or an explicit style resource.
	 * @param time
	 *            The time the countdown runs toward, in milliseconds.
	 */
	public CountdownChronometer(Context context, AttributeSet attrs, int defStyle, long time) {
		super(context, attrs, defStyle);
		init(time);
	}

	private void init(long time) {
		mBase = time;
		// Shows the initial remaining time straight away; listeners are not yet set at this point,
		// so none are called.
		updateText(System.currentTimeMillis());

		// Move bottom vertical gravity to top, keeping the horizontal gravity.
		int gravity = getGravity();
		// Bottom gravity is replaced by top gravity, and topDown records whether that swap
		// happened.
		if (Gravity.isVertical(gravity) && (gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM) {
			setGravity((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) | Gravity.TOP);
			topDown = false;
		} else {
			topDown = true;
		}
	}

	/**
	 * Set the time that the countdown runs toward.
	 * 
	 * @param base
	 *            Uses the {@link System#currentTimeMillis} time base.
	 */
	@Override
	public void setBase(long base) {
		mBase = base;
		// Listeners are notified before the text is refreshed, so during the callback the display
		// still shows the previous value.
		dispatchChronometerTick();
		updateText(System.currentTimeMillis());
	}

	/**
	 * Return the base time as set through {@link #setBase}.
	 */
	@Override
	public long getBase() {
		return mBase;
	}

	/**
	 * Sets the format string used for display. The Chronometer will display
	 * this string, with the first "%s" replaced by the current timer value.
	 * 
	 * If the format string is null, or if you never call setFormat(), the
	 * Chronometer will simply display the timer value.
	 * 
	 * @param format
	 *            the format string
	 */
	@Override
	public void setFormat(String format) {
		try {
			mFormat = format;
			if (format != null && mFormatBuilder == null) {
				// The builder is created once, on the first non-null format, and reused
				// afterwards.
				mFormatBuilder = new StringBuilder(format.length() * 2);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the current format string as set by {@link #setFormat}.
	 */
	@Override
	public String getFormat() {
		return mFormat;
	}

	public void setCustomChronoFormat(String format) {
		mChronoFormat = format;
	}

	public String getCustomChronoFormat() {
		return mChronoFormat;
	}

	/**
	 * Sets the listener to be called when the chronometer changes.
	 * 
	 * @param listener
	 *            The listener.
	 */
	@Override
	public void setOnChronometerTickListener(OnChronometerTickListener listener) {
		mOnChronometerTickListener = listener;
	}

	/**
	 * @return The listener (may be null) that is listening for chronometer
	 *         change events.
	 */
	@Override
	public Chronometer.OnChronometerTickListener getOnChronometerTickListener() {
		return mOnChronometerTickListener;
	}

	public void setOnCompleteListener(OnChronometerTickListener listener) {
		mOnCountdownCompleteListener = listener;
	}

	public OnChronometerTickListener getOnCompleteListener() {
		return mOnCountdownCompleteListener;
	}

	/**
	 * Start counting down. This does not affect the base as set from
	 * {@link #setBase}, just the view display.
	 * 
	 * Chronometer works by regularly scheduling messages to the handler, even
	 * when the Widget is not visible. To make sure resource leaks do not occur,
	 * the user should make sure that each start() call has a reciprocal call to
	 * {@link #stop}.
	 */
	@Override
	public void start() {
		mStarted = true;
		updateRunning();
	}

	public void setCountdownListener(CountdownListener listener) {
		this.countdownListener = listener;
	}

	/**
	 * Stop counting down. This does not affect the base as set from
	 * {@link #setBase}, just the view display.
	 * 
	 * This stops the messaging system to avoid leaking resources. The
	 * Chronometer will still be set to the same time as it was last showing.
	 */
	@Override
	public void stop() {
		mStarted = false;
		updateRunning();
	}

	/**
	 * Starts counting down if started is true, else stops.
	 */
	@Override
	public void setStarted(boolean started) {
		mStarted = started;
		updateRunning();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		mVisible = false;
		updateRunning();
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		mVisible = visibility == VISIBLE;
		updateRunning();
	}

	private synchronized boolean updateText(long now) {
		boolean result = true;

		try {

			// Remaining time is in milliseconds and the integer division truncates, so 1999 ms
			// left gives 1 second and anything under 1000 ms gives 0.
			runningTime = mBase - now;
			long seconds = runningTime / 1000;

			// At or past the base the display is held at 0 and false is returned, which callers
			// treat as "finished"; done() fires on every call that lands here, not only the first.
			if (seconds <= 0) {
				seconds = 0;
				result = false;
				if (countdownListener != null) {
					countdownListener.done();
				}
			}

			String text = formatRemainingTime(mRecycle, seconds);

			if (mFormat != null) {
				Locale loc = Locale.getDefault();
				// The Formatter is bound to the current default locale and writes into
				// mFormatBuilder, so it is rebuilt when the locale changes.
				if (mFormatter == null || !loc.equals(mFormatterLocale)) {
					mFormatterLocale = loc;
					mFormatter = new Formatter(mFormatBuilder, loc);
				}
				// The shared builder must be cleared first, or the new output would be appended to
				// the previous tick's text.
				mFormatBuilder.setLength(0);
				mFormatterArgs[0] = text;
				try {
					mFormatter.format(mFormat, mFormatterArgs);
					text = mFormatBuilder.toString();
				} catch (IllegalFormatException ex) {
					// An invalid user format is logged only once per instance; the unformatted
					// time is shown instead.
					if (!mLogged) {
						Log.w(TAG, "Illegal format string: " + mFormat);
						mLogged = true;
					}
				}
			}

			setText(text);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	private void updateRunning() {

		try {

			// Ticking happens only while the view is both visible and started; hiding or detaching
			// removes pending tick messages.
			boolean running = mVisible && mStarted;

			if (running != mRunning) {
				if (running) {

					// If the countdown is already over on start, no tick is scheduled, completion is
					// reported as the tick does, and the view is left stopped.
					if (updateText(System.currentTimeMillis())) {
						dispatchChronometerTick();
						mHandler.sendMessageDelayed(Message.obtain(mHandler, TICK_WHAT), 1000);
					} else {
						mHandler.removeMessages(TICK_WHAT);
						running = false;
						mStarted = false;
						dispatchCountdownCompleteEvent();
					}

				} else {
					mHandler.removeMessages(TICK_WHAT);
				}
				mRunning = running;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message m) {

			try {
				// A tick delivered after stopping is ignored because mRunning is checked first.
				if (mRunning) {
					if (updateText(System.currentTimeMillis())) {
						dispatchChronometerTick();
						sendMessageDelayed(Message.obtain(this, TICK_WHAT), 1000);
					} else {
						// The complete event fires before stop(), which clears mStarted so
						// becoming visible again does not restart the countdown.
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
		if (mOnChronometerTickListener != null) {
			mOnChronometerTickListener.onChronometerTick(this);
		}
	}

	void dispatchCountdownCompleteEvent() {
		if (mOnCountdownCompleteListener != null) {
			mOnCountdownCompleteListener.onChronometerTick(this);
		}
	}

	private String formatRemainingTime(StringBuilder recycle, long lastTime) {
		try {
			long elapsedSeconds = lastTime;
			long minutes = 0;
			long hours = 0;
			long days = 0;

			if (lastTime < 60 * 60 * 24) {
				days = 0;
			} else {
				// Splits whole days off the seconds, e.g. 90061 s is 1 day with 3661 s left, which
				// becomes 1 h, 1 min, 1 s.
				days = lastTime / (60 * 60 * 24);

			}

			if (days > 0) {
				elapsedSeconds -= days * 60 * 60 * 24;
			}

			if (elapsedSeconds >= 3600) {
				hours = elapsedSeconds / 3600;
				elapsedSeconds -= hours * 3600;
			}

			if (elapsedSeconds >= 60) {
				minutes = elapsedSeconds / 60;
				elapsedSeconds -= minutes * 60;
			}

			// With a day count shown, leftover minutes round the hour count up, so 1 day 3 h 5 min
			// gives 1 day 4 h, and 1 day 23 h 5 min gives 2 days 0 h.
			if (days > 0 && hours == 23 && minutes > 0) {
				// 23:0x: increment day with no more hours
				days++;
				hours = 0;
			} else if (days > 0 && hours >= 0 && hours < 23 && minutes > 0) {
				// round up to the next hour
				hours += 1;
			}

			Log.d(TAG, "elapsedSeconds : " + elapsedSeconds + " , day : " + days + " , hours : " + hours + " , min : " + minutes
					+ " , second : " + elapsedSeconds);
			// Counts of 100 days or more display as an empty string.
			if (days >= 100) {
				return "";
			} else if (days > 0 && days < 100) {
				return formatRemainingTimes(recycle, FAST_FORMAT_DHHMMSS, days, hours, minutes, elapsedSeconds);
			} else {
				return formatRemainingTimes(recycle, hours, minutes, elapsedSeconds);
			}

		} catch (Exception e) {
			e.printStackTrace();
			// Any failure while splitting the time shows "0".
			return "0";
		}
	}

	private static String formatRemainingTimes(StringBuilder recycle, String format, long day, long hours, long minutes, long seconds) {
		try {

			// Other format strings go through String.format with days, hours, minutes and seconds
			// in that order.
			if (FAST_FORMAT_DHHMMSS.equals(format)) {
				if (recycle == null) {
					recycle = new StringBuilder(8);
				} else {
					recycle.setLength(0);
				}
				// Only days and hours are written here; zero hours shows just the day count, e.g.
				// "2d", otherwise e.g. "1d:4h" or "1d:13h".
				if (hours != 24 && hours != 0) {
					recycle.append(day + "d");
					recycle.append(TIME_PADDING);
					recycle.append(TIME_SEPARATOR);
					if (hours < 10) {
						recycle.append(TIME_PADDING);
					} else {
						recycle.append(toDigitChar(hours / 10));
					}
					recycle.append(toDigitChar(hours % 10) + "h");
				} else {
					recycle.append(day + "d");
				}
				return recycle.toString();
			} else {
				return String.format(format, day, hours, minutes, seconds);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return "0";
		}
	}

	/**
	 * Leading zero units are dropped, e.g. 0 h 5 min 7 s gives "5:07", 1 h 5 min 7 s gives
	 * "1:05:07", and 42 s alone gives "42".
	 */
	static private String formatRemainingTimes(StringBuilder recycle, long hours, long minutes, long seconds) {

		if (recycle == null) {
			recycle = new StringBuilder(9);
		} else {
			recycle.setLength(0);
		}

		if (hours != 0) {
			recycle.append("" + hours);
			recycle.append(TIME_SEPARATOR);
		} else {
			recycle.append("");
		}

		if (hours > 0) {
			if (minutes != 0) {
				if (minutes < 10 && minutes != 0) {
					recycle.append("0" + minutes % 10);
				} else {
					recycle.append("" + minutes);
				}
				recycle.append(TIME_SEPARATOR);
			} else {
				recycle.append("00");
				recycle.append(TIME_SEPARATOR);
			}
		} else {
			if (minutes != 0) {
				if (minutes < 10 && minutes != 0) {
					recycle.append("" + (minutes % 10));
				} else {
					recycle.append("" + minutes);
				}
				recycle.append(TIME_SEPARATOR);
			} else {
				recycle.append("");
			}
		}

		if (hours > 0 || minutes > 0) {
			if (seconds < 10) {
				recycle.append("0");
			} else {
				recycle.append(toDigitChar(seconds / 10));
			}
			recycle.append(toDigitChar(seconds % 10));
		} else {
			if (seconds < 10) {
				recycle.append(TIME_PADDING);
				recycle.append(toDigitChar(seconds % 10));
			} else {
				recycle.append(toDigitChar(seconds / 10));
				recycle.append(toDigitChar(seconds % 10));
			}
		}
		return recycle.toString();
	}

	/**
	 * Expects a single value from 0 to 9.
	 */
	private static char toDigitChar(long digit) {
		return (char) (digit + '0');
	}

	boolean topDown;
	private OnChronometerTickListener mOnChronometerTickListener;
	private CountdownListener countdownListener;
	private OnChronometerTickListener mOnCountdownCompleteListener;

	public long getRunningTime() {
		return runningTime;
	}

	public boolean isRunning() {
		return mRunning;
	}

	public interface CountdownListener {
		void done();
	}

}
