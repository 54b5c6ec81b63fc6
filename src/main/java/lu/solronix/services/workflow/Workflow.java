/*
 * Runs a named workflow made of a main task and optional success and error tasks, all sharing one
 * Space. execute runs the main task and then the success task, and writes start and end lines to
 * the trace. On an interruption it logs the interruption and returns normally. Any other failure
 * is stored in the Space under WORKFLOW_EXCEPTION, so the error task can see it. After that, the
 * error task's outcome decides whether an exception is rethrown. A workflow without a main task
 * always fails.
 */
package lu.solronix.services.workflow;

public class Workflow {

    private String workflowLabel;
    private String nomWorkflow;
    private Task mainTask;
    private Task errorTask;
    private Task successTask;
    private long debTime;
    private long finTime;

    Workflow( String nom) {
        this.nomWorkflow = nom;
        StringBuffer sb = new StringBuffer("[");
        sb.append(getNom());
        sb.append("] ");
        // The label is "[" + name + "] ", used as the prefix of each trace line the workflow
        // writes.
        this.workflowLabel = sb.toString();
    }

    public final String getNom() {
        return nomWorkflow;
    }

    final void setMainTask(Task task) {
        this.mainTask = task;
    }

    public final Task getMainTask() {
        return mainTask ;
    }

    public final Task getErrorTask() {
        return errorTask;
    }

    final void setErrorTask(Task task) {
        this.errorTask = task ;
    }

    public final Task getSuccessTask() {
        return successTask;
    }

    final void setSuccessTask(Task task) {
        this.successTask = task ;
    }

	    final void execute(Space space)  throws WorkflowException {
        this.debTime = System.currentTimeMillis();
        if( this.mainTask != null ) {

            logWorkflowDebut(space);

            try {
                this.mainTask.execute( space );


                if( getSuccessTask()!=null ) {
                    // The success task only runs when the main task finished without an exception.
                    getSuccessTask().execute( space );
                }
                this.finTime = System.currentTimeMillis();
        
                logWorkflowExecOk( space );
            }
            catch( WorkflowInterruptedException wie ) {
                this.finTime = System.currentTimeMillis();

                // The interruption is swallowed here: the trace records it and execute returns
                // normally.
                interrupt( space );
            }
            // mecanisme d'erreur
            catch( Exception e ) {
                WorkflowException we;
                if( e instanceof WorkflowException ) {
                    // L'exception est connue
                    we = (WorkflowException)e;
                }
                else {
                    // L'exception est inconnue ==> creer une exception inconnue et la tracer dans le space
                    we = new WorkflowException( e.getMessage(), e );

                    String nomTask = null;
                    // For a ProcessTask the name of the task it actually ran is more telling than
                    // the wrapper's class name.
                    if( mainTask instanceof ProcessTask ) {
                        nomTask = ((ProcessTask)mainTask).getNameOfTaskExecuted();
                    }
                    else {
                        nomTask = mainTask.getClass().getName();
                    }

                    we.setTraitementEnCoursMsg("Execution de la task " + nomTask);
                }
                // sauvegarder l'exception WorkflowException dans le space
                space.write( Entry.WORKFLOW_EXCEPTION, we );
                // With no error task, the stored exception is thrown as it is.
                if( getErrorTask()==null ) {
                    throw we;
                } else {
                    try {
                        space.appendLogCr("");
                        getErrorTask().execute( space );
                    }
                    catch( WorkflowManageableException wme ) {
                        // A manageable or non-retryable exception from the error task replaces the
                        // original one.
                        we = wme;
                    }
                    catch( NonRetryableWorkflowException nrwe ) {
                        we = nrwe;
                    }
                    catch( Exception exc ) {
                        // l'exception d'origine est propagee avec le message de l'erreur du task d'erreur
                        we.setMessage( exc.getMessage() );
                        // Any other failure of the error task throws the original exception,
                        // carrying the error task's message.
                        throw we;
                    }
                    // A manageable exception ends the workflow normally once the error task has
                    // run; any other one is rethrown.
                    if( !(we instanceof WorkflowManageableException ) ) {
                        // Exception normale non manageable => propager WorkflowException avec detail
                        // de la 1ere exception
                        throw we;
                    }
                }
            }
        }
        else {
            // The label was not written yet, so this line does not carry it; the workflow name
            // only appears in the exception message.
            String msg = "Pas de Task principal li\u00e9 \u00e0 ce workflow ";
            logWorkflow(space, msg);
            WorkflowException wfEx = new WorkflowException(msg + this.getNom());
            // sauvegarder l'exception WorkflowException dans le space
            space.write( Entry.WORKFLOW_EXCEPTION, wfEx );
            throw wfEx;
        }
    }

    protected final void logWorkflow(Space space, String msg) {
    	space.appendLogCr(msg);
    }
    protected final void logWorkflowDebut(Space space) {
    	space.appendLog(this.workflowLabel);
    	space.appendLogCr("Start");
    }
    protected final void logWorkflowExecOk(Space space) {
    	space.appendLog(this.workflowLabel);
    	space.appendLogCr(""+(finTime-debTime)+" ms");
    }

    protected final void interrupt(Space space) {
            space.appendLogCr("");
            space.appendLog(this.workflowLabel);
            space.appendLog("Interrompu - ");
            // Produces "\n[name] Interrompu - 25 ms\n".
            space.appendLogCr((finTime-debTime)+" ms");
    }
}
