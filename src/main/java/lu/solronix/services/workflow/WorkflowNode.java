package lu.solronix.services.workflow;

import java.util.Collection;
import java.util.TreeSet;

/**
 * WorkflowNode est le représentant en Java des données issues de la
 * lecture du fichier XML de configuration.
 */
class WorkflowNode implements WorkflowProcessNode{

    /** Nom du workflow */
    private String nom = null;

    /**
     * A TreeSet keeps tasks sorted and unique by TaskNode ordering, so a duplicate position is
     * silently dropped by add; the loader checks contains first.
     */
    private TreeSet<TaskNode> taskNodeList = new TreeSet<TaskNode>();
    
    /**
     * Constructeur.
     * 
     * @param n
     *            Nom du workflow
     */
    public WorkflowNode(String n) {
        nom = n;
    }

    /**
     * Nom du workflow.
     * 
     * @return
     */
    public final String getNom() {
        return nom;
    }

    public final void addTaskNode(TaskNode tn) {
        taskNodeList.add(tn);
    }
    
    public final boolean contains(TaskNode tn) {
        return taskNodeList.contains(tn);
    }
    
    /**
     * L'ensemble des actions à exécuter pour ce workflow.
     * 
     * @return
     */
    public final Collection <TaskNode>  getTaskNodes() {
        // Returns the live set, not a copy; changes made by the caller affect this workflow.
        return taskNodeList;
    }

}
