/*
 * The note FisGes, semitone 6 of a level, one above F.
 */
package fm.mystage.mytranscription.data.notes;

import fm.mystage.mytranscription.data.notes.inherit.Note;

public class FisGes extends Note {

    public FisGes(int level) {
        super("FisGes", 6, level);
    }
}
