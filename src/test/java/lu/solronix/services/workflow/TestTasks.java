package lu.solronix.services.workflow;

/**
 * Tasks used by the test workflows; each one appends its mark to the Space entry ORDER.
 */
public class TestTasks {

    /**
     * Marks accumulate in call order, so a run's trace reads like "ABS"; an absent ORDER starts
     * empty.
     */
    static void mark(Space space, String m) {
        String order = (String)space.read("ORDER");
        space.write("ORDER", (order == null ? "" : order) + m);
    }

    /**
     * Implements ExecutionTask rather than extending Task; workflows accept both kinds.
     */
    public static class A implements ExecutionTask {
        public void validate(Space space) {
        }
        public void executeLight(Space space) {
            mark(space, "A");
            Task.log(space, "log A");
        }
    }

    /**
     * The constructor taking a Task lets B follow another step; the one without arguments lets it
     * come first.
     */
    public static class B extends Task {
        public B() {
        }
        public B(Task nextTask) {
            super(nextTask);
        }
        public void validate(Space space) {
        }
        public void executeLight(Space space) {
            mark(space, "B");
        }
    }

    /** Success step; it has no constructor taking a Task, so it cannot follow another task. */
    public static class Ok extends Task {
        public void validate(Space space) {
        }
        public void executeLight(Space space) {
            mark(space, "S");
        }
    }

    /** Requires INPUT in the Space. */
    public static class Invalid implements ExecutionTask {
        /**
         * Problems are collected first; state throws only if at least one was added.
         */
        public void validate(Space space) throws InvalidTaskParameterException {
            InvalidTaskParameterException ipe = new InvalidTaskParameterException(getClass());
            if(space.read("INPUT") == null) {
                ipe.add("INPUT", "obligatoire");
            }
            ipe.state();
        }
        public void executeLight(Space space) {
            mark(space, "I");
        }
    }

    /** Fails as the Space entry FAIL says: interrupt, nonretry or any other value. */
    public static class Fail implements ExecutionTask {
        public void validate(Space space) {
        }
        /**
         * Three failures: interrupt stops the run quietly, nonretry throws
         * NonRetryableWorkflowException, and any other value throws an unchecked exception that
         * callers see as the local exception "boom".
         */
        public void executeLight(Space space) throws WorkflowExecutionException, WorkflowInterruptedException {
            String kind = (String)space.read("FAIL");
            if("interrupt".equals(kind)) {
                throw new WorkflowInterruptedException("stop");
            }
            if("nonretry".equals(kind)) {
                throw new NonRetryableWorkflowException();
            }
            throw new IllegalStateException("boom");
        }
    }

    /** Error step: with ONERROR=manage it ends the run, with ONERROR=fail it fails itself. */
    public static class OnError implements ExecutionTask {
        public void validate(Space space) {
        }
        public void executeLight(Space space) throws WorkflowExecutionException {
            // Marked before any throw, so E shows in ORDER even when this step fails.
            mark(space, "E");
            String kind = (String)space.read("ONERROR");
            if("manage".equals(kind)) {
                // Ends the run without failing it; the original failure stays in the Space under
                // WORKFLOW_EXCEPTION.
                throw new WorkflowManageableException("handled");
            }
            if("fail".equals(kind)) {
                // The caller gets this message, with the original failure kept as the local
                // exception.
                throw new WorkflowExecutionException("error step failed");
            }
        }
    }

    public static class Count implements ExecutionTask {
        public void validate(Space space) {
        }
        public void executeLight(Space space) {
            String count = (String)space.read("COUNT");
            // The loop condition reads this string; the first run writes "1".
            space.write("COUNT", String.valueOf(count == null ? 1 : Integer.parseInt(count) + 1));
        }
    }
}
