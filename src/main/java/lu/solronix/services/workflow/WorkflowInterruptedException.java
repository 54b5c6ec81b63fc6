package lu.solronix.services.workflow;

/**
 * Cette classe correspond à l'interruption brutale d'un workflow (en cours d'exécution).
 */
public class WorkflowInterruptedException extends WorkflowException {

    public WorkflowInterruptedException() {
        super();
    }

    /**
     * Unlike WorkflowExecutionException, no unwrapping is done here; the cause goes to the parent
     * constructor as is.
     */
    public WorkflowInterruptedException(Exception exception) {
        super(exception);
    }

    public WorkflowInterruptedException(String msg) {
        super(msg);
    }

    public WorkflowInterruptedException(
    	  String msg
        , Exception exception) {
        super(msg, exception);
    }
}
