/*
 * SynchronousSerialPortCommunicator on the module stand-in: the reply to a send, also when it comes
 * before the write returns or while another send waits, and frames that come while no send waits.
 */
package pl.syledor.hamal.avtmod06;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.FutureTask;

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

        // The reply R00 (mask 01, nothing high) comes back from send itself.
        assertEquals("R00", new String(communicator.send(new byte[]{0x1B, 'P', '0', '1', 0x0D})));
        port.setInput(7, true);
        Await.until(() -> second.size() == 1);
        // Only R80 is listed: the reply to the earlier send was not also handed over as
        // unsolicited, and both listeners got the frame.
        assertEquals(Collections.singletonList("R80"), first);
        assertEquals(Collections.singletonList("R80"), second);
    }

    @Test(timeout = 5000)
    public void aReplyThatComesBeforeTheWriteReturnsIsTheReply() throws Exception {
        SimulatedModulePort port = new SimulatedModulePort("test") {
            @Override
            public OutputStream getOutputStream() {
                return new FilterOutputStream(super.getOutputStream()) {
                    @Override
                    public void write(byte[] command) throws IOException {
                        super.write(command);
                        try {
                            // The writing thread is held up until the module has answered.
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            // Reported as InterruptedIOException because write may throw only
                            // IOException.
                            throw new InterruptedIOException();
                        }
                    }
                };
            }
        };
        SynchronousSerialPortCommunicator communicator = new SynchronousSerialPortCommunicator(port);

        // The send must still return R00, though the reply came before the write returned.
        assertEquals("R00", new String(communicator.send(new byte[]{0x1B, 'P', '0', '1', 0x0D})));
    }

    @Test(timeout = 5000)
    public void concurrentSendsEachGetTheirOwnReply() throws Exception {
        SynchronousSerialPortCommunicator communicator = new SynchronousSerialPortCommunicator(new SimulatedModulePort("test"));
        // PFF makes all eight lines outputs, so the replies to S1 and S2 show latch bits 0 and 1.
        communicator.send(new byte[]{0x1B, 'P', 'F', 'F', 0x0D});
        // The barrier lets both sends start at once so they contend for the port.
        CyclicBarrier start = new CyclicBarrier(2);
        FutureTask<String> setLine1 = new FutureTask<>(() -> {
            start.await();
            return new String(communicator.send(new byte[]{0x1B, 'S', '1', 0x0D}));
        });
        new Thread(setLine1).start();
        start.await();
        String line2Reply = new String(communicator.send(new byte[]{0x1B, 'S', '2', 0x0D}));
        String line1Reply = setLine1.get();

        // Whichever runs first, each reply shows its own line set.
        assertTrue(line1Reply, (Integer.parseInt(line1Reply.substring(1), 16) & 0x01) != 0);
        assertTrue(line2Reply, (Integer.parseInt(line2Reply.substring(1), 16) & 0x02) != 0);
    }
}
