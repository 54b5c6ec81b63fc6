package lu.solronix.services.workflow;

/**
 * Cette interface permet d'implémenter la méthode de traitement classique d'un workflow.
 * 
 */
public interface ExecutionTask {
    /**
     * Contrôle la validité des paramètres de la task.
     *
     * @param space Conteneur de variables global à l'ensemble de processus.
     * @throws InvalidTaskParameterException
     */
    public void validate(Space space) throws InvalidTaskParameterException;
    
    /**
     * Exécute  le code métier de la task.
     *
     * @param space Conteneur de variables global à l'ensemble de processus.
     * @throws WorkflowExecutionException
     * @throws WorkflowInterruptedException
     */
    public void executeLight(Space space) throws WorkflowExecutionException, WorkflowInterruptedException;
}
