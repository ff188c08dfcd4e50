/*
 * Builds synthetic sine-wave test audio and encodes it either as little-endian 16-bit PCM or as a
 * temporary WAV file with a 44-byte header. tone sums sines, concat joins buffers, pcm repeats
 * each sample across the channels, and wav puts pcm's bytes behind a header sized for them.
 */
package fm.mystage.mytranscription;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Generated test signals at 44.1 kHz.
 */
public class Signals {

    public static final int RATE = 44100;

    /**
     * Sines of the given frequencies, 0.3 each, for the given seconds.
     */
    public static double[] tone(double seconds, double... frequencies) {
        // The length truncates seconds * RATE, so 0.5 s gives 22050 samples.
        double[] samples = new double[(int) (seconds * RATE)];
        for (int i = 0; i < samples.length; i++) {
            for (double frequency : frequencies) {
                // Each sine adds amplitude 0.3, so up to three frequencies stay within -1..1.
                samples[i] += 0.3 * Math.sin(2 * Math.PI * frequency * i / RATE);
            }
        }
        return samples;
    }

    public static double[] concat(double[]... parts) {
        int length = 0;
        for (double[] part : parts) {
            length += part.length;
        }
        double[] out = new double[length];
        int at = 0;
        for (double[] part : parts) {
            System.arraycopy(part, 0, out, at, part.length);
            at += part.length;
        }
        return out;
    }

    /**
     * 16-bit little-endian PCM, each sample on every channel.
     */
    public static byte[] pcm(double[] samples, int channels) {
        // Two bytes per sample per channel.
        ByteBuffer buffer = ByteBuffer.allocate(samples.length * 2 * channels).order(ByteOrder.LITTLE_ENDIAN);
        for (double sample : samples) {
            for (int c = 0; c < channels; c++) {
                // Scaled by 32767 and rounded, so 1.0 gives 32767 and -1.0 gives -32767.
                buffer.putShort((short) Math.round(sample * 32767));
            }
        }
        return buffer.array();
    }

    public static File wav(double[] samples, int channels) throws IOException {
        byte[] pcm = pcm(samples, channels);
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        // Byte rate and block align scale with channels: stereo gives 176400 bytes per second and
        // 4-byte frames.
        header.put("RIFF".getBytes()).putInt(36 + pcm.length).put("WAVE".getBytes()).put("fmt ".getBytes())
                .putInt(16).putShort((short) 1).putShort((short) channels).putInt(RATE)
                .putInt(RATE * 2 * channels).putShort((short) (2 * channels)).putShort((short) 16)
                .put("data".getBytes()).putInt(pcm.length);
        File file = File.createTempFile("signal", ".wav");
        // The file is deleted when the JVM exits.
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(header.array());
            out.write(pcm);
        }
        return file;
    }
}
