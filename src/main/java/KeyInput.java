import javax.microedition.lcdui.Canvas;

// Reads the phone's keys: game actions, soft keys and the keys held down.
public final class KeyInput {
    private static Canvas canvas;
    public static int state;

    public KeyInput(final Canvas canvas) {
        KeyInput.canvas = canvas;
    }

    private static int action(final int n) {
        try {
            return KeyInput.canvas.getGameAction(n);
        } catch (Exception ex) {
            return 0;
        }
    }

    private static int bit(final int n) {
        if (KeyInput.isLeft(n)) {
            return 4;
        }
        if (KeyInput.isRight(n)) {
            return 8;
        }
        if (KeyInput.isRightSoftKey(n)) {
            return 0x80;
        }
        return 0;
    }

    public static void press(final int n) {
        KeyInput.state |= KeyInput.bit(n);
    }

    public static void release(final int n) {
        KeyInput.state &= ~KeyInput.bit(n);
    }

    public static boolean isUp(final int n) {
        return KeyInput.action(n) == Canvas.UP;
    }

    public static boolean isDown(final int n) {
        return KeyInput.action(n) == Canvas.DOWN;
    }

    public static boolean isLeft(final int n) {
        return KeyInput.action(n) == Canvas.LEFT;
    }

    public static boolean isRight(final int n) {
        return KeyInput.action(n) == Canvas.RIGHT;
    }

    public static boolean isFire(final int n) {
        return n == 16 || KeyInput.action(n) == Canvas.FIRE;
    }

    public static boolean isLeftSoftKey(final int n) {
        return n == -6 || n == 131072;
    }

    public static boolean isRightSoftKey(final int n) {
        return n == -7 || n == 262144 || n == 8;
    }

    public static boolean isSoftKey(final int n) {
        return KeyInput.isLeftSoftKey(n) || KeyInput.isRightSoftKey(n);
    }

    public static boolean leftSoftIsFire() {
        return true;
    }

    public static int fireKey() {
        return KeyInput.canvas.getKeyCode(Canvas.FIRE);
    }

    public static boolean hidesCommands() {
        return true;
    }
}
