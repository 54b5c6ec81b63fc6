package lu.solronix.services.workflow;

/**
 * Lever cette exception lors d'une erreur lors de la validation de paramètres de la task.
 * 
 */
public class InvalidTaskParameterException extends WorkflowException {
    private String taskClassName = "";
    private StringBuffer msg;
    
    /**
     * A null class leaves the name as the empty string in the messages.
     */
    public InvalidTaskParameterException(Class<?> taskClass) {
        if(taskClass != null) 
            taskClassName = taskClass.getName();
    }
    
    public InvalidTaskParameterException(Object taskObj) {
        if(taskObj != null) 
            taskClassName = taskObj.getClass().getName();
    }

    // Utilisée pour des cas où on ne peut pas tester le nom    
    public final void add(String errMsg) {
        add(null, errMsg);
    }
    
    /**
     * Each error goes on its own line and ends with the task class name, for example "\n Invalid x
     * - required (a.B)".
     */
    public final void add(String param, String errMsg) {
        if(msg == null) {
            msg = new StringBuffer();
        }
        msg.append("\n ");
        msg.append((param == null) ? "" : "Invalid " + param + " - ");
        msg.append(errMsg);
        msg.append(" (");
        msg.append(taskClassName);
        msg.append(")");
    }
    
    /**
     * Throws only if add was called at least once; otherwise it does nothing, so call it after all
     * the checks.
     */
    public final void state() throws InvalidTaskParameterException {
        if(msg != null) {
            setMessage(msg.toString());
            throw(this);
        }
    }
}
