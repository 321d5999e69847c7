/*
 * The MIDlet entry point: startApp builds the MainCanvas only on its first call, so resuming after
 * a pause does not create a second game, and destroyApp just reports the MIDlet as destroyed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// The MIDlet that starts the game on the phone.
public final class Init extends MIDlet {
    private MainCanvas canvas;

    public final void startApp() {
        if (this.canvas == null) {
            this.canvas = new MainCanvas(this, Display.getDisplay(this));
        }
    }

    public final void pauseApp() {
    }

    public final void destroyApp(final boolean unconditional) {
        this.notifyDestroyed();
    }
}
