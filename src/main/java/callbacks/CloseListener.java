package callbacks;

public interface CloseListener {
}
