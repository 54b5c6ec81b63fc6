package lu.solronix.services.workflow;

/**
 * Lever cette exception lors d'une erreur affectant au processus de rejouer ou pas 
 */
public class NonRetryableWorkflowException extends WorkflowExecutionException {
	/**
	 * Has the same serialVersionUID as FunctionalWorkflowException.
	 */
	private static final long serialVersionUID = -2224164611152650522L;
}
