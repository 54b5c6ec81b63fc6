package lu.solronix.services.workflow;

/**
 * Exception qui n'est jamais manageable (cas technique ou système)<br>
 * <br>Important:<br>
 * Quand une classe exécute un Task, cette classe ne peut intercepter QUE les exceptions qui la concerne<br>
 * Voici un exemple de code INTERDIT :<br>
 * <br>
 * Task1 .. , Task n = {
 *      try {
 *         executeLight(space);
 *      }
 *      catch (Exception e) {
 *          throw new XyzWorkflowException(e);
 *      }
 * }<br>
 * Pourquoi, car le premier Task1 peut aussi renvoyer une TechnicalException qui doit alors être remontée Task(n-1)... Task1, puis catchée plus haut.<br>
 * Exemple correct:<br>
 * Task1 .. , Task n = {
 *      try {
 *         executeLight(space);
 *      }
 *      catch (TechnicalWorkflowException twe) {
 *          throw twe;
 *      }
 *      catch (XyzWorkflowException wme) {
 *          throw wme;
 *      }
 *      catch (Exception e) {
 *          throw new XyzWorkflowException(e);
 *      }
 * }
 * 
 */
 public class TechnicalWorkflowException extends NonRetryableWorkflowException {

	/**
	 * Being a NonRetryableWorkflowException, this is passed on unchanged by SubWorkflowTask and
	 * execProcess, so a task must catch it before any broader catch and throw it again.
	 */
	private static final long serialVersionUID = -2224164611152650522L;

}
