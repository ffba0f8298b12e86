/*
 * Receives frames that arrive while no synchronous send is waiting for a reply.
 */
package pl.syledor.hamal.avtmod06;

public interface UnsolicitedDataListener {
    void invoke(byte[] data);
}
