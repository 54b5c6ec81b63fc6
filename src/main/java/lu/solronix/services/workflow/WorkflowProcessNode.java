package lu.solronix.services.workflow;

/**
 * Interface minimaliste des entités machines à état, comme WorkflowNode.
 */
interface WorkflowProcessNode {
    /**
     * The name is the key used to store and look up workflows.
     */
    String getNom();
}
