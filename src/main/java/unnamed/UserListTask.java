/*
 * TimerTask that, on each run, calls MyWebcam.loadPage for page 1 and passes the displayable that
 * getPreviousDisplayable returns.
 */
package unnamed;

import java.util.TimerTask;

import lanvirel.MyWebcam;

public class UserListTask extends TimerTask {

    private MyWebcam midlet;

    public UserListTask(MyWebcam midlet) {
        this.midlet = midlet;
    }

    public void run() {
        MyWebcam.loadPage(midlet, 1, MyWebcam.getPreviousDisplayable(midlet));
    }
}
