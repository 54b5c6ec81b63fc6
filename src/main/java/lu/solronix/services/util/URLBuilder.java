package lu.solronix.services.util;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Construction d'URL.
 */
public final class URLBuilder {

    private URLBuilder() {
    }

    /**
     * Retourne l'URL file: d'un chemin (relatif au répertoire courant),
     * que le fichier existe ou non.
     */
    public static URL urlFile(String path) {
        try {
            // A relative path is resolved against the working directory when the URI is built.
            return new File(path).toURI().toURL();
        } catch(MalformedURLException e) {
            // The checked exception becomes unchecked and keeps only its message.
            throw new IllegalArgumentException(e.getMessage());
        }
    }
}
