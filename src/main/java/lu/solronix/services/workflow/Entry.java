package lu.solronix.services.workflow;

/**
 * Cette interface définit les entrées prédifinies utilisées par le moteur de workflow.
 * 
 */
public interface Entry {
	/** Contient le nom logique du processus à exécuter. */
	Entry WORKFLOW 			= new EntryImpl("WORKFLOW");
	
	/** Contient une référence du Builder de workflows. */
	Entry WORKFLOW_BUILDER 	= new EntryImpl("WORKFLOW_BUILDER");
	
	/** Contient une exception survenuee lors de l'exécution d'une task. */
	Entry WORKFLOW_EXCEPTION 	= new EntryImpl("WORKFLOW_EXCEPTION");
	
	/**
	 * Read by the switch task; its value is set outside this interface.
	 */
	Entry TASK_SWITCH		= new EntryImpl("TASK_SWITCH");
	
	/** Contient le réference du Log utilisé par le moteur de workflow. */
    Entry LOG = new EntryImpl("LOG");
	
	/** Contient le réference du Trace utilisé par le moteur de workflow. */
    Entry TRACE = new EntryImpl("TRACE");
	
	/** Contient le nom d'un label à afficher à côté d'un log de warning. */
    Entry TASK_LABEL = new EntryImpl("TASK_LABEL");
        
    /**
     * Entries are identified by this string; code such as LoopTask builds new EntryImpl instances
     * from a name to read values from the space.
     */
    String id();
}
