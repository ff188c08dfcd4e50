package fm.mystage.note_recognition_trial.data;

/**
 * A saved recording: the name the user gave it and the name of its files.
 */
public class Save {

    private String name;
    private String fileName;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
}
