package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ATest {

    @Test
    public void splitsAtEverySeparatorKeepingEmptyFields() {
        assertArrayEquals(new String[] {"http://h/cam/", "1", "", "x", ""}, a.a("http://h/cam/;1;;x;", ";", 1));
        assertArrayEquals(new String[] {"2", "", "Gate", "a;b"}, a.a("2||||Gate||a;b", "||", 2));
        assertArrayEquals(new String[] {"FAILED"}, a.a("FAILED", "||", 2));
    }

    @Test
    public void readsWholeNumbersAndZeroWhereThereIsNone() {
        assertEquals(25, a.a("25"));
        assertEquals(0, a.a(""));
        assertEquals(0, a.a("x1"));
    }
}
