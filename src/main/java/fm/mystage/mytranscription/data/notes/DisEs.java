/*
 * The note DisEs, semitone 3 of a level, one below E.
 */
package fm.mystage.mytranscription.data.notes;

import fm.mystage.mytranscription.data.notes.inherit.Note;

public class DisEs extends Note {

    public DisEs(int level) {
        super("DisEs", 3, level);
    }
}
