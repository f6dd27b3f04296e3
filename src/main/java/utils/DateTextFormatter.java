/*
 * Text helper for display strings; null and empty text come back as given instead of failing in
 * substring.
 */
package utils;

public class DateTextFormatter {

    /** Upper-cases the first letter, as "lundi 3 mars" gives "Lundi 3 mars". */
    public static String capitalize(String text) {
        if (text == null || text.isEmpty()) {
            return text;
        }
        return text.substring(0, 1).toUpperCase() + text.substring(1);
    }
}
