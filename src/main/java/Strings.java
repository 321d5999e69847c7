/*
 * Loads a string table from a jar resource: a line in square brackets starts a new language, and
 * later key=value lines fill that language's table. The constructor parses the whole file and
 * makes the first language's table current, so the file must hold at least one section. select
 * switches the current table by language name, and get looks keys up in it. All state is static
 * and shared, and selected stays null until select succeeds.
 */
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

// The game's texts in every language, read from a UTF-8 string table in the jar.
public final class Strings {
    private static final Vector names = new Vector();
    private static final Vector tables = new Vector();
    private static Hashtable table;
    private static String selected;

    public Strings(final String name) {
        final InputStream in = this.getClass().getResourceAsStream("/" + name);
        try {
            final InputStreamReader reader = new InputStreamReader(in, "UTF-8");
            final StringBuffer line = new StringBuffer();
            int c;
            // Reads character by character and drops carriage returns. Each line is parsed at a
            // newline and again at the end of the stream, so a last line without a newline is
            // kept.
            do {
                c = reader.read();
                if (c == -1 || c == '\n') {
                    Strings.parse(line.toString().trim());
                    line.setLength(0);
                } else if (c != '\r') {
                    line.append((char) c);
                }
            } while (c != -1);
        } catch (Exception ex) {
        }
        try {
            in.close();
        } catch (Exception ex2) {
        }
        // Throws if no section header was read, since tables is then empty.
        Strings.table = (Hashtable) Strings.tables.elementAt(0);
    }

    /**
     * Lines before the first header, and lines without '=' or starting with it, are ignored. A
     * value keeps everything after the first '=', so a=b=c stores key a with value b=c, and a
     * repeated key keeps its last value.
     */
    private static void parse(final String line) {
        final int equals = line.indexOf('=');
        if (line.startsWith("[") && line.endsWith("]")) {
            Strings.names.addElement(line.substring(1, line.length() - 1));
            Strings.tables.addElement(new Hashtable());
        } else if (equals > 0 && Strings.tables.size() > 0) {
            ((Hashtable) Strings.tables.lastElement()).put(line.substring(0, equals), line.substring(equals + 1));
        }
    }

    public static int count() {
        return Strings.names.size();
    }

    public static Vector getItems() {
        return Strings.names;
    }

    /**
     * An unknown name is ignored, leaving the current language as it was.
     */
    public static void select(final String name) {
        final int index = Strings.names.indexOf(name);
        if (index >= 0) {
            Strings.table = (Hashtable) Strings.tables.elementAt(index);
            Strings.selected = (String) Strings.names.elementAt(index);
        }
    }

    public static String selected() {
        return Strings.selected;
    }

    /**
     * Reads the loading key of language i directly, without changing the current table.
     */
    public static String getLabel(final int i) {
        return (String) ((Hashtable) Strings.tables.elementAt(i)).get("loading");
    }

    public static String get(final String key) {
        return (String) Strings.table.get(key);
    }
}
