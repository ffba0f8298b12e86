/*
 * AvtMod06 on the module stand-in: output lines, input lines and refused claims.
 */
package pl.syledor.hamal.avtmod06;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import gnu.io.SerialPort;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import pl.syledor.hass.ioconverter.InputLine;
import pl.syledor.hass.ioconverter.LineNotExists;
import pl.syledor.hass.ioconverter.OutputLine;
import pl.syledor.hass.ioconverter.RequestedLineModeNotAvailable;

import standin.SimulatedModulePort;

public class AvtMod06Test {

    @Test(timeout = 10000)
    public void outputLinesConfigurePortSetMaskAndDrivePins() throws Exception {
        SimulatedModulePort port = new SimulatedModulePort("test");
        AvtMod06 converter = new AvtMod06(port);
        // The converter must have set 19200 baud, 8 data bits, 1 stop bit, no parity and no flow
        // control by the time its constructor returns, since these are read without polling.
        assertEquals(19200, port.getBaudRate());
        assertEquals(SerialPort.DATABITS_8, port.getDataBits());
        assertEquals(SerialPort.STOPBITS_1, port.getStopBits());
        assertEquals(SerialPort.PARITY_NONE, port.getParity());
        assertEquals(SerialPort.FLOWCONTROL_NONE, port.getFlowControlMode());

        converter.getOutputLine(0);
        OutputLine line = converter.getOutputLine(3);
        Await.until(() -> port.getDirection() == 0x09);

        line.hi();
        Await.until(() -> port.isHigh(3));
        assertTrue(line.get());
        line.invert();
        Await.until(() -> !port.isHigh(3));
        assertFalse(line.get());
        line.invert();
        Await.until(() -> port.isHigh(3));
        assertTrue(line.get());
        line.lo();
        Await.until(() -> !port.isHigh(3));
        assertFalse(line.get());

        SimulatedModulePort upperPort = new SimulatedModulePort("upper");
        AvtMod06 upper = new AvtMod06(upperPort);
        for (int lineNo = 4; lineNo < 8; lineNo++) {
            upper.getOutputLine(lineNo);
        }
        Await.until(() -> upperPort.getDirection() == 0xF0);
    }

    @Test(timeout = 10000)
    public void inputLineFollowsItsPinAndTellsEachListenerOfChangesOnly() throws Exception {
        SimulatedModulePort port = new SimulatedModulePort("test");
        AvtMod06 converter = new AvtMod06(port);
        InputLine input = converter.getInputLine(5);
        OutputLine output = converter.getOutputLine(0);
        List<Boolean> first = Collections.synchronizedList(new ArrayList<>());
        List<Boolean> second = Collections.synchronizedList(new ArrayList<>());
        input.addChangeListener(first::add);
        input.addChangeListener(second::add);

        port.setInput(5, true);
        Await.until(() -> second.size() == 1);
        assertTrue(input.get());
        // Each of these makes the module send a state frame that leaves line 5 high.
        output.hi();
        output.lo();
        port.setInput(2, true);
        Await.until(() -> !port.isHigh(0));
        port.setInput(5, false);
        Await.until(() -> second.size() >= 2);
        assertFalse(input.get());
        assertEquals(Arrays.asList(true, false), first);
        assertEquals(Arrays.asList(true, false), second);
    }

    @Test(timeout = 10000)
    public void claimsOfMissingOrTakenLinesAreRefused() throws Exception {
        AvtMod06 converter = new AvtMod06(new SimulatedModulePort("test"));
        // Lines are numbered 0 to 7, so 8 is refused in either direction.
        assertThrows(LineNotExists.class, () -> converter.getOutputLine(8));
        assertThrows(LineNotExists.class, () -> converter.getInputLine(8));

        OutputLine output = converter.getOutputLine(2);
        InputLine input = converter.getInputLine(4);
        // A line claimed one way is refused the other way, and asking again the same way gives
        // back the same object.
        assertThrows(RequestedLineModeNotAvailable.class, () -> converter.getInputLine(2));
        assertThrows(RequestedLineModeNotAvailable.class, () -> converter.getOutputLine(4));
        assertSame(output, converter.getOutputLine(2));
        assertSame(input, converter.getInputLine(4));
    }
}
