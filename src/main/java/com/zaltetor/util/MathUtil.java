/*
 * Rounds to hundredths through Math.round: 3.14159 gives 314, then 3.14.
 */
package com.zaltetor.util;

public class MathUtil {

	/** Rounds a price to two decimals. */
	public static float roundFloat(float value) {
		return Math.round(value * 100) / 100f;
	}
}
