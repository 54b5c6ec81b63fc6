/*
 * Runs workflows from test XML files through WorkflowManager the way a caller does, then checks
 * the resulting Space entries, exceptions and log text. Each test gets a manager at debug level
 * with System.err captured, since Log prints there. run fills a Space from key/value pairs and
 * executes it, and failure expects a WorkflowException. The TestTasks marks in ORDER show which
 * tasks ran and in what order.
 */
package lu.solronix.services.workflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.MalformedURLException;

import lu.solronix.services.log.LogLevel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The jobs of the library, run as a caller does: a workflows file, WorkflowManager and a Space.
 */
public class WorkflowManagerTest {

    private static final String FILE = "src/test/resources/workflows.xml";
    private static final String APPEND = "src/test/resources/append.xml";

    /**
     * Holds everything Log writes during one test; log decodes it with the same UTF-8 set in
     * setUp.
     */
    private final ByteArrayOutputStream err = new ByteArrayOutputStream();
    private PrintStream oldErr;
    private WorkflowManager manager;

    @Before
    public void setUp() throws Exception {
        oldErr = System.err;
        System.setErr(new PrintStream(err, true, "UTF-8"));
        manager = new WorkflowManager(FILE, LogLevel.LEVEL_DEBUG);
    }

    @After
    public void tearDown() {
        // Restoring the original stream keeps later tests and the runner printing normally.
        System.setErr(oldErr);
    }

    /**
     * Entries come as key then value, so an odd count throws ArrayIndexOutOfBoundsException on the
     * last key.
     */
    private Space run(String workflow, String... entries) throws WorkflowException {
        Space space = Space.get();
        space.write(Entry.WORKFLOW, workflow);
        for(int i = 0; i < entries.length; i += 2) {
            space.write(entries[i], entries[i + 1]);
        }
        manager.executeWorkflow(space);
        return space;
    }

    private WorkflowException failure(String workflow, String... entries) {
        try {
            run(workflow, entries);
        } catch(WorkflowException we) {
            return we;
        }
        // fail throws AssertionError, so the null return is never reached.
        fail("the run of " + workflow + " should fail");
        return null;
    }

    private String log() throws Exception {
        return err.toString("UTF-8");
    }

    /**
     * Loader errors surface as a MalformedURLException whose message carries the loader's text.
     */
    private String loadError(String file) {
        try {
            new WorkflowManager(file);
        } catch(MalformedURLException e) {
            return e.getMessage();
        }
        fail(file + " should not load");
        return null;
    }

    @Test
    public void loadsTheWorkflowsThatAreUp() throws Exception {
        manager = new WorkflowManager(FILE);
        assertTrue(manager.setOfWorkflows().contains("chain"));
        assertTrue(manager.setOfWorkflows().contains("switch"));
        // The name down must be absent from the loaded set.
        assertFalse(manager.setOfWorkflows().contains("down"));
    }

    @Test
    public void loaderErrorsGiveMalformedUrlWithTheLoaderMessage() {
        assertTrue(loadError("src/test/resources/none.xml").startsWith("Url non valide du fichier XML des worflows : "));
        assertEquals("Le contenu XML du fichier des workflows n'est pas conforme.", loadError("src/test/resources/malformed.xml"));
        assertEquals("Erreur sur le workflow [x], l'\u00e9tape [,0001] n'a pas de nom de classe", loadError("src/test/resources/noclass.xml"));
    }

    @Test
    public void runsTheTasksInFileOrderThenTheSuccessStepAndTracesAtDebug() throws Exception {
        Space space = run("chain");
        // A, then B, then S from the success step Ok.
        assertEquals("ABS", space.read("ORDER"));
        String log = log();
        assertTrue(log, log.startsWith("[DEBUG] "));
        assertTrue(log, log.contains("[chain] Start\n[lu.solronix.services.workflow.TestTasks$A] \n   log A\n"));
        assertTrue(log, log.contains("[lu.solronix.services.workflow.TestTasks$B] "));
    }

    @Test
    public void parameterValidationStopsTheRunAndWritesTheErrorReport() throws Exception {
        // At the default level the debug trace is dropped, so the log starts with the error
        // report.
        manager = new WorkflowManager(FILE);
        WorkflowException we = failure("check");
        assertTrue(we instanceof InvalidTaskParameterException);
        assertEquals("\n Invalid INPUT - obligatoire (lu.solronix.services.workflow.TestTasks$Invalid)", we.getMessage());
        String log = log();
        assertTrue(log, log.startsWith("[ERROR] "));
        assertTrue(log, log.contains("Message d'erreur : \n Invalid INPUT - obligatoire"));
        assertTrue(log, log.contains("Dernier traitement : \nContenu du Space"));
        assertTrue(log, log.contains(" Entry : WORKFLOW - check\n"));
        assertTrue(log, log.contains("Stack trace : lu.solronix.services.workflow.InvalidTaskParameterException"));
    }

    @Test
    public void errorStepRunsOnFailureAndOnlyManageableExceptionsEndTheRun() throws Exception {
        // Fail throws boom, and the error step marks E and throws a manageable exception. That
        // ends the run without an exception, and the failure stays in the Space under
        // WORKFLOW_EXCEPTION.
        Space space = run("fail", "ONERROR", "manage");
        assertEquals("AE", space.read("ORDER"));
        WorkflowException saved = (WorkflowException)space.read(Entry.WORKFLOW_EXCEPTION);
        assertEquals("boom", saved.getLocalException().getMessage());

        // Without ONERROR the error step returns normally, and the original failure still reaches
        // the caller.
        WorkflowException we = failure("fail");
        assertEquals("boom", we.getLocalException().getMessage());

        // In failAlone a non-retryable failure returns to the caller normally, yet the error
        // report is still logged.
        run("failAlone", "FAIL", "nonretry");
        assertTrue(log().contains("Message d'erreur"));
    }

    @Test
    public void workflowFailuresWithoutAnErrorStepOrWithAFailingOne() throws Exception {
        // When the error step fails, its message is reported, but the local exception is still the
        // first failure.
        WorkflowException we = failure("fail", "ONERROR", "fail");
        assertEquals("error step failed", we.getMessage());
        assertEquals("boom", we.getLocalException().getMessage());

        we = failure("failAlone");
        // No message is set on this failure, so getMessage is null while the cause sits in the
        // local exception.
        assertNull(we.getMessage());
        assertEquals("boom", we.getLocalException().getMessage());
        assertTrue(log().contains("Message d'erreur : boom\n"));

        assertEquals("Pas de Task principal li\u00e9 \u00e0 ce workflow empty", failure("empty").getMessage());
        try {
            // A null Space is refused with a WorkflowException rather than run.
            manager.executeWorkflow(null);
            fail();
        } catch(WorkflowException e) {
            assertEquals("Le space est null.", e.getMessage());
        }
    }

    @Test
    public void interruptStopsTheRunQuietly() throws Exception {
        // Only A ran: the interruption stops the run with no exception and no error-step mark.
        Space space = run("fail", "FAIL", "interrupt");
        assertEquals("A", space.read("ORDER"));
        assertTrue(log().contains("[fail] Interrompu - "));
    }

    @Test
    public void switchRunsTheWorkflowOfTheMatchingCase() throws Exception {
        assertEquals("B", run("switch", "KIND", "b").read("ORDER"));
        assertTrue(log().contains("SWITCH {case KIND=b}"));

        // An unmatched case only logs a warning and runs nothing; strictSwitch instead fails on a
        // missing or unmatched value.
        assertNull(run("switch", "KIND", "z").read("ORDER"));
        assertTrue(log().contains("   Warning : Impossible de creer un process (Task ou Workflow) car aucun n'a pu etre identifie !!"));

        assertEquals("\n Le switch KIND n'a pas de valeur alors que bypass==false (lu.solronix.services.workflow.SwitchCaseTask)",
            failure("strictSwitch").getMessage());
        assertEquals("Impossible de creer un process (Task ou Workflow) car aucun n'a pu etre identifie !!",
            failure("strictSwitch", "KIND", "z").getMessage());

        // SwitchCaseTask also works alone: addCase maps the value b to a task class that runs on
        // the same Space.
        SwitchCaseTask sct = new SwitchCaseTask();
        sct.setSwitch("KIND");
        sct.addCase("b", TestTasks.B.class.getName());
        Space space = Space.get();
        space.write("KIND", "b");
        sct.executeLight(space);
        assertEquals("B", space.read("ORDER"));
    }

    @Test
    public void loopRepeatsATaskOrAWorkflowUntilTheCondition() throws Exception {
        // COUNT is a string that the Count task increments until the loop's condition holds.
        assertEquals("3", run("loop").read("COUNT"));
        assertEquals("5", run("loopWorkflow").read("COUNT"));
        assertEquals("Impossible de creer un process (Task ou Workflow) car nowhere n'existe pas.",
            failure("loopMissing").getMessage());
    }

    @Test
    public void subWorkflowRunsOnTheSameSpace() throws Exception {
        // The sub workflow marks the same ORDER entry as its parent.
        assertEquals("AB", run("sub").read("ORDER"));
        assertEquals("Le sous workflow nowhere n'existe pas", failure("subUnknown").getMessage());
    }

    @Test
    public void runtimeTaskReadsItsClassFromTheSpace() throws Exception {
        assertEquals("A", run("runtime", "MYTASK", TestTasks.A.class.getName()).read("ORDER"));
        // Without MYTASK the class name read is null.
        assertEquals("Task null n'existe pas.", failure("runtime").getMessage());
    }

    @Test
    public void builderReportsTasksItCannotBuild() {
        // Ok has no constructor taking a Task, so it cannot be chained after another task.
        assertEquals("Le Task lu.solronix.services.workflow.TestTasks$Ok n'a pas les constructeurs valides \u00e0 sa construction.",
            failure("badChain").getMessage());
        assertEquals("Task lu.solronix.services.workflow.Missing n'existe pas.", failure("missing").getMessage());
    }

    @Test
    public void unknownNamesRunTheDefaultWorkflowWhenOneIsSet() throws Exception {
        // After APPEND, an unknown workflow, sub workflow or switch case runs the default
        // workflow, which marks S.
        assertEquals("Workflow nowhere n'existe pas.", failure("nowhere").getMessage());
        manager.appendWorkflows(APPEND);
        assertEquals("S", run("nowhere").read("ORDER"));
        assertEquals("S", run("subUnknown").read("ORDER"));
        assertEquals("S", run("switch", "KIND", "z").read("ORDER"));
    }

    @Test
    public void appendAddsOrOverridesWorkflowsAndCancelRebuildsThem() throws Exception {
        manager.appendWorkflows(APPEND);
        assertTrue(manager.setOfWorkflows().contains("fallback"));
        // Both names run B after the append.
        assertEquals("B", run("wfA").read("ORDER"));
        assertEquals("B", run("wfB").read("ORDER"));

        assertEquals("B", run("switch", "KIND", "b").read("ORDER"));
        manager.cancelWorkflows();
        // The switch still runs after cancelWorkflows, and TASK_SWITCH never appears in the log.
        assertEquals("B", run("switch", "KIND", "b").read("ORDER"));
        assertFalse(log().contains("TASK_SWITCH"));
    }

    @Test
    public void logLevelDecidesWhatIsWritten() throws Exception {
        manager = new WorkflowManager(FILE);
        run("chain");
        // At the default level a successful run logs nothing, a failure logs the error report, and
        // LEVEL_OFF silences even that.
        assertEquals("", log());
        failure("failAlone");
        assertTrue(log().startsWith("[ERROR] "));

        // Clears what the earlier failure wrote, so the last check sees only the OFF run.
        err.reset();
        manager.setLevelLog(LogLevel.LEVEL_OFF);
        failure("failAlone");
        assertEquals("", log());
    }
}
