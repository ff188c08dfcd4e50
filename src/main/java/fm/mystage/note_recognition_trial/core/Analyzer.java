package fm.mystage.note_recognition_trial.core;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import fm.mystage.mytranscription.config.Settings;
import fm.mystage.mytranscription.core.AudioAnalyzer;
import fm.mystage.mytranscription.data.AudioInput;
import fm.mystage.mytranscription.data.Detection;
import fm.mystage.mytranscription.data.DetectionLevel;
import fm.mystage.mytranscription.data.audio.AudioData;
import fm.mystage.note_recognition_trial.util.Logger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The engine's AudioAnalyzer for the app, one detection at a time. The first findNextDetection
 * after new audio or a reset starts an analysis; its end or stop() finishes it.
 */
public class Analyzer {

    private static final String LOG_TAG = "Analyzer";

    private final AudioAnalyzer audioAnalyzer = new AudioAnalyzer();
    private final AudioInput audioInput = new AudioInput();
    private final List<Detection> detections = new ArrayList<>();

    private volatile boolean analyzing = false;
    private boolean started = false;
    private String saveTargetPath;

    public synchronized void setAudioData(AudioData audioData) {
        audioInput.setAudioData(audioData);
        audioAnalyzer.setAudioInput(audioInput);
        resetAnalyzer();
    }

    public AudioData getAudioData() {
        return audioInput.getAudioData();
    }

    /**
     * @return the next detection, or null once the analysis ended or was stopped
     */
    public synchronized Detection findNextDetection() {
        if (!started) {
            started = true;
            analyzing = true;
        }
        if (!analyzing) {
            return null;
        }
        Detection detection = audioAnalyzer.findNextDetection();
        if (detection == null) {
            analyzing = false;
        } else {
            detections.add(detection);
        }
        return detection;
    }

    public boolean isAnalyzing() {
        return analyzing;
    }

    public void stop() {
        analyzing = false;
    }

    /**
     * Whether an earlier analysis left a position or results that resetAnalyzer must clear.
     */
    public synchronized boolean restart() {
        return started || !detections.isEmpty();
    }

    public synchronized void resetAnalyzer() {
        audioAnalyzer.reset();
        detections.clear();
        started = false;
    }

    public void detectChords(boolean detectChords) {
        audioAnalyzer.detectChords(detectChords);
    }

    public DetectionLevel getDetectionLevel() {
        return Settings.getDetectionLevel();
    }

    /**
     * @param level 1 to 4
     */
    public void setDetectionLevel(int level) {
        Settings.setDetectionLevel(DetectionLevel.values()[level - 1]);
    }

    public void setSaveTargetPath(String saveTargetPath) {
        this.saveTargetPath = saveTargetPath;
    }

    /**
     * Writes the detections as JSON to fileName.json under the save target path.
     */
    public synchronized void saveAnalysis(String fileName) {
        try {
            new ObjectMapper().writeValue(new File(saveTargetPath, fileName + ".json"), detections);
        } catch (IOException e) {
            Logger.e(LOG_TAG, e.getMessage(), e);
        }
    }

    public synchronized void loadAnalysis(String fileName) {
        try {
            List<Detection> loaded = new ObjectMapper().readValue(new File(saveTargetPath, fileName + ".json"),
                    new TypeReference<List<Detection>>() { });
            detections.clear();
            detections.addAll(loaded);
        } catch (IOException e) {
            Logger.e(LOG_TAG, e.getMessage(), e);
        }
    }
}
