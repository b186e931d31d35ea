package callbacks;

public interface ResultCallback {
}
