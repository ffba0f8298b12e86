/*
 * The library's start: does the part of the program using it, against the module stand-in of
 * stubs/. Claims outputs 0 and 3 and input 5 of an AvtMod06, drives the outputs, moves input 5 at
 * the module and prints what the module and the line objects report, and the two refused claims.
 * Then sends one command through a SynchronousSerialPortCommunicator and prints the reply and an
 * unsolicited frame.
 */
package pl.syledor.hamal.avtmod06;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import pl.syledor.hass.ioconverter.InputLine;
import pl.syledor.hass.ioconverter.OutputLine;

import standin.SimulatedModulePort;

public class AvtMod06Example {

    public static void main(String[] args) throws Exception {
        SimulatedModulePort port = new SimulatedModulePort("COM1");
        AvtMod06 converter = new AvtMod06(port);

        OutputLine out0 = converter.getOutputLine(0);
        OutputLine out3 = converter.getOutputLine(3);
        InputLine in5 = converter.getInputLine(5);
        CountDownLatch changes = new CountDownLatch(2);
        in5.addChangeListener(hi -> {
            System.out.println("input 5 changed to " + (hi ? "high" : "low"));
            changes.countDown();
        });

        out0.hi();
        out3.invert();
        System.out.println("output 3 after invert: " + out3.get());
        out3.lo();
        // The module gets the last command after the communicator's spacing; give it that long.
        Thread.sleep(50);
        System.out.printf("module direction mask: %02X%n", port.getDirection());
        System.out.println("module output 0: " + port.isHigh(0) + ", output 3: " + port.isHigh(3));
        System.out.println("line objects: output 0 " + out0.get() + ", output 3 " + out3.get());

        port.setInput(5, true);
        Thread.sleep(100);
        System.out.println("input 5 line object: " + in5.get());
        port.setInput(5, false);
        changes.await(5, TimeUnit.SECONDS);

        try {
            converter.getOutputLine(8);
        } catch (Exception e) {
            System.out.println("line 8: " + e.getMessage());
        }
        try {
            converter.getInputLine(3);
        } catch (Exception e) {
            System.out.println("line 3 as input: " + e.getMessage());
        }

        SimulatedModulePort secondPort = new SimulatedModulePort("COM2");
        SynchronousSerialPortCommunicator communicator = new SynchronousSerialPortCommunicator(secondPort);
        CountDownLatch unsolicited = new CountDownLatch(1);
        communicator.addUnsolicitedDataListener(data -> {
            System.out.println("unsolicited frame: " + new String(data));
            unsolicited.countDown();
        });
        byte[] reply = communicator.send(new byte[]{0x1B, 'P', '0', '1', 0x0D});
        System.out.println("reply to direction 01: " + new String(reply));
        secondPort.setInput(7, true);
        unsolicited.await(5, TimeUnit.SECONDS);
    }
}
