/*
 * Holds one clip as a sample array with its rate, given to the constructor or set later by a
 * subclass through setAudio.
 */
package fm.mystage.mytranscription.data.audio;

/**
 * Mono samples in -1..1 and their sample rate.
 */
public class AudioData {

    private float sampleRate;
    private double[] audioData;

    public AudioData(float sampleRate, double[] audioData) {
        this.sampleRate = sampleRate;
        this.audioData = audioData;
    }

    /**
     * Leaves both fields unset until a subclass calls setAudio, as BeadsWAVFile does.
     */
    protected AudioData() {
    }

    protected void setAudio(float sampleRate, double[] audioData) {
        this.sampleRate = sampleRate;
        this.audioData = audioData;
    }

    public float getSampleRate() {
        return sampleRate;
    }

    /**
     * Returns the stored array itself, so writes to it change these samples.
     */
    public double[] getAudioData() {
        return audioData;
    }
}
