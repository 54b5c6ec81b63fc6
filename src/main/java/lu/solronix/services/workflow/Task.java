/*
 * Abstract base for workflow steps. execute first runs the chained preceding task, then times this
 * one, validates it and runs the subclass's executeLight, writing start and end lines to the trace
 * kept in the Space. Subclasses supply validate and executeLight. debTime, finTime and memSizeLog
 * are set during execute and read by logTaskExecOk, so the hooks depend on the call order used in
 * execute. Unexpected exceptions are wrapped in WorkflowExecutionException. execProcess lets
 * composite tasks resolve a name into a task or a sub-workflow and run it.
 */
package lu.solronix.services.workflow;

import lu.solronix.services.util.StringExtended;

public abstract class Task  {

    /**
     * In execProcess, true turns the "nothing could be built" error into a logged warning.
     */
    private boolean bypass;
    /**
     * Task that runs before this one. Chaining through the constructor gives a list that runs
     * earliest first: new B(new A()) runs A, then B.
     */
    private Task target = null ;
    protected String taskLabel;

    protected long debTime;
    protected long finTime;
    /**
     * Trace length saved by logTaskDebut, compared by logTaskExecOk to see whether the task logged
     * anything.
     */
    protected int memSizeLog;

    public Task() {
            // The label is "[" + class name + "] ", for example "[a.b.MyTask] ".
            StringBuffer sb = new StringBuffer("[");
            sb.append(getClass().getName());
    		sb.append("] ");
    		this.taskLabel = sb.toString();
    }
    public Task(Task nextTask) {
            this.target = nextTask;            
            StringBuffer sb = new StringBuffer("[");
            sb.append(getClass().getName());
    		sb.append("] ");
    		this.taskLabel = sb.toString();
    }

    /**
     * retourne le caractère de tolérance de l'interruption de la task
     * déclenchée à partir de l'utilisation d'un HandlerModel
     * @return boolean
     */
    public final boolean isBypass() {
            return bypass;
    }

    /**
     * spécifier le caractère de tolérance de l'interruption de la task
     * déclenchée à partir de l'utilisation d'un HandlerModel
     */
    public final void setBypass(boolean b ) {
            this.bypass = b;
    }
    /**
     * point d'entrée pour le Task<br>
     * exécute d'abord le Task précédent puis valide et ajoute des traces.<br>
     * le code métier doit être implémenté dans executeLight
     * @param space
     */
    public final void execute(Space space) throws WorkflowExecutionException,WorkflowInterruptedException,InvalidTaskParameterException {
            // CODE COMMUN
            // exec previous task
            if( this.target != null ) {
                    // Recursion runs the whole chain of predecessors before this task's own timing
                    // and logging start.
                    this.target.execute( space );
            }
            this.debTime = System.currentTimeMillis();

            logTaskDebut( space );

            // validation de space
            if( space == null ) {
                String msg = "L'objet Space est null";
                InvalidTaskParameterException itpe = new InvalidTaskParameterException( getClass() );
                itpe.add( msg );
                itpe.state();
            }

            // validate always runs before executeLight, so executeLight may rely on the parameters
            // having been checked.
            try {
                validate( space );
                executeLight(space);
            }
            catch( WorkflowInterruptedException wie ) {
                throw wie;
            }
            catch( InvalidTaskParameterException itpe ) {
                throw itpe;
            }
            catch (WorkflowExecutionException wee) {
                throw wee;
            }
            catch( Exception e ) {
                // Saves the label of the failing task in the Space, so the error handling can tell
                // which task broke.
                if (space != null) {
                	space.write(Entry.TASK_LABEL, this.taskLabel);
                }

                WorkflowExecutionException wee = new WorkflowExecutionException();
                wee.setLocalException( e );
                throw wee;
            }

            // finTime and the end log line are only reached on success; every failure path leaves
            // through a throw above.
            this.finTime = System.currentTimeMillis();

            logTaskExecOk( space );
    }

    /**
     * méthode pour vérifier que les paramètres du Task contiennent bien les informations requises
     * @param space
     * @throws InvalidTaskParameterException
     */
    public abstract void validate(Space space) throws InvalidTaskParameterException;

    /**
     * méthode implémentant le code métier spécifique du Task
     * @param space
     * @throws WorkflowExecutionException
     */
    public abstract void executeLight(Space space) throws WorkflowExecutionException,WorkflowInterruptedException;

    /**
     * Writes a three-space indent and then the message with a newline, for example "   done\n".
     */
    public static final void log(Space space, String msg) {
        if( space != null ) {
            log( space, "   ", false );
            log( space, msg, true );
        }
    }
    static final void log(Space space, String msg, boolean withCr) {
        if(withCr) {
            space.appendLogCr( msg );
        }
        else {
            space.appendLog( msg );
        }
    }

    /**
     * index is the number of trailing trace characters removed before msg is appended.
     */
    static final void log(Space space, String msg, boolean withCr, int index) {
        if(withCr) {
            space.appendLogCr( msg, index );
        }
        else {
            space.appendLog( msg, index );
        }
    }

    /**
     * Writes the label on its own line, then saves the trace length that follows it.
     */
    protected void logTaskDebut(Space space) {
        log( space, this.taskLabel, true);
        this.memSizeLog = space.countLog();
    }

    protected void logTaskExecOk(Space space) {
        int newSizeLog = space.countLog();
        if( newSizeLog != this.memSizeLog) {
            log( space, this.taskLabel, false );
            log( space, (finTime-debTime)+" ms", true );
        } else {
            // Nothing was logged since the label, so index 1 removes the label's trailing newline
            // and the duration joins the label's line: "[a.B] \n" becomes "[a.B] 12 ms\n".
            log( space, ""+(finTime-debTime)+" ms", true, 1);
        }
    }

    protected final void logTaskWarning(Space space, String msgWarn) {
            log( space, "   Warning : "+msgWarn, true );
    }

    /**
     * Resolves a name in three steps: a non-empty string stored under that name in the Space means
     * a RuntimeTask, otherwise a class of that name is instantiated, and if that fails the Builder
     * found in the Space assembles a workflow of that name. wee collects the progress message and
     * the cause, and is what gets thrown.
     */
    protected final void execProcess(WorkflowExecutionException wee, String process, Space space) throws WorkflowExecutionException,WorkflowInterruptedException {
        Task task = null;
        Workflow workflow = null;

        try {
            // verifier l'existence du process
            try {
                // verifier si ce n'est pas un ENTRY
                wee.setTraitementEnCoursMsg("Verification que "+process+" est un Task." );
                // A non-empty value marks process as an entry that names a task, so no class is
                // loaded.
                String clazzname = (String)space.read( new EntryImpl( process ) );
                if( !StringExtended.isStringNull(clazzname) ) {
                    wee.setTraitementEnCoursMsg(""+process+" est un Entry pour le Task "+ clazzname);
                    task = new RuntimeTask( process );
                } else {
                    // ExecutionTask instances are wrapped in a ProcessTask. Any other object is
                    // cast to Task, and a failed cast also falls through to the workflow lookup.
                    Object obj = Class.forName( process ).newInstance();
                    if( obj instanceof ExecutionTask ) {
                        task = new ProcessTask( (ExecutionTask)obj );
                    } else {
                        task = (Task) obj;
                    }
                }
            }
            catch( Exception ignore ) {
                wee.setTraitementEnCoursMsg("Verification que "+process+" est un Workflow." );

                Builder builder = (Builder) space.read(Entry.WORKFLOW_BUILDER);
                if( builder==null ) {
                    throw new Exception("" + process
                            + " n'est ni un workflow, ni un task ...");
                }
                workflow = builder.assembleWorkFlow( process );
            }
        } catch ( Exception e) {
            // A failure here is only recorded. task and workflow stay null and are handled by the
            // check at the end.
            wee.setLocalException( e );

            StringBuffer msg = new StringBuffer("Verification que ");
            msg.append(process);
            msg.append(" existe." );
            wee.setTraitementEnCoursMsg(msg.toString());
        }
        // InvalidTaskParameterException is wrapped into wee. The other exceptions declared by
        // task.execute propagate unchanged.
        if( task != null ) {
            try {
                String msg = "Execution du task " + process;
                wee.setTraitementEnCoursMsg( msg );
                // execute it
                task.execute( space );
            } catch (InvalidTaskParameterException itpe) {
                wee.setLocalException( itpe );
                throw wee;
            }
        }
        if( workflow != null ) {
            try {
                String msg = "Execution du sous workflow " + process;
                wee.setTraitementEnCoursMsg( msg );
                workflow.execute( space );
            }
            catch( WorkflowManageableException wme ) {
                throw wme;
            }
            catch( NonRetryableWorkflowException nrwe ) {
                throw nrwe;
            }
            catch( WorkflowInterruptedException wie ) {
                throw wie;
            }
            catch( WorkflowException we ) {
                // l'exception a ete trace avec sa stackTrace dans le space
                if( we.getLocalException() != null ) {
                    wee.setLocalException( we.getLocalException() );
                    // on incremente la stack d'erreur avec celle du sous-workflow
                    wee.setMessage( we.getLocalException().getMessage() );
                }
                else {
                    // pas d'exception locale : on reprend l'exception du sous-workflow
                    wee.setLocalException( we );
                    wee.setMessage( we.getMessage() );
                }
                throw wee;
            }
        }

        // The message names the process when it is non-empty, and otherwise says that no process
        // could be identified.
        if( (task==null) && (workflow==null) ) {
            String msg = "Impossible de creer un process (Task ou Workflow) "
                    + ((process!=null && process.length()!=0) ? "car "+ process +" n'existe pas." : "car aucun n'a pu etre identifie !!" );

            if( !this.isBypass() ) {
                wee.setMessage( msg );
                throw wee;
            }
            else {
                String msg2 = msg + "\n   Exception ignoree car bypass = true." ;
                this.logTaskWarning( space, msg2);
            }
        }
    }
}
