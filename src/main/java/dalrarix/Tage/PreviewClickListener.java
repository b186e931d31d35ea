package dalrarix.Tage;

class PreviewClickListener {
}
