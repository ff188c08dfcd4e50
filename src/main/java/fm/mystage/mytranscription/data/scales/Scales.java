/*
 * Keeps a static map from scale names to one scale instance each, filled by the static initializer
 * with nineteen entries: seven major and seven minor scales on the natural notes, and five major
 * scales on the sharp or flat keys.
 */
package fm.mystage.mytranscription.data.scales;

import fm.mystage.mytranscription.data.scales.inherit.Scale;

import java.util.Map;
import java.util.TreeMap;

public class Scales {

    public static Map<String, Scale> INSTANCES = new TreeMap<>();

    static {
        initInstances();
    }

    /**
     * There is no emptiness check here, so calling this again replaces every entry with a fresh
     * instance under the same key, because put overwrites.
     */
    public static void initInstances() {
        INSTANCES.put("A_major", new A_major());
        INSTANCES.put("H_major", new H_major());
        INSTANCES.put("C_major", new C_major());
        INSTANCES.put("D_major", new D_major());
        INSTANCES.put("E_major", new E_major());
        INSTANCES.put("F_major", new F_major());
        INSTANCES.put("G_major", new G_major());
        INSTANCES.put("A_minor", new A_minor());
        INSTANCES.put("H_minor", new H_minor());
        INSTANCES.put("C_minor", new C_minor());
        INSTANCES.put("D_minor", new D_minor());
        INSTANCES.put("E_minor", new E_minor());
        INSTANCES.put("F_minor", new F_minor());
        INSTANCES.put("G_minor", new G_minor());
        INSTANCES.put("AisB_major", new AisB_major());
        INSTANCES.put("CisDes_major", new CisDes_major());
        INSTANCES.put("DisEs_major", new DisEs_major());
        INSTANCES.put("GisAs_major", new GisAs_major());
        INSTANCES.put("FisGes_major", new FisGes_major());
    }

}
