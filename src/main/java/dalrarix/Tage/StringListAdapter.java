package dalrarix.Tage;

class StringListAdapter {
}
