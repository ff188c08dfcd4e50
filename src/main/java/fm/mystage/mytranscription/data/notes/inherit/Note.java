package fm.mystage.mytranscription.data.notes.inherit;

/**
 * A note of one level (octave). Level 0 starts at C = 65.41 Hz; the frequency is equal-tempered
 * with A of level 2 at 440 Hz.
 */
public abstract class Note {

    private final String name;
    private final int level;
    private final double frequency;

    private Note nextNote;
    private Note lastNote;
    private Note nextOctave;
    private Note lastOctave;

    /**
     * @param semitone position of the note within its level, C = 0 to H = 11
     */
    protected Note(String name, int semitone, int level) {
        this.name = name;
        this.level = level;
        this.frequency = 440.0 * Math.pow(2, (level * 12 + semitone - 33) / 12.0);
    }

    public String getName() {
        return name;
    }

    public int getLevel() {
        return level;
    }

    /**
     * The key of the note in Notes.INSTANCES, for example "CisDes0".
     */
    public String getFullName() {
        return name + level;
    }

    public double getFrequency() {
        return frequency;
    }

    public Note getNextNote() {
        return nextNote;
    }

    public void setNextNote(Note nextNote) {
        this.nextNote = nextNote;
    }

    public void setLastNote(Note lastNote) {
        this.lastNote = lastNote;
    }

    public Note getNextOctave() {
        return nextOctave;
    }

    public Note getLastOctave() {
        return lastOctave;
    }

    public void setNextOctave(Note nextOctave) {
        this.nextOctave = nextOctave;
    }

    public void setLastOctave(Note lastOctave) {
        this.lastOctave = lastOctave;
    }
}
