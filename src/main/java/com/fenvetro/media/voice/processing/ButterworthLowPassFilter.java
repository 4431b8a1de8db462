/*
 * Applies a fourth-order low-pass filter to a sample stream as two second-order sections in
 * series, with coefficients from a bilinear transform with a pre-warped cutoff. The constructor
 * computes the coefficients once. process then runs each input sample through both sections in
 * turn, keeping two samples of history per section, and reset clears that history.
 */
package com.fenvetro.media.voice.processing;

public class ButterworthLowPassFilter {

    private final double gain, c0, c1, c2, c3;
    /**
     * Delayed intermediate values: x1 and x2 belong to the first section, x3 and x4 to the second.
     */
    private double x1, x2, x3, x4;

    public ButterworthLowPassFilter(double sample_rate, double cutoff_freq) {
        double x2r = 4.0 * sample_rate * sample_rate;
        double ix2r = 8.0 * sample_rate * sample_rate;
        double fs2 = 2.0 * sample_rate;
        double pi_fs = Math.PI / sample_rate;

        double O, B1, B2;					// Factors for bilinear transform
        double ALPHA1 = 0.765367;			// Analog low-pass filter factor of the first stage
        double ALPHA2 = 1.847759;			// Analog low-pass filter factor of the second stage
        double Q = 1.0;

        // The cutoff is clamped to 1% to 45% of the sample rate; for example, at 8000 Hz any
        // requested cutoff is forced into 80 to 3600 Hz.
        double cutoff_min = 0.01 * sample_rate;
        double cutoff_max = 0.45 * sample_rate;
        if (cutoff_freq < cutoff_min) {
            cutoff_freq = cutoff_min;
        } else if (cutoff_freq > cutoff_max) {
            cutoff_freq = cutoff_max;
        }

        // Pre-warped analog cutoff frequency
        O = fs2 * Math.tan(pi_fs * cutoff_freq);
        B1 = ALPHA1 / Q / O;
        B2 = 1.0 / (O * O);
        double denom_tmp = x2r * B2 + 1.0;
        double denom = 1.0 / (denom_tmp + fs2 * B1);
        double gain_tmp = denom * 0.5;
        double c2_tmp = 2.0 - ix2r * B2;
        c0 = c2_tmp * denom;
        c1 = (denom_tmp - fs2 * B1) * denom;

        // Repeat above for second stage to simulate 4-pole...
        B1 = ALPHA2 / Q / O;
        denom = 1.0 / (denom_tmp + fs2 * B1);
        // Only the first section scales its input. This 0.5 * denom1 * denom2 gain, together with
        // the final doubling in process, gives unity gain at DC, because each section's 1, 2, 1
        // numerator over its denominator sums to 1 / denom.
        gain = gain_tmp * denom;
        c2 = c2_tmp * denom;
        c3 = (denom_tmp - fs2 * B1) * denom;
    }


    public double process(double input_sample) {
        double output_sample = input_sample * gain;
        output_sample -= x1 * c0;
        double stage = output_sample - x2 * c1;
        output_sample = stage + x1 * 2.0;
        output_sample += x2;
        x2 = x1;
        x1 = stage;

        // Repeat above for second stage to simulate 4-pole...
        output_sample -= x3 * c2;
        stage = output_sample - x4 * c3;
        output_sample = stage + x3 * 2.0;
        output_sample += x4;
        x4 = x3;
        x3 = stage;

        return output_sample * 2.0;
    }

    public void reset() {
        x1 = 0.0;
        x2 = 0.0;
        x3 = 0.0;
        x4 = 0.0;
    }

}
