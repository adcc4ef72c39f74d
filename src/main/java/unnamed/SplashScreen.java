/*
 * Splash canvas that shows the MIDlet's thumbnail image and version string for two seconds, then
 * asks the MIDlet to show the main menu. The constructor starts the timing thread itself, so the
 * delay counts from construction, not from when the screen becomes visible.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

import lanvirel.MyWebcam;

public class SplashScreen extends Canvas implements Runnable {

    private MyWebcam midlet;

    public SplashScreen(MyWebcam midlet) {
        this.midlet = midlet;
        new Thread(this).start();
    }

    public void run() {
        try {
            Thread.sleep(2000);
        } catch (InterruptedException ex) {
        }
        midlet.showMainMenu();
    }

    protected void paint(Graphics graphics) {
        int width = getWidth();
        int height = getHeight();
        int y = height / 2;
        graphics.setColor(MyWebcam.display.getColor(Display.COLOR_BACKGROUND));
        graphics.fillRect(0, 0, width, height);
        if (MyWebcam.thumbImage != null) {
            graphics.drawImage(MyWebcam.thumbImage, width / 2, y, Graphics.HCENTER | Graphics.VCENTER);
            // Moves the version text below the image, whose centre sits at mid-height.
            y += MyWebcam.thumbImage.getHeight() / 2;
        }
        graphics.setColor(MyWebcam.display.getColor(Display.COLOR_FOREGROUND));
        graphics.drawString(MyWebcam.version, width / 2, y + 2, Graphics.HCENTER | Graphics.TOP);
    }
}
