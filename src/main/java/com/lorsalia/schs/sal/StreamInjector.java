package com.lorsalia.schs.sal;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * A utility to repeatedly provide data to the signal processing thread at a fixed rate.
 */
public class StreamInjector {

	private static final String TAG = "StreamInjector";
	private final long delay = 0;
	/**
	 * Milliseconds between frames: 5 frames, or 950 bytes, per second, with the first sent at
	 * once.
	 */
	private final long period = 200;

	private final FiniteSensorStream stream;
	private SignalProcessingThread mSigProcThread = null;

	private Timer timer = null;

	public StreamInjector(SignalProcessingThread mSigProcThread) {
		this.stream = new FiniteSensorStream();
		this.mSigProcThread = mSigProcThread;
	}

	/**
	 * Load a finite sensor stream from the resource identified by the given
	 * resourceId
	 */
	public void loadResource(Context ctx, int resId) throws IOException {
		stream.loadResource(ctx, resId);
		stream.info();
	}

	/**
	 * Start a timer injecting the stream into the signal processing thread at
	 * the specified interval. If the timer is already running (has already been
	 * started) it does nothing.
	 */
	public void start() {
		// A second start while running does nothing.
		if (timer == null) {
			timer = new Timer();
			timer.scheduleAtFixedRate(new TimerTask() {
				public void run() {
					if (mSigProcThread != null) {
						// Runs on the Timer's own thread; the frame is then handed to the signal
						// processing handler.
						mSigProcThread.processCompressedChunk(stream);
					}
				}
			}, delay, period);
			Log.i(TAG, "Started injection timer");
		}
	}

	/**
	 * Stop the injection timer, if there is one.
	 */
	public void stop() {
		if (timer != null) {
			// A cancelled Timer cannot be rescheduled, so it is dropped and start creates a new
			// one.
			timer.cancel();
			timer = null;
		}
	}
}
