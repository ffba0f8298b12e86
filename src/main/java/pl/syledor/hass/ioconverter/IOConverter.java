/*
 * A module of numbered I/O lines, each of which the program claims either as an input or as an
 * output.
 */
package pl.syledor.hass.ioconverter;

public interface IOConverter {
    InputLine getInputLine(int lineNo) throws LineNotExists, RequestedLineModeNotAvailable;

    OutputLine getOutputLine(int lineNo) throws LineNotExists, RequestedLineModeNotAvailable;

    int getLinesCount();
}
