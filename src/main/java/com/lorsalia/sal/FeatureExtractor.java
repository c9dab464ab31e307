/*
 * Reads fixed-size compressed frames from an input stream and passes each one to the native
 * signal-processing routines through the shared SALJni singleton. A caller sets listeners and
 * integration settings, then calls processAll or processChunk. The first chunk triggers start(),
 * which hands the listeners to the singleton and initialises native processing. Each chunk is read
 * into a heap array, copied into a reusable direct ByteBuffer and passed on. stop() closes the
 * stream and releases native state. Listeners and the subject end up in static singleton fields,
 * so every extractor shares them.
 */
package com.lorsalia.sal;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.DoubleBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

public class FeatureExtractor {
    /**
     * Receives per-frame outputs: named inspection buffers in three element types, plus quality,
     * progress and ind values.
     */
    public interface OnUpdateListener {
        public void onInspectionBuffer(String name, IntBuffer data);
        public void onInspectionBuffer(String name, FloatBuffer data);
        public void onInspectionBuffer(String name, DoubleBuffer data);
        public void onQualityUpdated(int quality, int progress, int ind);
    }
    
    private static final boolean DEBUG_TRACE = false;

    private InputStream is;
    private boolean compressed;
    private OnUpdateListener featureExtractionListener;
    private FeatureInterpreter.OnUpdateListener featureInterpretationListener;
    private SALJni salJni;
    private DataInputStream dis;
    /**
     * buf is the heap array that readFully fills, and buffer is a direct buffer of the same
     * length. Both are allocated only in compressed mode and reused for every chunk.
     */
    private ByteBuffer buffer;
    private byte[] buf;
    /**
     * Set by start() on success and cleared by stop(). It prevents repeated native initialisation
     * and gates reset().
     */
    private boolean started;
    /**
     * Read only by start(), so a change made after start() takes effect only after stop() and a
     * later start().
     */
    private int integrationMinCount;
    private int integrationShiftLen;

    public FeatureExtractor(InputStream is, boolean compressed, SubjectInfo subject) {
        this.integrationMinCount = 0;
        this.integrationShiftLen = 0;
        this.featureExtractionListener = null;
        this.featureInterpretationListener = null;
        this.started = false;

        this.compressed = compressed;
        this.is = is;

        this.salJni = SALJni.getInstance();
        this.dis = null;

        // Only compressed mode prepares a reader and frame buffers; otherwise dis, buf and buffer
        // stay null. A null stream leaves dis null, which later makes processChunk throw
        // IllegalStateException.
        if (this.compressed) {
            this.dis = this.is != null? new DataInputStream(this.is) : null;
            buf = new byte[SALJni.COMPRESSED_CFRAME_SIZE];
            buffer = ByteBuffer.allocateDirect(buf.length);
        }

        // The subject is stored in a static field of the singleton, so the most recently
        // constructed extractor's subject is the one in effect. The boolean-only constructor
        // passes null here.
        setSubjectInfo(subject);
    }
    
    public FeatureExtractor(String fileName, boolean compressed, SubjectInfo subject) throws FileNotFoundException {
        this(new FileInputStream(fileName), compressed, subject);
    }
    
    public FeatureExtractor(boolean compressed) {
        this((InputStream) null, compressed, null);
    }

    public void processAll() throws IOException, InterruptedException {
        // waitForMore is true whenever a stream is present, so the loop ends only when
        // processChunk throws, for example with the EOFException from readFully at end of stream.
        // With a null stream the loop returns at once.
        while (waitForMore()) {
            processChunk();
        }
    }

    public void processChunk() throws IOException {
        // The first chunk triggers native setup; on later calls start() does nothing.
        start();
        
        if (compressed) {
            if (dis != null) {
                // Blocks until exactly 190 bytes (COMPRESSED_CFRAME_SIZE) arrive. A trailing
                // partial frame raises EOFException, and its bytes are not processed.
                dis.readFully(buf);    
                
                // copy to direct ByteBuffer
                buffer.rewind();
                buffer.put(buf, 0, buf.length);
                // After the put, position is 190; flip sets limit to 190 and position to 0, so
                // remaining() equals the frame size that processCompressedChunk checks.
                buffer.flip();
                
                processCompressedChunk(buffer, 1);
            } else {
                throw new IllegalStateException("No InputStream");
            }
        } else {
            throw new RuntimeException("Not Implemented");
        }
    }

    /**
     * Unlike processChunk, this does not call start(). The buffer may hold more than one frame,
     * since only a lower bound on remaining() is enforced, and this Java code does not move its
     * position.
     */
    public void processCompressedChunk(Buffer compressedBuf, int dframe) {
        if (!compressed) {
            throw new IllegalStateException("Not setup for compressed input");
        }

        if (compressedBuf == null) {
            throw new NullPointerException("buffer");
        }

        // the native side reads the buffer memory directly
        if (!compressedBuf.isDirect()) {
            throw new IllegalArgumentException("buffer is not direct");
        }

        if (compressedBuf.remaining() < SALJni.COMPRESSED_CFRAME_SIZE) {
            throw new RuntimeException("Not enough data in buffer:" + compressedBuf.remaining());
        }

        salJni.sal_sigproc_cframe(compressedBuf, dframe);
    }

    public void reset() {
        // Only allowed between a successful start() and stop().
        if (!started) {
           throw new IllegalStateException("Feature extraction not started"); 
        }
        
        salJni.sal_sigproc_reset();
    }

    public void setFeatureExtractionListener(OnUpdateListener listener) {
        featureExtractionListener = listener;
    }
    
    public void setFeatureInterpretationListener(FeatureInterpreter.OnUpdateListener listener) {
        featureInterpretationListener = listener;
    }
    
    public void setIntegrationMinCount(int minCount) {
        integrationMinCount = minCount;
    }
    public void setIntegrationShiftLen(int shiftLen) {
        integrationShiftLen = shiftLen;
    }

    public void setSubjectInfo(SubjectInfo subject) {
        salJni.setSubjectInfo(subject);
    }
    
    public void start() throws IOException {
        if (!started) {
            // Listeners are copied to the singleton only here, so setting them after start() has
            // no effect until stop() and another start().
            salJni.setFeatureExtrationListener(featureExtractionListener);
            salJni.setFeatureInterpretationListener(featureInterpretationListener);

            // A negative return leaves started false, so the next chunk tries initialisation
            // again.
            if (salJni.sal_sigproc_init(integrationMinCount, integrationShiftLen) < 0) {
                throw new RuntimeException("Initialization Failure");
            }
            started = true;
        }
    }
    
    public void stop() throws IOException {
        if (started) {
            if (!compressed) {
                throw new RuntimeException("IMPLEMENT ME");
            } else {
                if (dis != null) {
                    // If close throws, the method exits before started is cleared and before
                    // native cleanup runs.
                    dis.close();
                }
            }
            started = false;
                
            salJni.sal_sigproc_cleanup();
        }
    }
    
    public boolean waitForMore() throws IOException, InterruptedException {
        // Does not block or look for available bytes; it only reports whether a stream was
        // supplied.
        return is != null;
    }
}
