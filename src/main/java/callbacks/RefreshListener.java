package callbacks;

public interface RefreshListener {
    void onNumberPicked(int number);
}
