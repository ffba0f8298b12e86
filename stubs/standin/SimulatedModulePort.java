/*
 * Stands in for the eight-line I/O module and its serial port, which these machines lack: a
 * gnu.io.SerialPort whose far end plays the module on the wire. What the library writes is read by
 * the module's own daemon thread: frames of ESC, a command letter, its argument and CR ('P' and two
 * hex digits set the direction mask, bit n set making line n an output; 'S' or 'C' and a digit d set
 * output line d-1 high or low), each answered with the port state frame 'R', two uppercase hex
 * digits and CR. The answers, and the state frames sent unsolicited when an input pin changes the
 * port state, take a millisecond a byte on the wire, run by a second daemon thread, which fires one
 * DATA_AVAILABLE event per frame, as a port does for bytes that arrive together. Only what the
 * library and its callers use does anything.
 */
package standin;

import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.TooManyListenersException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class SimulatedModulePort extends SerialPort {

    private static final int ESC = 0x1B;
    private static final int CR = 0x0D;
    private static final long BYTE_MILLIS = 1;

    private int baudRate;
    private int dataBits;
    private int stopBits;
    private int parity;
    private int flowControl;
    private volatile SerialPortEventListener listener;
    private volatile boolean notifyOnDataAvailable;

    /** Bytes written by the library, not yet read by the module. */
    private final BlockingQueue<Integer> written = new LinkedBlockingQueue<>();
    /** Frames the module sends, not yet on the wire. */
    private final BlockingQueue<byte[]> answers = new LinkedBlockingQueue<>();
    /** Bytes that came over the wire, not yet read by the library. */
    private final BlockingQueue<Integer> received = new LinkedBlockingQueue<>();

    /** Guards the module's lines; the port's own monitor is left to the library. */
    private final Object module = new Object();
    private int direction;
    private int outputs;
    private int inputs;

    private final InputStream inputStream = new InputStream() {
        @Override
        public int read() {
            try {
                return received.take();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return -1;
            }
        }

        @Override
        public int available() {
            return received.size();
        }
    };

    private final OutputStream outputStream = new OutputStream() {
        @Override
        public void write(int b) {
            written.add(b & 0xFF);
        }
    };

    public SimulatedModulePort(String name) {
        this.name = name;
        startDaemon(name + " module", this::readCommands);
        startDaemon(name + " wire", this::transmitAnswers);
    }

    private static void startDaemon(String threadName, Runnable loop) {
        Thread thread = new Thread(loop, threadName);
        thread.setDaemon(true);
        thread.start();
    }

    private void readCommands() {
        StringBuilder frame = new StringBuilder();
        try {
            while (true) {
                int b = written.take();
                Thread.sleep(BYTE_MILLIS);
                if (b != CR) {
                    frame.append((char) b);
                } else {
                    execute(frame.toString());
                    frame.setLength(0);
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void execute(String frame) {
        if (frame.length() < 3 || frame.charAt(0) != ESC) {
            return;
        }
        String argument = frame.substring(2);
        synchronized (module) {
            switch (frame.charAt(1)) {
                case 'P':
                    direction = Integer.parseInt(argument, 16) & 0xFF;
                    break;
                case 'S':
                    outputs |= 1 << (Integer.parseInt(argument) - 1);
                    break;
                case 'C':
                    outputs &= ~(1 << (Integer.parseInt(argument) - 1));
                    break;
                default:
                    return;
            }
            sendState();
        }
    }

    private void transmitAnswers() {
        try {
            while (true) {
                byte[] frame = answers.take();
                Thread.sleep(BYTE_MILLIS * frame.length);
                for (byte b : frame) {
                    received.add(b & 0xFF);
                }
                SerialPortEventListener current = listener;
                if (notifyOnDataAvailable && current != null) {
                    current.serialEvent(new SerialPortEvent(this, SerialPortEvent.DATA_AVAILABLE, false, true));
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private int portState() {
        return (outputs & direction | inputs & ~direction) & 0xFF;
    }

    private void sendState() {
        answers.add(String.format("R%02X\r", portState()).getBytes());
    }

    /** Sets the level on an input pin, as the world outside the module does. */
    public void setInput(int line, boolean hi) {
        synchronized (module) {
            int before = portState();
            inputs = hi ? inputs | 1 << line : inputs & ~(1 << line);
            if (portState() != before) {
                sendState();
            }
        }
    }

    public int getDirection() {
        synchronized (module) {
            return direction;
        }
    }

    /** The level the module holds on a line: commanded on an output, the pin's on an input. */
    public boolean isHigh(int line) {
        synchronized (module) {
            return (portState() & 1 << line) != 0;
        }
    }

    @Override
    public void setSerialPortParams(int baudRate, int dataBits, int stopBits, int parity) {
        this.baudRate = baudRate;
        this.dataBits = dataBits;
        this.stopBits = stopBits;
        this.parity = parity;
    }

    @Override public int getBaudRate() { return baudRate; }
    @Override public int getDataBits() { return dataBits; }
    @Override public int getStopBits() { return stopBits; }
    @Override public int getParity() { return parity; }
    @Override public void setFlowControlMode(int flowControl) { this.flowControl = flowControl; }
    @Override public int getFlowControlMode() { return flowControl; }

    @Override
    public void addEventListener(SerialPortEventListener listener) throws TooManyListenersException {
        if (this.listener != null) {
            throw new TooManyListenersException();
        }
        this.listener = listener;
    }

    @Override public void removeEventListener() { listener = null; }
    @Override public void notifyOnDataAvailable(boolean enable) { notifyOnDataAvailable = enable; }
    @Override public InputStream getInputStream() { return inputStream; }
    @Override public OutputStream getOutputStream() { return outputStream; }

    // The rest of a port: unused by the library, so it does nothing or refuses.
    @Override public boolean isDTR() { return false; }
    @Override public void setDTR(boolean state) { }
    @Override public void setRTS(boolean state) { }
    @Override public boolean isCTS() { return false; }
    @Override public boolean isDSR() { return false; }
    @Override public boolean isCD() { return false; }
    @Override public boolean isRI() { return false; }
    @Override public boolean isRTS() { return false; }
    @Override public void sendBreak(int millis) { }
    @Override public void notifyOnOutputEmpty(boolean enable) { }
    @Override public void notifyOnCTS(boolean enable) { }
    @Override public void notifyOnDSR(boolean enable) { }
    @Override public void notifyOnRingIndicator(boolean enable) { }
    @Override public void notifyOnCarrierDetect(boolean enable) { }
    @Override public void notifyOnOverrunError(boolean enable) { }
    @Override public void notifyOnParityError(boolean enable) { }
    @Override public void notifyOnFramingError(boolean enable) { }
    @Override public void notifyOnBreakInterrupt(boolean enable) { }
    @Override public byte getParityErrorChar() { throw new UnsupportedOperationException(); }
    @Override public boolean setParityErrorChar(byte b) { throw new UnsupportedOperationException(); }
    @Override public byte getEndOfInputChar() { throw new UnsupportedOperationException(); }
    @Override public boolean setEndOfInputChar(byte b) { throw new UnsupportedOperationException(); }
    @Override public boolean setUARTType(String type, boolean test) { throw new UnsupportedOperationException(); }
    @Override public String getUARTType() { throw new UnsupportedOperationException(); }
    @Override public boolean setBaudBase(int baudBase) { throw new UnsupportedOperationException(); }
    @Override public int getBaudBase() { throw new UnsupportedOperationException(); }
    @Override public boolean setDivisor(int divisor) { throw new UnsupportedOperationException(); }
    @Override public int getDivisor() { throw new UnsupportedOperationException(); }
    @Override public boolean setLowLatency() { throw new UnsupportedOperationException(); }
    @Override public boolean getLowLatency() { throw new UnsupportedOperationException(); }
    @Override public boolean setCallOutHangup(boolean noHup) { throw new UnsupportedOperationException(); }
    @Override public boolean getCallOutHangup() { throw new UnsupportedOperationException(); }
    @Override public void enableReceiveFraming(int framingByte) { throw new UnsupportedOperationException(); }
    @Override public void disableReceiveFraming() { }
    @Override public boolean isReceiveFramingEnabled() { return false; }
    @Override public int getReceiveFramingByte() { return 0; }
    @Override public void disableReceiveTimeout() { }
    @Override public void enableReceiveTimeout(int time) { throw new UnsupportedOperationException(); }
    @Override public boolean isReceiveTimeoutEnabled() { return false; }
    @Override public int getReceiveTimeout() { return 0; }
    @Override public void enableReceiveThreshold(int threshold) { throw new UnsupportedOperationException(); }
    @Override public void disableReceiveThreshold() { }
    @Override public int getReceiveThreshold() { return 0; }
    @Override public boolean isReceiveThresholdEnabled() { return false; }
    @Override public void setInputBufferSize(int size) { }
    @Override public int getInputBufferSize() { return 0; }
    @Override public void setOutputBufferSize(int size) { }
    @Override public int getOutputBufferSize() { return 0; }
}
