package dalrarix.Tage;

class AppSettings {
}
