package unnamed;

import java.util.Vector;

public class a {

    public static String[] a(String text, String separator, int separatorLength) {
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

    public static int a(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException ex) {
            return 0;
        }
    }
}
