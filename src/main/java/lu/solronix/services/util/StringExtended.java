package lu.solronix.services.util;

/**
 * Utilitaires sur les chaînes de caractères.
 */
public final class StringExtended {

    private StringExtended() {
    }

    /**
     * @return true si la chaîne est null, vide ou ne contient que des blancs.
     */
    public static boolean isStringNull(String str) {
        // trim drops every character up to a space, so a string of only tabs or newlines also
        // counts as null.
        return str == null || str.trim().length() == 0;
    }
}
