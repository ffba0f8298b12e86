/*
 * Drives an eight-line I/O module over a serial port, handing out each line as either an input or
 * an output. The constructor configures the port and attaches a SerialPortCommunicator. The
 * getters create one object per line, record its direction in two maps and resend the whole
 * direction mask on each new claim. Output lines write set and clear commands straight to the
 * port. Replies starting with 'R' are decoded by StateListenerImpl into input-line levels. The
 * maps are guarded by the AvtMod06 monitor, which both the getters and the reply handler take.
 */
package pl.syledor.hamal.avtmod06;

import gnu.io.SerialPort;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.syledor.hass.ioconverter.IOConverter;
import pl.syledor.hass.ioconverter.InputLine;
import pl.syledor.hass.ioconverter.InputLineChangeListener;
import pl.syledor.hass.ioconverter.LineNotExists;
import pl.syledor.hass.ioconverter.OutputLine;
import pl.syledor.hass.ioconverter.RequestedLineModeNotAvailable;

public class AvtMod06 implements IOConverter {

    private static final Logger LOGGER = LoggerFactory.getLogger(AvtMod06.class);
    /**
     * Lines are numbered 0 to 7, which keeps the direction mask and the decoded port value within
     * one byte.
     */
    private static final int LINES_CNT = 8;

    /**
     * A line number sits in at most one of these maps, because each getter refuses a line already
     * claimed in the other direction.
     */
    private Map<Integer, InputLineImpl> inputLines;
    private Map<Integer, OutputLineImpl> outputLines;
    private SerialPortCommunicator serialPortCommunicator;

    private static final int BAUDRATE = 19200;
    private static final int DATABITS = SerialPort.DATABITS_8;
    private static final int STOPBITS = SerialPort.STOPBITS_1;
    private static final int PARITY = SerialPort.PARITY_NONE;
    private static final int FLOWCONTROL = SerialPort.FLOWCONTROL_NONE;

    /**
     * The port parameters are set before the communicator attaches its listener, and any failure
     * is rethrown unchecked.
     */
    public AvtMod06(SerialPort serialPort) {
        inputLines = new HashMap<>(LINES_CNT);
        outputLines = new HashMap<>(LINES_CNT);

        LOGGER.info("Creating AVTMOD06 IO Converter connected to port: {}", serialPort.getName());
        LOGGER.info("Configuring port ({}) for AVTMOD06: baudrate={}, databits={}, stopbits={}, parity={}, flowcontrol={}.", serialPort.getName(), BAUDRATE, DATABITS, STOPBITS, PARITY, FLOWCONTROL);
        try {
            serialPort.setSerialPortParams(BAUDRATE, DATABITS, STOPBITS, PARITY);
            serialPort.setFlowControlMode(FLOWCONTROL);
        } catch (Exception e) {
            throw new RuntimeException("Could not set port parameters", e);
        }

        serialPortCommunicator = new SerialPortCommunicator(serialPort);
        serialPortCommunicator.addIncomingDataListener(new StateListenerImpl());
    }

    /**
     * Sets a bit for every output line and pads to two uppercase hex digits. For example, outputs
     * 0 and 3 give 9, sent as "09"; outputs 4 to 7 give "F0"; and no outputs give "00".
     */
    private String calculateValueForDirectionRegister() {
        int value = 0;
        for (Integer lineNo : outputLines.keySet()) {
            value += 1 << lineNo;
        }
        String tmp = Integer.toHexString(value).toUpperCase();
        if (tmp.length() == 1) {
            tmp = "0" + tmp;
        }
        return tmp;
    }

    /**
     * Repeated calls for the same input line return one shared instance with one listener list. A
     * new claim sends the updated mask while this monitor is held, so it can stall other getters
     * and reply handling for the communicator's spacing delay.
     */
    public synchronized InputLine getInputLine(int lineNo) throws LineNotExists, RequestedLineModeNotAvailable {
        if (lineNo >= LINES_CNT) {
            throw new LineNotExists(lineNo);
        }

        if (inputLines.containsKey(lineNo)) {
            return inputLines.get(lineNo);
        }

        if (outputLines.containsKey(lineNo)) {
            throw new RequestedLineModeNotAvailable(lineNo, "Line already used as output line. Cannot reconfigure on the fly. Note: this is arbitrary decision not to allow reconfiguration on the fly. Potentially this may be changed in implementation without any side effects.");
        }


        InputLineImpl line = new InputLineImpl(lineNo);
        inputLines.put(lineNo, line);

        //set port direction

        byte[] tmp = calculateValueForDirectionRegister().getBytes();
        // The frame is 0x1B, the letter P, two mask digits and 0x0D, which is the same carriage
        // return the reader treats as the end of a reply.
        byte[] command = new byte[]{(byte) 0x1B, (byte) 'P', tmp[0], tmp[1], (byte) 0x0D};
        serialPortCommunicator.send(command);

        return line;
    }

    public synchronized OutputLine getOutputLine(int lineNo) throws LineNotExists, RequestedLineModeNotAvailable {
        if (lineNo >= LINES_CNT) {
            throw new LineNotExists(lineNo);
        }

        if (outputLines.containsKey(lineNo)) {
            return outputLines.get(lineNo);
        }

        if (inputLines.containsKey(lineNo)) {
            throw new RequestedLineModeNotAvailable(lineNo, "Line already used as input line. Cannot reconfigure on the fly. Note: this is arbitrary decision not to allow reconfiguration on the fly. Potentially this may be changed in implementation without any side effects.");
        }

        OutputLineImpl line = new OutputLineImpl(lineNo);
        outputLines.put(lineNo, line);

        //set port direction

        byte[] tmp = calculateValueForDirectionRegister().getBytes();
        byte[] command = new byte[]{(byte) 0x1B, (byte) 'P', tmp[0], tmp[1], (byte) 0x0D};
        serialPortCommunicator.send(command);
        return line;
    }

    public int getLinesCount() {
        return LINES_CNT;
    }

    class InputLineImpl implements InputLine {
        private int lineNo;
        /**
         * Starts low, so a first reply that shows the line low fires no listener.
         */
        private boolean hi;
        private List<InputLineChangeListener> lineChangeListeners;

        private InputLineImpl(int lineNo) {
            this.lineNo = lineNo;
            hi = false;
            lineChangeListeners = new LinkedList<>();
        }

        public synchronized boolean get() {
            return hi;
        }

        public synchronized void addChangeListener(InputLineChangeListener listener) {
            this.lineChangeListeners.add(listener);
        }

        /**
         * Listeners fire only on a change of level. A listener that throws stops the loop, so
         * later listeners miss that change, and the exception goes up to the communicator, which
         * logs it.
         */
        private synchronized void update(boolean hi) {
            if (this.hi != hi) {
                this.hi = hi;
                for (InputLineChangeListener listener : lineChangeListeners) {
                    try {
                        listener.invoke(this.hi);
                    } catch (Exception e) {
                        LOGGER.error("Failed to invoke input line change listener");
                        System.err.println("Failed to invoke input line change listener");
                        throw new RuntimeException("Exception ocurred during invoking input line change listener", e);
                    }
                }
            }
        }
    }

    class OutputLineImpl implements OutputLine {
        /**
         * Holds the last level commanded, not a level read back from the module.
         */
        private boolean hi;
        private int lineNo;

        private OutputLineImpl(int lineNo) {
            hi = false;
            this.lineNo = lineNo;
        }

        public synchronized void hi() {
            hi = true;
            serialPortCommunicator.send(new byte[]{(byte) 0x1B, (byte) 'S', Integer.toString(lineNo + 1).getBytes()[0], (byte) 0x0D});
        }

        public synchronized void lo() {
            hi = false;
            serialPortCommunicator.send(new byte[]{(byte) 0x1B, (byte) 'C', Integer.toString(lineNo + 1).getBytes()[0], (byte) 0x0D});
        }

        /**
         * The monitor is reentrant, so the nested synchronized hi or lo call does not block.
         */
        public synchronized void invert() {
            if (this.hi) {
                lo();
            } else {
                hi();
            }
        }

        public synchronized boolean get() {
            return hi;
        }
    }

    private class StateListenerImpl implements IncomingDataListener {

        @Override
        public void invoke(byte[] response) {
            synchronized (AvtMod06.this) {
                // port state response: 'R' followed by two hex digits
                if (response.length >= 3 && response[0] == 0x52) {
                    byte[] portValueBytes = new byte[]{response[1], response[2]};
                    String portValueStr = new String(portValueBytes);
                    // For example, R5A gives 0x5A, which sets bits 1, 3, 4 and 6. Non-hex
                    // characters throw NumberFormatException, which the communicator logs.
                    int portValue = Integer.valueOf(portValueStr, 16);
                    for (int i = 0; i < LINES_CNT; i++) {
                        int lineBit = 1 << i;
                        // Bits of output lines or unclaimed lines are ignored.
                        if (inputLines.containsKey(i)) {
                            InputLineImpl line = inputLines.get(i);
                            if ((portValue & lineBit) == lineBit) {
                                line.update(true);
                            } else {
                                line.update(false);
                            }

                        }
                    }
                    LOGGER.debug("Lines updated with read port value: {}", portValueStr);
                }
            }
        }
    }

}
