/*
 * Command-line driver that decodes a compressed recording with an integration minimum count of
 * 200. It prints each measurement set, and each quality update with its ind value in hexadecimal,
 * and it ignores inspection buffers. Processing ends at end of file, and stop() runs in every
 * case.
 */
package com.lorsalia.sal;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.DoubleBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

public class SALTest implements FeatureExtractor.OnUpdateListener, FeatureInterpreter.OnUpdateListener  {

	public static void main(String[] args) {
		SubjectInfo subject = new SubjectInfo(39, 184, 65, true);
		SALTest testApp = new SALTest();
		testApp.processCompressedFile(args.length > 0 ? args[0] : "/Users/alex/DATA/T140807_S00023_P01_D000026_R2-comp.bin", subject);
	}
	
	private void processCompressedFile(String fileName, SubjectInfo subject) {
		try {
			FeatureExtractor fx = new FeatureExtractor(fileName, true, subject);
			// start() passes this as the first argument of sal_sigproc_init.
			fx.setIntegrationMinCount(200);
			fx.setFeatureExtractionListener(this);
			fx.setFeatureInterpretationListener(this);
			try {
				fx.processAll();
			} catch (EOFException e) {
				// the normal end of the file
			} finally {
				fx.stop();
			}
				
		} catch (FileNotFoundException e) {
			System.err.println("File not found: " + e);
		}
		catch (IOException e) {
			System.err.println("Error reading file: " + e);
		}
		catch (InterruptedException e) {
			System.err.println("Interrupted: " + e);
		}
	}

	private static char[] digits = {'0', '1', '2', '3', '4', '5', '6', '7',
        					       '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
	
	/**
	 * Formats i as unsigned hexadecimal without leading zeros. >>>= shifts in zeros, so a negative
	 * value ends after eight digits; for example, -1 gives FFFFFFFF. For 419 the loop emits 3,
	 * then A (26 & 15), then 1, giving 1A3. The do-while makes 0 print as 0.
	 */
	private String indAsHex(int i) {
    
		char buf[] = new char[64];
		
		int charPos = 64;
		int radix = 1 << 4;
		int mask = radix - 1;
		
		do {
			buf[--charPos] = digits[i & mask];
        	i >>>= 4;
		} while (i != 0);
		
		return new String(buf, charPos, (64 - charPos));
	}
	
	@Override
	public void onInspectionBuffer(String id, IntBuffer data) {
	}

	@Override
	public void onInspectionBuffer(String id, FloatBuffer data) {
	}

	@Override
	public void onInspectionBuffer(String id, DoubleBuffer data) {
	}
	
	@Override
	public void onMeasurementSetUpdated(MeasurementSet measurements) {
		System.err.println("Measurements (auto-triggered):\n" + measurements);
		
	}
	
	@Override
	public void onQualityUpdated(int quality, int progress, int ind) {
		System.err.println("[quality: " + quality + "/255 progress: " +  progress + "%; ind=0x" + indAsHex(ind) + "]");
	}
}
