/*
 * Runs the workflow named carre from example/workflows.xml, with debug logging, on the number
 * given as first argument, and supplies task classes a workflow can name. main writes the workflow
 * name and INPUT into a fresh Space, and executeWorkflow drives the tasks over that same Space.
 * ReadNumber parses INPUT into NUMBER, Square derives SQUARE from NUMBER, Count bumps COUNT and
 * Done sets STATUS. Square reads what ReadNumber wrote, so it must run after it.
 */
package example;

import lu.solronix.services.log.LogLevel;
import lu.solronix.services.workflow.Entry;
import lu.solronix.services.workflow.ExecutionTask;
import lu.solronix.services.workflow.InvalidTaskParameterException;
import lu.solronix.services.workflow.Space;
import lu.solronix.services.workflow.Task;
import lu.solronix.services.workflow.WorkflowException;
import lu.solronix.services.workflow.WorkflowManager;

/**
 * Exemple d'appelant : exécute le workflow "carre" de example/workflows.xml
 * sur le nombre passé en argument.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        WorkflowManager manager = new WorkflowManager("example/workflows.xml", LogLevel.LEVEL_DEBUG);
        Space space = Space.get();
        space.write(Entry.WORKFLOW, "carre");
        // With no argument INPUT is the empty string, which ReadNumber rejects as not an integer.
        space.write("INPUT", args.length > 0 ? args[0] : "");
        try {
            manager.executeWorkflow(space);
        } catch(WorkflowException we) {
            System.out.println("Echec : " + we.getMessage());
        }
        // Printed whether or not the run failed, so the Space shows what was written before a
        // failure.
        System.out.println(space);
    }

    /** Lit l'entrée INPUT et la dépose sous NUMBER. */
    public static class ReadNumber extends Task {
        public void validate(Space space) throws InvalidTaskParameterException {
            InvalidTaskParameterException ipe = new InvalidTaskParameterException(getClass());
            String input = (String)space.read("INPUT");
            // At most nine digits after trimming, so even 999999999 squared, about 10^18, stays
            // below Long.MAX_VALUE when Square multiplies it.
            if(input == null || !input.trim().matches("-?\\d{1,9}")) {
                ipe.add("INPUT", "un nombre entier est attendu");
            }
            // state throws only if add was called, so valid input passes silently.
            ipe.state();
        }

        public void executeLight(Space space) {
            space.write("NUMBER", Long.valueOf(((String)space.read("INPUT")).trim()));
        }
    }

    /** Calcule SQUARE, le carré de NUMBER. */
    public static class Square implements ExecutionTask {
        public void validate(Space space) {
        }

        public void executeLight(Space space) {
            long n = (Long)space.read("NUMBER");
            space.write("SQUARE", n * n);
            Task.log(space, n + " * " + n + " = " + (n * n));
        }
    }

    /** Incrémente COUNT, répété par la LoopTask jusqu'à COUNT = 3. */
    public static class Count implements ExecutionTask {
        public void validate(Space space) {
        }

        public void executeLight(Space space) {
            String count = (String)space.read("COUNT");
            space.write("COUNT", String.valueOf(count == null ? 1 : Integer.parseInt(count) + 1));
        }
    }

    /** Etape de succès. */
    public static class Done implements ExecutionTask {
        public void validate(Space space) {
        }

        public void executeLight(Space space) {
            space.write("STATUS", "OK");
        }
    }
}
