/*
 * Runs one analysis pass over the WAV file named by the WAV_FILE setting. It loads chord
 * instances, wraps the file in an AudioInput and sets up an AudioAnalyzer, then analyzes with a
 * callback that ignores each result.
 */
package fm.mystage.mytranscription.core;

import fm.mystage.mytranscription.config.Settings;
import fm.mystage.mytranscription.data.AudioInput;
import fm.mystage.mytranscription.data.audio.BeadsWAVFile;
import fm.mystage.mytranscription.data.guitar.chords.Chords;

public class Main {

    public static void main(String[] args) throws Exception {
        Chords.initInstances();

        // The RECORD flag only prints a message; audio is still read from the WAV file.
        if (Settings.getBoolean("RECORD")) {
            System.out.println("Starting audio record");
        }

        BeadsWAVFile data = new BeadsWAVFile(Settings.getProperty("WAV_FILE"));

        AudioInput audioInput = new AudioInput();
        audioInput.setAudioData(data);

        AudioAnalyzer analyzer = new AudioAnalyzer();
        analyzer.setAudioInput(audioInput);
        analyzer.disableExtremeMode();
        analyzer.detectChords(false);

        // The callback does nothing, so results are not used here.
        analyzer.analyze(d -> {
        }, null);

        System.out.println("Exit");
        System.exit(0);
    }

}
