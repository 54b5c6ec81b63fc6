/*
 * Reads the workflow XML configuration into WorkflowNode objects kept in a name-keyed map that
 * every load call adds to rather than replaces. loadWorkflows opens the URL, builds a DOM through
 * XMLUtility and hands it to parseDom. parseDom walks each enabled workflow element, turns its
 * task, success and error elements into TaskNode entries and registers the workflow under its
 * name. loadWorkflow and keyOfWorkflows only read that map, so they find nothing until a
 * loadWorkflows call has succeeded. Parsing errors surface as MalformedWorkflowException, and
 * workflows registered before the failing one stay in the map.
 */
package lu.solronix.services.workflow;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import lu.solronix.services.util.URLBuilder;
import lu.solronix.services.xml.XMLUtility;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * XmlWorkflowLoader est une interpretation du fichier XML de configuration
 * des workflows.
 * Les données sont décryptées puis représentées en l'objet java 
 * {@link WorkflowNode}
 */
class XmlWorkflowLoader implements WorkflowLoader {

    /** nom par défaut du fichier de configuration */
    public static final String WORKFLOWS_FILE_NAME = "workflows.xml";

    /** emplacement par défaut du fichier de configuration */
    public static final String WORKFLOWS_FILE_PATH_DEFAULT
         = "lu/solronix/services/workflow/";

    /** workflows par défaut */
    public static final String DEFAULT_WORKFLOWS 
        = WORKFLOWS_FILE_PATH_DEFAULT
        + WORKFLOWS_FILE_NAME;

    /**
     * Element and attribute names looked up in the configuration; the three constants holding name
     * apply to the workflow, switch and iteration elements respectively.
     */
    private static final String XML_WORKFLOW = "workflow";

    private static final String XML_WORKFLOW_NAME      = "name";
    private static final String XML_WORKFLOW_STATE      = "state";
    private static final String XML_UP = "UP";
    private static final String XML_DOWN = "DOWN";
    private static final String XML_WORKFLOW_DEFAULT = "default";
    private static final String XML_WORKFLOW_OVERRIDE = "override";
    private static final String XML_YES = "YES";
    private static final String XML_NO = "NO";
    
    private static final String XML_TASK               = "task";
    private static final String XML_TASK_SUCCESS       = "success";
    private static final String XML_TASK_ERROR         = "error";
    private static final String XML_TASK_CLASS         = "classname";
    private static final String XML_TASK_SWITCH        = "switch";
    private static final String XML_TASK_SWITCH_NAME       = "name";
    private static final String XML_TASK_CASE          = "case";
    private static final String XML_TASK_CASE_VAL      = "value";
    private static final String XML_TASK_WF            = "wfname";

    private static final String XML_TASK_BYPASS  = "bypass";

    private static final String XML_TASK_LOOP_ITERATION  = "iteration";

    private static final String XML_TASK_LOOP_NAME = "name";

    private static final String XML_TASK_LOOP_OPE  = "operator";

    private static final String XML_TASK_LOOP_VAL  = "value";

    /** Liste des noeuds de workflow*/
    private HashMap<String, WorkflowProcessNode> workflowNodeList;

    /** Nom du workflow par défaut */
    private String defaultWorkflowNode = "";

    /** Url où se trouve le fichier de configuration */
    private URL configUrl;

    /**
     * Constructeur du loader
     * 
     * @param cfgUrl
     *            - <code>URL</code> url du fichier XML de configuration
     *            des workflows.
     */
    public XmlWorkflowLoader(URL cfgUrl) {
        // Only stores the URL; nothing is read until loadWorkflows() is called.
        setConfigUrl(cfgUrl);
    }
    
    /**
     * Constructeur du loader
     * 
     * @param cfgPath
     *            - <code>String</code> chemin du fichier XML de configuration
     *            des workflows.
     */
    public XmlWorkflowLoader(String cfgPath) {
        URL url = URLBuilder.urlFile(cfgPath);
        setConfigUrl(url);
    }

    /**
     * Initialise au besoin workflowNodeList et la retourne
     * 
     * @return
     */
    private HashMap<String, WorkflowProcessNode> getWorkflowNodeList() {
        // Creates the map on the first call and returns that same instance afterwards, so every
        // load call on this loader accumulates into one map.
        if (workflowNodeList == null) {
            synchronized (XmlWorkflowLoader.class) {
                if (workflowNodeList == null) {
                    workflowNodeList = new HashMap<String, WorkflowProcessNode>();
                }
            }
        }
        return workflowNodeList;
    }

    /**
     * Ajout une entity WorkflowNode à la liste des workflows présent dans la
     * configuration obtenue par l'analyse du fichier XML
     * 
     * @param node
     */
    private void addWorkflowNode(WorkflowProcessNode node) {
        if (node != null) {
            // put replaces an existing workflow of the same name; parseDom reaches this only for a
            // new name or when override is set.
            getWorkflowNodeList().put(node.getNom(), node);
        }
    }

    /**
     * Le mutateur de la liste des workflows
     * 
     * @param wnl
     */
    private void setWorkflowNodeList(
            HashMap<String, WorkflowProcessNode> wnl) {
        if (wnl != null) {
            synchronized (XmlWorkflowLoader.class) {
                workflowNodeList = wnl;
            }
        }
    }

    /**
     * L'acceseur du nom du workflow par défaut
     * 
     * @return
     */
    private String getDefaultWorkflowNode() {
        return defaultWorkflowNode;
    }

    /**
     * Le mutateur du nom du workflow par défaut
     * 
     * @param dwn
     */
    private void setDefaultWorkflowNode(String dwn) {
        synchronized (defaultWorkflowNode) {
            // A null name leaves the previous default in place; when several parsed workflows are
            // flagged default, the last one parsed wins.
            if (dwn != null) {
                defaultWorkflowNode = dwn;
            }
        }
    }

    /**
     * L'url où se trouve le fichier de configuration
     * 
     * @return
     */
    private URL  getConfigUrl() {
        return configUrl;
    }

    /**
     * L'url où se trouve le fichier de configuration
     * 
     * @param cfgUrl
     */
    public void setConfigUrl(URL cfgUrl) {
        configUrl = cfgUrl;
    }


    /**
     * L'existence du workflow par défaut
     * 
     * @return
     */
    private boolean isExistDefaultWorkflowNode() {
        // A length of zero, the initial value, means no workflow has been flagged default yet.
        return this.getDefaultWorkflowNode()!=null
        	&& this.getDefaultWorkflowNode().length()>0;
    }

    /**
     * L'acceseur du workflow correspondant au nwf
     * 
     * @param nwf
     *            - <code>String</code> Nom du workflow
     */
    public final WorkflowProcessNode loadWorkflow(String nwf) {

        HashMap<String, WorkflowProcessNode> wnList = getWorkflowNodeList();
        WorkflowProcessNode wpn = wnList.get(nwf);

        // Unknown names fall back to the default workflow: with A and B loaded and B flagged
        // default, loadWorkflow("C") returns B; with no default it returns null.
        if (wpn == null && isExistDefaultWorkflowNode()) {
            wpn = wnList.get(getDefaultWorkflowNode());
        }
        return wpn;
    }

    /**
     * Le chargement des worfklow à partir de l'url de configuration
     * 
     * @return a Map des workflows.
     * @exception MalformedWorkflowException
     */
    public final Map<String, WorkflowProcessNode> loadWorkflows() 
    throws MalformedWorkflowException {

        // Uses the URL given at construction or set later through setConfigUrl.
        return loadWorkflows(getConfigUrl());
    }
    
    /**
     * Le chargement des worfklow à partir d'un chemin de fichier
     * 
     * @param cfgPath
     *            -<code>String</code> Le chemin d'acces au fichier du XML
     * @return a Map des workflows.
     * @exception MalformedWorkflowException
     */
    public final Map<String, WorkflowProcessNode> loadWorkflows(String cfgPath) 
    throws MalformedWorkflowException {
        
        URL url = URLBuilder.urlFile(cfgPath);
        return loadWorkflows(url);
    }
    
    /**
     * Le chargement des worfklow à partir du fichier XML désigné par l'url.
     * 
     * @param url
     *            -<code>URL</code> localisation physique du fichier XML
     * @return a Map des workflows.
     * @exception MalformedWorkflowException
     *             Le fichier est inaccessible ou son contenu n'est pas conforme
     */
    public final Map<String, WorkflowProcessNode> loadWorkflows(URL url) 
    throws MalformedWorkflowException {

        Document doc = null;
        InputStream stream = null;
        try {
            // A null url also fails here and is reported through the catch below, the same way as
            // an unreadable file.
            stream = url.openStream();
            doc = XMLUtility.xml2Dom(stream);
            
        } catch(Exception e) {
            // When the argument was null the message names the configured URL instead.
            URL badUrl = (url != null) ? url : getConfigUrl();
            String msg = "Url non valide du fichier XML des worflows : "
                 + badUrl.getPath() + " "
                 + badUrl.getFile();
            MalformedWorkflowException mwe
                = new MalformedWorkflowException(msg, e);

            throw mwe;
        } finally {
            // Close failures are swallowed so they cannot replace the exception already thrown or
            // block the parse that follows.
            if(stream != null) {
                try {
                    stream.close();
                } catch(Exception ignore) {
                }
            }
        }

        // A null DOM returned without an exception is still treated as non-conforming content.
        if(doc == null) {
            String msg 
                = "Le contenu XML du fichier des workflows n'est pas conforme.";
            MalformedWorkflowException mwe 
                = new MalformedWorkflowException(msg);
            
            throw mwe;
        }
        
        //appel du parseur DOM
        parseDom(doc);
        // Returns the loader's own map rather than a copy, so it also holds workflows from earlier
        // loads, and changes made to it affect loadWorkflow.
        return getWorkflowNodeList();
    }

    /**
     * Analyse du document à partir de la racine et mapping du
     * contenu des tags dans des objets WorkflowNode.
     * 
     * @param doc -<code>Document</code> Le document object model (DOM).
     * @exception MalformedWorkflowException
     */
    private void parseDom(Document doc) 
    throws MalformedWorkflowException {

        int i = 0;
        Element item = null;
        try {
            // Workflow elements are fetched one at a time by index; if the first lookup throws,
            // item stays null and no workflow is read.
            item = XMLUtility.getElement(doc, XML_WORKFLOW, i);
        } catch(Exception ignore) {
            //nada
        }
        // The loop ends when the lookup at index i returns null.
        while (item != null) {
            String state = XMLUtility.getAttributeValue(item,
                 XML_WORKFLOW_STATE);
            // A workflow is processed only when its state is empty or equals UP ignoring case, so
            // "up" enables it while DOWN or any other value skips it without error.
            if(state.length() == 0 
            	|| state.toUpperCase().equals(XML_UP)) {
                // Holds the reason for a rejection; it stays empty when the failure comes from
                // elsewhere, and the resulting exception then carries an empty message.
                StringBuffer errMsg = new StringBuffer();
                try {
                    String name = XMLUtility.getAttributeValue(item,
                        XML_WORKFLOW_NAME);
                    String wfDefault = XMLUtility.getAttributeValue(item,
                        XML_WORKFLOW_DEFAULT);
                    String overrideAttributeValue = XMLUtility.getAttributeValue(item,
                            XML_WORKFLOW_OVERRIDE);
                    // Boolean.valueOf accepts "true" ignoring case, and the second test accepts
                    // "yes" ignoring case; any other value, including an empty one, means no
                    // override.
                    boolean override = (Boolean.valueOf(overrideAttributeValue)) || overrideAttributeValue.toUpperCase().equals(XML_YES); 

                    // Thrown before any task is read; the catch below wraps this message into a
                    // MalformedWorkflowException.
                    if(name == null || name.length() <= 0) {
                        errMsg.append(
                        "Erreur de configuration d'un worflow car il " +
                        "n'a pas de nom.");
                        //lancer ici l'erreur pour ne pas consommer
                        //de ressource.
                        throw new Exception();
                    }
                    //le nom n'a pas de référence dans un autre worflow.
                    if(!getWorkflowNodeList().containsKey(name) || override) {
                        // nous créons la relation
                        WorkflowNode wn = new WorkflowNode(name); 
                        // Reached only for a new name or with override; otherwise the whole
                        // workflow, its default flag included, is skipped silently and the earlier
                        // definition is kept.
                        int j = 0;
                        Node nodeTask;
                        while (null != 
                        		(nodeTask = XMLUtility.getSubElement(item,
                            XML_TASK, j++))) {
                            String classname = XMLUtility.getAttributeValue(
                                nodeTask, XML_TASK_CLASS);
                            // j was incremented inside the lookup, so the first task element gets
                            // position 1, the second 2, and so on.
                            TaskNode tn = new TaskNode(j, classname);
                            //nous vérifions que nous ayons certaines 
                            //caractéristiques d'un workflow
                            if(!checkTaskNode(errMsg, tn, wn)) {
                                // checkTaskNode has already written the reason into errMsg; this
                                // bare exception only leaves the loop so the catch can wrap that
                                // text.
                                throw new Exception();
                            }

                            try {
                                // A non-empty bypass goes through Boolean.valueOf, so only "true"
                                // ignoring case gives true and both "no" and "yes" give false; a
                                // missing or empty attribute, or a lookup failure, gives true.
                                String strByPass = XMLUtility.getAttributeValue(nodeTask, XML_TASK_BYPASS);
                                if (strByPass != null && strByPass.length() > 0) {
                                    tn.setBypass(Boolean.valueOf(strByPass));
                                } else {
                                    tn.setBypass(true);
                                }
                            } catch (Exception ignore){
                                tn.setBypass(true);
                            }
                            if(classname.equals(
                                SwitchCaseTask.class.getName())) {

                                Node nodeCase = null;
                                // The optional switch element, when present with a non-empty name,
                                // adds one child stored under a fixed marker key that holds the
                                // switch name.
                                if(null != (
                                    nodeCase = XMLUtility.getSubElement((Element)nodeTask, XML_TASK_SWITCH))) {
                                        
                                        String myswitch = 
                                            XMLUtility.getAttributeValue(nodeCase, XML_TASK_SWITCH_NAME);

                                        if(myswitch!= null 
                                            && myswitch.length() > 0) {
                                                tn.addNode(
                                                    new TaskNode( "19MYSWITCH72", myswitch));
                                        }
                                }
                                int jj = 0;
                                // Each case element becomes a child keyed by its value and
                                // pointing to its wfname, in document order.
                                while (null != 
                                	(nodeCase = 
                                		XMLUtility.getSubElement(
                                			(Element)nodeTask, XML_TASK_CASE, jj++))) {

                                    String value = XMLUtility.getAttributeValue(
                                        nodeCase, XML_TASK_CASE_VAL);
                                    String wfname = XMLUtility.getAttributeValue(
                                        nodeCase, XML_TASK_WF);

                                    // A case lacking a value or a wfname is dropped without error.
                                    if(value != null && wfname != null
                                        && value.length() > 0
                                        && wfname.length() > 0) {

                                        tn.addNode(
                                            new TaskNode(value, 
                                                    wfname));
                                    }
                                }
                            }
                            if(classname.equals(
                                SubWorkflowTask.class.getName())) {
                                // The sub-workflow name is stored as given, without a check for an
                                // empty value.
                                String wfname = XMLUtility.getAttributeValue(
                                    nodeTask, XML_TASK_WF);

                                tn.addNode(new TaskNode(wfname));
                            }
                            if(classname.equals(
                                LoopTask.class.getName())) {
                                Node nodeCase = null;
                                int jj = 0;

                                // Only the first iteration element is read; jj is not used again.
                                if(null != (
                                    nodeCase = XMLUtility.getSubElement((Element)nodeTask, XML_TASK_LOOP_ITERATION, jj++))) {

                                        String nom = 
                                            XMLUtility.getAttributeValue(nodeCase, XML_TASK_LOOP_NAME);
                                        String operator = 
                                            XMLUtility.getAttributeValue(nodeCase, XML_TASK_LOOP_OPE);
                                        String valeur = 
                                            XMLUtility.getAttributeValue(nodeCase, XML_TASK_LOOP_VAL);
                                        String wfname = 
                                            XMLUtility.getAttributeValue(nodeCase, XML_TASK_WF);

                                        // The loop's four settings are stored as children keyed 1
                                        // to 4, holding wfname, name, operator and value in that
                                        // order; without a wfname no child is added, even if the
                                        // other attributes are set.
                                        if(wfname != null && wfname.length() > 0) {
                                            tn.addNode(
                                                new TaskNode("1", 
                                                        wfname));
                                            tn.addNode(
                                                    new TaskNode("2", 
                                                            nom));
                                            tn.addNode(
                                                    new TaskNode("3", 
                                                            operator));
                                            tn.addNode(
                                                    new TaskNode("4", 
                                                            valeur));
                                        }
                                }
                            }

                            // A task enters the workflow only after its checks and child nodes are
                            // complete.
                            wn.addTaskNode(tn);
                        }

                        //avoir le noeud SUCCESS

                        j = 0;
                        // Only the first success element is used; unlike ordinary tasks it is not
                        // passed through checkTaskNode, and its type marks it apart from the
                        // numbered steps.
                        if (null 
                        		!= (nodeTask = 
                        			XMLUtility.getSubElement(item,
                                XML_TASK_SUCCESS, j++))) {
                            String classname = XMLUtility.getAttributeValue(
                                nodeTask, XML_TASK_CLASS);
                            TaskNode tn = new TaskNode("SUCCESS",
                                classname);
                            tn.setType(TaskNode.TYPE_TASK_SUCCESS);
                            wn.addTaskNode(tn);
                        }

                        //avoir le noeud ERROR

                        j = 0;
                        // Same handling as success: the first error element only, unchecked,
                        // marked with the error type.
                        if (null != 
                        		(nodeTask = XMLUtility.getSubElement(item,
                            XML_TASK_ERROR, j++))) {
                            String classname = XMLUtility.getAttributeValue(
                                nodeTask, XML_TASK_CLASS);
                            TaskNode tn = new TaskNode("ERROR", classname);
                            tn.setType(TaskNode.TYPE_TASK_ERROR);
                            wn.addTaskNode(tn);
                        }

                        // Registered only after all of its tasks passed; if a later workflow in
                        // the same document fails, this one stays in the map.
                        addWorkflowNode(wn);
                        // The default flag accepts only "yes" ignoring case, so "true" does not
                        // make a workflow the default, unlike override.
                        if(wfDefault.toUpperCase().equals(XML_YES)) {
                            setDefaultWorkflowNode(wn.getNom());
                        }
                    }
                } catch(Exception errModel) {
                    // Any exception in the block, including one from XMLUtility, becomes a
                    // MalformedWorkflowException carrying errMsg and the original cause.
                    MalformedWorkflowException mwe 
                        = new MalformedWorkflowException(
                            errMsg.toString(), errModel);
    
                    throw mwe;
                }
            }
            try { 
                // Also reached for disabled workflows, so skipping a workflow still advances to
                // the next element.
                i++;
                item = XMLUtility.getElement(doc, XML_WORKFLOW, i);
            } catch(Exception ignore) {
                //nada
            }
        }
    }

    /**
     * Vérifie qu'une étape a un nom de classe et une position libre,
     * sinon complète errMsg.
     */
    private boolean checkTaskNode(
    	  StringBuffer errMsg
        , TaskNode tn
        , WorkflowNode wn) {

        boolean ok = true;
        // The message starts with the workflow name, and one clause is appended for each failure
        // found.
        StringBuffer sb = new StringBuffer("Erreur sur le workflow [");
        sb.append(wn.getNom());
        sb.append("]");

        // A missing class name and a missing position are both checked, so a single message can
        // report both.
        if(tn.getClazzname() == null 
        	|| tn.getClazzname().length() == 0) {
            ok=false;
            sb.append(", l'étape [");
            sb.append(tn.getClazzname());
            sb.append(",");
            sb.append(tn.getNom());
            sb.append("] n'a pas de nom de classe");
        }

        if(tn.getNom() == null 
        	|| tn.getNom().length() == 0) {
            ok=false;
            sb.append(", l'étape [");
            sb.append(tn.getClazzname());
            sb.append(",");
            sb.append(tn.getNom());
            sb.append("] n'a pas de position");
        }
        
        // The duplicate test runs only when both fields are present; membership in the TreeSet
        // follows TaskNode's ordering, so it decides what counts as an occupied position.
        if(ok && wn.contains(tn)) {
            ok=false;
            sb.append(", l'étape [");
            sb.append(tn.getClazzname());
            sb.append(",");
            sb.append(tn.getNom());
            sb.append("] a une position déjà occupé");
        }
       // The caller's buffer is touched only on failure, so a valid step leaves errMsg empty.
       if(!ok) {
           errMsg.append(sb.toString());
       }
       
       return ok;
    }

    public Set<String> keyOfWorkflows() {
        // The key set is a live view of the map, so it reflects later loads, and removing a key
        // from it removes that workflow.
        return getWorkflowNodeList().keySet();
    }

}
