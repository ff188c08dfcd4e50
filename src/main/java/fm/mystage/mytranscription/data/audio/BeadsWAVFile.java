/*
 * Loads a sound file through the Beads Sample class and stores one averaged value per frame with
 * the file's sample rate.
 */
package fm.mystage.mytranscription.data.audio;

import net.beadsproject.beads.data.Sample;

/**
 * A WAV file read with Beads. Several channels are mixed down to one.
 */
public class BeadsWAVFile extends AudioData {

    public BeadsWAVFile(String path) throws Exception {
        Sample sample = new Sample(path);
        int channels = sample.getNumChannels();
        double[] samples = new double[(int) sample.getNumFrames()];
        float[] frame = new float[channels];
        for (int i = 0; i < samples.length; i++) {
            sample.getFrame(i, frame);
            for (float value : frame) {
                // Dividing each channel value by the channel count averages them; stereo 0.5 and
                // -0.1 give 0.2.
                samples[i] += value / channels;
            }
        }
        setAudio(sample.getSampleRate(), samples);
    }
}
