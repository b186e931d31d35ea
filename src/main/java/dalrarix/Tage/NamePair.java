/*
 * Holder for a title and a url, both null until assigned.
 */
package dalrarix.Tage;

public class NamePair {
    public String title;
    public String url;

    NamePair() {
    }
}
