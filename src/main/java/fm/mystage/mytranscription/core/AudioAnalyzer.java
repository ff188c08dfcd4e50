package fm.mystage.mytranscription.core;

import fm.mystage.mytranscription.config.Instances;
import fm.mystage.mytranscription.config.Settings;
import fm.mystage.mytranscription.core.analyzers.AutocorrelationAnalyzer;
import fm.mystage.mytranscription.data.AnalyzeResult;
import fm.mystage.mytranscription.data.AudioInput;
import fm.mystage.mytranscription.data.ChordDetection;
import fm.mystage.mytranscription.data.Detection;
import fm.mystage.mytranscription.data.NoteDetection;
import fm.mystage.mytranscription.data.audio.AudioData;
import fm.mystage.mytranscription.data.fft.FrequencyMatch;
import fm.mystage.mytranscription.data.guitar.chords.Chords;
import fm.mystage.mytranscription.data.guitar.chords.inherit.Chord;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Walks the audio input frame by frame and reports one Detection per note: the note of a frame's
 * base frequency, once the next frame confirms it, with the attack at the first of the two. A
 * note that holds for one frame only is not reported. Frames quieter than MIN_VOLUME have no note.
 */
public class AudioAnalyzer {

    @FunctionalInterface
    public interface DetectionCallback {
        void detected(Detection detection);
    }

    private AudioInput audioInput;
    private boolean extremeMode = true;
    private boolean chords = true;

    /**
     * Sample offset of the next frame, the note of the frame before it, and the offset of the
     * first frame of that note until it is reported (-1 after).
     */
    private int position;
    private String lastNote;
    private int attack;

    public AudioAnalyzer() {
        reset();
    }

    public void setAudioInput(AudioInput audioInput) {
        this.audioInput = audioInput;
        reset();
    }

    /**
     * Steps a whole frame (STEP) instead of a part of it (EXTREME_STEP) from frame to frame.
     */
    public void disableExtremeMode() {
        extremeMode = false;
    }

    public void detectChords(boolean detectChords) {
        chords = detectChords;
    }

    /**
     * The next findNextDetection starts again at the beginning of the input.
     */
    public void reset() {
        position = 0;
        lastNote = null;
    }

    /**
     * Hands every detection from the current position to the end to the callback, then runs
     * finished when it is given.
     */
    public void analyze(DetectionCallback callback, Runnable finished) {
        Detection detection;
        while ((detection = findNextDetection()) != null) {
            callback.detected(detection);
        }
        if (finished != null) {
            finished.run();
        }
    }

    /**
     * @return the detection of the next note, or null at the end of the input
     */
    public Detection findNextDetection() {
        AudioData audio = audioInput.getAudioData();
        double[] samples = audio.getAudioData();
        AutocorrelationAnalyzer analyzer = AutocorrelationAnalyzer.getInstance(Instances.DEFAULT);
        int bins = Integer.parseInt(Settings.getProperty("BINS"));
        int step = Integer.parseInt(Settings.getProperty(extremeMode ? "EXTREME_STEP" : "STEP"));
        double minVolume = Double.parseDouble(Settings.getProperty("MIN_VOLUME", Settings.getDetectionLevel()));

        while (position < samples.length) {
            int offset = position;
            position += step;

            List<FrequencyMatch> matches = rms(samples, offset, bins) < minVolume ? List.of()
                    : analyzer.extractNote(audio, offset).getFrequencyMatches();
            String note = matches.isEmpty() ? null : matches.get(0).getNote().getFullName();

            if (note == null || !note.equals(lastNote)) {
                lastNote = note;
                attack = offset;
            } else if (attack >= 0) {
                Detection detection = new Detection();
                detection.setAttack(attack);
                detection.getNoteDetections().add(new NoteDetection(note, matches.get(0).getNote().getFrequency()));
                if (chords) {
                    detection.setChordDetections(findChords(analyzer.extractChord(audio, attack)));
                }
                attack = -1;
                return detection;
            }
        }
        return null;
    }

    /**
     * The chords whose notes are all among the matched notes, whatever their level.
     */
    private List<ChordDetection> findChords(AnalyzeResult result) {
        Set<String> names = new HashSet<>();
        for (FrequencyMatch match : result.getFrequencyMatches()) {
            names.add(match.getNote().getName());
        }
        List<ChordDetection> found = new ArrayList<>();
        for (Chord chord : Chords.INSTANCES.values()) {
            if (names.containsAll(chord.getNoteNames())) {
                found.add(new ChordDetection(chord.getName()));
            }
        }
        return found;
    }

    private static double rms(double[] samples, int offset, int length) {
        int end = Math.min(samples.length, offset + length);
        double sum = 0;
        for (int i = offset; i < end; i++) {
            sum += samples[i] * samples[i];
        }
        return Math.sqrt(sum / length);
    }
}
