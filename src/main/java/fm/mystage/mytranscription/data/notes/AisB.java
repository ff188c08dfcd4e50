/*
 * The note AisB, semitone 10 of a level, between A and H.
 */
package fm.mystage.mytranscription.data.notes;

import fm.mystage.mytranscription.data.notes.inherit.Note;

public class AisB extends Note {

    public AisB(int level) {
        super("AisB", 10, level);
    }
}
