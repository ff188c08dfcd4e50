package fm.mystage.mytranscription.data.fft;

/**
 * One bin of a spectrum: its frequency, its magnitude, and whether it is a local maximum.
 */
public class Magnitude {

    private final double frequency;
    private final double magnitude;
    private final boolean peak;

    public Magnitude(double frequency, double magnitude, boolean peak) {
        this.frequency = frequency;
        this.magnitude = magnitude;
        this.peak = peak;
    }

    public double getFrequency() {
        return frequency;
    }

    public double getMagnitude() {
        return magnitude;
    }

    public boolean isPeak() {
        return peak;
    }
}
