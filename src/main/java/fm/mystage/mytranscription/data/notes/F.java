/*
 * The note F, semitone 5 of a level, one above E.
 */
package fm.mystage.mytranscription.data.notes;

import fm.mystage.mytranscription.data.notes.inherit.Note;

public class F extends Note {

    public F(int level) {
        super("F", 5, level);
    }
}
