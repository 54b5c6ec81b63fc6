/*
 * Exercises Space on its own: plain reads and writes, clones, the per-thread safe space, father
 * spaces, the global space and lookup by prefix.
 */
package lu.solronix.services.workflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class SpaceTest {

    @Test
    public void writeReadTakeResetCloneAndPrint() {
        Space space = Space.get();
        space.write(Entry.WORKFLOW, "wf");
        space.write("K", "v");
        // A blank key reads back null, and the LOG entry is left out of toString.
        space.write(" ", "blank key");
        space.write(Entry.LOG, "hidden");
        assertEquals("wf", space.read(Entry.WORKFLOW));
        assertEquals("v", space.read(new EntryImpl("K")));
        assertNull(space.read(" "));

        // The clone has its own entries, so taking K from it leaves K in the original.
        Space copy = (Space)space.clone();
        assertEquals("v", copy.take("K"));
        assertNull(copy.read("K"));
        assertEquals("v", space.read("K"));

        space.reset(Entry.WORKFLOW);
        assertNull(space.read(Entry.WORKFLOW));
        String text = space.toString();
        assertTrue(text, text.contains("Contenu du Space : \n"));
        assertTrue(text, text.contains(" Entry : K - v\n"));
        assertFalse(text, text.contains("hidden"));
    }

    @Test
    public void safeSpacesShareTheThreadData() throws Exception {
        // getSafe returns the same data on every call within a thread, while get starts empty.
        Space.getSafe().write("SAFE", "shared");
        assertEquals("shared", Space.getSafe().read("SAFE"));
        assertNull(Space.get().read("SAFE"));

        // An array lets the anonymous thread hand back its result. The non-null start value shows
        // the read in that thread returned null.
        final Object[] seen = {"not read"};
        Thread other = new Thread() {
            public void run() {
                seen[0] = Space.getSafe().read("SAFE");
            }
        };
        other.start();
        other.join();
        assertNull(seen[0]);
    }

    @Test
    public void readsThroughFathersOnlyWhenAsked() {
        Space grandFather = Space.get();
        Space father = Space.get();
        Space child = Space.get();
        grandFather.write("K", "old");
        father.setFatherSpace(grandFather);
        child.setFatherSpace(father);
        // The child's null for K does not stop the lookup. Reading with true goes past the child
        // and the father, which lacks K, up to the grandfather.
        child.write("K", null);

        assertNull(child.read("K"));
        assertEquals("old", child.read(new EntryImpl("K"), true));
    }

    @Test
    public void globalSpaceIsSetOnce() {
        Space global = Space.get();
        global.write("G", "global");
        Space.setGlobalSpace(global);
        // Only the first global space is kept; the second call does not replace it.
        Space.setGlobalSpace(Space.get());

        Space space = Space.get();
        assertEquals("global", space.readInGlobalSpace("G"));
        // Global entries are reached only through readInGlobalSpace, and toString lists them
        // first.
        assertNull(space.read("G"));
        assertTrue(space.toString().startsWith("Contenu du Space Global: \n Entry : G - global\n"));
    }

    @Test
    public void entriesStartingWithAPrefix() {
        Space space = Space.get();
        space.write("in.a", "1");
        space.write("in.b", "2");
        space.write("out", "3");
        List<String> ids = new ArrayList<String>();
        for(EntryImpl e : space.getEntriesStartWith("in.")) {
            ids.add(e.id());
        }
        // Sorted so the check does not depend on the order the entries come back in.
        Collections.sort(ids);
        assertEquals("[in.a, in.b]", ids.toString());
    }
}
