/*
 * Orders spectrum bins before FFTAnalyzer.filterMagnitudes, which needs the strongest bin first.
 */
package fm.mystage.mytranscription.util;

import fm.mystage.mytranscription.data.fft.Magnitude;

import java.util.Comparator;

/**
 * Sorts the strongest magnitude first.
 */
public class MagnitudeComparator implements Comparator<Magnitude> {

    @Override
    public int compare(Magnitude a, Magnitude b) {
        // Comparing b to a reverses the order, so a magnitude of 3.0 sorts before 1.5.
        return Double.compare(b.getMagnitude(), a.getMagnitude());
    }
}
