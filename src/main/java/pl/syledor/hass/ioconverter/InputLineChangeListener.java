/*
 * Told the new level of an input line each time it changes.
 */
package pl.syledor.hass.ioconverter;

public interface InputLineChangeListener {
    void invoke(boolean hi);
}
