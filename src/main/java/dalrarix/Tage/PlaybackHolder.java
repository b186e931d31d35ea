package dalrarix.Tage;

class PlaybackHolder {
}
