/*
 * Draws one cell of a grid-shaped image and tests rectangle overlap between sprites. Cells are
 * numbered row by row across the grid. An optional sequence in frames maps the position frame to a
 * cell; without one, frame is the cell itself. nextFrame wraps within the sequence, or within all
 * cells when there is none. The collision rectangle is an offset and size relative to x and y, and
 * defaults to the whole cell.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// An image cut into equal frames, drawn at a position, with a frame sequence and a collision rectangle.
public final class Sprite {
    public short x;
    public short y;
    public int width;
    public int height;
    public int frame;
    public short[] frames;
    private final Image image;
    private final int columns;
    private final int frameCount;
    private int boundsX;
    private int boundsY;
    private int boundsWidth;
    private int boundsHeight;

    public Sprite(final Image image, final int width, final int height) {
        this.image = image;
        this.width = width;
        this.height = height;
        // Partial cells at the right or bottom edge are dropped by integer division; for example,
        // a 100x50 image with 32x16 cells gives 3 columns and 3 * 3 = 9 frames.
        columns = image.getWidth() / width;
        frameCount = columns * (image.getHeight() / height);
        boundsWidth = width;
        boundsHeight = height;
    }

    /**
     * Copies the ints into a new short array; null clears the sequence, so frame again indexes
     * cells directly. Either way setFrames restarts at position 0.
     */
    public void setSequence(final int[] sequence) {
        short[] shorts = null;
        if (sequence != null) {
            shorts = new short[sequence.length];
            for (int i = 0; i < sequence.length; i++) {
                shorts[i] = (short) sequence[i];
            }
        }
        setFrames(shorts);
    }

    public void setFrames(final short[] sequence) {
        frames = sequence;
        frame = 0;
    }

    public void setFrame(final int index) {
        frame = index;
    }

    public void nextFrame() {
        frame = (frame + 1) % (frames == null ? frameCount : frames.length);
    }

    public void setPosition(final int x, final int y) {
        // Positions are kept as shorts, so values outside -32768..32767 wrap around.
        this.x = (short) x;
        this.y = (short) y;
    }

    public void setBounds(final int x, final int y, final int width, final int height) {
        boundsX = x;
        boundsY = y;
        boundsWidth = width;
        boundsHeight = height;
    }

    public boolean collidesWith(final Sprite other) {
        final int left = x + boundsX;
        final int top = y + boundsY;
        final int otherLeft = other.x + other.boundsX;
        final int otherTop = other.y + other.boundsY;
        // The comparisons are strict, so rectangles that only touch do not collide: one at x 0
        // with width 10 and another at x 10 give 10 < 10, which is false.
        return left < otherLeft + other.boundsWidth && otherLeft < left + boundsWidth
                && top < otherTop + other.boundsHeight && otherTop < top + boundsHeight;
    }

    public void paint(final Graphics graphics) {
        // A position past the end of the sequence gives -1, and any index outside the grid is
        // skipped rather than drawn.
        final int index = frames == null ? frame : frame < frames.length ? frames[frame] : -1;
        if (index >= 0 && index < frameCount) {
            // The column is index % columns and the row is index / columns; for example, index 4
            // with 3 columns is column 1, row 1.
            graphics.drawRegion(image, index % columns * width, index / columns * height, width, height,
                    javax.microedition.lcdui.game.Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }
}
