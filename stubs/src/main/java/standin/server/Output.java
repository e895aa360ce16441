// Stand-in of the Paper server (not the real one): everything shown to a player or the console, as plain text.
package standin.server;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Prints each line to standard output and keeps the last lines in memory, numbered, so a test can
 * read what was printed since a {@link #mark()}.
 */
public final class Output {
    private static final Pattern CODES = Pattern.compile("§[0-9a-fk-orx]", Pattern.CASE_INSENSITIVE);
    private static final int KEEP = 20000;

    private final PrintStream out;
    private final List<String> tail = new ArrayList<>();
    private long first;

    public Output(PrintStream out) {
        this.out = out;
    }

    public static String plain(Component component) {
        return component == null ? "" : PlainTextComponentSerializer.plainText().serialize(component);
    }

    /** Prints {@code [receiver] kind: text} (or {@code [receiver] text} when kind is null), one line per text line. */
    public void print(String receiver, String kind, String text) {
        String prefix = "[" + receiver + "] " + (kind == null ? "" : kind + ": ");
        for (String part : CODES.matcher(String.valueOf(text)).replaceAll("").split("\n", -1)) {
            line((prefix + part).stripTrailing());
        }
    }

    /** Prints one line as it is. */
    public synchronized void line(String text) {
        out.println(text);
        tail.add(text);
        if (tail.size() > KEEP) {
            tail.subList(0, KEEP / 2).clear();
            first += KEEP / 2;
        }
    }

    /** The number of the next line to be printed. */
    public synchronized long mark() {
        return first + tail.size();
    }

    /** The lines printed since the mark (those still kept). */
    public synchronized List<String> since(long mark) {
        int from = (int) Math.max(0, Math.min(tail.size(), mark - first));
        return new ArrayList<>(tail.subList(from, tail.size()));
    }
}
