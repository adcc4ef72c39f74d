package unnamed;

import java.util.TimerTask;

import lanvirel.MyWebcam;

public class d extends TimerTask {

    private MyWebcam midlet;

    public d(MyWebcam midlet) {
        this.midlet = midlet;
    }

    public void run() {
        MyWebcam.loadPage(midlet, 1, MyWebcam.getPreviousDisplayable(midlet));
    }
}
