package lu.solronix.services.workflow;

/**
 * Cette classe est une task utilisée pour intégrer la méthode executeLight d'une 
 * instance de ExecutionTask dans une task.
 * 
 */
class ProcessTask extends Task {
    private ExecutionTask execTask;
    
    protected ProcessTask() {}
    
    public ProcessTask(ExecutionTask et, Task nextTask) {
        super(nextTask);
        execTask = et;
        // The label is "[class name] " of the wrapped task, used in the log output.
        StringBuffer sb = new StringBuffer("[");
        sb.append(execTask.getClass().getName());
        sb.append("] ");
        taskLabel = sb.toString();

    }
    
    public ProcessTask(ExecutionTask et) {
        execTask = et;
        StringBuffer sb = new StringBuffer("[");
        sb.append(execTask.getClass().getName());
        sb.append("] ");
        taskLabel = sb.toString();
    }

    /**
     * Retourne le nom de la classe de la ExecutionTask qui est attachée à cette ProcessTask.
     * @return Le nom de la classe de la ExecutionTask.
     */
    String getNameOfTaskExecuted() {
        // Throws NullPointerException if the task was built with the protected no-argument
        // constructor.
        return(execTask.getClass().getName());
    }

    /**
     * Contrôle la validité des paramètres de la ExecutionTask.
     *
     * @param space Conteneur de variables global à l'ensemble de processus.
     * @throws InvalidTaskParameterException
     * @see ExecutionTask#validate(Space) ExecutionTask#validate(Space)
     */
    @Override
    public void validate(Space space) throws InvalidTaskParameterException {
        execTask.validate(space);
    }
    
    /**
     * Exécute la task métier de l'ExecutionTask.
     *
     * @param space Conteneur de variables global à l'ensemble de processus.
     * @throws WorkflowExecutionException, WorkflowInterruptedException
     * @see ExecutionTask#executeLight(Space) ExecutionTask#executeLight(Space)
     */
    @Override
    public void executeLight(Space space) throws WorkflowExecutionException, WorkflowInterruptedException {
        execTask.executeLight(space);
    }
}
