package fm.mystage.mytranscription.config;

/**
 * Each analyzer class keeps one configured analyzer per value.
 */
public enum Instances {
    DEFAULT
}
