/*
 * The note H, semitone 11, the highest of a level.
 */
package fm.mystage.mytranscription.data.notes;

import fm.mystage.mytranscription.data.notes.inherit.Note;

public class H extends Note {

    public H(int level) {
        super("H", 11, level);
    }
}
