/*
 * Exception raised while a workflow runs. When it wraps another WorkflowExecutionException it
 * flattens it: the new instance takes the wrapped one's local exception, current-step message and
 * message, each only if non-null, instead of holding the wrapper itself. Any other exception is
 * stored unchanged as the local exception through the parent.
 */
package lu.solronix.services.workflow;

/**
 * Lors de l'exécution d'un traitement, une WorkflowExecutionException peut être
 * lancée.
 */
public class WorkflowExecutionException extends WorkflowException {
    
    public WorkflowExecutionException() {
        super();
    }

    public WorkflowExecutionException(Exception exception) {
        super();
        if (null != exception 
        	&& exception instanceof WorkflowExecutionException) {
            setLocalException(exception);
        } else {
            super.setLocalException(exception);
        }
    }

    public WorkflowExecutionException(String msg, Exception exception) {
        super(msg);
        if (null != exception 
        	&& exception instanceof WorkflowExecutionException) {
            setLocalException(exception);
            // Restores the caller's msg, which setLocalException has just replaced with the
            // wrapped exception's message when that message was non-null.
            setMessage(msg);
        } else {
            super.setLocalException(exception);
        }
    }

    public WorkflowExecutionException(String msg) {
        super(msg);
    }

    @Override
    public void setLocalException(Exception exception) {
        if (null != exception 
        	&& exception instanceof WorkflowExecutionException) {
            WorkflowExecutionException wee 
                = (WorkflowExecutionException)exception;
            // Takes the inner local exception rather than the wrapper, so wrapping twice still
            // leaves the innermost cause.
            super.setLocalException(wee.getLocalException());
            setTraitementEnCoursMsg(wee);
            setMessage(wee);
        } else {
            super.setLocalException(exception);
        }
    }
    private void setTraitementEnCoursMsg(WorkflowExecutionException wee){
        if(null != wee 
            && null != wee.getTraitementEnCoursMsg()){
            super.setTraitementEnCoursMsg(wee.getTraitementEnCoursMsg());
        }
    }
    private void setMessage(WorkflowExecutionException wee){
        if(null != wee 
            && null != wee.getMessage()){
            super.setMessage(wee.getMessage());
        }
    }
}
