/*
 * Holds one linked entry: its name, caption, kind code and display flags. The label is the name
 * alone, or the name with the caption in parentheses when they differ, as in "Rome (Roma)".
 */
package dalrarix.Tage;

public class Item  {

  Item (String name, String alias, String kind){ this.name=name; this.caption=alias; this.kind=kind; this.label = (name.equals(alias))?name:name + " (" + alias + ")"; } public String label, name, caption, kind; public boolean pinned,hidden,starred; public int position; public ListGroup parentGroup;
}
