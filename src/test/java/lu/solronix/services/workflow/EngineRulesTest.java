/*
 * Checks engine rules on the classes themselves, with no workflow file. It covers how LoopTask
 * parses an until condition, how WorkflowExecutionException copies a wrapped one, and when
 * InvalidTaskParameterException.state throws.
 */
package lu.solronix.services.workflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.IOException;

import org.junit.Test;

/**
 * Rules the jobs rest on: loop conditions, exception unwrapping and parameter checks.
 */
public class EngineRulesTest {

    /**
     * The condition doubles as the assertion message, so a failure names the form that broke.
     */
    private static void assertUntil(String cond, int operation, String variable, String valeur) {
        LoopTask lt = new LoopTask();
        lt.setUntil(cond);
        assertEquals(cond, operation, lt.getOperation());
        assertEquals(cond, variable, lt.getVariable());
        assertEquals(cond, valeur, lt.getValeur());
    }

    @Test
    public void loopConditionForms() {
        // Operation codes are 1 for >, -1 for <, and 0 for one to three = signs; when no operator
        // is recognised the code is 100 and the variable and value are empty.
        assertUntil("a > b", 1, "a", "b");
        assertUntil("a<b", -1, "a", "b");
        assertUntil("a=b", 0, "a", "b");
        assertUntil("a==b", 0, "a", "b");
        assertUntil("a===b", 0, "a", "b");
        assertUntil("a!b", 100, "", "");

        // Spaces around = still give 0, while != and null give 100 like any unknown operator.
        String[] operators = {">", "<", " = ", "==", "!=", null};
        int[] operations = {1, -1, 0, 0, 100, 100};
        LoopTask lt = new LoopTask();
        for(int i = 0; i < operators.length; i++) {
            lt.setOperation(operators[i]);
            assertEquals(operators[i], operations[i], lt.getOperation());
        }
    }

    @Test
    public void executionExceptionUnwrapsAnotherOne() {
        IOException io = new IOException("io");
        WorkflowExecutionException inner = new WorkflowExecutionException("inner", io);
        inner.setTraitementEnCoursMsg("step");

        // Wrapping another execution exception copies its local exception, message and step text,
        // so the IOException is reached in one step. An explicit message replaces the inner one,
        // as the last assertion checks.
        WorkflowExecutionException outer = new WorkflowExecutionException(inner);
        assertSame(io, outer.getLocalException());
        assertEquals("inner", outer.getMessage());
        assertEquals("step", outer.getTraitementEnCoursMsg());

        assertEquals("outer", new WorkflowExecutionException("outer", inner).getMessage());
    }

    @Test
    public void invalidParameterStateThrowsOnlyAfterAnAdd() throws Exception {
        InvalidTaskParameterException ipe = new InvalidTaskParameterException(LoopTask.class);
        ipe.state();
        ipe.add("p", "manque");
        ipe.add("autre");
        try {
            ipe.state();
            fail();
        } catch(InvalidTaskParameterException e) {
            // Each add appends a newline and a space, then the text and the class name in
            // parentheses. The two-argument form writes "Invalid name - reason" and the
            // one-argument form only its text.
            assertEquals("\n Invalid p - manque (lu.solronix.services.workflow.LoopTask)"
                + "\n autre (lu.solronix.services.workflow.LoopTask)", e.getMessage());
        }
    }
}
