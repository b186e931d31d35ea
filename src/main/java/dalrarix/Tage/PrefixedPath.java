/*
 * Splits an optional "T-", "J-" or "L-" marker off a key. "J-abc" gives prefix "J" and path "abc",
 * while any other string gets an empty prefix and keeps its full text.
 */
package dalrarix.Tage;

public class PrefixedPath {
    public String prefix;
    public String path;

    PrefixedPath(String str) {
        if (str.startsWith("T-") || str.startsWith("J-") || str.startsWith("L-")) {
            this.prefix = str.substring(0, 1);
            str = str.substring(2);
        } else {
            this.prefix = "";
        }
        this.path = str;
    }
}
