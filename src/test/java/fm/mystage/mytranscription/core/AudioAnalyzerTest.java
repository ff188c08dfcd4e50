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

import org.junit.Test;

public class AudioAnalyzerTest {

    /**
     * 0.5 s each of E0, A2 and E3, with 0.1 s of silence after each.
     */
    public static double[] threeTones() {
        double[] silence = new double[Signals.RATE / 10];
        return concat(tone(0.5, 82.41), silence, tone(0.5, 440), silence, tone(0.5, 659.26), silence);
    }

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

    public static boolean names(Detection detection, String note) {
        for (NoteDetection n : detection.getNoteDetections()) {
            if (n.getName().equals(note)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void analyzeGivesOneDetectionPerNoteOnset() throws Exception {
        for (int channels = 1; channels <= 2; channels++) {
            List<Detection> detections = analyze(threeTones(), channels, false);
            assertEquals(3, detections.size());
            int[] starts = {0, 26460, 52920};
            String[] notes = {"E0", "A2", "E3"};
            for (int i = 0; i < 3; i++) {
                assertTrue(Math.abs(detections.get(i).getAttack() - starts[i]) < 4096);
                assertTrue(names(detections.get(i), notes[i]));
                assertTrue(detections.get(i).getChordDetections().isEmpty());
            }
        }
    }

    @Test
    public void analyzeNamesTheChordsWhenChordsAreOn() throws Exception {
        List<Detection> detections = analyze(tone(0.5, 261.63, 329.63, 392.00), 1, true);
        assertEquals(1, detections.size());
        List<String> chords = new ArrayList<>();
        for (ChordDetection chord : detections.get(0).getChordDetections()) {
            chords.add(chord.getName());
        }
        assertEquals(List.of("C_major"), chords);
    }
}
