package lu.solronix.services.workflow;

import java.lang.reflect.Constructor;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Cette classe crée les workflows à partir des objets WorkflowNode 
 * retournés par un loader qui lui est associé.
 * 
 */
final class Builder {
    /**
     * Set once from the constructor; setLoader rejects null, so a built Builder always holds a
     * loader unless setLoader is called again and throws.
     */
    private WorkflowLoader loader;
    /**
     * Created lazily by getWorkflowCache and reset to null by cancelWorkflowCache, so always read
     * it through getWorkflowCache.
     */
    private HashMap<String, Workflow> workflowCache;
    
    private Builder(WorkflowLoader wl) {
        setLoader(wl);
    }
    
    /**
     * Each call builds a new Builder with its own empty cache, so instances do not share assembled
     * workflows.
     */
    static Builder getInstance(WorkflowLoader wl) {
        return(new Builder(wl));
    }
    
    private HashMap<String, Workflow> getWorkflowCache() {
        if(workflowCache == null) {
            workflowCache = new HashMap<String, Workflow>();
        }
        return(workflowCache);
    }
    
    /**
     * Returns null both for an unknown name and after the cache has been cancelled.
     */
    private synchronized Workflow getWorkflowFromCache(String wn) {
        return(getWorkflowCache().get(wn)); 
    }
    
    /**
     * Keyed by getNom(); a second workflow with the same name replaces the first.
     */
    private synchronized void addWorkflow(Workflow w) {
        if(w != null) {
            getWorkflowCache().put(w.getNom(), w);
        }
    }
    
    /**
     * Charge de nouveaux processus déclarés dans l'objet loader associé.
     *
     * @param cfgPath Nom logique donné au chargement de nouveaux workflows.
     * @throws WorkflowException
     */
    public void loadNewWorkflows(String cfgPath) throws WorkflowException {
        // The constructor already rejects a null loader, so this guard only matters if the field
        // is changed later.
        if(loader != null) {
            loader.loadWorkflows(cfgPath);
        }
    }

    /**
     * Spécififie le loader lui servant à charger les processus.
     *
     * @param wl Loader de processus à associer.
     */
    public void setLoader(WorkflowLoader wl) {
        // The field is assigned before the null check, so a failed call with null still leaves the
        // loader set to null.
        loader = wl;
        if(loader != null) {
            try {
                // Loads the default workflows immediately; a malformed definition turns into
                // IllegalArgumentException, so setLoader and the constructor throw no checked
                // exception for it.
                loader.loadWorkflows();
            }
            catch(MalformedWorkflowException mwe) {
                throw(new IllegalArgumentException(mwe.getMessage()));
            }
        }
        else {
            throw(new IllegalArgumentException("Le loader pass\u00e9 \u00e0 setLoader(WorkflowLoader) ne peut pas \u00eatre null."));
        }
    }
    
    WorkflowLoader getLoader() {
        return(loader);
    }
    
    /**
     * Construit un processus à partir du nom spécifié.
     *
     * @param workFlowName Nom du workflow à assembler.
     * @return Objet workflow construit.
     * @throws WorkflowException
     */
    @SuppressWarnings({"unchecked","rawtypes"})
    public synchronized Workflow assembleWorkFlow(String workFlowName) throws WorkflowException {
        // A cache hit skips every class lookup, so changed task classes are only seen after
        // cancelWorkflowCache.
        Workflow workflow = getWorkflowFromCache(workFlowName);
        if(workflow != null) {
            return(workflow);
        }
        
        // One exception object is reused for the whole build; each step updates its progress
        // message so a failure reports where it stopped.
        WorkflowException we = new WorkflowException();
        WorkflowLoader l = getLoader();
        if(l != null) {
            we.setTraitementEnCoursMsg("Recherche du workflow " + workFlowName);
            
            WorkflowNode wn = (WorkflowNode)l.loadWorkflow(workFlowName);
            if(wn != null) {
                Collection<TaskNode> tns = wn.getTaskNodes();
                Iterator<TaskNode> it = tns.iterator();
                Task task = null;
                Task errtask = null;
                Task suctask = null;

                we.setTraitementEnCoursMsg("Cr\u00e9ation du workflow " + workFlowName);
                workflow = new Workflow(workFlowName);
                we.setTraitementEnCoursMsg("It\u00e9ration de la liste des nodes et cr\u00e9ation des tasks du workflow.");
                // Type 0 nodes are chained into the main task, type 1 gives the success task and
                // type 2 gives the error task; null nodes and other types are skipped.
                while(it.hasNext()) {
                    TaskNode tn = it.next();
                    boolean isConstructeurValid = true;
                    // c'est une task principal on la met à task
                    if((tn != null) && (tn.getType() == TaskNode.TYPE_TASK_PROCESS)) {
                        try {
                            we.setTraitementEnCoursMsg("Cr\u00e9ation d'un Task " + tn.getClazzname());
                            // The first main node becomes the head of the chain; later ones wrap
                            // the current task. With nodes A then B, B holds A as its next task
                            // and B is the one stored.
                            if(task == null) {
                                // Needs a public no-argument constructor; an ExecutionTask is
                                // wrapped in a ProcessTask so it runs as a Task.
                                Object obj = Class.forName(tn.getClazzname()).newInstance();
                                if(obj instanceof ExecutionTask) {
                                    task = new ProcessTask((ExecutionTask)obj);
                                }
                                else {
                                    task = (Task)obj;
                                }
                            }
                            else {
                                Class clazz = Class.forName(tn.getClazzname());
                                if(ExecutionTask.class.isAssignableFrom(clazz)) {
                                    task = new ProcessTask((ExecutionTask)clazz.newInstance(),task);
                                }
                                else {
                                    // on injecte la task précédente via le constructeur prenant une task
                                    try {
                                        Class[] taskType = {Task.class};
                                        Task[] taskParam = {task};
                                        // A plain Task class that is not first in the chain must
                                        // have a public constructor taking a Task, otherwise it
                                        // cannot be built.
                                        Constructor tconstruct = clazz.getConstructor(taskType);
                                        task = (Task)tconstruct.newInstance((Object[])taskParam);
                                    }
                                    catch(Exception e) {
                                        // si le constructeur avec une task en paramètre n'existe pas 
                                        // le task ne peut pas être construit
                                        isConstructeurValid = false;
                                        // The flag set just above lets the outer catch report a
                                        // missing constructor instead of a missing class.
                                        throw(new NoSuchMethodException());
                                    }
                                }
                            }
                            // This runs on the task just built, which is now the head of the
                            // chain.
                            task.setBypass(tn.isBypass());
                            // on configure le SwitchCaseTask si c'est la classe
                            if(tn.getClazzname().equals(SwitchCaseTask.class.getName())) {
                                we.setTraitementEnCoursMsg("Configure le SwitchCaseTask.");
                                SwitchCaseTask sct = (SwitchCaseTask)task;
                                // This child node names the switch; it is removed from a copy
                                // of the children before they are passed as cases, so it is
                                // never treated as a case and the loader's node keeps it for
                                // the next build.
                                TaskNode tnd = (TaskNode)tn.getNode("19MYSWITCH72");
                                if(tnd != null) {
                                    sct.setSwitch(tnd.getClazzname());
                                }
                                HashMap cases = new HashMap(tn.getSubNodeList());
                                cases.remove("19MYSWITCH72");
                                sct.addCases(cases);
                            }
                            // on configure le SubWorkflowTask si c'est la classe
                            if(tn.getClazzname().equals(SubWorkflowTask.class.getName())) {
                                we.setTraitementEnCoursMsg("Configure le SubWorkflowTask.");
                                SubWorkflowTask swt = (SubWorkflowTask)task;
                                // Throws NullPointerException when the node has no such child; the
                                // outer catch then handles it like any other build failure.
                                swt.setWorkflow(((TaskNode)tn.getNode("")).getClazzname());
                            }
                            // on configure le LoopTask si c'est la classe
                            if(tn.getClazzname().equals(LoopTask.class.getName())) {
                                we.setTraitementEnCoursMsg("Configure le LoopTask.");
                                LoopTask lt = (LoopTask)task;
                                // Children "1" to "4" hold the process, the variable, the operator
                                // and the value; a missing child fails like a missing class.
                                lt.setProcess(((TaskNode)tn.getNode("1")).getClazzname());
                                lt.setVariable(((TaskNode)tn.getNode("2")).getClazzname());
                                lt.setOperation(((TaskNode)tn.getNode("3")).getClazzname());
                                lt.setValeur(((TaskNode)tn.getNode("4")).getClazzname());
                            }
                        }
                        catch(Exception e) {
                            // A name with a dot at a position after the first character, or a null
                            // name, is taken as a class name, so the failure is fatal. Any other
                            // name becomes a RuntimeTask that reads the class name from the space
                            // when it runs.
                            if((tn.getClazzname() == null) || (tn.getClazzname().indexOf(".") > 0)) {
                                if(!isConstructeurValid) {
                                    we.setMessage("Le Task " + tn.getClazzname() + " n'a pas les constructeurs valides \u00e0 sa construction.");
                                }
                                else {
                                    we.setMessage("Task " + tn.getClazzname() + " n'existe pas.");
                                }
                                we.setLocalException(e);
                                throw(we);
                            }
                            if(task == null) {
                                task = new RuntimeTask(tn.getClazzname());
                            }
                            else {
                                task = new RuntimeTask(tn.getClazzname(),task);
                            }
                        }
                    }
                    
                    
                    // c'est une task d'erreur
                    if((tn != null) && (tn.getType() == TaskNode.TYPE_TASK_ERROR)) {
                        try {
                            we.setTraitementEnCoursMsg("Cr\u00e9ation d'un Task d'erreur " + tn.getClazzname());
                            // Only the first type 2 node is used; later ones are ignored.
                            if(errtask == null) { 
                                try {
                                    Object obj = Class.forName(tn.getClazzname()).newInstance();
                                    if(obj instanceof ExecutionTask) {
                                        errtask = new ProcessTask((ExecutionTask)obj);
                                    }
                                    else {
                                        errtask = (Task)obj;
                                    }
                                }
                                catch(Exception e) {
                                    // on teste si le task d'erreur et un subworkflow
                                    SubWorkflowTask s = new SubWorkflowTask();
                                    s.setWorkflow(tn.getClazzname());
                                    errtask = s;
                                }
                            }
                        }
                        catch(Exception e) {
                            we.setMessage("Task d'erreur " + tn.getClazzname() + " n'existe pas.");
                            we.setLocalException(e);
                            throw(we);
                        }
                    }
                    
                    
                    // c'est une task de succès
                    if((tn != null) && (tn.getType() == TaskNode.TYPE_TASK_SUCCESS)) {
                        try {
                            we.setTraitementEnCoursMsg("Cr\u00e9ation d'un Task de succ\u00e8s " + tn.getClazzname());
                            // Only the first type 1 node is used, with the same fallback to a
                            // sub-workflow as for the error task.
                            if(suctask == null) { 
                                try {
                                    Object obj = Class.forName(tn.getClazzname()).newInstance();
                                    if(obj instanceof ExecutionTask) {
                                        suctask = new ProcessTask((ExecutionTask)obj);
                                        // Continue only skips the rest of this loop pass, and the
                                        // type 1 block is the last one in it, so the result is the
                                        // same as without it.
                                        continue;
                                    }
                                    else {
                                        suctask = (Task)obj;
                                    }
                                }
                                catch(Exception e) {
                                    // on teste si le task de succès et un subworkflow
                                    SubWorkflowTask s = new SubWorkflowTask();
                                    s.setWorkflow(tn.getClazzname());
                                    suctask = s;
                                }
                            }
                        }
                        catch(Exception e) {
                            we.setMessage("Task de succ\u00e8s " + tn.getClazzname() + " n'existe pas.");
                            we.setLocalException(e);
                            throw(we);
                        }
                    }
                }
                we.setTraitementEnCoursMsg("Ajout des tasks dans le workflow.");
                // When there are no type 0 nodes, the main task stays null.
                workflow.setMainTask(task);
                workflow.setErrorTask(errtask);
                workflow.setSuccessTask(suctask);
            } 
            else {
                we.setMessage("Workflow " + workFlowName + " n'existe pas.");
                throw(we);
            }
        } 
        else {
            we.setMessage("Ce Builder n'a pas de loader de workflow.");
            throw(we);
        }
        // Only reached after a full build; every failure path above throws first, so nothing is
        // cached.
        addWorkflow(workflow);
        return(workflow);
    }

    /**
     * Test l'existence d'un workflow à partir du l'espace passé en paramètre.
     *
     * @param space Espace utilisé pour lire le nom du workflow.
     * @return true si le workflow existe, sinon false.
     * @throws WorkflowException
     */
    public boolean isAvailable(Space space) throws WorkflowException {
        // The workflow name comes from the WORKFLOW entry; a null name gives false.
        String nomWorkflow = (String)space.read(Entry.WORKFLOW);
        return(isAvailable(nomWorkflow));
    }
    
    /**
     * Test l'existence d'un workflow à partir du nom passé en paramètre.
     *
     * @param nw Nom du workflow à tester.
     * @throws WorkflowException
     * @return true si le workflow existe, sinon false.
     */
    public boolean isAvailable(String nw) throws WorkflowException {
        if(nw == null) {
            return(false);
        }

        Workflow w = getWorkflowFromCache(nw);
        if(w == null) {
            // Unknown names make assembleWorkFlow throw a WorkflowException instead of returning
            // null, so in practice this method returns true or throws.
            w = assembleWorkFlow(nw);
            if(w != null) {
                addWorkflow(w);
            }
        }
        return(w != null);
    }

    /**
     * Annule le cache des workflows déjà assemblés, du coup les workflows seront à nouveau assembler
     * dès que nécessaire.
     */
    public synchronized void cancelWorkflowCache() {
        // Locks the Builder, as the cache reads and writes and assembleWorkFlow do, so none of
        // them sees the map dropped halfway.
        workflowCache = null;
    }
    
}
