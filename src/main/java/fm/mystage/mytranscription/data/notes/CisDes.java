/*
 * The note CisDes, semitone 1 of a level, one above C.
 */
package fm.mystage.mytranscription.data.notes;

import fm.mystage.mytranscription.data.notes.inherit.Note;

public class CisDes extends Note {

    public CisDes(int level) {
        super("CisDes", 1, level);
    }
}
