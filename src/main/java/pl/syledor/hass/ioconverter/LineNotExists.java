/*
 * Thrown when a line number lies outside the lines that the module has.
 */
package pl.syledor.hass.ioconverter;

public class LineNotExists extends Exception {

    public LineNotExists(int lineNo) {
        super("Line " + lineNo + " does not exist");
    }
}
