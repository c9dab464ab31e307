/*
 * Holds a raw resource in memory and serves it as fixed-size compressed frames, cycling back to
 * the start when the next frame would run past the end. loadResource must run before any frame is
 * requested, because the byte array stays null until then. Every getNextFrame call advances one
 * shared offset, so several readers would share one position.
 */
package com.lorsalia.schs.sal;

import android.content.Context;
import android.util.Log;

import com.lorsalia.sal.SALJni;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Loads a finite set of frames from a resource buffer and hands them out repeatedly.
 */

public class FiniteSensorStream {
	
	private static final int frameSize = SALJni.COMPRESSED_CFRAME_SIZE;
	private static final String TAG = "FiniteSensorStream";
	private int length;
	private int offset;
	private byte[] buffer;

	public FiniteSensorStream() {
		Log.i(TAG, "FiniteSensorStream()");
		length=0;
		offset=0;
		buffer=null;
	}
	
	public void reset() {
		offset=0;
	}
	
	public void info() {
		Log.i(TAG, "frameSize="+frameSize);
		Log.i(TAG, "length="+length);
		Log.i(TAG, "offset="+offset);
	}
	
	public void loadResource(Context context, int resourceId) throws IOException {
		Log.i(TAG, "loadResource(context, resourceId="+resourceId+")");
		InputStream is = context.getResources().openRawResource(resourceId);
		length=is.available();
		buffer = new byte[length];
		int readLength = is.read(buffer);
		Log.i(TAG, String.format("length=%d, readLength=%d", length, readLength));
        final ByteArrayOutputStream os = new ByteArrayOutputStream();
        os.write(buffer);
        os.close();
        is.close();
		offset=0;
	}
	
	public Buffer getNextFrame() {
		// A new direct buffer on each call, so a returned frame is not overwritten by later calls.
		ByteBuffer buf = ByteBuffer.allocateDirect(frameSize);
		return getNextFrame(buf);
	}
	
	public Buffer getNextFrame(ByteBuffer buf) {
		// Wrap around when a whole frame no longer fits
		if(offset+frameSize > length) {
			reset();
		}
		buf.put(buffer, offset, frameSize);
		buf.flip();
		
		offset += frameSize;
		return buf;
	}
}
