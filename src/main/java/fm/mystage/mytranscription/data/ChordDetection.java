package fm.mystage.mytranscription.data;

/**
 * A chord found at a detection, by its key in Chords.INSTANCES, such as "C_major".
 */
public class ChordDetection {

    private String name;

    public ChordDetection() {
    }

    public ChordDetection(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
