/*
 * Drives FeatureExtractor over a recorded scan file and checks that progress reaches 100 and that
 * the first measurement set has positive vitals. It then checks the state and argument errors of
 * the chunk methods. Run serves as both the extraction and the interpretation listener; it keeps
 * only the latest progress value and every measurement set in arrival order.
 */
package com.lorsalia.sal;

import static org.junit.Assert.*;

import java.io.EOFException;
import java.nio.ByteBuffer;
import java.nio.DoubleBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The SALTest run over the recording with the native stand-in, and FeatureExtractor's checks. */
public class FeatureExtractorTest {

    static class Run implements FeatureExtractor.OnUpdateListener, FeatureInterpreter.OnUpdateListener {
        int lastProgress;
        final List<MeasurementSet> sets = new ArrayList<MeasurementSet>();
        public void onInspectionBuffer(String name, IntBuffer data) {}
        public void onInspectionBuffer(String name, FloatBuffer data) {}
        public void onInspectionBuffer(String name, DoubleBuffer data) {}
        /**
         * Each update overwrites the value, so after the run it holds the final progress reported.
         */
        public void onQualityUpdated(int quality, int progress, int ind) {
            lastProgress = progress;
        }
        public void onMeasurementSetUpdated(MeasurementSet m) {
            sets.add(m);
        }
    }

    @Test
    public void recordingGivesMeasurements() throws Exception {
        Run r = new Run();
        FeatureExtractor fx = new FeatureExtractor("src/main/res/raw/scan_2014_12_09_14_41_47", true,
                new SubjectInfo(39, 184, 65, true));
        fx.setIntegrationMinCount(200);
        fx.setFeatureExtractionListener(r);
        fx.setFeatureInterpretationListener(r);
        // processAll is expected to end by throwing EOFException when the recording runs out, so
        // reaching the end of input is the normal finish here.
        assertThrows(EOFException.class, fx::processAll);
        fx.stop();
        assertEquals(100, r.lastProgress);
        // get(0) throws if no set was produced, so a run that yields no measurements fails here
        // too.
        MeasurementSet m = r.sets.get(0);
        for (double value : new double[] {m.hr, m.pr, m.spo2, m.bp_syst, m.bp_dias, m.temp_core}) {
            assertTrue(value > 0);
        }
    }

    @Test
    public void checks() throws Exception {
        int frame = SALJni.COMPRESSED_CFRAME_SIZE;
        FeatureExtractor fx = new FeatureExtractor(true);
        assertEquals("No InputStream", assertThrows(IllegalStateException.class, fx::processChunk).getMessage());
        // A heap buffer of the right size must be rejected with IllegalArgumentException. A direct
        // buffer one byte shorter than COMPRESSED_CFRAME_SIZE only has to throw some
        // RuntimeException.
        assertThrows(IllegalArgumentException.class, () -> fx.processCompressedChunk(ByteBuffer.allocate(frame), 1));
        assertThrows(RuntimeException.class, () -> fx.processCompressedChunk(ByteBuffer.allocateDirect(frame - 1), 1));
        // A separate fresh extractor is used, so this check on reset does not depend on fx's
        // state.
        assertThrows(IllegalStateException.class, new FeatureExtractor(true)::reset);
        fx.stop();
    }
}
