/*
 * Fills named record lists through filled, naming each entry p plus its priority. Checks their
 * order, the place findPosition gives a new priority, and what a full list keeps. The host is
 * started once so the record stores exist, and each list is closed at the end.
 */
package util;

import crazy.Host;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/** The ranked lists behind the results; the record stores are the host's. */
public class RecordListTest {
    @BeforeClass
    public static void startHost() {
        Host.start();
    }

    private static RecordList filled(String name, int capacity, boolean higherFirst, int... priorities)
            throws Exception {
        RecordList list = new RecordList(name, capacity, higherFirst);
        for (int p : priorities) {
            list.insert("p" + p, p);
        }
        return list;
    }

    @Test
    public void higherFirstRanksDownwardAndPlacesTiesAfterEqualEntries() throws Exception {
        RecordList list = filled("high", 15, true, 5, 9, 1);
        assertEquals("[1. p9 9, 2. p5 5, 3. p1 1]", list.list().toString());
        // In 9, 5, 1 a new 5 would go after the existing 5, at place 3, and the tie inserted next
        // lands there.
        assertEquals(3, list.findPosition(5));
        list.insert("tie", 5);
        assertEquals("[1. p9 9, 2. p5 5, 3. tie 5, 4. p1 1]", list.list().toString());
        assertEquals(1, list.findPosition(10));
        // After the tie there are four entries, so 10 ranks first and 0 fifth.
        assertEquals(5, list.findPosition(0));
        list.close();
    }

    @Test
    public void lowerFirstRanksUpward() throws Exception {
        RecordList list = filled("low", 15, false, 5, 9, 1, 5);
        assertEquals("[1. p1 1, 2. p5 5, 3. p5 5, 4. p9 9]", list.list().toString());
        // Ranked lowest first, a new 5 goes after both existing 5s, at place 4.
        assertEquals(4, list.findPosition(5));
        list.close();
    }

    @Test
    public void aFullListDropsItsLastEntryAndWritesNoneBelowIt() throws Exception {
        RecordList list = filled("full", 3, true, 3, 2, 1);
        // With all 3 places taken, 0 would rank 4th and is dropped, while 7 ranks first and pushes
        // p1 out.
        list.insert("low", 0);
        assertEquals("[1. p3 3, 2. p2 2, 3. p1 1]", list.list().toString());
        assertEquals(4, list.findPosition(0));
        list.insert("top", 7);
        assertEquals("[1. top 7, 2. p3 3, 3. p2 2]", list.list().toString());
        // Place 4 lies past the capacity of 3, so nothing is written.
        assertFalse(list.writeRecord(4, "past", 1));
        list.close();
        assertTrue(RecordList.exists("full"));
        assertFalse(RecordList.exists("none"));
    }
}
