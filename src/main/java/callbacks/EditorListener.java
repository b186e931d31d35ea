package callbacks;

public interface EditorListener {
    void onFinish();

    void onTap();
}
