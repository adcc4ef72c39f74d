/*
 * Runs HTTP downloads on one background thread and hands each result to the MIDlet on the
 * display's event thread. A caller stores the URL and type with setRequest, then wakes the thread
 * with startRequest. run copies the request under the lock, loads the body through the static load
 * method while updating the loading screen, decodes it as UTF-8 and passes it to deliver. The
 * volatile request counter ties each answer to the request it belongs to: cancelRequest and finish
 * raise it, so an answer that was already under way is dropped instead of reaching dataReceived.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import lanvirel.MyWebcam;

public class Loader extends Thread {

    private MyWebcam midlet;
    private LoadingScreen loadingScreen;
    private String url;
    private int type;
    /**
     * Raised by each cancel and by finish; an answer is delivered only if the counter still holds
     * the value it had when its load began.
     */
    private volatile int request;
    /**
     * Set by startRequest and cleared when run takes the request or by cancelRequest, so a cancel
     * that comes before the thread wakes skips the load.
     */
    private boolean waiting;
    private boolean running = true;

    public Loader(MyWebcam midlet, LoadingScreen loadingScreen) {
        this.midlet = midlet;
        this.loadingScreen = loadingScreen;
    }

    /**
     * Only stores the request; startRequest must follow for the thread to load it.
     */
    public synchronized void setRequest(String url, int type) {
        this.url = url;
        this.type = type;
    }

    public synchronized void startRequest() {
        waiting = true;
        notify();
    }

    public synchronized void cancelRequest() {
        request++;
        waiting = false;
    }

    public synchronized void finish() {
        running = false;
        request++;
        notify();
    }

    public void run() {
        while (true) {
            String nextUrl;
            int nextType;
            int nextRequest;
            synchronized (this) {
                // The loop sleeps through spurious wakeups and interrupts, and ends only when a
                // request is pending or finish was called.
                while (running && !waiting) {
                    try {
                        wait();
                    } catch (InterruptedException ex) {
                    }
                }
                if (!running) {
                    return;
                }
                waiting = false;
                nextUrl = url;
                nextType = type;
                // The counter is taken under the same lock as url and type. Example: 3 is captured
                // here, a cancel raises the counter to 4, and deliver compares 3 with 4 and drops
                // the answer.
                nextRequest = request;
            }
            loadingScreen.setProgress(0, 0);
            byte[] body = load(nextUrl, loadingScreen);
            String data = null;
            if (body != null) {
                try {
                    // When the load failed or the encoding is unsupported, data stays null and
                    // null is delivered.
                    data = new String(body, "UTF-8");
                } catch (IOException ex) {
                }
            }
            deliver(data, nextType, nextRequest);
        }
    }

    // on the display's event thread, after the loading screen it was asked to show
    private void deliver(final String data, final int type, final int answered) {
        MyWebcam.display.callSerially(new Runnable() {
            public void run() {
                // The counter is read only when the Runnable runs, so a cancel issued between the
                // end of the load and this moment still drops the answer.
                if (answered == request) {
                    midlet.dataReceived(data, type);
                }
            }
        });
    }

    /**
     * Returns the whole body, or null for a non-200 status or any IOException. loadingScreen may
     * be null, as WebcamView passes it, to skip progress updates.
     */
    public static byte[] load(String url, LoadingScreen loadingScreen) {
        HttpConnection connection = null;
        InputStream in = null;
        try {
            connection = (HttpConnection) Connector.open(url);
            if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
                return null;
            }
            // getLength gives -1 when the server sends no length, and LoadingScreen then shows a
            // byte count instead of a percentage.
            int length = (int) connection.getLength();
            in = connection.openInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[512];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                if (loadingScreen != null) {
                    loadingScreen.setProgress(out.size(), length);
                }
            }
            return out.toByteArray();
        } catch (IOException ex) {
            System.out.println(ex.getMessage());
            return null;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (connection != null) {
                    connection.close();
                }
            } catch (IOException ex) {
            }
        }
    }
}
