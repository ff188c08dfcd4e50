package fm.mystage.mytranscription.config;

import fm.mystage.mytranscription.data.DetectionLevel;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * Values of settings.properties. A Java system property of the same name takes precedence over
 * the file. A value that the detection level changes is looked up as "KEY.LevelN" first.
 */
public class Settings {

    private static final Properties PROPERTIES = new Properties();

    private static volatile DetectionLevel detectionLevel;

    static {
        try (InputStream in = Settings.class.getResourceAsStream("/settings.properties")) {
            PROPERTIES.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        detectionLevel = DetectionLevel.valueOf(getProperty("DETECTION_LEVEL"));
    }

    public static String getProperty(String key) {
        return System.getProperty(key, PROPERTIES.getProperty(key));
    }

    public static String getProperty(String key, DetectionLevel level) {
        String value = getProperty(key + "." + level.name());
        return value != null ? value : getProperty(key);
    }

    public static boolean getBoolean(String key) {
        return Boolean.parseBoolean(getProperty(key));
    }

    public static DetectionLevel getDetectionLevel() {
        return detectionLevel;
    }

    public static void setDetectionLevel(DetectionLevel level) {
        detectionLevel = level;
    }
}
