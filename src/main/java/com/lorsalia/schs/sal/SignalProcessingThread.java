/*
 * Runs the feature extractor on its own looper thread. Every control call and every frame is
 * posted to one handler, so extraction, start, stop, reset and subject changes run one at a time
 * in posting order. Apart from its initial value, the started flag is read and written only inside
 * those runnables, so frames posted before a start or after a stop are dropped. Extractor
 * callbacks go to the Listener with any exceptions logged, and inspection buffers are copied into
 * arrays and filtered by tag.
 */
package com.lorsalia.schs.sal;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.lorsalia.sal.FeatureExtractor;
import com.lorsalia.sal.FeatureInterpreter;
import com.lorsalia.sal.MeasurementSet;
import com.lorsalia.sal.SALJni;
import com.lorsalia.sal.SubjectInfo;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.DoubleBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

/**
 * 
 * Signal Processing Library integration
 */

public class SignalProcessingThread extends HandlerThread implements
		FeatureInterpreter.OnUpdateListener,
		FeatureExtractor.OnUpdateListener {

	private static final String TAG = "SignalProcessing";
	private static final int streamType = 1;
	private static final int COMPRESSED_CFRAME_SIZE = 209;
	private final FeatureExtractor featureExtractor;
	/**
	 * Static, so every instance shares it; the byte-array path refills it inside handler
	 * runnables.
	 */
	private static final ByteBuffer buffer = ByteBuffer.allocateDirect(COMPRESSED_CFRAME_SIZE);
	final Listener listener;
	Handler mHandler = null;
	private boolean started = false;

	public interface Listener {
		void applyMeasurementSet(MeasurementSet m);

		void applyProgressUpdate(int quality, int progress, int ind);

		void applyInspectionBuffer(String tag, int[] values);

		void applyInspectionBuffer(String tag, float[] values);

		void applyInspectionBuffer(String tag, double[] values);
	}

	public SignalProcessingThread(Listener listener) {
		super("SignalProcessingThread", android.os.Process.THREAD_PRIORITY_DEFAULT);
		this.listener = listener;
		started = false;

		featureExtractor = new FeatureExtractor(true);
		featureExtractor.setFeatureInterpretationListener(this);
		featureExtractor.setFeatureExtractionListener(this);


		// The thread must be running before getLooper, which waits until the looper is prepared,
		// so the handler can be created on the next line.
		start();
		mHandler = new Handler(getLooper());
	}

	public void processCompressedChunk(FiniteSensorStream stream) {
		if (stream == null) {
			throw new IllegalArgumentException("stream==null");
		}
		// Runs on the caller's thread, such as the injection timer. Each frame gets its own direct
		// buffer, so queued frames do not overwrite each other.
		final Buffer buf = stream.getNextFrame();// Get another frame from the finite stream
		// A non-direct buffer is rejected on the caller's thread before anything is queued.
		if (!buf.isDirect()) {
			throw new RuntimeException("buf is not Direct-allocated");
		}

		mHandler.post(new Runnable() {
			public void run() {
				if (started) {
					featureExtractor.processCompressedChunk(buf, streamType);// real sensor data
				}
			}
		});
	}
    public void processCompressedChunk(final byte[] data) {
    	if (data == null) {
            Log.w(TAG, "Compressed Chunk Was Null");
            return;
        }
    	
    	//Hand the scan off to the signal processing thread
        mHandler.post(new Runnable() {
			public void run() {
				if (started) {
                    // rewind resets the position for the next fill, and flip after the copy
                    // exposes exactly the bytes written.
                    buffer.rewind();
                    buffer.put(data, 0, SALJni.COMPRESSED_CFRAME_SIZE);//copy one 190-byte frame into the shared direct buffer
                    buffer.flip();
                    //featureExtractor.processCompressedChunk should never be run twice on same bytes buffer
					featureExtractor.processCompressedChunk(buffer, streamType);//real sensor data
				}
			}
		});

    }

	public void startSigProc() {
		mHandler.post(new Runnable() {
			public void run() {
				if (started) {
					Log.w(TAG, "Already started.");
					return;
				}
				try {
					featureExtractor.start();
					// Set only after a successful start, so an I/O failure leaves all later frames
					// ignored.
					started = true;
				} catch (IOException ioe) {
					Log.e(TAG, "I/O Error starting feature extractor", ioe);
				}
			}
		});
	}

	public void resetSigProc() {
		mHandler.post(new Runnable() {
			public void run() {
				if (!started) {
					Log.w(TAG, "Not started, so not resetting");
					return;
				}
				try {
					// Any exception from reset is logged here rather than left to escape the
					// runnable.
					featureExtractor.reset();
				} catch (Exception e) {
					Log.e(TAG, "Exception resetting signal processing", e);
				}
			}
		});
	}

	public void stopSigProc() {
		mHandler.post(new Runnable() {
			public void run() {
				if (!started) {
					Log.w(TAG, "Not started, so not stopping");
					return;
				}
				try {
					Log.d(TAG, "------------------------------Feature Extractor Stop!");
					featureExtractor.stop();
					// started stays true if stop throws, so a later stop call will try again.
					started = false;
				} catch (IOException ioe) {
					Log.e(TAG, "I/O Error stopping feature extractor", ioe);
				}
			}
		});
	}

	public void setSubject(final SubjectInfo newSubject) {
		Log.i(TAG,
				"TID:" + android.os.Process.myTid()
						+ "# setSubject(newSubject)");
		mHandler.post(new Runnable() {
			public void run() {
				// Posted without a started check, so a subject set before start still takes effect
				// ahead of the first frame in queue order.
				featureExtractor.setSubjectInfo(newSubject);
			}
		});
	}

	@Override
	public void onMeasurementSetUpdated(MeasurementSet measurementSet) {
		if (listener != null) {
			try {
				// Listener exceptions are caught so they do not propagate back into the
				// extractor's callback.
				listener.applyMeasurementSet(measurementSet);
			} catch (Exception e) {
				Log.e(TAG, "Exception in Measurement Set callback", e);
			}
		}
	}

	@Override
	public void onInspectionBuffer(String tag, IntBuffer intBuffer) {

		if (listener != null) {
			// Only the PPG_RED_DEC integer stream reaches the listener, and in the methods below
			// only the ECG_VIS float and double streams do.
			if (tag.contentEquals("PPG_RED_DEC")) {
				try {
					// Copying the remaining elements advances the source buffer's position to its
					// limit.
					int count = intBuffer.remaining();
					int[] values = new int[count];
					intBuffer.get(values);
					listener.applyInspectionBuffer(tag, values);
				} catch (Exception e) {
					Log.e(TAG, "Exception in inspection callback", e);
				}
			}
		}
	}

	@Override
	public void onInspectionBuffer(String tag, FloatBuffer floatBuffer) {
		if (listener != null) {
			if (tag.contentEquals("ECG_VIS")) {
				try {
					int count = floatBuffer.remaining();
					float[] values = new float[count];
					floatBuffer.get(values);
					listener.applyInspectionBuffer(tag, values);
				} catch (Exception e) {
					Log.e(TAG, "Exception in inspection callback", e);
				}
			}
		}
	}

	@Override
	public void onInspectionBuffer(String tag, DoubleBuffer doubleBuffer) {
		if (listener != null) {
			if (tag.contentEquals("ECG_VIS")) {
				try {
					int count = doubleBuffer.remaining();
					double[] values = new double[count];
					doubleBuffer.get(values);
					listener.applyInspectionBuffer(tag, values);
				} catch (Exception e) {
					Log.e(TAG, "Exception in inspection callback", e);
				}
			}
		}

	}

	@Override
	public void onQualityUpdated(int quality, int progress, int ind) {
		if (listener != null) {
			try {
				listener.applyProgressUpdate(quality, progress, ind);
			} catch (Exception e) {
				Log.e(TAG, "Exception in inspection callback", e);
			}
		}
	}

}
