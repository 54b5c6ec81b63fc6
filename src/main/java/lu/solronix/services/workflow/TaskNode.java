package lu.solronix.services.workflow;

import java.util.HashMap;

/**
 * @pattern parseTree Composite : The key to the Composite pattern is an abstract class that represents both primitives and their containers.
 * 
 *          Node est un abstract composant chaque autre type d elements (WorkflowProcess et
 *          RoadMap). Cela permet de manipuler les objets composites et les objets primitifs de facon
 *          uniforme.
 */
class TaskNode implements WorkflowProcessNode, Comparable<TaskNode> {
    public static final int TYPE_TASK_PROCESS = 0;

    public static final int TYPE_TASK_SUCCESS = 1;

    public static final int TYPE_TASK_ERROR = 2;

    private int type = TYPE_TASK_PROCESS;

    // le nom ID et le nom de la classe qui exécute le traitement
    private String clazzname = "";

    private String id = "";

    // liste de nodes
    private HashMap<String, WorkflowProcessNode> subNodeList;

    private boolean bypass;

    /**
     * @param number
     * @param className
     */
    public TaskNode(int number, String className) {
        // l'id est le numero complete par des zeros a gauche, sur 4 caracteres
	    String mask = "0000";
	    // Left-pads the number to 4 digits, for example 7 gives "0007". Numbers above 9999 keep
	    // only the last 4 digits, so 12345 gives "2345" and can clash with 2345.
	    String padded = mask + number;
	    int len = padded.length();
	    id = padded.substring(len-mask.length(), len);
	    if (className != null)
            clazzname = className;
    }

	public TaskNode(String nodeId, String className) {
        if (nodeId != null)
            id = nodeId;
        if (className != null)
            clazzname = className;
	}

    public TaskNode(String cn) {
        id = "";
        clazzname = cn;
    }

    public final String getNom() {
        return id;
    }

    public final int compareTo(TaskNode other) {
        // Ids compare as strings, so padded ids sort in numeric order.
        return this.id.compareTo(other.id);
    }

    /**
     * @return nom de la classe contenu
     */
    public final String getClazzname() {
        return clazzname;
    }

    /**
     * renvoie la liste des noeuds lies au noed courant
     * 
     * @return la liste des noeuds fils du noeud courant
     */
    public final HashMap<String, WorkflowProcessNode> getSubNodeList() {
        if (subNodeList == null) {
            subNodeList = new HashMap<String, WorkflowProcessNode>();
        }
        return subNodeList;
    }

    /**
     * renvoie le node correspondant a l'id demande
     * 
     * @param sNode
     *            Id du node recherche.
     * @return le node correspondant a l'id demande
     */
    public final WorkflowProcessNode getNode(String sNode) {
        // si key == null => the unique default key
        return getSubNodeList().get(sNode == null ? "" : sNode);
    }

    /**
     * add the process into the tree
     * 
     * @param key
     * @param node
     */
    public final void addNode(String key, WorkflowProcessNode node) {
        // doublon non autorise => remplace si existe
        // A voir perf et pourquoi pas faire un warning en log
        getSubNodeList().put(key, node);
    }

    /**
     * @param node
     */
    public final void addNode(WorkflowProcessNode node) {
        addNode(node.getNom(), node);
    }

    /**
     * remove the process bound to the key
     * 
     * @param key
     */
    public final void removeNode(String key) {
        getSubNodeList().remove(key);
    }

    /**
     * Renvoie le caractère d'interruption utilisé dans le basic handler.
     */
    public final boolean isBypass() {
        return bypass;
    }

    public final void setBypass(boolean b) {
        bypass = b;
    }

    public final int getType() {
        return type;
    }

    public final void setType(int nodeType) {
        type = nodeType;
    }
}
