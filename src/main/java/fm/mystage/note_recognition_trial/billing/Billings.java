package fm.mystage.note_recognition_trial.billing;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

/**
 * What the store told the app: the prices it gave and the items the user owns. Stand-in for the
 * store's billing service: nothing in this trial edition asks a store, so there is no price and
 * nothing is owned; only a test's own call may fill these.
 */
public class Billings {

    public enum Sku {
        adFree,
        longRecords,
        save,
        premium
    }

    static final Map<Sku, String> PRICES = new EnumMap<>(Sku.class);

    static final Set<Sku> OWNED = EnumSet.noneOf(Sku.class);

    public static boolean hasPrice(Sku sku) {
        return PRICES.containsKey(sku);
    }

    public static boolean hasSku(Sku sku) {
        return OWNED.contains(sku);
    }
}
