import javax.microedition.midlet.MIDlet;

/**
 * The canvas runs as its own thread so startApp returns without blocking.
 */
public class PB extends MIDlet {

    private PushBoxCanvas canvas;

    public void exitApp() {
        notifyDestroyed();
        destroyApp(true);
    }


    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    /**
     * Start Midlet. A resume calls startApp again; the canvas and its thread are started once.
     */
    protected void startApp() {
        if (canvas == null) {
            canvas = new PushBoxCanvas(this);
            new Thread(canvas).start();
        }
    }

}
