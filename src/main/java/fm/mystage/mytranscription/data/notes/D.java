/*
 * The note D, semitone 2 of a level, passed to Note.
 */
package fm.mystage.mytranscription.data.notes;

import fm.mystage.mytranscription.data.notes.inherit.Note;

public class D extends Note {

    public D(int level) {
        super("D", 2, level);
    }
}
