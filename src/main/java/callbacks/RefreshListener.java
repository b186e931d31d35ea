package callbacks;

public interface RefreshListener {
}
