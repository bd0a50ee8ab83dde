import javax.microedition.midlet.MIDlet;

/**
 * The canvas runs as its own thread so startApp returns without blocking.
 */
public class PB extends MIDlet {

    public void exitApp() {
        notifyDestroyed();
        destroyApp(true);
    }


    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    /**
     * Start Midlet
     */
    protected void startApp() {
        new Thread(new PushBoxCanvas(this)).start();
    }

}
