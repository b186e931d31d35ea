package dalrarix.Tage;

public class Item  {

  Item (String name, String alias, String kind){ this.name=name; this.alias=alias; this.kind=kind; this.label = (name.equals(alias))?name:name + " (" + alias + ")"; } public String label, name, alias, kind; public boolean pinned,hidden,starred; public int sortIndex; public ListGroup group;
}
