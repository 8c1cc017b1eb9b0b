package com.lanlevik.esgps;

/**
 * Exponential smoothing of sensor values: each pass moves every output value by alpha of the way
 * towards its input value. The int is the number of passes (the compass uses 1).
 */
public class LowPassFilter {
	/**
	 * Updates output in place and returns it; input must be at least as long as output.
	 */
	public static float[] filter(float alpha, int passes, float[] input, float[] output) {
		for (int p = 0; p < passes; p++) {
			for (int i = 0; i < output.length; i++) {
				output[i] = output[i] + alpha * (input[i] - output[i]);
			}
		}
		return output;
	}
}
