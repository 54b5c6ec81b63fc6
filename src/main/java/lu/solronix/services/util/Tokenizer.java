package lu.solronix.services.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Découpe un texte selon un délimiteur (une chaîne de un ou plusieurs
 * caractères) ; les morceaux vides sont ignorés.
 */
public class Tokenizer {

    private List<String> tokens = new ArrayList<String>();
    private int index = 0;

    public Tokenizer(String text, String delimiter) {
        int debut = 0;
        int fin;
        // The delimiter must not be empty: with length 0, debut never advances and the loop never
        // ends. For example, "a,,b," split on "," gives a and b.
        while((fin = text.indexOf(delimiter, debut)) >= 0) {
            addToken(text.substring(debut, fin));
            debut = fin + delimiter.length();
        }
        addToken(text.substring(debut));
    }

    private void addToken(String token) {
        if(token.length() > 0) {
            tokens.add(token);
        }
    }

    /**
     * Nombre de morceaux restants, sans les consommer.
     */
    public int countTokens() {
        return tokens.size() - index;
    }

    /**
     * @return le morceau suivant.
     */
    public String nextToken() {
        // Past the last token this throws IndexOutOfBoundsException, so check countTokens first.
        return tokens.get(index++);
    }
}
