/*
 * SerialPortCommunicator on the module stand-in: spaced sends, and frames handed to every listener.
 */
package pl.syledor.hamal.avtmod06;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import standin.SimulatedModulePort;

public class SerialPortCommunicatorTest {

    @Test(timeout = 5000)
    public void sendsAreSpacedAndEachFrameReachesEveryListener() throws Exception {
        SerialPortCommunicator communicator = new SerialPortCommunicator(new SimulatedModulePort("test"));
        List<String> first = Collections.synchronizedList(new ArrayList<>());
        List<String> second = Collections.synchronizedList(new ArrayList<>());
        // This listener throws on every frame; the lists below still filling shows that one
        // failing listener does not keep frames from the others.
        communicator.addIncomingDataListener(frame -> {
            throw new IllegalStateException("listener fails");
        });
        communicator.addIncomingDataListener(frame -> first.add(new String(frame)));
        communicator.addIncomingDataListener(frame -> second.add(new String(frame)));

        long start = System.currentTimeMillis();
        communicator.send(new byte[]{0x1B, 'P', '0', '1', 0x0D});
        communicator.send(new byte[]{0x1B, 'S', '1', 0x0D});
        assertTrue(System.currentTimeMillis() - start >= 150);

        Await.until(() -> second.size() == 2);
        assertEquals(Arrays.asList("R00", "R01"), first);
        assertEquals(Arrays.asList("R00", "R01"), second);
    }
}
