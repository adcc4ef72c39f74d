/*
 * Unit checks of StringUtil's splitting and number parsing.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StringUtilTest {

    @Test
    public void splitsAtEverySeparatorKeepingEmptyFields() {
        // A trailing separator and two adjacent ones each give an empty field, and with "||" as
        // separator a lone ';' stays inside its field.
        assertArrayEquals(new String[] {"http://h/cam/", "1", "", "x", ""}, StringUtil.split("http://h/cam/;1;;x;", ";", 1));
        assertArrayEquals(new String[] {"2", "", "Gate", "a;b"}, StringUtil.split("2||||Gate||a;b", "||", 2));
        assertArrayEquals(new String[] {"FAILED"}, StringUtil.split("FAILED", "||", 2));
    }

    @Test
    public void readsWholeNumbersAndZeroWhereThereIsNone() {
        assertEquals(25, StringUtil.toInt("25"));
        // Empty text and non-numeric text both give 0.
        assertEquals(0, StringUtil.toInt(""));
        assertEquals(0, StringUtil.toInt("x1"));
    }
}
