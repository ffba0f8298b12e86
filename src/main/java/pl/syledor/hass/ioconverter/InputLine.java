/*
 * A line claimed as an input: its current level, and listeners told of each change of it.
 */
package pl.syledor.hass.ioconverter;

public interface InputLine {
    boolean get();

    void addChangeListener(InputLineChangeListener listener);
}
