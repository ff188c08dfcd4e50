package fm.mystage.mytranscription.util;

/**
 * Prepares frames and autocorrelations for the analyzers.
 */
public class SampleModifier {

    /**
     * Copies bins samples from offset (zeros past the end of the data) into an array twice as
     * long, whose second half stays zero, so that its circular autocorrelation equals the linear
     * one up to lag bins. The sample rate does not change the frame.
     */
    public static double[] extractFramesToTransform(int offset, float samplerate, double[] data, int bins) {
        double[] frame = new double[2 * bins];
        int length = Math.max(0, Math.min(bins, data.length - offset));
        if (length > 0) {
            System.arraycopy(data, offset, frame, 0, length);
        }
        return frame;
    }

    /**
     * Averages each value with its two neighbours, circularly, which keeps symmetric peaks where
     * they are and smooths out single-sample spikes.
     */
    public static double[] smoothPeaks(double[] x) {
        int n = x.length;
        double[] out = new double[n];
        for (int i = 0; i < n; i++) {
            out[i] = (x[(i + n - 1) % n] + x[i] + x[(i + 1) % n]) / 3;
        }
        return out;
    }

    /**
     * Pads a circular sequence, such as an autocorrelation, to the next power of two of at least
     * twice its length. The zeros go between its first and second half, so that the spectrum of
     * the result interpolates the spectrum of the input.
     */
    public static double[] zeroPad(double[] x) {
        int length = Integer.highestOneBit(Math.max(1, 2 * x.length - 1)) << 1;
        double[] out = new double[length];
        int half = (x.length + 1) / 2;
        System.arraycopy(x, 0, out, 0, half);
        System.arraycopy(x, half, out, length - (x.length - half), x.length - half);
        return out;
    }
}
