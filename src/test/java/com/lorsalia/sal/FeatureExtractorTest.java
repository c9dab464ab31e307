package com.lorsalia.sal;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.DoubleBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The SALTest job over the recording with the native stand-in, and FeatureExtractor's checks. */
public class FeatureExtractorTest {
    static final int F = SALJni.COMPRESSED_CFRAME_SIZE;

    static class Run implements FeatureExtractor.OnUpdateListener, FeatureInterpreter.OnUpdateListener {
        int maxQuality, lastProgress;
        final List<MeasurementSet> sets = new ArrayList<>();
        public void onInspectionBuffer(String name, IntBuffer data) {}
        public void onInspectionBuffer(String name, FloatBuffer data) {}
        public void onInspectionBuffer(String name, DoubleBuffer data) {}
        public void onQualityUpdated(int quality, int progress, int ind) {
            assertTrue(quality >= 0 && quality <= 255 && progress >= lastProgress && progress <= 100);
            maxQuality = Math.max(maxQuality, quality);
            lastProgress = progress;
        }
        public void onMeasurementSetUpdated(MeasurementSet m) {
            assertEquals(100, lastProgress);
            sets.add(m);
        }
    }

    static Run run(byte[] recording, SubjectInfo subject) throws Exception {
        Run r = new Run();
        FeatureExtractor fx = new FeatureExtractor(new ByteArrayInputStream(recording), true, subject);
        fx.setIntegrationMinCount(200);
        fx.setFeatureExtractionListener(r);
        fx.setFeatureInterpretationListener(r);
        try {
            fx.processAll();
        } catch (EOFException end) {
            fx.stop();
        }
        assertEquals(100, r.lastProgress);
        assertFalse(r.sets.isEmpty());
        return r;
    }

    /** The same recording played 4/5 as fast: each output sample repeats or takes the one at 4/5 of its index. */
    static byte[] slower(byte[] rec) {
        ByteBuffer in = ByteBuffer.wrap(rec).order(ByteOrder.LITTLE_ENDIAN);
        int frames = rec.length / F * 5 / 4;
        ByteBuffer out = ByteBuffer.allocate(frames * F).order(ByteOrder.LITTLE_ENDIAN);
        for (int f = 0; f < frames; f++) {
            out.putShort(f * F, (short) f).putInt(f * F + 2, in.getInt(f * 4 / 5 * F + 2));
            for (int i = 0; i < 90; i++) {
                int j = (f * 30 + i % 30) * 4 / 5;
                out.putShort(f * F + 6 + 2 * i, in.getShort(j / 30 * F + 6 + 2 * (i / 30 * 30 + j % 30)));
            }
        }
        return out.array();
    }

    @Test
    public void recordingGivesMeasurementsThatFollowTheSignal() throws Exception {
        byte[] rec = Files.readAllBytes(Paths.get("src/main/res/raw/scan_2014_12_09_14_41_47"));
        SubjectInfo subject = new SubjectInfo(39, 184, 65, true);
        Run r = run(rec, subject);
        MeasurementSet m = r.sets.get(0);
        assertTrue(r.maxQuality > 128);
        assertEquals(70, m.hr, 5);
        assertEquals(m.hr, m.pr, 2);
        assertEquals(97, m.spo2, 2);
        assertTrue(m.bp_syst > 90 && m.bp_syst < 140 && m.bp_dias > 50 && m.bp_dias < m.bp_syst);
        assertEquals(310, m.temp_core, 1.5);

        MeasurementSet s = run(slower(rec), subject).sets.get(0);
        assertEquals(m.hr * 0.8, s.hr, 3);
        assertTrue(s.bp_syst < m.bp_syst - 10);

        MeasurementSet n = run(rec, null).sets.get(0);
        assertTrue(Double.isNaN(n.bp_syst) && Double.isNaN(n.bp_dias));
        assertEquals(m.hr, n.hr, 0);
    }

    @Test
    public void checks() throws Exception {
        FeatureExtractor fx = new FeatureExtractor(true);
        assertEquals("No InputStream", assertThrows(IllegalStateException.class, fx::processChunk).getMessage());
        assertThrows(IllegalArgumentException.class, () -> fx.processCompressedChunk(ByteBuffer.allocate(F), 1));
        assertThrows(RuntimeException.class, () -> fx.processCompressedChunk(ByteBuffer.allocateDirect(F - 1), 1));
        assertThrows(IllegalStateException.class, new FeatureExtractor(true)::reset);
        fx.stop();
    }
}
