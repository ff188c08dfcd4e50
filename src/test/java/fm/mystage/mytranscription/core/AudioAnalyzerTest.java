/*
 * Tests the analysis of generated WAV files. Tones are written to a temporary WAV, read back
 * through a BeadsWAVFile input and analysed with chords on or off. The resulting detections are
 * checked for note names, attack positions and chord names. threeTones and notes are public so
 * other tests reuse the same signal and the same name formatting.
 */
package fm.mystage.mytranscription.core;

import static fm.mystage.mytranscription.Signals.concat;
import static fm.mystage.mytranscription.Signals.tone;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import fm.mystage.mytranscription.Signals;
import fm.mystage.mytranscription.data.AudioInput;
import fm.mystage.mytranscription.data.ChordDetection;
import fm.mystage.mytranscription.data.Detection;
import fm.mystage.mytranscription.data.NoteDetection;
import fm.mystage.mytranscription.data.audio.BeadsWAVFile;

import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

import org.junit.Test;

public class AudioAnalyzerTest {

    /**
     * 0.5 s each of E0, A2 and E3, with 0.1 s of silence after each.
     */
    public static double[] threeTones() {
        // 4410 zero samples, 0.1 s.
        double[] silence = new double[Signals.RATE / 10];
        return concat(tone(0.5, 82.41), silence, tone(0.5, 440), silence, tone(0.5, 659.26), silence);
    }

    /**
     * Extreme mode is turned off before analysing, and the detection callback collects every
     * result in the order it arrives.
     */
    private static List<Detection> analyze(double[] samples, int channels, boolean chords) throws Exception {
        AudioInput input = new AudioInput();
        input.setAudioData(new BeadsWAVFile(Signals.wav(samples, channels).getPath()));
        AudioAnalyzer analyzer = new AudioAnalyzer();
        analyzer.setAudioInput(input);
        analyzer.disableExtremeMode();
        analyzer.detectChords(chords);
        List<Detection> detections = new ArrayList<>();
        analyzer.analyze(detections::add, null);
        return detections;
    }

    /**
     * The note names of each detection, joined by spaces.
     */
    public static List<String> notes(List<Detection> detections) {
        List<String> notes = new ArrayList<>();
        for (Detection detection : detections) {
            StringJoiner names = new StringJoiner(" ");
            for (NoteDetection n : detection.getNoteDetections()) {
                names.add(n.getName());
            }
            notes.add(names.toString());
        }
        return notes;
    }

    @Test
    public void analyzeGivesOneDetectionPerNote() throws Exception {
        // Mono and stereo files must give the same result.
        for (int channels = 1; channels <= 2; channels++) {
            // Legato: the frame across two notes gives no detection of its own.
            List<Detection> detections = analyze(concat(tone(0.5, 440), tone(0.5, 523.25), tone(0.5, 659.26)), channels, false);
            assertEquals(List.of("A2", "C3", "E3"), notes(detections));
            for (int i = 0; i < 3; i++) {
                // Each attack must lie within 4410 samples (0.1 s) of its note's start at 0, 22050
                // or 44100.
                assertEquals(i * 22050, detections.get(i).getAttack(), 4410);
                assertTrue(detections.get(i).getChordDetections().isEmpty());
            }
        }
        // The octave above is a new note, not the overtone of the one before.
        assertEquals(List.of("A2", "A3"), notes(analyze(concat(tone(0.5, 440), tone(0.5, 880)), 1, false)));
    }

    @Test
    public void analyzeNamesTheChordsWhenChordsAreOn() throws Exception {
        // A C major triad (C, E, G) in one 0.5 s block must give exactly one detection, named
        // C_major.
        List<Detection> detections = analyze(tone(0.5, 261.63, 329.63, 392.00), 1, true);
        assertEquals(1, detections.size());
        List<String> chords = new ArrayList<>();
        for (ChordDetection chord : detections.get(0).getChordDetections()) {
            chords.add(chord.getName());
        }
        assertEquals(List.of("C_major"), chords);
    }
}
