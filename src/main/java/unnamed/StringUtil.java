/*
 * String helpers for splitting answers into fields and parsing numbers with a zero default.
 */
package unnamed;

import java.util.Vector;

public class StringUtil {

    /**
     * Keeps empty fields and always returns at least one: "a||||b" with "||", 2 gives a, "", b,
     * and text without the separator comes back whole. separatorLength is how far past each match
     * the next field starts.
     */
    public static String[] split(String text, String separator, int separatorLength) {
        Vector fields = new Vector();
        int start = 0;
        int index = text.indexOf(separator);
        while (index != -1) {
            fields.addElement(text.substring(start, index));
            start = index + separatorLength;
            index = text.indexOf(separator, start);
        }
        fields.addElement(text.substring(start));
        String[] result = new String[fields.size()];
        fields.copyInto(result);
        return result;
    }

    public static int toInt(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException ex) {
            return 0;
        }
    }
}
