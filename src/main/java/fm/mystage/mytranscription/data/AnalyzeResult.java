package fm.mystage.mytranscription.data;

import fm.mystage.mytranscription.data.fft.FrequencyMatch;

import java.util.ArrayList;
import java.util.List;

/**
 * The frequency matches that one analysis of a frame found, and the analysis that found them.
 */
public class AnalyzeResult {

    public enum Origin {
        AUTOCORRELATION,
        FFT
    }

    private Origin origin;

    private final List<FrequencyMatch> frequencyMatches = new ArrayList<>();

    public AnalyzeResult(Origin origin) {
        this.origin = origin;
    }

    public void setOrigin(Origin origin) {
        this.origin = origin;
    }

    public List<FrequencyMatch> getFrequencyMatches() {
        return frequencyMatches;
    }
}
