/*
 * Converts temperature readings from Celsius to Fahrenheit for display, with a float overload that
 * widens to double first.
 */
package com.taldalio.mikucare.libs;

/**
 * Unit conversions for readings shown to the user.
 */
public final class Conversions {

    private Conversions() {
    }

    /**
     * Degrees Celsius to degrees Fahrenheit; 36.5 gives 97.7.
     */
    public static double celsiusToFahrenheit(double celsius) {
        return celsius * 9.0 / 5.0 + 32.0;
    }

    /**
     * The float form, for readings that arrive as floats; computed in double like the other.
     */
    public static double celsiusToFahrenheit(float celsius) {
        // Widening keeps the float's exact value: 36.6f is about 36.599998 and gives about 97.88.
        return celsiusToFahrenheit((double) celsius);
    }
}
