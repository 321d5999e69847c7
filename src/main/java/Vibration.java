import javax.microedition.lcdui.Display;

// Shakes the phone through its display when the vibration option is on.
public final class Vibration {
    private static Display display;
    private static boolean enabled = true;

    public Vibration(final Display display) {
        Vibration.display = display;
    }

    public static void setEnabled(final boolean enabled) {
        Vibration.enabled = enabled;
    }

    /**
     * The constructor must have set the display before this is called while enabled.
     */
    public static void vibrate(final int duration) {
        if (Vibration.enabled) {
            Vibration.display.vibrate(duration);
        }
    }
}
