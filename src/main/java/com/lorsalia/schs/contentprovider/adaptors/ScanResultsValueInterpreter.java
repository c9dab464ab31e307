package com.lorsalia.schs.contentprovider.adaptors;

import android.util.Log;

import com.lorsalia.schs.SSAApplication;
import com.lorsalia.schs.contentprovider.model.RawScanResultsContentValuesHolder;
import com.lorsalia.schs.utils.AccountUtils;
import com.lorsalia.schs.utils.Constant;
import com.lorsalia.schs.utils.UnitConversionUtils;

/**
 * Utility Class for accesing Raw Scan Data.
 * Converts bytes to other less-raw forms
 * 
 */
public class ScanResultsValueInterpreter {
	public static final String TAG = ScanResultsValueInterpreter.class.getSimpleName();
	
	/**
	 * Sentinel for a missing or unusable reading.
	 */
	public static final int INVALID_RESULT = -1;
	
	private static final int MASK_1 = 0x1;
	private static final int MASK_2 = 0x2;
	private static final int MASK_3 = 0x4;
	/**
	 * A divisor of 1 leaves readings unchanged; raising it rescales every value that goes through
	 * interpretValue.
	 */
	private static final int MAGNITUDE_CORRECTION = 1;
	
	
	RawScanResultsContentValuesHolder scanResultsDelegated;
	
	public ScanResultsValueInterpreter (RawScanResultsContentValuesHolder scanResultsDelegatedIn) {
		scanResultsDelegated = scanResultsDelegatedIn;
	}
	
	@SuppressWarnings("unused")
	private ScanResultsValueInterpreter() {
		
	}
	
	public static boolean isValid(double testValue) {
        // Zero counts as valid; any negative value, including the -1 sentinel, does not. NaN
        // passes, since both comparisons are false for it.
        return !(testValue < 0 || testValue == INVALID_RESULT);
	}
	
	private double interpretValue(double testValue) {
		return isValid(testValue) ? testValue / MAGNITUDE_CORRECTION : INVALID_RESULT;
	}
	
	private float interpretDoubleValue(double testValue) {
		// The float cast drops precision before the limit is converted.
		return isValid(testValue) ? (float) testValue / MAGNITUDE_CORRECTION : INVALID_RESULT;
	}
	
	public Long getId() {
		return scanResultsDelegated.getId();
	}

	/**
	 * Celsius if metrics preference, else Fahrenheit.
	 * @return
	 */
	 public double getTemperature() {
		 double result = INVALID_RESULT;
		 
		 // metrics setting 0 means Fahrenheit
		 if (AccountUtils.getMetrics(SSAApplication.getInstance()) == Constant.PREFS_US) {
			 double fromDb = scanResultsDelegated.getTemp_core();
			 double fromInterpret = interpretValue(fromDb);
			 result = UnitConversionUtils.toFahrenheitFromKelvin(fromInterpret);  
			 Log.d(TAG,"fromdb " + fromDb + " fromInterpret " + fromInterpret + " result " + result );
		 } else {
			 result = UnitConversionUtils.toCelsiusFromKelvin(interpretValue(scanResultsDelegated.getTemp_core()));  
		 }
		 
		 return result;    
	 }
	 
	/**
	 * Celsius if metrics preference, else Fahrenheit or INVALID_RESULT
	 * @return
	 */
	 public double getTemperature_limit() {
		 // Uses the same rule as getTemperature: metrics setting 0 gives Fahrenheit, anything else
		 // gives Celsius.
		 return AccountUtils.getMetrics(SSAApplication.getInstance()) == Constant.PREFS_US
				 ? UnitConversionUtils.toFahrenheitFromKelvin(interpretDoubleValue(scanResultsDelegated.getTemp_core_limit()))
				 : UnitConversionUtils.toCelsiusFromKelvin(interpretDoubleValue(scanResultsDelegated.getTemp_core_limit()));

	 }
	 
	public double getHeart_rate() {
		return interpretValue(scanResultsDelegated.getHeart_rate());
	}

	public double getHeart_rate_limit() {
		return interpretValue( scanResultsDelegated.getHeart_rate_limit());

	}


	public double getBp_syst() {
		return interpretValue(scanResultsDelegated.getBp_syst());
	}


	public double getBp_syst_limit() {
		return interpretValue(scanResultsDelegated.getBp_syst_limit());
	}


	public double getBp_dias() {
		return interpretValue( scanResultsDelegated.getBp_dias());
	}


	public double getBp_dias_limit() {
		return interpretValue( scanResultsDelegated.getBp_dias_limit());
	}


	public double getSpo2() {
		return interpretValue( scanResultsDelegated.getSpo2());
	}


	public double getSpo2_limit() {
		return interpretValue( scanResultsDelegated.getSpo2_limit());
	}
	
	/**
	 * These save spaces by packing bytes into one byte, masked to decompress info
	 */
	
	/**
	 * 
	 * @return boolean[] {sleepBadly, sleepOk, sleepWell};
	 */
	public boolean[] getConsume() {
		// Array positions follow the bit order used by setConsume, so a set followed by a get
		// keeps each flag in its place.
		return intToBooleanArray(scanResultsDelegated.getConsume());
	}

	/**
	 * 
	 * @return boolean[] {movedALot, movedALittle, movedHardlyAtAll};
	 */
	public boolean[] getActivity() {
		return intToBooleanArray(scanResultsDelegated.getActivity());
	}
	/**
	 * 
	 * @return boolean[] {feelsGreat, feelsOk, feelsBad};
	 */
	public boolean[] getMood() {
		return intToBooleanArray(scanResultsDelegated.getMood());
	}
	
	/**
	 * 
	 * @param feelsGreat
	 * @param feelsOk
	 * @param feelsBad
	 */
	public void setMood(boolean feelsGreat,boolean feelsOk,boolean feelsBad) {
		scanResultsDelegated.setMood(boolValToInt(feelsGreat, feelsOk, feelsBad));
	}

	/**
	 * 
	 * @param movedALot
	 * @param movedALittle
	 * @param movedHardlyAtAll
	 */
	public void setActivity(boolean movedALot,boolean movedALittle,boolean movedHardlyAtAll) {
		scanResultsDelegated.setActivity(boolValToInt(movedALot, movedALittle, movedHardlyAtAll));
	}
	
	/**
	 * 
	 * @param sleepBadly
	 * @param sleepOk
	 * @param sleepWell
	 */
	public void setConsume(boolean sleepBadly,boolean sleepOk,boolean sleepWell) {
		scanResultsDelegated.setConsume(boolValToInt(sleepBadly, sleepOk, sleepWell));
	}


	/**
	 * 
	 * @param note
	 */
	public void setNote(String note) {
		scanResultsDelegated.setNote(note);
	}
	
	/**
	 * 
	 * @return note
	 */
	public String getNote() {
		return scanResultsDelegated.getNote();
	}
	
	/**
	 * 	
	 * @param value to expand into 3 booleans
	 * @return boolean[] unpacked from HEX: { good, ok, bad };  
	 */
	public static boolean[] intToBooleanArray(int value) {
		// { good, ok, bad };  
		boolean[] result = new boolean[3];
		// Bit 0 gives the first flag, bit 1 the second and bit 2 the third; higher bits are
		// ignored. E.g. 5 gives {true, false, true}.
		result[0] = (value & MASK_1) == MASK_1;
		result[1] = (value & MASK_2) == MASK_2;
		result[2] = (value & MASK_3) == MASK_3;
		
		return result;
	}
	
	/**
	 * 
	 * @param good
	 * @param ok
	 * @param bad
	 * @return HEX as Integer representing the given values
	 */
	public static int boolValToInt(boolean good, boolean ok, boolean bad) {
		// { good, ok, bad };  
		int result = 0;
		
		// Each flag is a separate bit, so adding works like OR. E.g. good and bad give 1 + 4 = 5,
		// and intToBooleanArray(5) restores them.
		if (good) result += MASK_1;
		if (ok)   result += MASK_2;
		if (bad)  result += MASK_3; 
			
	   return result;
	}
	
	public RawScanResultsContentValuesHolder getRawScanResult(){
		return scanResultsDelegated;
	}
	
}
