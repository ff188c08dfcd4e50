package fm.mystage.mytranscription.data.fft;

import fm.mystage.mytranscription.data.notes.Notes;
import fm.mystage.mytranscription.data.notes.inherit.Note;

import java.util.HashMap;
import java.util.Map;

/**
 * How often, and by which frequencies, one note was matched.
 */
public class FrequencyMatch {

    /**
     * The frequencies that matched the note.
     */
    public Map<Double, Boolean> overToneMatch = new HashMap<>();

    public int matches = 0;

    private final Note note;

    public FrequencyMatch(Note note) {
        this.note = note;
    }

    /**
     * A fresh match, with no count, for each note of Notes.INSTANCES.
     */
    public static Map<Note, FrequencyMatch> getFrequencyMatchesMap() {
        Map<Note, FrequencyMatch> map = new HashMap<>();
        for (Note note : Notes.INSTANCES.values()) {
            map.put(note, new FrequencyMatch(note));
        }
        return map;
    }

    public void incrementMatches() {
        matches++;
    }

    public Note getNote() {
        return note;
    }
}
