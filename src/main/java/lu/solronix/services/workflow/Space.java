package lu.solronix.services.workflow;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import lu.solronix.services.util.StringExtended;

/**
 * Holds workflow data keyed by entry id; reads fall back to a father space only when asked, while
 * the global space is only reached through readInGlobalSpace and toString.
 */
public final class Space {

    /**
     * return a new space : a {@link Space} is a data container for the workflow
     * it is attached to one or many workflows, and share its content
     * @param safe use or not the data shared by the current thread
     * @return a workflow space
     */
    public static Space get(boolean safe) {
        Space space = null;
        if(safe) {
            // The safe space wraps the per-thread map itself, so every safe space built on the
            // same thread sees and changes the same data.
            HashMap<String, Object> h = (HashMap<String, Object>) safeModel.get();
            space = new Space(h);
        } else {
            // A non-safe space starts with its own empty map, shared with no other space.
            space = new Space();
        }
        return space;
    }

    /**
     * create a new workflow space.<br>
     * When initializing a new workflow, the initial data for the workflow should be put into a clean space.
     * a call to {@link #get} is considered as a new workflow.
     * @return a workflow space, detached from workflows domains.
     */
    public static Space get() {
        return get(false);
    }

    public static Space getSafe() {
        return get(true);
    }

    /**
     * Put an object to the workflow context.<br>
     * when using a {@linkplain EntryImpl}, knowing the content of the process
     * is required in order to handle the workflow (see {@linkplain EntryImpl} full javadoc)
     * @param e
     * @param o
     */
    public void write(Entry e, Object o) {
        // A null entry is ignored, so nothing is written.
        if (e != null)
            this.write(e.id(), o);
    }

    /**
     * write an object with name provided as first argument
     * @param entryId
     * @param o
     */
    public void write(String entryId, Object o) {
        // Writes with a null or blank key are dropped; writing null under a valid key stores a
        // null value rather than removing the key.
        if (!StringExtended.isStringNull(entryId)) {
            model.put(entryId, o);
        }
    }

    /**
     * try to read an object with a specified name.
     * @param e
     * @return the object
     */
    public Object read(Entry e) {
        return read(e, false);
    }

    /**
     * read an object with its key {@link Entry}.<br>
     * This method can also search for an object on it father space
     * @param e - an Entry
     * @param includeSpaceOfFathers - flag for searching on father space or not
     * @return the object or null if not found
     */
    public Object read(Entry e, boolean includeSpaceOfFathers) {
        return read(e.id(), includeSpaceOfFathers);
    }

    /**
     * If the object is not found on the current workspace, it will be searched on the father workspace if requested and if existing.
     * @param entryId
     * @param includeSpaceOfFathers
     * @return the object or null if not found
     */
    public Object read(String entryId, boolean includeSpaceOfFathers) {
        Object obj = null;

        if (!StringExtended.isStringNull(entryId)) {
            obj = read(entryId);
        }
        // A stored null counts as not found, so a key explicitly reset to null still falls through
        // to the father space.
        if (obj == null && includeSpaceOfFathers && spaceOfFather != null) {
            // The search goes up the whole father chain; a cycle of fathers with the key missing
            // everywhere would recurse without end.
            obj = spaceOfFather.read(entryId, true);
        }
        return obj;
    }

    /**
     * read an object with its key.
     * If you are looking for an object issued from a previous workflow, you can call this method
     * and record the same name for your specific task
     * @param entryId
     * @return the object in the current workflow space
     */
    public Object read(String entryId) {
        Object obj = null;
        if (!StringExtended.isStringNull(entryId)) {
            obj = model.get(entryId);
        }
        return obj;
    }

    /**
     * removes an object from the space
     * @param e
     * @return the object that was just removed, if any
     */
    public Object take(Entry e) {
        Object obj = null;
        if (e != null) {
            obj = this.take(e.id());
        }
        return obj;
    }
    /**
     * removes an object from the space
     * @param entryId associated to the object to be remove
     * @return the object that was just removed, if any
     */
    public Object take(String entryId) {
        Object obj = null;
        if (!StringExtended.isStringNull(entryId)) {
            // A key mapped to null and an absent key both return null; either way the key is gone
            // afterwards.
            obj = model.get(entryId);
            model.remove(entryId);
        }
        return obj;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();

        // The global space is listed first, then this space; trace, exception, builder and log
        // entries are left out of both lists.
        if (Space.globalSpace != null) {
            Set set =  Space.globalSpace.getModel().keySet();
            Iterator<String> it = set.iterator();
            // affiche toutes les clefs + objet
            sb.append("Contenu du Space Global: \n");
            while (it.hasNext()) {
                String cle = it.next();
                if (cle != null) {
                    if (!cle.equals(Entry.TRACE.id())
                            && !cle.equals(Entry.WORKFLOW_EXCEPTION.id())
                            && !cle.equals(Entry.WORKFLOW_BUILDER.id())
                            && !cle.equals(Entry.LOG.id())) {
                        sb.append(" Entry : ");
                        sb.append(cle);
                        sb.append(" - ");
                        sb.append(Space.globalSpace.getModel().get(cle));
                        sb.append("\n");
                    }
                }
            }
            sb.append("\n");
        }

        Set set =  model.keySet();
        Iterator<String> it = set.iterator();

        // affiche toutes les clefs + objet
        sb.append("Contenu du Space : \n");
        while (it.hasNext()) {
            String cle = it.next();
            if (cle != null) {
                if (!cle.equals(Entry.TRACE.id())
                        && !cle.equals(Entry.WORKFLOW_EXCEPTION.id())
                        && !cle.equals(Entry.WORKFLOW_BUILDER.id())
                        && !cle.equals(Entry.LOG.id())) {
                    sb.append(" Entry : ");
                    sb.append(cle);
                    sb.append(" - ");
                    sb.append(model.get(cle));
                    sb.append("\n");
                }
            }
        }
        return sb.toString();
    }

    /**
     * Gives the list of keys in the workflow space that starts with a precise string
     * @param prefix - the prefix to search for
     * @return a list of Entry
     */
    // DEVRA AUSSI RENVOYER LES SPACES PERES
    public Collection<EntryImpl> getEntriesStartWith(String prefix) {
        Set<String> s = model.keySet();
        ArrayList<EntryImpl> entries = new ArrayList<EntryImpl>();

        if (s != null) {
            Iterator<String> it = s.iterator();
            // Counts down from the key set size so it calls next exactly once per key.
            for (int i = s.size(); i > 0; i--) {
                String str = it.next();
                // A null prefix makes startsWith throw a NullPointerException.
                if (str != null && str.startsWith(prefix)) {
                    entries.add(new EntryImpl(str));
                }
            }
        }
        return entries;
    }

    /**
     * append a message to the workflow trace
     * @param msg
     */
    public void appendLog(String msg) {
        // Logging only takes effect once a StringBuffer has been stored under Entry.TRACE; without
        // one the message is silently dropped.
        StringBuffer msgSb = (StringBuffer) read(Entry.TRACE);
        if (msgSb != null) {
            msgSb.append(msg);
            // The buffer is changed in place, so this write only stores the same object again.
            write(Entry.TRACE, msgSb);
        }
    }

    /**
     * append message to the workflow trace, but remove the last index characters of the trace before.
     * @param msg
     * @param index
     */
    public void appendLog(String msg, int index) {
        StringBuffer msgSb = (StringBuffer) read(Entry.TRACE);
        if (msgSb != null) {
            int l = msgSb.length();
            if (index != 0) {
                // Cuts the last index characters before appending; for example a trace of 10
                // characters with index 1 is cut to 9. An index larger than the length, or a
                // negative one, throws.
                msgSb.setLength(l - index);
            }
            msgSb.append(msg);
            write(Entry.TRACE, msgSb);
        }
    }

    /**
     * append a message to the workflow trace, with an end of line automatically added
     * @param msg
     */
    public void appendLogCr(String msg) {
        appendLog(msg + '\n');
    }

    /**
     * append a message to the workflow trace, with an end of line automatically added
     * @param msg
     * @param index useful when eliminating the end of the last message in the trace was requested.
     */
    public void appendLogCr(String msg, int index) {
        appendLog(msg + '\n', index);
    }

    /**
     * Returns the trace length, or 0 when there is no trace; tasks compare two readings to see
     * whether anything was logged in between.
     */
    int countLog() {
        StringBuffer msgSb = (StringBuffer) read(Entry.TRACE);
        if (msgSb != null) {
            return msgSb.length();
        }
        return 0;
    }

    void setLogCharAt(int index, char c) {
        StringBuffer msgSb = (StringBuffer) read(Entry.TRACE);
        if (msgSb != null) {
            msgSb.setCharAt(index, c);
        }
    }

    // les donnees sont stockees dans HashMap
    private HashMap<String, Object> model;
    private Space spaceOfFather = null;

    /**
     * Each thread gets its own map on first use and keeps it for the rest of that thread's life.
     */
    private static ThreadLocal safeModel = new ThreadLocal() {
        protected synchronized Object initialValue() {
            return new HashMap<String, Object>();
        }
    };


    private boolean isSafe;
    private static Space globalSpace = null;

    private Space() {
        model = new HashMap<String, Object>();
        isSafe = false;
    }

    private Space(HashMap<String, Object> model) {
        this.model = model;
        isSafe = true;
    }

    private void setModel(HashMap<String, Object> hm) {
        this.model = hm;
    }

    private HashMap<String, Object> getModel() {
        return this.model;
    }

    private void setSafe(boolean b) {
        isSafe = b;
    }

    public Object clone() {
        // The copy gets a shallow copy of the map, so stored values are shared but adding or
        // removing keys does not affect the original; the father link is not copied.
        Space copy = new Space ();
        copy.setSafe(isSafe);
        copy.setModel( (HashMap<String, Object>) this.model.clone()) ;
        return copy;
    }
    /**
     * @return all the global space
     */
    public static Space getGlobalSpace() {
        return Space.globalSpace;
    }

    /**
     * Only the first non-null space set takes effect; later calls are ignored.
     */
    public static synchronized void setGlobalSpace(Space gs) {
        if (Space.globalSpace == null) {
            Space.globalSpace = gs;
        }
    }

    public Object readInGlobalSpace(String entryId) {
        Object res = null;
        if (Space.globalSpace != null && !StringExtended.isStringNull(entryId)) {
            res = Space.globalSpace.getModel().get(entryId);
        }
        return res;
    }
    public Object readInGlobalSpace(Entry e) {
        Object res = null;
        if (Space.globalSpace != null && e != null) {
            res = readInGlobalSpace(e.id());
        }
        return res;
    }

    public void reset(Entry entry) {
        this.write(entry, null);
    }

    public Set<Map.Entry<String,Object>> getAllEntries() {
    	// This is the live entry set, so changes made through it change the space.
    	return model.entrySet();
    }

    public Space getFatherSpace() {
    	return spaceOfFather;
    }
    public void setFatherSpace(Space spaceOfFather) {
	    this.spaceOfFather = spaceOfFather;
    }
}
