package dalrarix.Tage;

class PendingChange {
}
