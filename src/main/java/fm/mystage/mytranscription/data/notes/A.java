/*
 * The note A, semitone 9 of a level; level 2 gives 440 Hz.
 */
package fm.mystage.mytranscription.data.notes;

import fm.mystage.mytranscription.data.notes.inherit.Note;

public class A extends Note {

    public A(int level) {
        super("A", 9, level);
    }
}
