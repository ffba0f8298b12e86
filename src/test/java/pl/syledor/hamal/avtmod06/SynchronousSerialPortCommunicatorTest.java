/*
 * SynchronousSerialPortCommunicator on the module stand-in: the reply to a send, and frames that
 * come while no send waits.
 */
package pl.syledor.hamal.avtmod06;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import standin.SimulatedModulePort;

public class SynchronousSerialPortCommunicatorTest {

    @Test(timeout = 5000)
    public void sendReturnsTheReplyAndOtherFramesAreUnsolicited() throws Exception {
        SimulatedModulePort port = new SimulatedModulePort("test");
        SynchronousSerialPortCommunicator communicator = new SynchronousSerialPortCommunicator(port);
        List<String> first = Collections.synchronizedList(new ArrayList<>());
        List<String> second = Collections.synchronizedList(new ArrayList<>());
        communicator.addUnsolicitedDataListener(data -> first.add(new String(data)));
        communicator.addUnsolicitedDataListener(data -> second.add(new String(data)));

        assertEquals("R00", new String(communicator.send(new byte[]{0x1B, 'P', '0', '1', 0x0D})));
        port.setInput(7, true);
        Await.until(() -> second.size() == 1);
        assertEquals(Collections.singletonList("R80"), first);
        assertEquals(Collections.singletonList("R80"), second);
    }
}
