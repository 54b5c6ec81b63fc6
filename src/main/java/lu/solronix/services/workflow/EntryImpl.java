/*
 * Wraps a string as an Entry key, and both id() and toString() return that string.
 */
package lu.solronix.services.workflow;

public class EntryImpl implements Entry{
    private String id;
    
    public EntryImpl(String i) {
        id = i;
    }
    
    public final String id() {
        return(id);
    }
    
    @Override
    public String toString() {
        return id;
    }
}
