/*
 * Stand-in for the app's hidden-string decoder. The real one reveals server addresses and texts
 * that are kept hidden from readers; this one decodes nothing and returns what it is given.
 */
package unnamed;

public class StringDecoder {

    public static String decode(String encoded) {
        return encoded;
    }
}
