/*
 * Runs a second-order recursive filter over integer samples, using coefficients that configure
 * picks from the sample rate and line frequency. configure must come first, and it also clears the
 * two-sample histories that filter reads and shifts on each call.
 */
package com.obvifen.utils;

public class IirFilter {
	private int sampleRate;
	private int lineFreq;
	private int[] inputHistory = new int[2];
	private double[] outputHistory = new double[2];
	private double[] feedforwardCoeffs = new double[3];
	private double[] feedbackCoeffs = new double[3];

	public void configure(int sRate, int newLineFreq) {
		sampleRate = sRate;
		lineFreq = newLineFreq;
		// Only 125 with 50 or 60 sets coefficients. Any other pair keeps the previous ones, which
		// start as all zero, so filter then returns 0.
		if (125 == sampleRate) {
			if (50 == lineFreq) {
				feedforwardCoeffs[0] = 0.975535124746276;
				feedforwardCoeffs[1] = 1.57844898905884;
				feedforwardCoeffs[2] = 0.975535124746276;
				feedbackCoeffs[0] = 1.0;
				feedbackCoeffs[1] = 1.57844898905884;
				feedbackCoeffs[2] = 0.951070249492551;
			} else if (60 == lineFreq) {
				feedforwardCoeffs[0] = 0.975535124746276;
				feedforwardCoeffs[1] = 1.93568547781887;
				feedforwardCoeffs[2] = 0.975535124746276;
				feedbackCoeffs[0] = 1.0;
				feedbackCoeffs[1] = 1.93568547781887;
				feedbackCoeffs[2] = 0.951070249492551;
			}
		}

		for (int i = 0; i < 2; i++) {
			inputHistory[i] = 0;
			outputHistory[i] = 0.0;
		}
	}

	public int filter(int inputValue) {
		// Update filter with current sample.
		double newOutput = feedforwardCoeffs[0] * inputValue
				+ feedforwardCoeffs[1] * inputHistory[0] + feedforwardCoeffs[2]
				* inputHistory[1] - feedbackCoeffs[1] * outputHistory[0]
				- feedbackCoeffs[2] * outputHistory[1];
		// Update history
		inputHistory[1] = inputHistory[0];
		inputHistory[0] = inputValue;
		outputHistory[1] = outputHistory[0];
		// The output history stays double, so the int truncation on return does not feed back into
		// later samples.
		outputHistory[0] = newOutput;
		return (int) newOutput;
	}
}
