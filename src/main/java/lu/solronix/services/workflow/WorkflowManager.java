package lu.solronix.services.workflow;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.util.Set;

import lu.solronix.services.log.Log;
import lu.solronix.services.log.LogFactory;
import lu.solronix.services.log.LogLevel;

/**
 * Point d'entrée de l'exécution des workflows sur un objet de type Space.
 */
public final class WorkflowManager {
	
    /**
     * Stays at WARN unless the constructor or setLevelLog sets another level.
     */
    private LogLevel level_log = LogLevel.WARN;
    private Builder builder;
	
    /**
     * Valide la construction du workflow
     * @param cfg -<code>String</code> Fichier XML de configuration des workflows.
     * @param vLevel -<code>int </code> Niveau de log souhaité.
     * @throws MalformedURLException
     */
    public WorkflowManager(String cfg, int vLevel) 
        throws MalformedURLException {
            // The level must be set before setConfig runs.
            level_log = LogLevel.toLevel(vLevel);
            setConfig(cfg);
    }
    /**
     * Initialise la configuration avec un niveau de log à WARN
     * @param cfg -<code>String</code> Fichier XML de configuration des workflows.
     * @throws MalformedURLException
     */
    public WorkflowManager(String cfg) 
    throws MalformedURLException {
        this(cfg, LogLevel.LEVEL_WARN);
    }

    /**
     * Récupère la configuration dans un XML
     * @param cfg
     * @throws MalformedURLException
     */
    void setConfig(String cfg) 
        throws MalformedURLException { 

        // Any failure while building the loader or the Builder is reported as a
        // MalformedURLException that keeps only the message, not the cause.
        try {
            builder = Builder.getInstance(new XmlWorkflowLoader(cfg));

        } catch(Exception e) {
            throw new MalformedURLException(e.getMessage());
        }
    }

    /**
     * Initialise le niveau de log
     * @param level -<code>int</code> Niveau de Log.
     * Voir les valeurs dans LogLevel.java
     */
    public void setLevelLog(int level) {
        level_log=LogLevel.toLevel(level);
    }
    /**
     * Exécute le workflow désigné dans le space.
     * Si une WorkflowException a été capturée, elle est tracée dans l'objet Log.
     * @param space
     *            -<code>Space</code> World of technical  &
     *            functional messages.
     */
    public void executeWorkflow(Space space) 
        throws WorkflowException {
        
        // Declared outside the try so the catch block can log and append to the trace built so
        // far.
        Log log = null;
        StringBuffer sb = null;

        try {
            // Even without a space a log is obtained, so the error can still be written; the
            // failure cannot go back through the space.
            if(space == null) {
                //le log est créé malgré l'absence du space
                //par contre nous n'aurons pas le retour dans le canal
                log = LogFactory.getLog();
                throw new WorkflowException("Le space est null.");
            }
            //essayer de récupérer l'objet log
            log = (Log)space.read(Entry.LOG);
            // An existing log in the space is reused as is and its level is left alone; only a
            // newly created log gets level_log.
            if(log == null) {
                //nous le créons
                log = LogFactory.getLog();
                log.setLevelOf(level_log.intLevel());
                //l'inscrire dans l'object space.
                space.write(Entry.LOG, log);
            }
            //déposé dans l'object space
            //le builder de workflow
            space.write(Entry.WORKFLOW_BUILDER, builder);
            //nous instancions un workflow
            Workflow w = builder.assembleWorkFlow(
            	(String)space.read(Entry.WORKFLOW));
            // The trace buffer is created only when logging is not OFF; tasks find it in the space
            // under Entry.TRACE.
            if(level_log.intLevel() < LogLevel.LEVEL_OFF) {
                
                sb = new StringBuffer("\n");

                //créé un objet StringBuffer et déposé 
                //dans l'objet space.
                space.write(Entry.TRACE, sb);
            }
            w.execute(space);
            // The collected trace is logged at debug level only after a run without exception.
            if(sb!=null) {
                log.debug(sb.toString());
            }

        } catch(WorkflowException we) {
            // The error report is built only when logging is not OFF; it reuses the trace so far,
            // or starts an empty one if none was created.
            if(level_log.intLevel() < LogLevel.LEVEL_OFF) {
                if(sb == null) {
                    sb = new StringBuffer();
                } 
                sb.append("\nMessage d'erreur : ");
                String msg = we.getMessage();
                Exception elocal = we.getLocalException();

                // The exception's own message is preferred; the inner exception's message is used
                // only when that is null.
                if(msg != null) {
                    sb.append(msg);
                } else if(elocal != null){
                    String localMsg = elocal.getMessage();
                    sb.append(localMsg == null ? "" : localMsg);
                }

                sb.append("\nDernier traitement : ");
                String derTrait = we.getTraitementEnCoursMsg();

                if(derTrait != null) {
                    sb.append(derTrait);
                }

                sb.append("\n");
                if(space != null) {
                    sb.append(space);
                }

                sb.append("Stack trace : ");
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                // The inner exception's stack is printed when present, otherwise the stack of the
                // caught exception.
                if(elocal != null) {
                    elocal.printStackTrace(pw);
                    sb.append(sw.toString());
                } else {
                    we.printStackTrace(pw);
                    sb.append(sw.toString());
                }
                log.error(sb.toString());
            }
            // A NonRetryableWorkflowException is only logged and then swallowed; all other
            // WorkflowExceptions go back to the caller.
            if(!(we instanceof NonRetryableWorkflowException)) {
                throw we;
            }
        } 
    }

    /**
     * Remédiation du cache suite à un changement dans le xml de
     * configuration des worflows.
     */
    public void cancelWorkflows() {
        // Clears the Builder's cache so workflows are read again after a change to the
        // configuration XML.
        builder.cancelWorkflowCache();
    }
    
    public void appendWorkflows(String cfg) throws WorkflowException {
        builder.loadNewWorkflows(cfg);
    }
    
    public Set setOfWorkflows() {
        WorkflowLoader wl = builder.getLoader();
        return wl.keyOfWorkflows();
    }

}
