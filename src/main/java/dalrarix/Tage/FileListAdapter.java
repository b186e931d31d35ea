package dalrarix.Tage;

class FileListAdapter {
}
