/*
 * Breaks text into lines that fit between left and right and shows them a page at a time, a page
 * being as many lines as fit between top and bottom. setText only stores the text. The lines are
 * built by layout using CanvasUtil.font, and rebuilt by draw whenever the graphics font differs
 * from the one used last. page counts whole pages, and scrolling past the last line wraps to the
 * first page.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// Word-wrapped text shown a page at a time inside a rectangle of the screen.
public final class TextBox {
    private final Vector lines = new Vector();
    private String text;
    private Font font;
    private int left;
    private int top;
    private int right;
    private int bottom;
    private int spacing;
    private int pageLines;
    private int page;

    public void clear() {
        text = null;
        lines.removeAllElements();
        page = 0;
    }

    public void setText(final String text) {
        this.text = text;
    }

    public void layout(final int left, final int top, final int right, final int bottom, final int spacing) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        this.spacing = spacing;
        page = 0;
        wrap(CanvasUtil.font);
    }

    private void wrap(final Font font) {
        this.font = font;
        // The area plus one spacing is divided by the line height plus spacing, with a minimum of
        // 1. For example, a height of 100 with a 12-pixel font and spacing 2 gives (100 + 2) / 14
        // = 7 lines.
        pageLines = Math.max(1, (bottom - top + spacing) / (font.getHeight() + spacing));
        lines.removeAllElements();
        if (text == null) {
            return;
        }
        int start = 0;
        int space = -1;
        for (int i = 0; i < text.length(); i++) {
            final char c = text.charAt(i);
            if (c == '\n') {
                lines.addElement(text.substring(start, i));
                start = i + 1;
                space = -1;
            } else if (c == ' ') {
                space = i;
            } else if (i > start && font.substringWidth(text, start, i + 1 - start) > right - left) {
                // Breaks at the last space after start and drops that space; a word wider than the
                // box is cut at the character that overflows.
                if (space > start) {
                    lines.addElement(text.substring(start, space));
                    start = space + 1;
                } else {
                    lines.addElement(text.substring(start, i));
                    start = i;
                }
                space = -1;
                // The loop's increment then makes scanning resume at start, so characters after
                // the break are measured again for the new line.
                i = start - 1;
            }
        }
        // Adds the remainder; text ending in a newline adds no empty last line.
        if (start < text.length()) {
            lines.addElement(text.substring(start));
        }
    }

    public boolean hasMore() {
        // For example, 15 lines at 7 per page give pages 0, 1 and 2: page 1 checks 14 < 15 and is
        // true, page 2 checks 21 < 15 and is false.
        return (page + 1) * pageLines < lines.size();
    }

    public void nextPage() {
        scroll(1);
    }

    public void scroll(final int pages) {
        page += pages;
        // Wraps to the first page once the page would start at or past the last line.
        if (page * pageLines >= lines.size()) {
            page = 0;
        }
    }

    public void draw(final Graphics graphics, final boolean centreAcross, final boolean centreDown) {
        if (graphics.getFont() != font) {
            wrap(graphics.getFont());
            // scroll(0) puts page back to 0 if re-wrapping left fewer lines than the current page
            // needs.
            scroll(0);
        }
        final int lineHeight = font.getHeight() + spacing;
        final int first = page * pageLines;
        final int count = Math.min(pageLines, lines.size() - first);
        // count lines have spacing only between them, so one spacing is added back before halving
        // the free height.
        int y = centreDown ? top + (bottom - top - count * lineHeight + spacing) / 2 : top;
        for (int i = first; i < first + count; i++) {
            final String line = (String) lines.elementAt(i);
            // Each line is centred on its own width between left and right.
            final int x = centreAcross ? (left + right - font.stringWidth(line)) / 2 : left;
            graphics.drawString(line, x, y, Graphics.TOP | Graphics.LEFT);
            y += lineHeight;
        }
    }
}
