package fm.mystage.mytranscription.data;

/**
 * A note found at a detection: its full name, such as "A2", and its frequency.
 */
public class NoteDetection {

    private String name;
    private double frequency;

    public NoteDetection() {
    }

    public NoteDetection(String name, double frequency) {
        this.name = name;
        this.frequency = frequency;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getFrequency() {
        return frequency;
    }

    public void setFrequency(double frequency) {
        this.frequency = frequency;
    }
}
