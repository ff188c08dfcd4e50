/*
 * The note GisAs, semitone 8 of a level, one below A.
 */
package fm.mystage.mytranscription.data.notes;

import fm.mystage.mytranscription.data.notes.inherit.Note;

public class GisAs extends Note {

    public GisAs(int level) {
        super("GisAs", 8, level);
    }
}
