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

import unnamed.e;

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
        if (!server.isAlive()) {
            startServer(serverData);
        }
        dismiss(menu);
    }

    static e view(int webcam) throws Exception {
        requests.clear();
        choose(0);
        waitForList("Page 1 of 1");
        choose(webcam);
        return (e) waitFor(d -> d instanceof e);
    }

    /** How many pixels of the view, drawn as the phone draws it, have the colour; -1 for the centre pixel's colour. */
    static int pixels(e view, int color) throws Exception {
        int width = view.getWidth();
        int height = view.getHeight();
        Image screen = Image.createImage(width, height);
        Method paint = e.class.getDeclaredMethod("paint", Graphics.class);
        paint.setAccessible(true);
        paint.invoke(view, screen.getGraphics());
        int[] rgb = new int[width * height];
        screen.getRGB(rgb, 0, width, 0, 0, width, height);
        int count = 0;
        for (int i = 0; i < rgb.length; i++) {
            count += (rgb[i] & 0xFFFFFF) == color ? 1 : 0;
        }
        return color == -1 ? rgb[height / 2 * width + width / 2] & 0xFFFFFF : count;
    }

    static boolean picture(e view) throws Exception {
        return pixels(view, -1) != MyWebcam.display.getColor(Display.COLOR_BACKGROUND);
    }

    static int text(e view) throws Exception {
        return pixels(view, MyWebcam.display.getColor(Display.COLOR_FOREGROUND));
    }

    static long pictures() {
        return requests.stream().filter(r -> r.startsWith("/relay/image")).count();
    }

    @Test
    public void viewDrawsThePictureInTheChosenFormat() throws Exception {
        e view = view(0);
        waitUntil(() -> requests.contains("/relay/image?id=1&format=1"));
        waitUntil(() -> picture(view));
        assertEquals(0, text(view));
    }

    @Test
    public void webcamMessageIsDrawnWithThePicture() throws Exception {
        e view = view(4);
        waitUntil(() -> picture(view) && text(view) > 0);
    }

    @Test
    public void backStopsTheLoading() throws Exception {
        view(0);
        waitUntil(() -> pictures() >= 2);
        leaveView();
        long loaded = pictures();
        Thread.sleep(3000);
        assertEquals(loaded, pictures());
    }

    @Test
    public void pictureThatFailsShowsTheError() throws Exception {
        e view = view(0);
        waitUntil(() -> picture(view));
        stopServer();
        waitUntil(() -> !picture(view) && text(view) > 0);
    }
}
