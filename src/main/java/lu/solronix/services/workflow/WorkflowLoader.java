package lu.solronix.services.workflow;

import java.net.URL;
import java.util.Map;
import java.util.Set;

/**
 * Cette interface doit etre implémentée et permet le chargement en mémoire
 * de la configuration des workflows.
 */
public interface WorkflowLoader {

    /**
     * Returns the node for the given workflow name, or the default workflow's node when one is
     * configured.
     */
    WorkflowProcessNode loadWorkflow(String nwf);

    Map loadWorkflows() throws MalformedWorkflowException;

    Map loadWorkflows(String cfgPath) throws MalformedWorkflowException;

    Map loadWorkflows(URL url) throws MalformedWorkflowException;

    /**
     * Names of the workflows loaded so far.
     */
    Set keyOfWorkflows();
}
