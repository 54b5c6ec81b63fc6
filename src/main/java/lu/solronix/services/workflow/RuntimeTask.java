package lu.solronix.services.workflow;

/**
 * Cette classe est une task dont la classe à exécuter est lue dans l'espace.
 * 
 */
public class RuntimeTask extends Task {
	private String entryName;

	protected RuntimeTask() {}
	
	/**
	 * The entry name is the key in the space whose String value is the class to run.
	 */
	public RuntimeTask(String entry, Task nextTask) {
		super(nextTask);
		entryName = entry;
		StringBuffer sb = new StringBuffer("[DynamicTask space(");
        sb.append(entryName);
        sb.append(")] ");
        taskLabel = sb.toString();
		
	}
	
	public RuntimeTask(String entry) {
		entryName = entry;
		StringBuffer sb = new StringBuffer("[DynamicTask space(");
        sb.append(entryName);
        sb.append(")] ");
        taskLabel = sb.toString();
	}

	/**
	 * Contrôle la validité des paramètres de la task.
	 *
	 * @param space Conteneur de variables global à l'ensemble de processus.
	 * @throws InvalidTaskParameterException
	 */
	@Override
	public void validate(Space space) throws InvalidTaskParameterException {
		boolean isOk = false;
		String clazzname = null;
		Task task = null;
		// A null space, a missing entry or a class that cannot be loaded all lead to the same
		// error, with "null" as the name when the entry was missing.
		if(space != null) {
			try {
				clazzname = (String)space.read(new EntryImpl(entryName));
				Object obj = Class.forName(clazzname).newInstance();
				if(obj instanceof ExecutionTask) {
					task = new ProcessTask((ExecutionTask)obj);
				}
				else {
					task = (Task)obj;
				}
				isOk = true;
			}
			catch(Exception e) {
				isOk = false;
			}
		}
		if(!isOk) {
			InvalidTaskParameterException itpe = new InvalidTaskParameterException(getClass());
			itpe.setMessage("Task " + clazzname + " n'existe pas.");
			throw(itpe);
		}
		if(task != null) {
			// The resolved task also checks its own parameters against the same space.
			task.validate(space);
		}
	}
	
	/**
	 * Exécute la task indiquée par l'entrée (classe ExecutionTask) par son nom enregistré dans l'espace.
	 *
	 * @param space Conteneur de variables global à l'ensemble de processus.
	 * @throws WorkflowExecutionException, WorkflowInterruptedException
	 */
	@Override
	public void executeLight(Space space) throws WorkflowExecutionException, WorkflowInterruptedException {
		Task task = null;
		try {
			// The class is looked up again on every run, so the entry can change between runs.
			String clazzname = (String)space.read(new EntryImpl(entryName));
			Object obj = Class.forName(clazzname).newInstance();
			if(obj instanceof ExecutionTask) {
				task = new ProcessTask((ExecutionTask)obj);
			}
			else {
				task = (Task)obj;
			}

		}
		catch(Exception e) {
			// si la classe n'existe pas on execute rien
		}
		// An unknown class runs nothing and raises no error here, unlike in validate. A parameter
		// error from the nested task is rethrown as a WorkflowExecutionException.
		try {
			if(task != null) 
				task.execute(space);
		}
		catch(InvalidTaskParameterException itpe) {
			WorkflowExecutionException wee = new WorkflowExecutionException(itpe);
			throw(wee);
		}
	} 
}
