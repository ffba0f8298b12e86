/*
 * Receives each reply frame, without its carriage-return terminator.
 */
package pl.syledor.hamal.avtmod06;

public interface IncomingDataListener {
    void invoke(byte[] response);
}
