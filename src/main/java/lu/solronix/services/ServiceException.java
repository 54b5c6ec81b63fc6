package lu.solronix.services;

/**
 * Exception de base des services : porte un message modifiable, l'exception
 * locale qui l'a provoquée et le libellé du dernier traitement en cours.
 */
public class ServiceException extends Exception {

    /**
     * Kept here rather than in Exception, so getMessage returns only this field: null unless a
     * message was given or set.
     */
    private String message;
    private Exception localException;
    private String traitementEnCoursMsg;

    public ServiceException() {
        super();
    }

    public ServiceException(Exception exception) {
        super();
        // The exception is not passed to super, so getCause() stays null; it is reachable only
        // through getLocalException.
        localException = exception;
    }

    public ServiceException(String msg) {
        super();
        message = msg;
    }

    public ServiceException(String msg, Exception exception) {
        super();
        message = msg;
        localException = exception;
    }

    /**
     * Retourne le dernier message positionné, null si aucun.
     */
    @Override
    public String getMessage() {
        return message;
    }

    public void setMessage(String msg) {
        message = msg;
    }

    public Exception getLocalException() {
        return localException;
    }

    public void setLocalException(Exception exception) {
        localException = exception;
    }

    public String getTraitementEnCoursMsg() {
        return traitementEnCoursMsg;
    }

    public void setTraitementEnCoursMsg(String msg) {
        traitementEnCoursMsg = msg;
    }
}
