/*
 * A line claimed as an output: sets it high or low, flips it, and gives the level last set.
 */
package pl.syledor.hass.ioconverter;

public interface OutputLine {
    void hi();

    void lo();

    void invert();

    boolean get();
}
