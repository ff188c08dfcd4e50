/*
 * The note E, semitone 4 of a level, passed to Note.
 */
package fm.mystage.mytranscription.data.notes;

import fm.mystage.mytranscription.data.notes.inherit.Note;

public class E extends Note {

    public E(int level) {
        super("E", 4, level);
    }
}
