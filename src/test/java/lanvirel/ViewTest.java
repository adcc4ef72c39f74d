/*
 * Checks WebcamView's drawing and reloading by painting the view into an offscreen image and
 * counting pixels, and by counting picture requests in the server's log. The class first saves the
 * second image format in the settings, so pictures are requested with format=1. Each test starts
 * from the menu, and @After restarts a stopped server and returns to the menu.
 */
package lanvirel;

import static lanvirel.Harness.*;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.WebcamView;

public class ViewTest {

    @BeforeClass
    public static void startWithPng() throws Exception {
        startMidlet();
        choose(3);
        ((ChoiceGroup) waitForForm().get(1)).setSelectedIndex(1, true);
        press("SAVE_COMMAND");
        waitFor(d -> d == menu);
    }

    @After
    public void reset() throws Exception {
        // Restarts with the data file that was running before.
        if (!server.isAlive()) {
            startServer(serverData);
        }
        dismiss(menu);
    }

    static WebcamView view(int webcam) throws Exception {
        requests.clear();
        choose(0);
        waitForList("Page 1 of 1");
        choose(webcam);
        return (WebcamView) waitFor(d -> d instanceof WebcamView);
    }

    /** The view's pixels, drawn as the phone draws it. */
    static int[] render(WebcamView view) throws Exception {
        // paint is protected, so it is called by reflection on the Graphics of an image as large
        // as the view.
        Image screen = Image.createImage(view.getWidth(), view.getHeight());
        Method paint = WebcamView.class.getDeclaredMethod("paint", Graphics.class);
        paint.setAccessible(true);
        paint.invoke(view, screen.getGraphics());
        int[] rgb = new int[view.getWidth() * view.getHeight()];
        screen.getRGB(rgb, 0, view.getWidth(), 0, 0, view.getWidth(), view.getHeight());
        return rgb;
    }

    static boolean picture(WebcamView view) throws Exception {
        // The centre pixel, with alpha masked off, differs from the display's background only
        // where a picture covers the middle; this assumes the view was given the display's
        // colours.
        int centre = render(view)[view.getHeight() / 2 * view.getWidth() + view.getWidth() / 2] & 0xFFFFFF;
        return centre != MyWebcam.display.getColor(Display.COLOR_BACKGROUND);
    }

    static int text(WebcamView view) throws Exception {
        int count = 0;
        for (int pixel : render(view)) {
            // Counts pixels in the display's foreground colour as a measure of the text drawn.
            count += (pixel & 0xFFFFFF) == MyWebcam.display.getColor(Display.COLOR_FOREGROUND) ? 1 : 0;
        }
        return count;
    }

    static long pictures() {
        return requests.stream().filter(r -> r.startsWith("/relay/image")).count();
    }

    @Test
    public void viewDrawsThePictureInTheChosenFormat() throws Exception {
        WebcamView view = view(0);
        // view(0) opens the first webcam, id 1, and its request must carry format=1 from the saved
        // setting.
        waitUntil(() -> requests.contains("/relay/image?id=1&format=1"));
        waitUntil(() -> picture(view));
        // No foreground pixels means no message line is drawn for this webcam.
        assertEquals(0, text(view));
    }

    @Test
    public void webcamMessageIsDrawnWithThePicture() throws Exception {
        WebcamView view = view(4);
        waitUntil(() -> picture(view) && text(view) > 0);
    }

    @Test
    public void backStopsTheLoading() throws Exception {
        view(0);
        // Two requests show that reloading has started. After Back, three seconds is longer than
        // one two-second pause, so any further request would appear in the log.
        waitUntil(() -> pictures() >= 2);
        leaveView();
        long loaded = pictures();
        Thread.sleep(3000);
        assertEquals(loaded, pictures());
    }

    @Test
    public void pictureThatFailsShowsTheError() throws Exception {
        WebcamView view = view(0);
        waitUntil(() -> picture(view));
        // With the server gone, the next load fails and the error text replaces the picture at the
        // centre.
        stopServer();
        waitUntil(() -> !picture(view) && text(view) > 0);
    }
}
