/*
 * Keeps a reference to the shared native singleton and declares the listener interface for
 * measurement-set updates.
 */
package com.lorsalia.sal;

public class FeatureInterpreter {
    public interface OnUpdateListener {
        public void onMeasurementSetUpdated(MeasurementSet measurements);
    }
    
    private static final boolean DEBUG_TRACE = false;

    private SALJni salJni;
    
    public FeatureInterpreter() {
        this.salJni = SALJni.getInstance();
    }
    
}
