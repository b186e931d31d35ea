package callbacks;

public interface CloseListener {
    void onSelectionChanged();

    void onRefreshNeeded();
}
