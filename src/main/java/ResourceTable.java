/*
 * Reads a text resource into a jagged int table. readLines decodes the whole resource as UTF-8 and
 * splits it into non-empty lines. load then skips the first skip lines and splits each remaining
 * line at commas, trimming and parsing each field, so each row keeps its own length and rows may
 * differ in column count.
 */
import java.io.InputStream;
import java.util.Vector;

/**
 * A table of ints read from a text resource: header lines name the columns, then each line is one
 * row of comma-separated ints.
 */
public final class ResourceTable {
    int rows;
    int[][] cells;

    /**
     * Returns this so the call can be chained, and replaces rows and cells on each call. Example:
     * the lines "a,b" and "1, 2,3" with skip 1 give rows 1 and cells[0] = {1, 2, 3}. A field that
     * is not an int, including the empty field from ",,", makes parseInt throw
     * NumberFormatException.
     */
    ResourceTable load(String name, int skip) {
        Vector lines = readLines(name);
        rows = lines.size() - skip;
        cells = new int[rows][];
        for (int row = 0; row < rows; row++) {
            String line = (String) lines.elementAt(row + skip);
            Vector values = new Vector();
            int start = 0;
            // Each comma closes one field, and the text after the last comma is added by the next
            // step, so a line with k commas yields k + 1 values.
            for (int end; (end = line.indexOf(',', start)) >= 0; start = end + 1)
                values.addElement(line.substring(start, end).trim());
            values.addElement(line.substring(start).trim());
            cells[row] = new int[values.size()];
            for (int col = 0; col < cells[row].length; col++)
                cells[row][col] = Integer.parseInt((String) values.elementAt(col));
        }
        return this;
    }

    /** The non-empty lines of a UTF-8 text resource. */
    static Vector readLines(String name) {
        Vector lines = new Vector();
        try {
            InputStream in = ResourceTable.class.getResourceAsStream(name);
            StringBuffer buff = new StringBuffer();
            byte[] chunk = new byte[1024];
            java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
            // Collects every byte before decoding, so a multi-byte UTF-8 character split across
            // two 1024-byte chunks is still decoded whole.
            for (int n; (n = in.read(chunk)) > 0;)
                bytes.write(chunk, 0, n);
            in.close();
            String text = new String(bytes.toByteArray(), "UTF-8");
            // Runs one index past the end and treats it as a newline, so the last line is flushed
            // even without a trailing break. A \r\n pair leaves an empty segment between the two
            // characters, and the length check drops it, as it drops blank lines.
            for (int i = 0; i <= text.length(); i++) {
                char c = i < text.length() ? text.charAt(i) : '\n';
                if (c == '\n' || c == '\r') {
                    if (buff.length() > 0)
                        lines.addElement(buff.toString());
                    buff.setLength(0);
                } else
                    buff.append(c);
            }
        } catch (java.io.IOException e) {
            // The IOException becomes an unchecked exception whose message is the resource name.
            throw new RuntimeException(name);
        }
        return lines;
    }
}
