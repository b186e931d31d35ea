package callbacks;

public interface CloseListener {
    void onDismissed();

    void onRefreshNeeded();
}
