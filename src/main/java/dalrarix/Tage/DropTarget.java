package dalrarix.Tage;

class DropTarget {
}
