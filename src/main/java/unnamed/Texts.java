/*
 * Looks up display strings by key in the UTF-8 resource /text.txt, which is read once, on first
 * use, into a static table.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

public class Texts {

    private static Hashtable texts;

    public static String get(String key) {
        if (texts == null) {
            texts = new Hashtable();
            readTexts();
        }
        String text = (String) texts.get(key);
        // An unknown key comes back as itself.
        return text == null ? key : text;
    }

    private static void readTexts() {
        StringBuffer buffer = new StringBuffer();
        try {
            InputStream in = Texts.class.getResourceAsStream("/text.txt");
            InputStreamReader reader = new InputStreamReader(in, "UTF-8");
            int c;
            while ((c = reader.read()) != -1) {
                buffer.append((char) c);
            }
            reader.close();
        } catch (IOException ex) {
            System.out.println(ex.getMessage());
        }
        String[] lines = StringUtil.split(buffer.toString(), "\n", 1);
        for (int i = 0; i < lines.length; i++) {
            int index = lines[i].indexOf('=');
            // The line is split at its first '=', so a value may hold '='. Lines with no key or no
            // '=' are skipped, and after a read error the table keeps what was read before it.
            if (index > 0) {
                texts.put(lines[i].substring(0, index), lines[i].substring(index + 1));
            }
        }
    }
}
