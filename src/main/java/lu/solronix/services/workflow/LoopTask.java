/*
 * Repeats a named process until comparing a String read from the Space with a fixed value gives
 * the chosen result (>, < or =). Builder fills the task through setProcess, setVariable,
 * setOperation(String) and setValeur, while setUntil parses a whole condition instead. validate
 * rejects an unknown operation or an empty variable or valeur, and executeLight calls execProcess
 * until compare matches operation.
 */
package lu.solronix.services.workflow;

import lu.solronix.services.util.Tokenizer;

/**
 * Cette classe est une task de boucle.
 * 
 */
class LoopTask extends Task {
	/**
	 * OPE_INC means no recognised operation. The other three equal what compare returns for
	 * greater, equal and less, so executeLight tests compare's result directly against operation.
	 */
	private static final int OPE_INC = 100;
	private static final int OPE_SUP = 1;
	private static final int OPE_EQU = 0;
	private static final int OPE_INF = -1;

	private String variable;
	private int operation; 
	private String valeur;
	private String processName;

	public LoopTask() {
		super();
	}

	public LoopTask(Task nextTask) {
		super(nextTask);
	}
	
	public final void setProcess(String name) {
		processName = name;
	}
	
	public final String getProcess() {
		return(processName);
	}
	
	/**
	 * The operator is chosen from token counts: '>' needs two tokens on '>' and one each on '='
	 * and '<', and '<' and '=' are alike. The '==' form also needs one token on '===', '>' and
	 * '<'. The operation == OPE_INC terms always hold, since operation was just reset before the
	 * flags are computed.
	 */
	public final void setUntil(String cond) {
		//option 1 : "variable>valeur"
		Tokenizer sup = new Tokenizer(cond,">");
		//option 2 : "variable<valeur"
		Tokenizer inf = new Tokenizer(cond,"<");
		//option 3 : "variable=valeur"
		Tokenizer equ1 = new Tokenizer(cond,"=");
		//option 4 : "variable==valeur"
		Tokenizer equ2 = new Tokenizer(cond,"==");
		//option 5 : "variable===valeur"
		Tokenizer equ3 = new Tokenizer(cond,"===");
		// on initialise pas d'opération
		operation = LoopTask.OPE_INC;

		int countSup  = sup.countTokens();
		int countInf  = inf.countTokens();
		int countEqu  = equ1.countTokens();
		int count2Equ = equ2.countTokens();
		int count3Equ = equ3.countTokens();
		
		// sup
        boolean isOpeSup = ( countSup == 2 ) &&
				           ( countEqu == 1 ) &&
				           ( countInf == 1 );
		// inf
        boolean isOpeInf = ( countInf == 2 ) &&
				           ( countEqu == 1 ) &&
				           ( countSup == 1 ) &&
				           ( operation == LoopTask.OPE_INC);
        // equ
        boolean isOpeEqu = ( countEqu == 2 ) && 
				           ( countSup == 1 ) &&
				           ( countInf == 1 ) &&
				           ( operation == LoopTask.OPE_INC);
        // equ2
        boolean isOpe2Equ = ( count2Equ == 2 ) &&
				            ( count3Equ == 1 ) &&
				            ( countSup == 1 ) &&
				            ( countInf == 1 ) &&
				            ( ( operation == LoopTask.OPE_INC) || (operation == LoopTask.OPE_EQU));
		// The branches run in order, so a later matching form overwrites what an earlier one set.
		if(isOpeSup) {
			operation = LoopTask.OPE_SUP;
			variable = sup.nextToken().trim();
			valeur = sup.nextToken().trim();
		}
		if(isOpeInf) {
			operation = LoopTask.OPE_INF;
			variable = inf.nextToken().trim();
			valeur = inf.nextToken().trim();
		}
		if(isOpeEqu) {
			operation = LoopTask.OPE_EQU;
			variable = equ1.nextToken().trim();
			valeur = equ1.nextToken().trim();
		}
		if(isOpe2Equ) {
			operation = LoopTask.OPE_EQU;
			variable = equ2.nextToken().trim();
			valeur = equ2.nextToken().trim();
		}
		// When no form matched, variable and valeur are cleared, so validate reports both the
		// operation and the condition.
		if(operation == LoopTask.OPE_INC) {
			variable = "";
			valeur = "";
		}
	}

	public int getOperation() {
		return operation;
	}

	public void setOperation(int ope) {
		this.operation = ope;
	}

	/**
	 * Only a trimmed '>', '<', '=' or '==' matches; null or anything else, such as '===', gives
	 * OPE_INC.
	 */
	public void setOperation(String ope) {
		boolean match = false;
		if((ope != null) && ope.trim().equals(">")) {
			operation = LoopTask.OPE_SUP;
			match = true;
		}
		if((ope != null) && ope.trim().equals("<"))  {
			operation = LoopTask.OPE_INF;
			match = true;
		}
		if((ope != null) && (ope.trim().equals("=") || ope.trim().equals("==")))  {
			operation = LoopTask.OPE_EQU;
			match = true;
		}
		if(!match) {
			operation = LoopTask.OPE_INC;
		}
	}
	public String getValeur() {
		return valeur;
	}

	public void setValeur(String val) {
		this.valeur = val;
	}

	public String getVariable() {
		return variable;
	}

	public void setVariable(String var) {
		this.variable = var;
	}

	/**
	 * Contrôle la validité des paramètres de la task.
	 *
	 * @param space Conteneur de variables global à l'ensemble de processus.
	 * @throws InvalidTaskParameterException
	 */
	@Override
	public final void validate(Space space) throws InvalidTaskParameterException {
		// Both checks add to one exception, and state() throws only if a message was added.
		InvalidTaskParameterException ipe = new InvalidTaskParameterException(this.getClass());
		if(this.operation == LoopTask.OPE_INC) {
			ipe.add("L'op\u00e9ration n'est pas valable.");
		}
		if((this.variable == null) || this.variable.equals("") ||
		   (this.valeur == null) || this.valeur.equals("")) {
			ipe.add("La condition n'est pas valable.");	
		}
		ipe.state();
	}
	
	/**
	 * Exécute la task.
	 *
	 * @param space Conteneur de variables global à l'ensemble de processus.
	 * @throws WorkflowExecutionException, WorkflowInterruptedException
	 */
	@Override
	public final void executeLight(Space space) throws WorkflowExecutionException, WorkflowInterruptedException {
		WorkflowExecutionException wee = new WorkflowExecutionException();
		setBypass(false);
		Entry entryCond =  new EntryImpl(variable);
		String valeurSpace = null;
		try {
			valeurSpace = (String)space.read(entryCond);
			wee.setTraitementEnCoursMsg("Execute le loop jusqu'\u00e0 la condition d'arr\u00eat");
			// With no value yet, the process runs once before the first test; otherwise the test
			// comes first and may skip the process. Example with OPE_EQU and valeur "3": the
			// variable "1" compares -1, so the process runs, and once it stores "3" the comparison
			// gives 0 and the loop stops.
			if(valeurSpace == null) {
				do {
					execProcess(wee, getProcess(), space);
					valeurSpace = (String)space.read(entryCond);
				}
				while(compare(valeurSpace,valeur) != operation);
			}
			else {
				// The comparison uses String order, not numeric order: with '>' and valeur "9",
				// the value "10" compares lower, so the loop goes on.
				while(compare(valeurSpace,valeur) != operation) {
					execProcess(wee, getProcess(), space);
					valeurSpace = (String)space.read(entryCond);
				}
			}
		}
		catch(ClassCastException cce) {
			// This is reached when the Space holds a non-String under variable; other exceptions
			// from execProcess pass through as they are.
			wee.setLocalException(cce);
			wee.setMessage("La valeur de la condition d'arr\u00eat du loop doit \u00eatre de type String");
			throw(wee);
		}
	}

	/**
	 * Compare une chaîne de caractères par rapport à une autre.
	 * 
	 * @param str1 la chaîne à comparer
	 * @param str2 la chaîne comparée
	 * @return 1 si la chaîne str1 > str2, -1 si vice versa et 0 si les chaines sont identiques
	 */
	private int compare(String str1, String str2) {
		// Null counts as "" and both sides are trimmed; the three tests exclude each other, so
		// compare(" b ", "a") gives 1.
		int ret = LoopTask.OPE_INC;
		String strx1 = (str1 == null) ? "" : str1.trim();
		String strx2 = (str2 == null) ? "" : str2.trim();
		
		if(strx1.compareTo(strx2)>0) {
			ret = LoopTask.OPE_SUP;
		}
		if(strx1.compareTo(strx2)<0) {
			ret = LoopTask.OPE_INF;
		}
		if(strx1.compareTo(strx2)==0) {
			ret = LoopTask.OPE_EQU;
		}
		return(ret);
	}

	@Override
	protected final void logTaskDebut(Space space) {
		// Logs, for example, "LOOP {i<5}" and saves the log size so logTaskExecOk can tell whether
		// anything was logged inside the loop.
		log(space,"LOOP {" + variable + (operation == LoopTask.OPE_EQU ? "=" : operation == LoopTask.OPE_INF ? "<" : operation == LoopTask.OPE_SUP ? ">" : " --ope inconnu-- ") + valeur +"}",true);
		memSizeLog = space.countLog();
	}

	@Override
	protected final void logTaskExecOk(Space space) {
		// An unchanged log size means nothing logged inside the loop, so only the elapsed time is
		// written.
		int newSizeLog = space.countLog();
		if(newSizeLog != memSizeLog) {	
			log(space,"LOOP_END {" + variable + (operation == LoopTask.OPE_EQU ? "=" : operation == LoopTask.OPE_INF ? "<" : ">") + valeur + "} ",false);
			log(space,(finTime - debTime) + " ms",true);
		}
		else {
			// si pas de task exécutées on efface le caractère white space
			space.setLogCharAt(space.countLog()-1,' ');
			log(space,((finTime - debTime) + " ms"),true);
		}		
	}
}
