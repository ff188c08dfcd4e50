/*
 * Captures microphone audio as raw 16-bit mono samples into a PCM file named after the Record
 * value, then puts a 44-byte RIFF header in front of those bytes to make a WAV file next to it.
 * startRecording opens the AudioRecord and starts a writer thread that loops while capturing is
 * set. stopRecording clears that flag, and on a second thread convert joins the writer before it
 * stops and releases the AudioRecord, so the PCM file is complete and closed before it is read.
 * Volatile flags carry state between the calling thread, the writer thread and the conversion
 * thread. getAudioData reads the WAV back as doubles, and copy moves WAV files between names in
 * the same directory.
 */
package fm.mystage.note_recognition_trial.core;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import fm.mystage.mytranscription.data.audio.AudioData;
import fm.mystage.note_recognition_trial.MainActivity;
import fm.mystage.note_recognition_trial.util.Logger;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;

/**
 * Records the microphone (44.1 kHz, mono, 16-bit PCM) on its own thread into a PCM file, and on
 * stop converts it to a WAV file beside it.
 */
public class AudioRecorder {

    /**
     * Tag under which every failure in this class is logged; tests look up this class's logs by
     * this tag.
     */
    private static final String LOG_TAG = "AudioRecorder";

    /**
     * Samples per second for capture and for the WAV header; NotesView divides a detection's
     * attack sample index by it to get seconds.
     */
    public static final int SAMPLE_RATE = 44100;

    /**
     * Length in bytes of the header that convert writes; getAudioData skips exactly this many
     * bytes before the samples, so the two must agree.
     */
    private static final int HEADER_SIZE = 44;

    /**
     * Each value names a pair of files, its lower-cased name plus .pcm and .wav, so MUSIC gives
     * music.pcm and music.wav.
     */
    public enum Record {
        MUSIC
    }

    /**
     * Folder for the recording files and for the named copies made by loadWAVFile and saveWAVFile.
     */
    private final File directory;
    private final File pcmFile;
    private final File wavFile;

    /**
     * A new instance is made on every startRecording; convert stops and releases it, so it cannot
     * be used again after a conversion.
     */
    private AudioRecord audioRecord;
    /**
     * Writer thread of the latest recording; convert joins it so the PCM file is closed before it
     * is read.
     */
    private Thread recordThread;

    /**
     * recording turns true with the first recording and stays true after a stop; it turns false
     * only when the recording thread fails. capturing keeps the thread's loop running.
     */
    private volatile boolean recording = false;
    private volatile boolean capturing = false;
    /**
     * Set once the first conversion has run, whether it succeeded or not.
     */
    private volatile boolean recorded = false;
    /**
     * Cleared at each start and set after convert returns, just before the callback runs.
     */
    private volatile boolean converted = false;

    public AudioRecorder(Record record, File directory) {
        this.directory = directory;
        // Locale.ROOT keeps the lower-casing independent of the device language, so the file names
        // stay the same on every device.
        String name = record.name().toLowerCase(Locale.ROOT);
        pcmFile = new File(directory, name + ".pcm");
        wavFile = new File(directory, name + ".wav");
    }

    /**
     * Must come before stopRecording; each call makes a new AudioRecord and overwrites the PCM
     * file from its start.
     */
    public void startRecording(Context context) {
        // At least 4096 bytes, or the platform minimum if that is larger; 4096 bytes hold 2048
        // samples, about 46 ms at 44.1 kHz. A negative error code from getMinBufferSize also
        // yields 4096.
        final int bufferSize = Math.max(4096, AudioRecord.getMinBufferSize(SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT));
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        // The flags are set before the thread starts, so its loop sees capturing as true on its
        // first check.
        converted = false;
        recording = true;
        capturing = true;
        // Capture is started before the thread's first read.
        audioRecord.startRecording();
        recordThread = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[bufferSize];
                // FileOutputStream truncates any earlier PCM file, and try-with-resources closes
                // it when the loop ends; convert relies on that after its join.
                try (OutputStream out = new FileOutputStream(pcmFile)) {
                    while (capturing) {
                        // read returns the byte count, or zero or a negative error code, and only
                        // positive counts are written.
                        int read = audioRecord.read(buffer, 0, buffer.length);
                        if (read > 0) {
                            out.write(buffer, 0, read);
                        }
                    }
                } catch (IOException e) {
                    Logger.e(LOG_TAG, e.getMessage(), e);
                    // A write failure ends the loop and marks the recorder as not recording; the
                    // PCM file may then hold only part of the audio.
                    recording = false;
                }
            }
        });
        recordThread.start();
    }

    /**
     * Stops the recording, then writes the WAV file on another thread and calls back with
     * whether that worked. Does nothing while nothing is being captured.
     */
    public void stopRecording(final MainActivity.ConversionCallback callback) {
        if (!capturing) return;
        // Clearing the flag first lets the writer loop finish its current read and exit, and makes
        // a second call return at once.
        capturing = false;
        // Conversion waits for the writer thread, so it runs off the calling thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean success = convert();
                // Both flags are set whatever convert returned, so conversionFinished also turns
                // true after a failure.
                recorded = true;
                converted = true;
                // The callback runs on this background thread, not on the thread that called
                // stopRecording.
                callback.run(success);
            }
        }).start();
    }

    /**
     * Returns false and logs on any read, write, interrupt or AudioRecord state error; the catch
     * also covers IllegalStateException thrown by stop or release of the AudioRecord.
     */
    private boolean convert() {
        try {
            // The join comes first so every buffer is written and the file closed before its bytes
            // are read.
            recordThread.join();
            audioRecord.stop();
            audioRecord.release();
            // The whole PCM file is held in memory, and its length becomes the data size in the
            // header.
            byte[] pcm = read(pcmFile);
            ByteBuffer header = ByteBuffer.allocate(HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN);
            // Fields in order: RIFF size 36 + data bytes, fmt chunk size 16, format 1 (PCM), 1
            // channel, 44100 Hz, byte rate 88200 (2 bytes per sample), block align 2, 16 bits,
            // then the data size. One second gives 88200 data bytes and a RIFF size of 88236.
            header.put("RIFF".getBytes()).putInt(36 + pcm.length).put("WAVE".getBytes())
                    .put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                    .putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2).putShort((short) 2).putShort((short) 16)
                    .put("data".getBytes()).putInt(pcm.length);
            write(wavFile, header.array(), pcm);
            return true;
        } catch (IOException | InterruptedException | IllegalStateException e) {
            Logger.e(LOG_TAG, e.getMessage(), e);
            return false;
        }
    }

    public boolean isRecording() {
        return recording;
    }

    public boolean hasRecorded() {
        return recorded;
    }

    public boolean conversionFinished() {
        return converted;
    }

    /**
     * Only checks that the file is present, not that it holds a valid header.
     */
    public boolean fileExists() {
        return wavFile.exists();
    }

    public String getWAVFilename() {
        return wavFile.getAbsolutePath();
    }

    /**
     * The samples of the WAV file that this recorder wrote, in -1..1.
     */
    public AudioData getAudioData() {
        try {
            ByteBuffer wav = ByteBuffer.wrap(read(wavFile)).order(ByteOrder.LITTLE_ENDIAN);
            // Sample count is (file length - 44) / 2; a file of 88244 bytes gives 44100 samples,
            // and an odd trailing byte is dropped.
            double[] samples = new double[(wav.limit() - HEADER_SIZE) / 2];
            for (int i = 0; i < samples.length; i++) {
                // Absolute getShort reads little-endian, and dividing by 32768 maps -32768..32767
                // to -1..about 0.99997.
                samples[i] = wav.getShort(HEADER_SIZE + 2 * i) / 32768.0;
            }
            // Offset 24 of the header is the sample rate field, so a WAV loaded from elsewhere
            // keeps its own rate.
            return new AudioData(wav.getInt(24), samples);
        } catch (IOException e) {
            Logger.e(LOG_TAG, e.getMessage(), e);
            // Returns null when the file cannot be read, so callers have to check the result.
            return null;
        }
    }

    /**
     * Copies the named WAV over this recorder's WAV, so later reads use it; failures are only
     * logged.
     */
    public void loadWAVFile(String name) {
        copy(new File(directory, name + ".wav"), wavFile);
    }

    /**
     * Copies the current WAV to name.wav in the same folder, replacing any file of that name.
     */
    public void saveWAVFile(String name) {
        copy(wavFile, new File(directory, name + ".wav"));
    }

    private void copy(File from, File to) {
        try {
            write(to, read(from));
        } catch (IOException e) {
            Logger.e(LOG_TAG, e.getMessage(), e);
        }
    }

    /**
     * Sizes the array from file.length() and fills it completely with readFully.
     */
    private static byte[] read(File file) throws IOException {
        byte[] bytes = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(bytes);
        }
        return bytes;
    }

    /**
     * Writes the parts in order into one file, replacing its content.
     */
    private static void write(File file, byte[]... parts) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            for (byte[] part : parts) {
                out.write(part);
            }
        }
    }
}
