/*
 * Canvas that draws a download progress bar fed by setProgress from a loading thread; each call
 * stores the counts and asks for a repaint.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class LoadingScreen extends Canvas {

    private int foreground;
    private int background;
    private int read;
    private int length;

    public LoadingScreen(int foreground, int background) {
        this.foreground = foreground;
        this.background = background;
    }

    public void setProgress(int read, int length) {
        this.read = read;
        this.length = length;
        repaint();
    }

    protected void paint(Graphics graphics) {
        int width = getWidth();
        int height = getHeight();
        int barWidth = width * 3 / 4;
        int x = (width - barWidth) / 2;
        int y = height / 2;
        graphics.setColor(background);
        graphics.fillRect(0, 0, width, height);
        graphics.setColor(foreground);
        graphics.drawRect(x, y, barWidth, 8);
        // With an unknown or zero length only the byte count is drawn. Example: a width of 240
        // gives a 180 px bar starting at x 30, and 512 of 2048 bytes fills 45 px and shows "25%".
        if (length > 0) {
            graphics.fillRect(x, y, barWidth * read / length, 8);
            graphics.drawString(read * 100 / length + "%", width / 2, y - 2, Graphics.HCENTER | Graphics.BOTTOM);
        } else {
            graphics.drawString(read + " B", width / 2, y - 2, Graphics.HCENTER | Graphics.BOTTOM);
        }
    }
}
