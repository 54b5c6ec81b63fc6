package lu.solronix.services.log;

/**
 * Niveaux de log : un message est écrit quand son niveau est supérieur ou
 * égal au niveau du Log ; OFF est le plus haut et n'écrit rien.
 */
public final class LogLevel {

    /**
     * Log.write compares these numbers, so they must stay in ascending order of severity.
     */
    public static final int LEVEL_DEBUG = 0;
    public static final int LEVEL_WARN = 1;
    public static final int LEVEL_ERROR = 2;
    public static final int LEVEL_OFF = 3;

    public static final LogLevel WARN = new LogLevel(LEVEL_WARN);

    private int level;

    private LogLevel(int level) {
        this.level = level;
    }

    /**
     * Any int is accepted; the range is not checked.
     */
    public static LogLevel toLevel(int level) {
        return new LogLevel(level);
    }

    public int intLevel() {
        return level;
    }
}
