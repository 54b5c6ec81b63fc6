/*
 * Runs one of several processes, chosen by a value read from the Space. executeLight reads the
 * string stored under the switch key (Entry.TASK_SWITCH.id() unless setSwitch changed it) and
 * looks it up in the case map. The matching TaskNode's class name goes to execProcess, which turns
 * it into a task or a sub-workflow and runs it. Bypass is true from construction, so when nothing
 * can be built a warning is logged instead of an exception being thrown. The logging hooks wrap
 * the chosen process in SWITCH and SWITCH_END lines of the trace.
 */
package lu.solronix.services.workflow;

import java.util.HashMap;

import lu.solronix.services.util.StringExtended;

/**
 * @pattern Composite : définit un higher level operation
 */
class SwitchCaseTask extends Task {

    /**
     * Maps a case value to a TaskNode whose class name is the process to run; it is created lazily
     * by getCaseList.
     */
    private HashMap caseList;

    /**
     * Key of the Space entry whose string value selects the case.
     */
    private String nomSwitch;
    
    public SwitchCaseTask() {
    	setBypass( true );
    	nomSwitch = Entry.TASK_SWITCH.id();
    }
    public SwitchCaseTask(Task t) {
    	super(t);
    	setBypass( true );
    	nomSwitch = Entry.TASK_SWITCH.id();
    }

    /**
     * Null or empty names are ignored, so the current key stays in force.
     */
    public void setSwitch(String strNom) {
    	if( !StringExtended.isStringNull(strNom)) {
    		nomSwitch = strNom;
    	}    	
    }
    public String getSwitch() {
    	return nomSwitch;
    }
    
    public final HashMap getCaseList() {
            if( caseList == null ) {
                    caseList = new HashMap();
            }
            return caseList;
    }
    public final void addCase(String vcase, String val) {
    		if( vcase != null && val != null ) {
    			if( vcase.length()>0 && val.length()>0 ) {
	            // executeLight reads TaskNode values, so the process name is stored in a node.
	            getCaseList().put( vcase, new TaskNode( val ) );
    			}
    		}
    }

    /**
     * The new map replaces the old one as it is, so its values must be TaskNode objects or the
     * cast in executeLight fails; a null map is later replaced by an empty one in getCaseList.
     */
    public final void addCases(HashMap list) {
            synchronized( getCaseList() ) {
                    caseList = list;
            }
    }

    public final void executeLight(Space space) throws WorkflowExecutionException, WorkflowInterruptedException {
            WorkflowExecutionException wee = new WorkflowExecutionException();
            String nomProc = null;
            // Restores the default key if it was cleared; the same guard is repeated in validate
            // and in both logging hooks.
            if( StringExtended.isStringNull(this.nomSwitch) ) {
            	this.nomSwitch = Entry.TASK_SWITCH.id();
            }
            String locValCase = (String) space.read( new EntryImpl( this.nomSwitch) );

            // If no case matches, including when the Space holds no value, tn is null and nomProc
            // stays null.
            TaskNode tn = (TaskNode) getCaseList().get( locValCase );
            if( tn != null ) {
                    nomProc = tn.getClazzname();
            }
            // When neither a task nor a workflow can be built from nomProc, bypass decides between
            // throwing wee and only logging a warning.
            execProcess( wee, nomProc, space );
    }

    public final void validate(Space space) throws InvalidTaskParameterException {
        InvalidTaskParameterException ipe = new InvalidTaskParameterException( getClass() );
        
        if( StringExtended.isStringNull(this.nomSwitch) ) {
        	this.nomSwitch = Entry.TASK_SWITCH.id();
        }
        String locValCase = (String) space.read( new EntryImpl( this.nomSwitch) );
        // An empty value is only reported when bypass has been turned off; with the default
        // bypass=true a missing value passes validation.
        if( !isBypass() && (locValCase==null || locValCase.length()==0) ) {
        	ipe.add("Le switch "+ this.nomSwitch+" n'a pas de valeur alors que bypass==false");
        }
        ipe.state();
    }

    protected final void logTaskDebut(Space space) {
    	if( StringExtended.isStringNull(this.nomSwitch) ) {
    		this.nomSwitch = Entry.TASK_SWITCH.id();
    	}
    	String locValCase = (String) space.read( new EntryImpl( this.nomSwitch) );

    	log( space, "SWITCH {case "+this.nomSwitch+"="+locValCase+"}", true );
    	// Records the trace length right after the SWITCH line, so logTaskExecOk can tell whether
    	// the chosen process wrote to the trace.
    	memSizeLog = space.countLog();
    }

    protected final void logTaskExecOk(Space space) {
    	if( StringExtended.isStringNull(this.nomSwitch) ) {
    		this.nomSwitch = Entry.TASK_SWITCH.id();
    	}
    	String locValCase = (String) space.read( new EntryImpl( this.nomSwitch) );
    
    	int newSizeLog = space.countLog();
    	// If the process logged anything, a SWITCH_END line closes the block before the duration;
    	// otherwise only the duration is added, on a line of its own.
    	if( newSizeLog != memSizeLog) {
    		log( space, "SWITCH_END {case "+nomSwitch+"="+locValCase+"} ", false );
    		log( space, (finTime-debTime)+" ms", true );
    	} else {
    		log( space, ""+(finTime-debTime)+" ms", true );
    	}
    }
}
