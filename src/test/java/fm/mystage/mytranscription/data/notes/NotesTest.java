/*
 * Checks the note catalogue: 60 notes chained by semitone and by octave, A2 at 440 Hz and C0 at
 * about 65.41 Hz, and that disableNote removes a note which resetInstances puts back in its place.
 */
package fm.mystage.mytranscription.data.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NotesTest {

    @Test
    public void catalogueChainsSixtyNotesAndResetsDisabledOnes() {
        assertEquals(60, Notes.INSTANCES.size());
        assertEquals(60, Notes.LIST.size());
        // H is the German name of B, so H0 is followed by C1.
        assertSame(Notes.INSTANCES.get("C1"), Notes.INSTANCES.get("H0").getNextNote());
        assertSame(Notes.INSTANCES.get("CisDes0"), Notes.getNextNote(Notes.INSTANCES.get("C0")));
        assertNull(Notes.getNextNote(Notes.INSTANCES.get("H4")));
        assertSame(Notes.INSTANCES.get("A3"), Notes.INSTANCES.get("A2").getNextOctave());
        assertSame(Notes.INSTANCES.get("A1"), Notes.INSTANCES.get("A2").getLastOctave());
        assertNull(Notes.INSTANCES.get("C0").getLastOctave());
        assertEquals(440, Notes.INSTANCES.get("A2").getFrequency(), 1e-9);
        assertEquals(65.41, Notes.INSTANCES.get("C0").getFrequency(), 0.01);

        Notes.disableNote(Notes.INSTANCES.get("A2"));
        assertFalse(Notes.INSTANCES.containsKey("A2"));
        Notes.resetInstances();
        assertTrue(Notes.INSTANCES.containsKey("A2"));
        assertEquals(60, Notes.LIST.size());
        // A2 is index 33: 12 notes per octave from C0, so 2 * 12 + 9.
        assertSame(Notes.INSTANCES.get("A2"), Notes.LIST.get(33));
    }
}
