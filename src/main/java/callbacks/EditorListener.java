package callbacks;

public interface EditorListener {
}
