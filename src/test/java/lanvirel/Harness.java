/*
 * Test helpers that launch the server in stubs/WebcamServer.java as a separate Java process, start
 * the MIDlet under MicroEmulator, and drive its screens by calling the command handlers directly.
 * All state is static and shared by every test class in the JVM: the server's port, process and
 * data file, the collected request lines, and the main menu of the latest start. Each screen
 * change is awaited by polling the current displayable, not assumed.
 */
package lanvirel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.function.Predicate;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import unnamed.Texts;
import unnamed.WebcamView;

/** Runs the stand-in server and the MIDlet headless in this JVM, and drives the MIDlet's screens. */
public class Harness {

    static {
        try {
            // a record store of the tests' own, kept across restarts of the MIDlet in this JVM
            System.setProperty("user.home", Files.createTempDirectory("home").toString());
            // The hook stops the server process when the JVM exits.
            Runtime.getRuntime().addShutdownHook(new Thread(() -> Harness.server.destroy()));
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Chosen once and kept, so restarted servers and the MIDlet's rewritten descriptor use the
     * same port.
     */
    static int port;
    static Process server;
    static String serverData;
    static List menu;
    /**
     * Holds each line the server process prints after its start line; tests search it for request
     * paths and queries.
     */
    static final java.util.List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    static void startServer(String dataFile) throws Exception {
        if (port == 0) {
            // Binding port 0 yields a free port; the socket is closed again so the server can bind
            // it.
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
        }
        serverData = dataFile;
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // Launches the source file directly with this JVM's java binary; stderr is merged so that
        // errors also reach the log.
        server = new ProcessBuilder(java, "stubs/WebcamServer.java", "" + port, dataFile).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
        String started = out.readLine();
        // The server's first printed line announces it; any other line, or the end of output,
        // means it did not start.
        if (started == null || !started.startsWith("WebcamServer")) {
            fail("stand-in server did not start: " + started);
        }
        Thread log = new Thread(() -> {
            try {
                // Runs until the process's output ends, which happens when the server is
                // destroyed.
                for (String line; (line = out.readLine()) != null; ) {
                    requests.add(line);
                }
            } catch (Exception ex) {
            }
        });
        log.setDaemon(true);
        log.start();
    }

    /**
     * waitFor blocks until the process has exited, so a restart or a test can bind the port again.
     */
    static void stopServer() throws Exception {
        server.destroy();
        server.waitFor();
    }

    static void restartServer(String dataFile) throws Exception {
        stopServer();
        startServer(dataFile);
    }

    /** A data file of the test's own for the stand-in server. */
    static String data(String... lines) throws Exception {
        Path file = Files.createTempFile("webcams", ".txt");
        Files.write(file, java.util.Arrays.asList(lines));
        return file.toString();
    }

    /** Starts the MIDlet as the descriptor says, pointed at the stand-in server; returns the splash screen seen. */
    static Displayable startMidlet() throws Exception {
        if (port == 0) {
            startServer("stubs/webcams.txt");
        }
        // The descriptor's server addresses use port 8765; each ":8765/" is replaced by the chosen
        // port.
        String jad = new String(Files.readAllBytes(Paths.get("MyWebcam.jad")), "UTF-8").replace(":8765/", ":" + port + "/");
        Path file = Files.createTempFile("MyWebcam", ".jad");
        Files.write(file, jad.getBytes("UTF-8"));
        // Starts the MIDlet through MicroEmulator's headless entry point with the rewritten
        // descriptor. Record stores are kept as files under the temporary user.home, so they
        // survive restarts within this JVM.
        Headless.main(new String[] {"--appclassloader", "system", "--rms", "file", "--propertiesjad", file.toString(), "lanvirel.MyWebcam"});
        // The first screen shown is the splash. The main menu is recognised as the List with eight
        // entries, and menu is reassigned on every start.
        Displayable splash = waitFor(d -> d != null);
        menu = (List) waitFor(d -> d instanceof List && ((List) d).size() == 8);
        return splash;
    }

    static MyWebcam midlet() {
        return (MyWebcam) MIDletBridge.getCurrentMIDlet();
    }

    static Displayable current() {
        return MyWebcam.display.getCurrent();
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitUntil(Condition done) throws Exception {
        // Polls every 100 ms up to 100 times, about ten seconds, then checks once more before
        // failing with the screen shown.
        for (int i = 0; i < 100 && !done.holds(); i++) {
            Thread.sleep(100);
        }
        if (!done.holds()) {
            fail("waited 10 s; showing " + current());
        }
    }

    static Displayable waitFor(Predicate<Displayable> shown) throws Exception {
        waitUntil(() -> shown.test(current()));
        return current();
    }

    /** Gives Back to the webcam view shown. */
    static void leaveView() throws Exception {
        ((WebcamView) current()).commandAction(null, current());
        waitFor(d -> d instanceof List);
    }

    /** Dismisses an alert, as its user would, to the screen that follows it. */
    static void dismiss(Displayable next) throws Exception {
        // Sets the next screen directly instead of waiting for the alert's timeout.
        MyWebcam.display.setCurrent(next);
        waitFor(d -> d == next);
    }

    static List waitForList(String title) throws Exception {
        return (List) waitFor(d -> d instanceof List && title.equals(d.getTitle()));
    }

    static void waitForAlert(String key) throws Exception {
        assertEquals(Texts.get(key), ((Alert) waitFor(d -> d instanceof Alert)).getString());
    }

    /** Gives the command that MyWebcam keeps in the named field to the screen shown. */
    static void press(String commandField) throws Exception {
        // The field must be static, since it is read with a null object; setAccessible opens
        // private fields.
        Field field = MyWebcam.class.getDeclaredField(commandField);
        field.setAccessible(true);
        midlet().commandAction((Command) field.get(null), current());
    }

    static void choose(int index) {
        List list = (List) current();
        // Selecting the entry and then sending SELECT_COMMAND reproduces a select key press on the
        // list.
        list.setSelectedIndex(index, true);
        midlet().commandAction(List.SELECT_COMMAND, list);
    }

    /** Back to the main menu from a screen with Back. */
    static void backToMenu() throws Exception {
        press("BACK_COMMAND");
        waitFor(d -> d == menu);
    }

    static Form waitForForm() throws Exception {
        return (Form) waitFor(d -> d instanceof Form);
    }

    /** My webcams: logs in with the PIN. */
    static void login(String pin) throws Exception {
        // Menu entry 2 opens the PIN form, whose first item is the PIN field.
        choose(2);
        ((TextField) waitForForm().get(0)).setString(pin);
        press("LOGIN_COMMAND");
    }
}
