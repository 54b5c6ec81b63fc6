/*
 * Exception type for workflow failures; its constructors pass an optional message and cause
 * straight to ServiceException and add no state of their own.
 */
package lu.solronix.services.workflow;

import lu.solronix.services.ServiceException;

/**
 * exception pour les worflows
 */
public class WorkflowException extends ServiceException {

    public WorkflowException() {
        super();
    }
    public WorkflowException(Exception exception) {
        super(exception);
    }
    public WorkflowException(String msg) {
        super(msg);
    }
    public WorkflowException(String msg, Exception exception) {
        super(msg, exception);
    }
}
