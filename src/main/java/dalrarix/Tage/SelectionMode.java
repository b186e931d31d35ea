/*
 * Names three selection methods: System, Einzeln and Mehrere.
 */
package dalrarix.Tage;

/**
 * Auswahlmethode
 */
enum SelectionMode {
    System,
    Einzeln,
    Mehrere
}
