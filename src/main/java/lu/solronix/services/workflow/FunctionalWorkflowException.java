package lu.solronix.services.workflow;

/**
 * Lever cette exception lors d'une erreur affectant au processus de rejouer ou pas 
 */
public class FunctionalWorkflowException extends NonRetryableWorkflowException {
	/**
	 * Uses the same serialVersionUID as its parent class.
	 */
	private static final long serialVersionUID = -2224164611152650522L;
}
