/*
 * The layout modes a ListGroup can carry; System is its default.
 */
package dalrarix.Tage;

enum ViewMode {System, Horizontal, Vertikal}
