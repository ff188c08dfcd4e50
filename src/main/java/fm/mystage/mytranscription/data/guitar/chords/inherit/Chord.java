package fm.mystage.mytranscription.data.guitar.chords.inherit;

import java.util.Arrays;
import java.util.List;

/**
 * A chord by the names of its notes, without level, such as "C", "E" and "G".
 */
public class Chord {

    private final String name;
    private final List<String> noteNames;

    public Chord(String name, String... noteNames) {
        this.name = name;
        this.noteNames = Arrays.asList(noteNames);
    }

    public String getName() {
        return name;
    }

    public List<String> getNoteNames() {
        return noteNames;
    }
}
