/*
 * Canvas that shows one webcam's picture with a text line underneath, reloading the picture every
 * two seconds on its own thread while the view is visible. showNotify starts a fresh loader
 * thread. hideNotify and the Back command clear the loader field, and the running thread leaves
 * its loop once it is no longer the current loader.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import lanvirel.MyWebcam;

public class WebcamView extends Canvas implements Runnable, CommandListener {

    private static final Command BACK_COMMAND = new Command(Texts.get("Back"), Command.BACK, 1);
    private String[] webcamInfo;
    private String data;
    private Displayable back;
    private int foreground;
    private int background;
    private Image picture;
    private boolean failed;
    /**
     * The thread allowed to keep loading; a thread that finds another value or null here stops
     * after its current pause.
     */
    private Thread loader;

    public WebcamView(String[] webcamInfo, String data, Displayable back, int foreground, int background) {
        this.webcamInfo = webcamInfo;
        this.data = data;
        this.back = back;
        this.foreground = foreground;
        this.background = background;
        addCommand(BACK_COMMAND);
        setCommandListener(this);
    }

    protected void showNotify() {
        loader = new Thread(this);
        loader.start();
    }

    protected void hideNotify() {
        loader = null;
    }

    public void commandAction(Command c, Displayable d) {
        loader = null;
        MyWebcam.display.setCurrent(back);
    }

    public void run() {
        Thread current = Thread.currentThread();
        // Each pass asks for one picture of the webcam whose id is webcamInfo[1], in
        // MyWebcam.imageFormat, with no progress screen.
        while (loader == current) {
            byte[] bytes = Loader.load(MyWebcam.tomcatUrl + "image?id=" + webcamInfo[1] + "&format=" + MyWebcam.imageFormat, null);
            Image next = null;
            if (bytes != null) {
                try {
                    next = Image.createImage(bytes, 0, bytes.length);
                } catch (IllegalArgumentException ex) {
                }
            }
            // Example: after a good frame, a failed load sets failed and paint draws the error
            // text, but picture keeps the old frame until the next success replaces it.
            failed = next == null;
            if (next != null) {
                picture = next;
            }
            repaint();
            try {
                Thread.sleep(2000);
            } catch (InterruptedException ex) {
            }
        }
    }

    protected void paint(Graphics graphics) {
        int width = getWidth();
        int height = getHeight();
        int y = height / 2;
        graphics.setColor(background);
        graphics.fillRect(0, 0, width, height);
        graphics.setColor(foreground);
        if (failed) {
            // The error is anchored at its bottom on the middle line, so the text below it still
            // starts at mid-height.
            graphics.drawString(Texts.get("A_ERR_2"), width / 2, y, Graphics.HCENTER | Graphics.BOTTOM);
        } else if (picture != null) {
            graphics.drawImage(picture, width / 2, y, Graphics.HCENTER | Graphics.VCENTER);
            y += picture.getHeight() / 2;
        }
        if (data != null) {
            graphics.drawString(data, width / 2, y + 2, Graphics.HCENTER | Graphics.TOP);
        }
    }
}
