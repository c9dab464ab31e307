/*
 * Lazily created singleton that loads the native library when the class initialises and exposes
 * the native signal-processing entry points. Listeners and the subject live in static fields, so
 * every FeatureExtractor shares them. The private static callbacks forward results to whichever
 * listener is currently set and skip delivery when none is. Callbacks that receive raw bytes
 * switch them to native byte order before wrapping them in typed views.
 */
package com.lorsalia.sal;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class SALJni {
    /**
     * Byte length of one compressed frame. FeatureExtractor sizes its read buffers with it and
     * rejects buffers with fewer remaining bytes.
     */
    public static final int COMPRESSED_CFRAME_SIZE = 190;
    
    private static final boolean DEBUG_TRACE = false;

    // constructor on demand and singleton pattern:
    public static SALJni getInstance() {
        // Creates the instance on the first call; later calls return the same object.
        if (globalHandle == null) {
            globalHandle = new SALJni();
        }

        return globalHandle;
    }


    private static FeatureExtractor.OnUpdateListener featureExtractionListener;
    private static FeatureInterpreter.OnUpdateListener featureInterpretationListener;
    
    private static SALJni globalHandle;
    private static SubjectInfo sharedSubject;

    static {
        // load library
        try {
            // If this library cannot be loaded, a second name is tried. If both fail, the first
            // error is printed and the JVM exits with status 1, so the class never finishes
            // initialising without a library.
            System.loadLibrary("sal-jni");
        } catch (UnsatisfiedLinkError ule) {
            try {
                System.loadLibrary("sal-jni-OSX-debug");
                
            } catch (UnsatisfiedLinkError e) {
                System.err.println("Failed to load native libraries.\n" + ule);
                System.exit(1);
            }
        }
        System.err.println("SAL: Dynamic libraries loaded.");
        
        // Runs once, during class initialisation, before any instance exists.
        sal_init();
        
        globalHandle     = null;
        sharedSubject = null;
    }

    // private constructor for singleton pattern:
    private SALJni() {
        
    }
    
    private static void inspectionDoubleCallback(String id, ByteBuffer data) {
        if (featureExtractionListener != null) {
            // A view's byte order is fixed when the view is created, so the order must be set
            // first; otherwise the default big-endian order would misread values on little-endian
            // hosts.
            data.order(ByteOrder.nativeOrder());
            featureExtractionListener.onInspectionBuffer(id, data.asDoubleBuffer());
        }
    }

    private static void inspectionFloatCallback(String id, ByteBuffer data) {
        if (featureExtractionListener != null) {
            data.order(ByteOrder.nativeOrder());
            featureExtractionListener.onInspectionBuffer(id, data.asFloatBuffer());
        }
    }
    
    private static void inspectionIntCallback(String id, ByteBuffer data) {
        if (featureExtractionListener != null) {
            data.order(ByteOrder.nativeOrder());
            featureExtractionListener.onInspectionBuffer(id, data.asIntBuffer());
        }
    }
    
    private static void measurementSetCallback(MeasurementSet measurements) {
        if (featureInterpretationListener != null) {
            featureInterpretationListener.onMeasurementSetUpdated(measurements);
        }
    }
    
    private static void qualityCallback(int quality, int progress, int ind) {
        if (featureExtractionListener != null) {
            featureExtractionListener.onQualityUpdated(quality, progress, ind);
        }
    }
    
    private static native int sal_cleanup();

    private static native int sal_init();

    /**
     * Copies the shared subject into the given object. The argument must be non-null, and if no
     * subject has been shared, set throws NullPointerException.
     */
    private static void updateSubjectInfo(SubjectInfo subject) {
        if (subject == null) {
            throw new NullPointerException("subject");
        }

        subject.set(sharedSubject);
    }

    public void cleanup() {
        sal_cleanup();
    }
    
    /**
     * FeatureExtractor checks beforehand that the buffer is direct and holds at least one frame,
     * and it passes dframe through unchanged.
     */
    protected native int sal_sigproc_cframe(Buffer compressedbuf, int dframe);
    protected native int sal_sigproc_cleanup();
    protected native int sal_sigproc_init(int minSampleCount, int sampleSpacing);
    protected native int sal_sigproc_preprocessed(int jlen, int[] ir_i, int[] ir_q, int[] re_i, int[] re_q, 
            int[] mc_i, int[] mc_q, int[] em_i, int[] em_q, int[] ps, int dframe);
    protected native int sal_sigproc_reset();
    
    /**
     * Writes a static field, so the last listener set replaces the previous one for all
     * extractors.
     */
    public void setFeatureExtrationListener(FeatureExtractor.OnUpdateListener listener) {
        SALJni.featureExtractionListener = listener;
    }
    
    public void setFeatureInterpretationListener(FeatureInterpreter.OnUpdateListener listener) {
        SALJni.featureInterpretationListener = listener;
    }

    public void setSubjectInfo(SubjectInfo subject) {
        SALJni.sharedSubject = subject;
    }
}
