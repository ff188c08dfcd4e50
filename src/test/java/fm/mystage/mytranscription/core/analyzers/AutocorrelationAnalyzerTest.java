/*
 * Checks AutocorrelationAnalyzer on short generated tones: single-pitch extraction, chord
 * extraction, dropping of harmonic matches, the FFT autocorrelation against a direct computation,
 * and the change of tolerance with a new detection level. The analyzer comes from getInstance with
 * the default Instances. Each signal is 0.2 s at 44.1 kHz, 8820 samples.
 */
package fm.mystage.mytranscription.core.analyzers;

import static fm.mystage.mytranscription.Signals.RATE;
import static fm.mystage.mytranscription.Signals.tone;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import fm.mystage.mytranscription.config.Instances;
import fm.mystage.mytranscription.config.Settings;
import fm.mystage.mytranscription.data.AnalyzeResult;
import fm.mystage.mytranscription.data.DetectionLevel;
import fm.mystage.mytranscription.data.audio.AudioData;
import fm.mystage.mytranscription.data.fft.FrequencyMatch;
import fm.mystage.mytranscription.util.SampleModifier;

import java.util.Random;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

public class AutocorrelationAnalyzerTest {

    private static AutocorrelationAnalyzer analyzer() {
        return AutocorrelationAnalyzer.getInstance(Instances.DEFAULT);
    }

    private static AudioData audio(double... frequencies) {
        return new AudioData(RATE, tone(0.2, frequencies));
    }

    /**
     * withLevel picks names with the octave number, such as A2, or else the pitch class alone,
     * such as A; the TreeSet drops duplicates.
     */
    private static Set<String> notes(AnalyzeResult result, boolean withLevel) {
        Set<String> names = new TreeSet<>();
        for (FrequencyMatch match : result.getFrequencyMatches()) {
            names.add(withLevel ? match.getNote().getFullName() : match.getNote().getName());
        }
        return names;
    }

    @Test
    public void extractNoteGivesTheNoteOfTheFramesPitch() {
        assertTrue(notes(analyzer().extractNote(audio(440), 0), true).contains("A2"));
        assertTrue(notes(analyzer().extractNote(audio(82.41), 0), true).contains("E0"));
        // A frame cut by SampleModifier is passed as the third argument, together with an
        // AudioData that holds no samples.
        double[] frame = SampleModifier.extractFramesToTransform(1000, RATE, tone(0.2, 659.26), 2048);
        assertTrue(notes(analyzer().extractNote(audio(), 0, frame), true).contains("E3"));
        // 8192 zero samples must give no match.
        assertTrue(notes(analyzer().extractNote(new AudioData(RATE, new double[8192]), 0), true).isEmpty());
    }

    @Test
    public void extractChordGivesTheNotesSoundingTogether() {
        assertTrue(notes(analyzer().extractChord(audio(261.63, 329.63, 392.00), 0), false)
                .containsAll(Set.of("C", "E", "G")));
        // A major is A, C sharp and E; the sharp is named in the CisDes form.
        assertTrue(notes(analyzer().extractChord(audio(110, 138.59, 164.81), 0), false)
                .containsAll(Set.of("A", "CisDes", "E")));
        // A single tone through extractChord still gives its note.
        assertTrue(notes(analyzer().extractChord(audio(440), 0), true).contains("A2"));
    }

    @Test
    public void extractChordDropsMatchesCountedBelowTheFactorOfTheBest() {
        // C3 is the second harmonic of C2, so C2 is counted twice and C3 and C1 once each.
        assertEquals(Set.of("C2"), notes(analyzer().extractChord(audio(261.63, 523.25), 0), true));
    }

    @Test
    public void fftAutoCorrelationEqualsBruteForce() {
        // A fixed seed gives the same random input on every run.
        Random random = new Random(1);
        double[] x = new double[256];
        float[] f = new float[x.length];
        for (int i = 0; i < x.length; i++) {
            x[i] = random.nextDouble() - 0.5;
            f[i] = (float) x[i];
        }
        double[] fft = analyzer().fftAutoCorrelation(x);
        // The double version must match to 1e-9 and the float version only to 1e-4, because of
        // float precision.
        assertArrayEquals(analyzer().processBruteForceAutocorrelation(x), fft, 1e-9);
        float[] brute = analyzer().processBruteForceAutocorrelation(f);
        for (int i = 0; i < x.length; i++) {
            assertEquals(fft[i], brute[i], 1e-4);
        }
    }

    @Test
    public void getInstanceReconfiguresForANewDetectionLevel() {
        // 443 Hz is 3 Hz from A2: outside the tolerance of level 2, inside that of level 4.
        try {
            // The level is a global setting, so the finally block restores Level2 for the other
            // tests.
            Settings.setDetectionLevel(DetectionLevel.Level2);
            assertFalse(notes(analyzer().extractNote(audio(443), 0), true).contains("A2"));
            Settings.setDetectionLevel(DetectionLevel.Level4);
            assertTrue(notes(analyzer().extractNote(audio(443), 0), true).contains("A2"));
        } finally {
            Settings.setDetectionLevel(DetectionLevel.Level2);
        }
    }
}
