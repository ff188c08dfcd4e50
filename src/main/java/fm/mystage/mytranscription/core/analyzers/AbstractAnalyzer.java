package fm.mystage.mytranscription.core.analyzers;

import fm.mystage.mytranscription.config.Instances;
import fm.mystage.mytranscription.config.Settings;

/**
 * Base of the analyzers: the instance an analyzer belongs to, and its settings at the current
 * detection level.
 */
public abstract class AbstractAnalyzer {

    protected final Instances instance;

    public AbstractAnalyzer(Instances instance) {
        this.instance = instance;
    }

    protected float getFloatSetting(String key) {
        return Float.parseFloat(Settings.getProperty(key, Settings.getDetectionLevel()));
    }

    protected int getIntSetting(String key) {
        return Integer.parseInt(Settings.getProperty(key, Settings.getDetectionLevel()));
    }
}
