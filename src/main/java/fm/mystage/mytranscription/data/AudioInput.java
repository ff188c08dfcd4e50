package fm.mystage.mytranscription.data;

import fm.mystage.mytranscription.data.audio.AudioData;

/**
 * The audio that an AudioAnalyzer works on.
 */
public class AudioInput {

    private AudioData audioData;

    public AudioData getAudioData() {
        return audioData;
    }

    public void setAudioData(AudioData audioData) {
        this.audioData = audioData;
    }
}
