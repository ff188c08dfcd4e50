package fm.mystage.mytranscription.core.analyzers;

import edu.emory.mathcs.jtransforms.fft.DoubleFFT_1D;

import fm.mystage.mytranscription.config.Instances;
import fm.mystage.mytranscription.config.Settings;
import fm.mystage.mytranscription.data.AnalyzeResult;
import fm.mystage.mytranscription.data.DetectionLevel;
import fm.mystage.mytranscription.data.audio.AudioData;
import fm.mystage.mytranscription.data.fft.FrequencyMatch;
import fm.mystage.mytranscription.data.fft.Magnitude;
import fm.mystage.mytranscription.data.notes.Notes;
import fm.mystage.mytranscription.data.notes.inherit.Note;
import fm.mystage.mytranscription.util.MagnitudeComparator;
import fm.mystage.mytranscription.util.SampleModifier;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.math3.complex.Complex;

/**
 * Class that analyzes AudioData object with autocorrelation of time domain signal
 */
public class AutocorrelationAnalyzer extends AbstractAnalyzer {

    @FunctionalInterface
    public interface AutocorrelationCallback {
        AnalyzeResult analyze(double[] samples, float samplerate, int bins);
    }

    public static Map<Instances, AutocorrelationAnalyzer> instances = new HashMap<>();

    static {
        // One analyzer is built per Instances value during class initialisation, and each
        // constructor reads Settings through configure().
        for (Instances inst : Instances.values()) {
            instances.put(inst, new AutocorrelationAnalyzer(inst));
        }
    }

    /**
     * Tolerance of detection frequency match for note base frequency with extracted base frequency
     */
    private float frequencyTolerance;

    /**
     * Variable to filter multiple chords after processing
     */
    private float matchResultsFactor;

    /**
     * frame length on which performed analzing
     */
    private int bins;

    /**
     * level of detection the analyzer is currently configured for
     */
    private DetectionLevel detectionLevel;


    public static AutocorrelationAnalyzer getInstance(Instances inst) {
        AutocorrelationAnalyzer analyzer = instances.get(inst);

        // The shared instance is reconfigured lazily whenever the global detection level differs
        // from the level it was last configured with.
        if (Settings.getDetectionLevel() != analyzer.detectionLevel) {
            analyzer.configure();
        }

        return analyzer;
    }

    public AutocorrelationAnalyzer(Instances instances) {
        super(instances);
        configure();
    }

    public void configure() {
        this.detectionLevel = Settings.getDetectionLevel();
        this.frequencyTolerance = getFloatSetting("AUTOCORRELATION.FREQUENCY_TOLERANCE");
        this.matchResultsFactor = getFloatSetting("AUTOCORRELATION.MATCH_RESULTS_FACTOR");
        this.bins = getIntSetting("BINS");
    }

    /**
     * Perform autocorrelation analyze of given object. Frame size is equals to field bins.
     * @param vector - object that is analyzed
     * @param offset - offset in the object where analysis starts
     * @return AnalyzeResult object containing discovered frequency matches
     */
    public AnalyzeResult extractChord(AudioData vector, int offset) {
        return extractChord(vector, offset, null);
    }

    /**
     * Perform autocorrelation analyze of given object.
     * @param vector - object that is analyzed
     * @param offset - offset in the object where analysis starts
     * @param in - frame of samples that are analyzed. If value is null bins field is used to determine number of
     *             samples in processed frame.
     * @return AnalyzeResult object containing discovered frequency matches
     */
    public AnalyzeResult extractChord(AudioData vector, int offset, double[] in) {
        return analyze(vector, offset, in, (samples, samplerate, bins) ->
                    analyzeChord(SampleModifier.zeroPad(SampleModifier.smoothPeaks(samples)), samplerate, bins)
                , false);
    }

    /**
     * Perform autocorrelation analyze of given object. Frame size is equals to field bins.
     * @param vector - object that is analyzed
     * @param offset - offset in the object where analysis starts
     * @return AnalyzeResult object containing discovered frequency matches
     */
    public AnalyzeResult extractNote(AudioData vector, int offset) {
        return extractNote(vector, offset, null);
    }

    /**
     * Perform Autocorrelation analyze of given object.
     * @param vector - object that is analyzed
     * @param offset - offset in the object where analysis starts
     * @param in - frame of samples that are analyzed. If value is null bins field is used to determine number of
     *             samples in processed frame.
     * @return AnalyzeResult object containing discovered frequency matches
     */
    public AnalyzeResult extractNote(AudioData vector, int offset, double[] in) {
        return analyze(vector, offset, in, (samples, samplerate, bins) ->
                        analyzeNote(SampleModifier.smoothPeaks(samples), samplerate, bins), true);
    }

    /**
     * Gets samples of frame to process and delegates processing to specified function.
     * @param vector - object that is analyzed
     * @param offset - offset in the object where analysis starts
     * @param in - frame of samples that are analyzed. If value is null bins field is used to determine number of
     *             samples in processed frame.
     * @param fn - function performing analyze on processed samples frame
     * @param modify - set for note analysis; the frame is currently extracted the same way either way
     * @return AnalyzeResults value that is discovered as proper value by the callback function.
     */
    private AnalyzeResult analyze(AudioData vector, int offset, double[] in, AutocorrelationCallback fn, boolean modify) {
        double[] res;
        float samplerate = vector.getSampleRate();
        // A supplied frame sets the frame size from its own length; otherwise the configured bins
        // value is used.
        int bins = in == null ? this.bins : in.length;

        if (in == null) {
            if (modify) {
                res = SampleModifier.extractFramesToTransform(offset, samplerate, vector.getAudioData(), bins);
            } else {
                res = SampleModifier.extractFramesToTransform(offset, samplerate, vector.getAudioData(), bins);
            }

        } else {
            res = in;
        }

        double[] multiplied = fftAutoCorrelation(res);

        return fn.analyze(multiplied, samplerate, bins);

    }

    /**
     * Calculates FFT with DoubleFFT_1D class from JTransforms library and then multiplies that transform with the conjugate of itself.
     * @param x - real input samples
     * @return returns autocorrelation function i.e. each sample represents signal delay value. This array is later
     * analyzed to discover frequency of played note.
     */
    public double[] fftAutoCorrelation(double[] x) {
        int m = x.length;
        // realForward overwrites its argument, so the transform runs on a copy and the caller's
        // array is left unchanged.
        double[] inFFT = new double[m];
        for (int i=0; i< x.length; i++) {
            inFFT[i] = x[i];
        }

        double[] outFFT = new double[m];

        DoubleFFT_1D fft = new DoubleFFT_1D(m);

        fft.realForward(inFFT);

        // realForward packs the spectrum in place: index 0 holds the real DC term and index 1 the
        // real Nyquist term, so each is squared alone.
        outFFT[0] = sqr(inFFT[0]);
        outFFT[1] = sqr(inFFT[1]);
        // From index 2 each pair is (re, im) of one bin and becomes re² + im² with zero imaginary
        // part. The loop reads i+1 up to m-1, so the input length must be even and at least 2.
        for(int i=2; i<m; i+=2) {
            outFFT[i]   =  sqr(inFFT[i]) + sqr(inFFT[i+1]);
            outFFT[i+1] =  0.0f;
        }

        // With scaling on, the inverse of the power spectrum is the circular autocorrelation.
        // Index k is the lag in samples, and the values equal processBruteForceAutocorrelation for
        // the same input.
        fft.realInverse(outFFT, true);

        return outFFT;

    }

    /**
     * Brute force (circular) autocorrelation calculation.
     * @param x - signal samples
     * @return double values of processed signal
     */
    public double[] processBruteForceAutocorrelation(double[] x) {
        double out[] = new double[x.length];
        Arrays.fill(out, 0);
        int length = x.length;
        // this is in O(n^2) right now :<
        for (int i = 0; i < length; i++) {
            for (int j = 0; j < length; j++) {
                // Adding length before the modulo keeps the index non-negative, since j - i can be
                // as low as -(length - 1).
                out[i] = out[i] + x[j] * x[(length + j  - i) % length];
            }
        }
        return out;
    }

    /**
     * Brute force (circular) autocorrelation calculation.
     * @param x - signal samples
     * @return float values of processed signal
     */
    public float[] processBruteForceAutocorrelation(float[] x) {
        float out[] = new float[x.length];
        Arrays.fill(out, 0f);
        int length = x.length;
        // this is in O(n^2) right now :<
        for (int i = 0; i < length; i++) {
            for (int j = 0; j < length; j++) {
                // Adding length before the modulo keeps the index non-negative, since j - i can be
                // as low as -(length - 1).
                out[i] = out[i] + x[j] * x[(length + j  - i) % length];
            }
        }
        return out;
    }


    public double sqr(double x) {
        return x*x;
    }


    /**
     * Checks frequency match for base frequency and its doubled frequency. Then function counts those matches.
     * If frequency is in range of note frequency plus/minus frequencyTolerance then it matches that note.
     * @param transformedPeaks - autocorrelation of the analyzed frame
     * @param sampleRate - sample rate of the analyzed signal
     * @param bins - number of samples in the analyzed frame
     * @return AnalyzeResult object containing discovered frequency matches
     */
    private AnalyzeResult analyzeNote(double[] transformedPeaks,
                                      float sampleRate, int bins) {
        AnalyzeResult results = new AnalyzeResult(AnalyzeResult.Origin.AUTOCORRELATION);


        // Only the first quarter of the lags is passed on; a 4096-sample autocorrelation keeps
        // lags 0 to 1023.
        int maxFreq = transformedPeaks.length / 4;

        double[] peaks = new double[maxFreq];

        for (int i = 0; i < maxFreq; i++) {
            peaks[i] = transformedPeaks[i];
        }

        Map<Note, FrequencyMatch> map = FrequencyMatch.getFrequencyMatchesMap();

        double baseFrequency = PeakAnalyzer.getInstance(instance).extractBaseFrequency(sampleRate, peaks);

        double[] overToneFrequencies = new double[2];

        // The base frequency and its double are checked, so one note can match twice. It is then
        // added to the results twice and its counter is incremented twice.
        overToneFrequencies[0] = baseFrequency;
        overToneFrequencies[1] = baseFrequency * 2;

        /*
         * Main frequency matching happens below
         */

        for (double overTone : overToneFrequencies) {
            for (Note note : Notes.INSTANCES.values()) {
                // Bounds are strict: a frequency exactly tolerance away from a note does not match
                // it.
                if (overTone > note.getFrequency() - frequencyTolerance &&
                        overTone < note.getFrequency() + frequencyTolerance  ) {
                    map.get(note).overToneMatch.put(overTone, true);
                    results.getFrequencyMatches().add(map.get(note));
                    map.get(note).incrementMatches();
                }
            }
        }

        return results;
    }

    private AnalyzeResult analyzeChord(double[] transformedPeaks,
                                      float sampleRate, int bins) {

        Complex[] processedValues =
                FFTAnalyzer.getInstance(instance).processFourierTransformation(transformedPeaks, false);

        List<Magnitude> magnitudes =
                FFTAnalyzer.getInstance(instance).extractMagnitudes(processedValues, sampleRate, bins / transformedPeaks.length);

        Collections.sort(magnitudes, new MagnitudeComparator());

        List<Magnitude> magnitudeList =
                FFTAnalyzer.getInstance(instance).filterMagnitudes(magnitudes);

        List<FrequencyMatch> frequencyMatches =
                FFTAnalyzer.getInstance(instance)
                    .findBestMatches(sampleRate, magnitudeList);

        AnalyzeResult results =
                FFTAnalyzer.getInstance(instance).analyzeFrequencyMatches(frequencyMatches);

        results.setOrigin(AnalyzeResult.Origin.AUTOCORRELATION);

        FrequencyMatch bestMatch = null;

        // Strict comparison keeps the first match found among equal counts.
        for (FrequencyMatch ma :
                results.getFrequencyMatches()) {
            if (bestMatch == null) {
                bestMatch = ma;
            } else if (bestMatch.matches < ma.matches) {
                bestMatch = ma;
            }
        }

        if (bestMatch != null) {
            // drop matches whose count is below the best match count scaled by matchResultsFactor
            int maxChordCount = bestMatch.matches;
            Iterator<FrequencyMatch> matchIt = results.getFrequencyMatches().iterator();
            while (matchIt.hasNext()) {
                FrequencyMatch match = matchIt.next();
                // With a factor of 0.5 and a best count of 10, matches below 5 are removed. The
                // best match stays whenever the factor is at most 1.
                if (match.matches < maxChordCount * matchResultsFactor) {
                    matchIt.remove();
                }
            }
        }

        return results;
    }

}
