/*
 * A WorkflowException subtype whose four constructors only forward the message and cause;
 * Builder.setLoader rethrows its message as an IllegalArgumentException.
 */
package lu.solronix.services.workflow;

public class MalformedWorkflowException extends WorkflowException {
    public MalformedWorkflowException() {
        super();
    }
    
    public MalformedWorkflowException(Exception exception) {
        super(exception);
    }

    public MalformedWorkflowException(String msg, Exception exception) {
        super(msg, exception);
    }
    
    public MalformedWorkflowException(String msg) {
        super(msg);
    }
}
