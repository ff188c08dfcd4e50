/*
 * The note G, semitone 7 of a level, passed to Note.
 */
package fm.mystage.mytranscription.data.notes;

import fm.mystage.mytranscription.data.notes.inherit.Note;

public class G extends Note {

    public G(int level) {
        super("G", 7, level);
    }
}
