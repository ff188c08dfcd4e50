package fm.mystage.mytranscription.core.analyzers;

import fm.mystage.mytranscription.config.Instances;

import java.util.EnumMap;
import java.util.Map;

/**
 * Finds the base frequency of a frame from its autocorrelation.
 */
public class PeakAnalyzer extends AbstractAnalyzer {

    private static final Map<Instances, PeakAnalyzer> instances = new EnumMap<>(Instances.class);

    static {
        for (Instances inst : Instances.values()) {
            instances.put(inst, new PeakAnalyzer(inst));
        }
    }

    public static PeakAnalyzer getInstance(Instances inst) {
        return instances.get(inst);
    }

    public PeakAnalyzer(Instances instance) {
        super(instance);
    }

    /**
     * Takes the first local maximum after the peak at lag 0 that reaches PEAK.THRESHOLD of the
     * value at lag 0, refines its lag with a parabola through it and its neighbours, and returns
     * sampleRate / lag. Returns 0 when no such peak exists, as for silence, noise, or a tone that
     * fills too little of the frame to repeat in it.
     * @param lags - autocorrelation values, index = lag in samples
     */
    public double extractBaseFrequency(float sampleRate, double[] lags) {
        double threshold = lags[0] * getFloatSetting("PEAK.THRESHOLD");
        int start = 1;
        while (start < lags.length - 1 && lags[start + 1] <= lags[start]) {
            start++;
        }
        for (int i = start; lags[0] > 0 && i < lags.length - 1; i++) {
            if (lags[i] >= threshold && lags[i] >= lags[i - 1] && lags[i] >= lags[i + 1]) {
                double curvature = lags[i - 1] - 2 * lags[i] + lags[i + 1];
                double shift = curvature == 0 ? 0 : 0.5 * (lags[i - 1] - lags[i + 1]) / curvature;
                return sampleRate / (i + shift);
            }
        }
        return 0;
    }
}
