package callbacks;

public class SyncOptions {
}
