/*
 * Runs Main in a separate JVM with the same class path, passes a three-tone WAV file as a system
 * property, and checks the whole console output and the exit code.
 */
package fm.mystage.mytranscription.core;

import static org.junit.Assert.assertEquals;

import fm.mystage.mytranscription.Signals;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class MainTest {

    private static String run(String... properties) throws Exception {
        String wav = Signals.wav(AudioAnalyzerTest.threeTones(), 1).getPath();
        // The child JVM comes from the running JVM's home, so the test needs no java on the path.
        ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", System.getProperty("java.class.path"), "-DWAV_FILE=" + wav);
        // Extra -D options go before the class name so they become system properties.
        builder.command().addAll(java.util.List.of(properties));
        builder.command().add(Main.class.getName());
        Process process = builder.redirectErrorStream(true).start();
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The output is the failure message, so a non-zero exit shows what the child printed.
        assertEquals(out, 0, process.waitFor());
        return out;
    }

    @Test
    public void mainAnalysesTheWavFileAndExits() throws Exception {
        // Without RECORD the only output is Exit; with RECORD=true a start line comes before it.
        assertEquals("Exit\n", run());
        assertEquals("Starting audio record\nExit\n", run("-DRECORD=true"));
    }
}
