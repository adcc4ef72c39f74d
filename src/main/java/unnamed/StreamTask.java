/*
 * TimerTask that calls MyWebcam.loadWebcamStream for its MIDlet each time the timer fires.
 */
package unnamed;

import java.util.TimerTask;

import lanvirel.MyWebcam;

public class StreamTask extends TimerTask {

    private MyWebcam midlet;

    public StreamTask(MyWebcam midlet) {
        this.midlet = midlet;
    }

    public void run() {
        MyWebcam.loadWebcamStream(midlet);
    }
}
