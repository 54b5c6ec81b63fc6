/*
 * Hands out a new Log on each call, at the default WARN level.
 */
package lu.solronix.services.log;

/**
 * Fournit les Log.
 */
public final class LogFactory {

    private LogFactory() {
    }

    public static Log getLog() {
        return new Log();
    }
}
