/*
 * Checks the main menu's screens against one MIDlet that is started once for the class. Every test
 * ends on the main menu, so the tests do not depend on their order. settingsAndPinAreKeptAfterExit
 * also exits and restarts the MIDlet, after which Harness.menu refers to the new menu.
 */
package lanvirel;

import static lanvirel.Harness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

import unnamed.SplashScreen;
import unnamed.Texts;

public class MenuTest {

    static Displayable splash;

    @BeforeClass
    public static void start() throws Exception {
        splash = startMidlet();
    }

    @Test
    public void startShowsTheSplashThenTheMainMenu() {
        assertTrue(splash instanceof SplashScreen);
        // Entries 0 and 7 are the first and last of the eight-entry menu that startMidlet waits
        // for.
        assertEquals("Webcams", menu.getString(0));
        assertEquals("About", menu.getString(7));
    }

    @Test
    public void settingsAndPinAreKeptAfterExit() throws Exception {
        // Entry 3 opens the settings form, and both of its first two choice groups are moved to
        // their second option.
        choose(3);
        Form settings = waitForForm();
        ((ChoiceGroup) settings.get(0)).setSelectedIndex(1, true);
        ((ChoiceGroup) settings.get(1)).setSelectedIndex(1, true);
        press("SAVE_COMMAND");
        waitFor(d -> d == menu);
        login("4321");
        // Only the arrival of some alert is checked; what matters is that the PIN is found again
        // after the restart.
        waitFor(d -> d instanceof Alert);
        dismiss(menu);
        press("EXIT_COMMAND");
        // The exit is complete once MicroEmulator no longer reports a MyWebcam as its current
        // MIDlet.
        waitUntil(() -> !(MIDletBridge.getCurrentMIDlet() instanceof MyWebcam));

        // The server keeps running and the record stores stay under the same user.home, so the
        // saved values are there to be read back.
        startMidlet();
        choose(3);
        settings = waitForForm();
        assertEquals(1, ((ChoiceGroup) settings.get(0)).getSelectedIndex());
        assertEquals(1, ((ChoiceGroup) settings.get(1)).getSelectedIndex());
        backToMenu();
        choose(2);
        assertEquals("4321", ((TextField) waitForForm().get(0)).getString());
        backToMenu();
    }

    @Test
    public void helpTopicsOpenTheirPages() throws Exception {
        choose(4);
        // Topic i opens the page whose text is the HELP_FORM key numbered i + 1; for example,
        // topic 0 shows HELP_FORM1.
        for (int i = 0; i < 5; i++) {
            waitFor(d -> d instanceof List && ((List) d).size() == 5);
            choose(i);
            assertEquals(Texts.get("HELP_FORM" + (i + 1)), ((StringItem) waitForForm().get(0)).getText());
            press("BACK_COMMAND");
        }
        waitFor(d -> d instanceof List && ((List) d).size() == 5);
        backToMenu();
    }

    @Test
    public void webcamTextPage() throws Exception {
        choose(5);
        assertEquals(Texts.get("WEBCAM_TEXT"), ((StringItem) waitForForm().get(0)).getText());
        backToMenu();
    }

    @Test
    public void aboutShowsTheVersion() throws Exception {
        choose(7);
        assertTrue(((StringItem) waitForForm().get(0)).getText().indexOf("1.0.0") >= 0);
        backToMenu();
    }
}
