/*
 * Holds the outcome of one detection: an attack value, lists of detected notes and chords, and a
 * disabled flag. Both lists start empty rather than null, so callers can add to them right away,
 * and the setters replace the list references outright.
 */
package fm.mystage.mytranscription.data;

import java.util.ArrayList;
import java.util.List;

public class Detection {
    private int attack;
    private List<NoteDetection> noteDetections = new ArrayList<>();
    private List<ChordDetection> chordDetections = new ArrayList<>();
    /**
     * Starts false and changes only through setDisabled.
     */
    private boolean disabled = false;

    public int getAttack() {
        return attack;
    }

    public void setAttack(int attack) {
        this.attack = attack;
    }

    public List<NoteDetection> getNoteDetections() {
        return noteDetections;
    }

    public void setNoteDetections(List<NoteDetection> noteDetections) {
        this.noteDetections = noteDetections;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public List<ChordDetection> getChordDetections() {
        return chordDetections;
    }

    public void setChordDetections(List<ChordDetection> chordDetections) {
        this.chordDetections = chordDetections;
    }
}
