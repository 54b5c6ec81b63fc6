package lu.solronix.services.log;

/**
 * Log écrit sur la sortie d'erreur ; un message sous le niveau du Log est ignoré.
 */
public class Log {

    /**
     * Starts at WARN, so debug messages are dropped until setLevelOf lowers the level.
     */
    private int level = LogLevel.LEVEL_WARN;

    public void setLevelOf(int level) {
        this.level = level;
    }

    public void debug(String msg) {
        write(LogLevel.LEVEL_DEBUG, "DEBUG", msg);
    }

    public void error(String msg) {
        write(LogLevel.LEVEL_ERROR, "ERROR", msg);
    }

    private void write(int msgLevel, String label, String msg) {
        // Equal levels are written; with LEVEL_OFF (3) even ERROR (2) is dropped.
        if(msgLevel >= level) {
            System.err.println("[" + label + "] " + msg);
        }
    }
}
