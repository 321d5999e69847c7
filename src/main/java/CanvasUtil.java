/*
 * Static helpers shared by the game. loadImage and loadTintedImage turn jar resources into Images,
 * and loadTintedImage can swap colours through a palette. readRecord and writeRecord keep one byte
 * array per record store, always in record 1. drawImage centres images on the canvas held in the
 * static canvas field, so the constructor must run before it is used. getInt reads integer JAD
 * properties through MainCanvas.app and falls back to a default, and toDisplayText turns the two
 * characters backslash and n into a line break.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

// Helpers for images, fonts, drawing, the record store and the JAD properties.
public final class CanvasUtil {
    /**
     * Set by the constructor; drawImage reads its width and height to centre images.
     */
    public static Canvas canvas;
    /**
     * Set by setFontChar; TextBox.layout wraps text with this font, so it must be set before any
     * layout call.
     */
    public static Font font;

    public CanvasUtil(final Canvas canvas) {
        CanvasUtil.canvas = canvas;
    }

    public static Image loadImage(final String path) {
        try {
            // Any exception, such as a missing resource or undecodable data, gives null instead,
            // so callers must check for null.
            return Image.createImage(path);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The palette is read in groups of six shorts: source red, green and blue, then replacement
     * red, green and blue. For example 255,0,0,0,0,255 turns every pure red pixel blue. Each pixel
     * takes the first group that matches, and keeps its alpha byte. The palette length must be a
     * multiple of six, or indexing past the end throws. Returns null if the image fails to load.
     */
    public static Image loadTintedImage(final String path, final short[] palette) {
        final Image image = CanvasUtil.loadImage(path);
        if (image == null) {
            return null;
        }
        final int width = image.getWidth();
        final int height = image.getHeight();
        final int[] pixels = new int[width * height];
        image.getRGB(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++) {
            // Alpha is masked off so that only the colour is compared with the palette.
            final int rgb = pixels[i] & 0xFFFFFF;
            for (int j = 0; j < palette.length; j += 6) {
                if (rgb == (palette[j] << 16 | palette[j + 1] << 8 | palette[j + 2])) {
                    pixels[i] = pixels[i] & 0xFF000000 | palette[j + 3] << 16 | palette[j + 4] << 8 | palette[j + 5];
                    break;
                }
            }
        }
        // The true flag makes the new image keep the alpha bytes preserved above.
        return Image.createRGBImage(pixels, width, height, true);
    }

    /**
     * The store is opened without creating it, so a store that was never written gives null, as
     * does any record-store error.
     */
    public static byte[] readRecord(final String name) {
        try {
            final RecordStore store = RecordStore.openRecordStore(name, false);
            try {
                return store.getRecord(1);
            } finally {
                // Closed in finally so the store is released even when getRecord throws.
                store.closeRecordStore();
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Any exception is caught and ignored, so the caller gets no sign of whether the write
     * happened.
     */
    public static void writeRecord(final String name, final byte[] data) {
        try {
            final RecordStore store = RecordStore.openRecordStore(name, true);
            try {
                // In a fresh store addRecord gives the first record ID 1, the ID that setRecord
                // here and readRecord use.
                if (store.getNumRecords() == 0) {
                    store.addRecord(data, 0, data.length);
                } else {
                    store.setRecord(1, data, 0, data.length);
                }
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    public static Font createFont(final int face, final int style, final int size) {
        return Font.getFont(face, style, size);
    }

    public static void setFontChar(final Font font, final char ch) {
        CanvasUtil.font = font;
    }

    public static void setFont(final Graphics graphics, final Font font) {
        graphics.setFont(font);
    }

    public static Font fontOf(final Graphics graphics) {
        return graphics.getFont();
    }

    public static int lineHeight(final Font font) {
        return font.getHeight();
    }

    public static void setColor(final Graphics graphics, final int rgb) {
        graphics.setColor(rgb);
    }

    public static void setRgb(final Graphics graphics, final int red, final int green, final int blue) {
        graphics.setColor(red, green, blue);
    }

    public static void fillArea(final Graphics graphics, final int x, final int y, final int width, final int height) {
        graphics.fillRect(x, y, width, height);
    }

    public static void drawString(final Graphics graphics, final String s, final int x, final int y, final int anchor) {
        graphics.drawString(s, x, y, anchor);
    }

    /**
     * Mode bit 1 centres the image across the canvas and ignores x; bit 2 centres it down and
     * ignores y. For example, a 40-pixel-wide image on a 176-pixel-wide canvas with mode 1 is
     * drawn at left (176 - 40) / 2 = 68. The image is always anchored at its top-left corner.
     */
    public static void drawImage(final Graphics graphics, final Image image, final int x, final int y, final int mode) {
        final int left = (mode & 1) != 0 ? (CanvasUtil.canvas.getWidth() - image.getWidth()) / 2 : x;
        final int top = (mode & 2) != 0 ? (CanvasUtil.canvas.getHeight() - image.getHeight()) / 2 : y;
        graphics.drawImage(image, left, top, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Reads the JAD property prefix + name as a decimal int. Any exception, including an absent
     * property (parseInt of null) or one that is not an integer, yields the given value.
     */
    public static int getInt(final String name, final int value, final String prefix) {
        try {
            return Integer.parseInt(MainCanvas.app.getAppProperty(prefix + name));
        } catch (Exception e) {
            return value;
        }
    }

    /**
     * Each backslash followed by n becomes one newline, and every other character is copied. For
     * example, the four characters A, backslash, n, B become A, newline, B. A lone backslash at
     * the end stays as it is.
     */
    public static String toDisplayText(final String s) {
        if (s == null) {
            return null;
        }
        final StringBuffer buffer = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == '\\' && i + 1 < s.length() && s.charAt(i + 1) == 'n') {
                buffer.append('\n');
                // Skips the n that was consumed together with the backslash.
                i++;
            } else {
                buffer.append(s.charAt(i));
            }
        }
        return buffer.toString();
    }
}
