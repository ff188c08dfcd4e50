package fm.mystage.mytranscription.data.guitar.chords;

import fm.mystage.mytranscription.data.guitar.chords.inherit.Chord;
import fm.mystage.mytranscription.data.notes.Notes;

import java.util.Map;
import java.util.TreeMap;

public class Chords {

    /**
     * The 24 major and minor triads, keyed like "C_major" and "CisDes_minor".
     */
    public static Map<String, Chord> INSTANCES = new TreeMap<>();

    static {
        initInstances();
    }

    public static void initInstances() {
        if (INSTANCES.size() == 0) {
            // The first twelve notes are C to H of level 0; a triad is its root, the third and
            // the fifth, counted in semitones.
            for (int root = 0; root < 12; root++) {
                addInstance(root, "_major", 4);
                addInstance(root, "_minor", 3);
            }
        }
    }

    private static void addInstance(int root, String kind, int third) {
        String name = noteName(root);
        INSTANCES.put(name + kind, new Chord(name + kind, name, noteName(root + third), noteName(root + 7)));
    }

    private static String noteName(int semitone) {
        return Notes.LIST.get(semitone % 12).getName();
    }
}
