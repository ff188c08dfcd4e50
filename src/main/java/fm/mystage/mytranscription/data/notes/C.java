/*
 * The note C, semitone 0 of a level; level 0 gives 65.41 Hz.
 */
package fm.mystage.mytranscription.data.notes;

import fm.mystage.mytranscription.data.notes.inherit.Note;

public class C extends Note {

    public C(int level) {
        super("C", 0, level);
    }
}
