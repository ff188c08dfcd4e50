/*
 * Builds a static registry of note objects for octaves 0 to 4, twelve pitch classes each, keyed by
 * class name plus octave number. addInstance puts each note into INSTANCES and LIST, chains it to
 * the note added just before, and links it to the same class one octave lower. The static
 * initializer fills the registry once, and resetInstances rebuilds it from nothing.
 */
package fm.mystage.mytranscription.data.notes;

import fm.mystage.mytranscription.data.notes.inherit.Note;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Notes {

    public static Map<String, Note> INSTANCES = new TreeMap<>();

    public static List<Note> LIST = new ArrayList<>();

    private static Note lastNote = null;

    static {
        initInstances();
    }

    public static void initInstances() {
        // Does nothing if any entry exists, so after disableNote has removed entries, calling this
        // does not bring them back.
        if (INSTANCES.size() == 0) {

            for (int level = 0; level < 5; level++) {
                addInstance("C" + level, new C(level));
                addInstance("CisDes" + level, new CisDes(level));
                addInstance("D" + level, new D(level));
                addInstance("DisEs" + level, new DisEs(level));
                addInstance("E" + level, new E(level));
                addInstance("F" + level, new F(level));
                addInstance("FisGes" + level, new FisGes(level));
                addInstance("G" + level, new G(level));
                addInstance("GisAs" + level, new GisAs(level));
                addInstance("A" + level, new A(level));
                addInstance("AisB" + level, new AisB(level));
                addInstance("H" + level, new H(level));
            }

        }
    }

    public static void resetInstances() {
        INSTANCES = new TreeMap<>();
        LIST = new ArrayList<>();
        // lastNote must be cleared as well, or the new C0 would be chained to the last note of the
        // old set.
        lastNote = null;
        initInstances();
    }

    public static void disableNote(Note note) {
        // Removes the note only from the map; LIST and the neighbour and octave links still refer
        // to it.
        INSTANCES.remove(note.getFullName());
    }

    private static void addInstance(String key, Note note) {
        INSTANCES.put(key, note);

        if (lastNote != null) {
            note.setLastNote(lastNote);
            lastNote.setNextNote(note);
        }

        // For "D1" this looks up name plus "0", which links it to the note one octave down,
        // provided getName() matches the key prefix; at level 0 the key ends in "-1" and nothing
        // is found.
        if (INSTANCES.get(note.getName() + (note.getLevel() - 1)) != null) {
            INSTANCES.get(note.getName() + (note.getLevel() - 1)).setNextOctave(note);
            note.setLastOctave(INSTANCES.get(note.getName() + (note.getLevel() - 1)));
        }

        LIST.add(note);

        lastNote = note;
    }

    public static Note getNextNote(Note note) {
        // A note that is not in LIST gives index -1, so this returns the first note; the last note
        // gives null.
        int index = LIST.indexOf(note);
        return LIST.size() > index + 1 ? LIST.get(index + 1) : null;
    }


}
