/*
 * Signals a functional error during execution. Every constructor delegates to
 * WorkflowExecutionException, so wrapping one of those flattens its local exception, step message
 * and message the same way.
 */
package lu.solronix.services.workflow;

/**
 * Cette exception traduit une erreur fonctionnelle.
 */
public class WorkflowManageableException extends WorkflowExecutionException{

    private static final long serialVersionUID = -490893131372533886L;

    public WorkflowManageableException() {
        super();
    }

    public WorkflowManageableException(Exception exception) {
        super(exception);
    }

    public WorkflowManageableException(String msg) {
        super(msg);
    }

    public WorkflowManageableException(String msg, Exception exception) {
        super(msg, exception);
        
    }

}
