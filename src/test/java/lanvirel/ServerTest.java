/*
 * Checks the MIDlet against the server's answers: webcam lists and paging, PIN and password
 * logins, update checks, and the handling of missing, empty, late or cancelled answers. Some tests
 * give the server other data, or stop it and answer through a plain ServerSocket on the same port.
 * The @After method then restores the shipped data and the main menu, so each test starts from the
 * same state.
 */
package lanvirel;

import static lanvirel.Harness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.ui.Message;

import unnamed.LoadingScreen;
import unnamed.WebcamView;

public class ServerTest {

    static final String SHIPPED = "stubs/webcams.txt";

    @BeforeClass
    public static void start() throws Exception {
        startMidlet();
    }

    @After
    public void backToTheShippedData() throws Exception {
        // Restarts only if a test stopped the server or gave it other data; otherwise the running
        // server is kept.
        if (!server.isAlive() || !SHIPPED.equals(serverData)) {
            restartServer(SHIPPED);
        }
        // Any alert or other screen left by a test is replaced with the menu.
        if (current() != menu) {
            dismiss(menu);
        }
    }

    @Test
    public void webcamListShowsAllWebcams() throws Exception {
        choose(0);
        List list = waitForList("Page 1 of 1");
        assertEquals(5, list.size());
        assertEquals("Harbour", list.getString(0));
        backToMenu();
    }

    @Test
    public void ptzListShowsThePtzWebcams() throws Exception {
        choose(1);
        List list = waitForList("Page 1 of 1");
        assertEquals(2, list.size());
        assertEquals("Gate", list.getString(1));
        backToMenu();
    }

    @Test
    public void emptyAnswerGivesAnEmptyList() throws Exception {
        stopServer();
        // The stopped server's port is taken by a plain socket, so the test controls the exact
        // bytes of the answer.
        try (ServerSocket emptyServer = new ServerSocket(port)) {
            choose(0);
            try (Socket client = emptyServer.accept()) {
                // One read takes the request, and the reply is a 200 status line with an empty
                // header block and no body.
                client.getInputStream().read(new byte[4096]);
                client.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\n".getBytes("UTF-8"));
            }
            // An empty body gives a list with no entries, titled as page 1 of 0.
            assertEquals(0, waitForList("Page 1 of 0").size());
        }
        backToMenu();
    }

    @Test
    public void moreThanTwentyWebcamsComeTwentyAPage() throws Exception {
        String[] lines = new String[25];
        for (int i = 0; i < 25; i++) {
            // The lines follow the server's fields id;name;ptz;place;locked;password;message; here
            // each webcam is unlocked with no password or message.
            lines[i] = "webcam=" + (i + 1) + ";Cam " + (i + 1) + ";0;Here;0;;";
        }
        restartServer(data(lines));
        choose(0);
        // 25 webcams at 20 a page give 2 pages: 20 entries on page 1 and the remaining 5 on page
        // 2, starting with Cam 21.
        assertEquals(20, waitForList("Page 1 of 2").size());
        press("NEXT_PAGE_COMMAND");
        assertEquals("Cam 21", waitForList("Page 2 of 2").getString(0));
        assertEquals(5, ((List) current()).size());
        press("PREV_PAGE_COMMAND");
        waitForList("Page 1 of 2");
        press("NEXT_PAGE_COMMAND");
        waitForList("Page 2 of 2");
        // Index 1 on page 2 is Cam 22, so the stream request must carry id 22.
        choose(1);
        waitFor(d -> d instanceof WebcamView);
        waitUntil(() -> requests.contains("/cam/stream?id=22"));
        leaveView();
        backToMenu();
    }

    @Test
    public void rightPinListsTheUsersWebcams() throws Exception {
        // The shipped data's user with PIN 1234 is expected to have ID 7 and three webcams, the
        // second named Back yard.
        login("1234");
        List list = waitForList("Page 1 of 1");
        assertEquals(3, list.size());
        assertEquals("Back yard", list.getString(1));
        waitUntil(() -> requests.contains("/mywebcam/j2meNew/user_list.php?ID=7"));
        backToMenu();
    }

    @Test
    public void wrongPinGivesAnAlert() throws Exception {
        login("9999");
        waitForAlert("A_ERR_4");
        dismiss(menu);
    }

    @Test
    public void lockedWebcamAsksForItsPassword() throws Exception {
        choose(0);
        List list = waitForList("Page 1 of 1");
        // The third webcam in the shipped data is locked and asks for its password in a form.
        choose(2);
        TextField password = (TextField) waitForForm().get(0);
        password.setString("wrong");
        press("LOGIN_COMMAND");
        waitForAlert("A_ERR_4");
        dismiss(list);
        choose(2);
        waitForForm();
        // Reuses the TextField from the first visit, so the test passes only if the same form is
        // shown again.
        password.setString("secret");
        press("LOGIN_COMMAND");
        waitFor(d -> d instanceof WebcamView);
        waitUntil(() -> requests.contains("/cam/stream?id=3"));
        leaveView();
        backToMenu();
    }

    @Test
    public void unlockedWebcamGoesStraightToItsStream() throws Exception {
        choose(0);
        waitForList("Page 1 of 1");
        choose(0);
        waitFor(d -> d instanceof WebcamView);
        waitUntil(() -> requests.contains("/cam/stream?id=1"));
        // An unlocked webcam must not send a login request.
        assertFalse(requests.toString().contains("login?id=1"));
        leaveView();
        backToMenu();
    }

    @Test
    public void updateCheckTellsCurrentOrOpensTheUpdatePage() throws Exception {
        choose(6);
        waitForAlert("A_ERR_6");
        dismiss(menu);
        // The About page shows 1.0.0, so 1.0.1 counts as a newer version.
        restartServer(data("version=1.0.1"));
        Vector requested = new Vector();
        // Records the text of every message MicroEmulator reports; after A_ERR_7 the update page's
        // address is expected among them.
        Message.addListener((level, title, text, ex) -> requested.add(text));
        choose(6);
        waitForAlert("A_ERR_7");
        waitUntil(() -> requested.toString().contains(MyWebcam.phpUrl + "/update_mywebcam.php"));
        waitFor(d -> d == menu);
    }

    @Test
    public void cancelDropsTheAnswer() throws Exception {
        stopServer();
        try (ServerSocket slowServer = new ServerSocket(port)) {
            choose(0);
            try (Socket client = slowServer.accept()) {
                // The request is accepted but not answered, so the loading screen stays up until
                // Cancel.
                waitFor(d -> d instanceof LoadingScreen);
                press("CANCEL_COMMAND");
                waitFor(d -> d == menu);
                OutputStream out = client.getOutputStream();
                // A one-webcam list written after Cancel; the check a second later expects it not
                // to replace the menu.
                out.write("HTTP/1.0 200 OK\r\n\r\n1||Late||http://h/;9;0;x;0;l;s".getBytes("UTF-8"));
            }
            Thread.sleep(1000);
            assertSame(menu, current());
        }
    }

    @Test
    public void noServerGivesAlerts() throws Exception {
        // With nothing listening, each request fails, and the list, the login and the update check
        // each give their own alert.
        stopServer();
        choose(0);
        waitForAlert("A_ERR_1");
        dismiss(menu);
        login("1234");
        waitForAlert("A_ERR_3");
        dismiss(menu);
        choose(6);
        waitForAlert("A_ERR_5");
        dismiss(menu);
    }
}
