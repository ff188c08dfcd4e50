package fm.mystage.mytranscription.core.analyzers;

import fm.mystage.mytranscription.config.Instances;
import fm.mystage.mytranscription.data.AnalyzeResult;
import fm.mystage.mytranscription.data.fft.FrequencyMatch;
import fm.mystage.mytranscription.data.fft.Magnitude;
import fm.mystage.mytranscription.data.notes.Notes;
import fm.mystage.mytranscription.data.notes.inherit.Note;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.math3.complex.Complex;
import org.apache.commons.math3.transform.DftNormalization;
import org.apache.commons.math3.transform.FastFourierTransformer;
import org.apache.commons.math3.transform.TransformType;

/**
 * Finds the notes sounding together in a frame from the peaks of its spectrum.
 */
public class FFTAnalyzer extends AbstractAnalyzer {

    private static final Map<Instances, FFTAnalyzer> instances = new EnumMap<>(Instances.class);

    static {
        for (Instances inst : Instances.values()) {
            instances.put(inst, new FFTAnalyzer(inst));
        }
    }

    public static FFTAnalyzer getInstance(Instances inst) {
        return instances.get(inst);
    }

    public FFTAnalyzer(Instances instance) {
        super(instance);
    }

    /**
     * @param values - a power of two of real values
     */
    public Complex[] processFourierTransformation(double[] values, boolean inverse) {
        return new FastFourierTransformer(DftNormalization.STANDARD)
                .transform(values, inverse ? TransformType.INVERSE : TransformType.FORWARD);
    }

    /**
     * One magnitude per bin up to half the sample rate, bin i at i * sampleRate / values.length.
     * That is its true frequency whatever the padding, so the ratio of frame length to transform
     * length (0 once zero padding made the transform longer) is not needed for it.
     */
    public List<Magnitude> extractMagnitudes(Complex[] values, float sampleRate, int ratio) {
        List<Magnitude> magnitudes = new ArrayList<>();
        for (int i = 1; i < values.length / 2; i++) {
            double magnitude = values[i].abs();
            boolean peak = magnitude > values[i - 1].abs() && magnitude >= values[i + 1].abs();
            magnitudes.add(new Magnitude((double) i * sampleRate / values.length, magnitude, peak));
        }
        return magnitudes;
    }

    /**
     * Keeps the peaks, strongest first, that reach FFT.MAGNITUDE_FACTOR of the strongest, at
     * most FFT.MAX_PEAKS of them.
     * @param magnitudes - sorted strongest first
     */
    public List<Magnitude> filterMagnitudes(List<Magnitude> magnitudes) {
        List<Magnitude> kept = new ArrayList<>();
        double threshold = magnitudes.isEmpty() ? 0 : magnitudes.get(0).getMagnitude() * getFloatSetting("FFT.MAGNITUDE_FACTOR");
        int maxPeaks = getIntSetting("FFT.MAX_PEAKS");
        for (Magnitude magnitude : magnitudes) {
            if (kept.size() == maxPeaks || magnitude.getMagnitude() < threshold || magnitude.getMagnitude() == 0) {
                break;
            }
            if (magnitude.isPeak()) {
                kept.add(magnitude);
            }
        }
        return kept;
    }

    /**
     * Each kept peak counts once for every note within FFT.FREQUENCY_TOLERANCE of it, and, as
     * its overtone, once for every note near its fraction 1/2 .. 1/FFT.HARMONICS.
     * @return the notes that were matched, in the order first matched
     */
    public List<FrequencyMatch> findBestMatches(float sampleRate, List<Magnitude> magnitudes) {
        Map<Note, FrequencyMatch> map = FrequencyMatch.getFrequencyMatchesMap();
        List<FrequencyMatch> matches = new ArrayList<>();
        float tolerance = getFloatSetting("FFT.FREQUENCY_TOLERANCE");
        int harmonics = getIntSetting("FFT.HARMONICS");
        for (Magnitude magnitude : magnitudes) {
            for (int harmonic = 1; harmonic <= harmonics; harmonic++) {
                double frequency = magnitude.getFrequency() / harmonic;
                for (Note note : Notes.INSTANCES.values()) {
                    if (Math.abs(frequency - note.getFrequency()) < tolerance) {
                        FrequencyMatch match = map.get(note);
                        match.overToneMatch.put(magnitude.getFrequency(), true);
                        match.incrementMatches();
                        if (!matches.contains(match)) {
                            matches.add(match);
                        }
                    }
                }
            }
        }
        return matches;
    }

    public AnalyzeResult analyzeFrequencyMatches(List<FrequencyMatch> frequencyMatches) {
        AnalyzeResult result = new AnalyzeResult(AnalyzeResult.Origin.FFT);
        result.getFrequencyMatches().addAll(frequencyMatches);
        return result;
    }
}
