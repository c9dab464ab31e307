package com.lorsalia.schs.utils;

public class UnitConversionUtils {

    // Returns temperature value converted to Fahrenheit
    //**************************************************
    public static double toFahrenheitFromKelvin(double kelvinTemperature){
        // For example, 310.15 K gives 37.0 °C, which gives 98.6 °F. Reserved markers are returned
        // unchanged, so they survive conversion.
        if (!Constant.isReservedValue(kelvinTemperature)) {
            double celciusTemperature = UnitConversionUtils.toCelsiusFromKelvin(kelvinTemperature);
            kelvinTemperature = (1.8 * celciusTemperature + 32.0);
        }
        return kelvinTemperature;
    }

    // Returns temperature value converted to Celsius
    //**************************************************
    public static double toCelsiusFromKelvin(double kelvinTemperature)
    {
        if (!Constant.isReservedValue(kelvinTemperature)) {
            kelvinTemperature = (kelvinTemperature - 273.15);
        }
        return kelvinTemperature;
    }


	//***********************************************
	// Conversion methods; reserved values (infinite
	// or non-value) are returned unchanged
	//***********************************************


	/* Conversion Formula T(F) = T(C)*1.8 + 32 */
	public static double convertCelsiusToFahrenheit(double origin) {
		// Marker checks use Constant's int casts, so a real reading above -2 and up to -1 is also
		// returned unconverted.
		if (!Constant.isReservedValue(origin)) {
			double fahrenheit;
			fahrenheit = (origin * 9d / 5d );
			fahrenheit = fahrenheit + 32;
			return fahrenheit;
		}
		return origin;
	}


	/* Conversion Formula T(C) = (T(F)-32) * 5 / 9 */
	public static double convertFahrenheitToCelsius(double origin) {
		if (!Constant.isReservedValue(origin)) {
			double celsius = origin;
			celsius = (celsius - 32d);
			celsius = (celsius * 5d);
			celsius = (celsius / 9d);
			return celsius;
		}
		return origin;

	}

	/* Conversion Formula T(K) = T(C) + 273.15 */
	public static double convertCelsiusToKelvin(double origin) {
		if (!Constant.isReservedValue(origin)) {
			return origin + 273.15;
		}
		return origin;
	}

	/* Conversion Formula convert Fahrenheit to Kelvin */
	public static double convertFahrenheitToKelvin(double origin) {
		if (!Constant.isReservedValue(origin)) {
			// The Celsius step is not checked again: a real reading can fall on a marker there.
			return convertFahrenheitToCelsius(origin) + 273.15;
		}
		return origin;
	}

	/* Conversion Factor lbs to kg*/
	public static double convertLbsToKg(double origin) {
		// Mass and length conversions do not skip reserved markers; they scale them like any
		// value. The paired factors are near-reciprocal, so round trips agree to about one part in
		// a million.
		return 0.45359239361006665d * origin;
	}

	/* Conversion Factor kg to lbs*/
	public static double convertKgToLbs(double origin) {
		return 2.204622507095337d * origin;
	}

    /* Conversion from inches to cm*/
	public static double convertInToCm(double origin) {
		return 2.5399999618530273d * origin;
	}

    /* conversion from cm to inches*/
	public static double convertCmToIn(double origin) {
		return 0.3937009871006012d * origin;
	}


}
