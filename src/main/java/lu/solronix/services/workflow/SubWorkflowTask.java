package lu.solronix.services.workflow;

/**
 * @pattern Composite : definit un higher level operation
 */
class SubWorkflowTask extends Task {
    
	private String workflowName;

    public SubWorkflowTask() {
        super();
    }
    public SubWorkflowTask(Task nextTask) {
        super(nextTask);
    }

    /*
     * Definit le nom du workflow
     */
    public final void setWorkflow(String name) {
            this.workflowName = name;
    }

    /*
     * Retourne le nom du workflow
     */
    public final String getWorkflow() {
            return this.workflowName;
    }

    /*
     * Aucune validation des parametres du task
     */
    public final void validate(Space space) {
    }

    /**
     * Builds the named sub-workflow with the builder stored in the space and runs it on the same
     * space.
     */
    public final void executeLight(Space space) throws WorkflowExecutionException,WorkflowInterruptedException {
        WorkflowExecutionException wee = new WorkflowExecutionException();

        // Bypass is forced to false here, so the bypass branch further down can never be taken.
        this.setBypass( false );
        String nomPereWf = (String) space.read( Entry.WORKFLOW );

        String nomSsWf = this.getWorkflow();
        Workflow workflow = null;

        wee.setTraitementEnCoursMsg("Verifie l'existance du sous Workflow " + nomSsWf);
        try {
	        Builder builder = (Builder) space.read( Entry.WORKFLOW_BUILDER);
	        if( builder == null ) {
	            throw new WorkflowException("Probleme technique, aucun builder de workflow") ;
	        }

	        workflow = builder.assembleWorkFlow( nomSsWf );
        } catch ( WorkflowException we) {
        	// A build failure is only recorded, with the builder's own error when it has no cause;
        	// with no workflow built, the not-found branch below throws.
        	wee.setLocalException( we.getLocalException() != null ? we.getLocalException() : we );
        }

        if( workflow != null ) {

            wee.setTraitementEnCoursMsg("Lancement du sous workflow " + nomSsWf
                    + " depuis le workflow " + nomPereWf);
            try {
                workflow.execute( space );
            }
            catch( WorkflowManageableException wme ) {
                // These exception types are passed on unchanged so callers can still tell them
                // apart; any other WorkflowException is wrapped with its message kept.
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
                wee.setLocalException( we.getLocalException() );
                // le message d'erreur est parlant pour un log => on le laisse arriver.
                wee.setMessage( we.getMessage() );
                throw wee;

            }
        }
        else {
            if( !this.isBypass() ) {
                // erreur unexpected : workflow non trouvé
                // bloquer car il manque des parametres
                String msg = "Le sous workflow " + nomSsWf + " n'existe pas";
                wee.setMessage( msg );
                throw wee;
            }
            else {
                String msg = "Pas de traitement car bypass = true, sous workflow "
                        + nomSsWf + " n'existe pas";
                this.logTaskWarning( space, msg );
            }
        }
    }

    protected final void logTaskDebut(Space space) {
        // ne rien afficher
    }
    protected final void logTaskExecOk(Space space) {
        // ne rien afficher
    }
}
