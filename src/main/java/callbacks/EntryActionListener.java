package callbacks;

public interface EntryActionListener {
}
