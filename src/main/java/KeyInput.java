/*
 * Maps raw key codes to the game's inputs through the canvas given to the constructor, which must
 * run before any other method is used. The is-methods classify one key code, combining the
 * canvas's game actions with fixed soft-key codes. press and release keep a bit mask of held keys
 * in state: left is 4, right is 8 and the right soft key is 0x80, and any other key leaves the
 * mask unchanged.
 */
import javax.microedition.lcdui.Canvas;

// Reads the phone's keys: game actions, soft keys and the keys held down.
public final class KeyInput {
    private static Canvas canvas;
    public static int state;

    public KeyInput(final Canvas canvas) {
        KeyInput.canvas = canvas;
    }

    /**
     * getGameAction throws for codes that are not valid keys; those give 0, so every is-method
     * answers false for them.
     */
    private static int action(final int keyCode) {
        try {
            return KeyInput.canvas.getGameAction(keyCode);
        } catch (Exception ex) {
            return 0;
        }
    }

    private static int bit(final int keyCode) {
        if (KeyInput.isLeft(keyCode)) {
            return 4;
        }
        if (KeyInput.isRight(keyCode)) {
            return 8;
        }
        if (KeyInput.isRightSoftKey(keyCode)) {
            return 0x80;
        }
        return 0;
    }

    public static void press(final int keyCode) {
        KeyInput.state |= KeyInput.bit(keyCode);
    }

    /**
     * Clears only this key's own bit, so other keys still held stay set.
     */
    public static void release(final int keyCode) {
        KeyInput.state &= ~KeyInput.bit(keyCode);
    }

    public static boolean isUp(final int keyCode) {
        return KeyInput.action(keyCode) == Canvas.UP;
    }

    public static boolean isDown(final int keyCode) {
        return KeyInput.action(keyCode) == Canvas.DOWN;
    }

    public static boolean isLeft(final int keyCode) {
        return KeyInput.action(keyCode) == Canvas.LEFT;
    }

    public static boolean isRight(final int keyCode) {
        return KeyInput.action(keyCode) == Canvas.RIGHT;
    }

    public static boolean isFire(final int keyCode) {
        // Key code 16 counts as fire in addition to the canvas's own FIRE action.
        return keyCode == 16 || KeyInput.action(keyCode) == Canvas.FIRE;
    }

    public static boolean isLeftSoftKey(final int keyCode) {
        return keyCode == -6 || keyCode == 131072;
    }

    public static boolean isRightSoftKey(final int keyCode) {
        return keyCode == -7 || keyCode == 262144 || keyCode == 8;
    }

    public static boolean isSoftKey(final int keyCode) {
        return KeyInput.isLeftSoftKey(keyCode) || KeyInput.isRightSoftKey(keyCode);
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
