/*
 * Thrown when a line cannot be claimed in the direction asked for.
 */
package pl.syledor.hass.ioconverter;

public class RequestedLineModeNotAvailable extends Exception {

    public RequestedLineModeNotAvailable(int lineNo, String message) {
        super(message);
    }
}
