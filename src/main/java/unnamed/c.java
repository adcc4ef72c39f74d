package unnamed;

import java.util.TimerTask;

import lanvirel.MyWebcam;

public class c extends TimerTask {

    private MyWebcam midlet;

    public c(MyWebcam midlet) {
        this.midlet = midlet;
    }

    public void run() {
        MyWebcam.loadWebcamStream(midlet);
    }
}
