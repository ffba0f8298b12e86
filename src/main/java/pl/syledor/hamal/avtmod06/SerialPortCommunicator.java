/*
 * Sends commands without waiting for replies and reads incoming data asynchronously. send writes
 * under the port's monitor and spaces consecutive writes at least 150 milliseconds apart. A port
 * event listener collects incoming bytes into frames ended by a carriage return and passes each
 * frame to every registered listener.
 */
package pl.syledor.hamal.avtmod06;

import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SerialPortCommunicator {

    private static final Logger LOGGER = LoggerFactory.getLogger(SerialPortCommunicator.class);

    private SerialPort serialPort;
    private List<IncomingDataListener> incomingDataListeners;
    /**
     * Holds the epoch-millisecond time of the last write; it starts at zero, so the first send
     * never waits.
     */
    private long lastCommandDate;

    private static final int MINIMUM_INBETWEEN_COMMANDS_LATENCY = 150;

    public SerialPortCommunicator(SerialPort serialPort) {
        Validate.notNull(serialPort);
        this.incomingDataListeners = new CopyOnWriteArrayList<>();
        this.serialPort = serialPort;
        try {
            serialPort.addEventListener(new PortListener());
        } catch (Exception e) {
            throw new RuntimeException("Could not attach listener", e);
        }
        serialPort.notifyOnDataAvailable(true);
    }

    public void send(byte[] command) {
        Validate.notNull(command);
        synchronized (serialPort) {
            try {
                // For example, a last write at 1000 ms and a current time of 1040 ms give 40, so
                // the thread sleeps 110 ms. The sleep happens under the port monitor, so
                // concurrent senders queue behind it.
                long currentLatency = System.currentTimeMillis() - lastCommandDate;
                if (currentLatency < MINIMUM_INBETWEEN_COMMANDS_LATENCY) {
                    Thread.sleep(MINIMUM_INBETWEEN_COMMANDS_LATENCY - currentLatency);
                }
                LOGGER.debug("Sending command: {}", command);
                serialPort.getOutputStream().write(command);
                lastCommandDate = System.currentTimeMillis();
            } catch (Exception e) {
                throw new RuntimeException("Could not write to serial port", e);
            }
        }
    }

    public void addIncomingDataListener(IncomingDataListener listener) {
        Validate.notNull(listener);
        synchronized (incomingDataListeners) {
            incomingDataListeners.add(listener);
        }
    }

    private class PortListener implements SerialPortEventListener {

        /**
         * Holds the bytes of the frame in progress and persists across events until a carriage
         * return arrives.
         */
        private ByteArrayOutputStream received = new ByteArrayOutputStream();

        public synchronized void serialEvent(SerialPortEvent event) {
            switch (event.getEventType()) {
                case SerialPortEvent.DATA_AVAILABLE:

                    try {
                        InputStream is = SerialPortCommunicator.this.serialPort.getInputStream();
                        // Every byte available is read, as one event may stand for several.
                        while (is.available() > 0) {
                            int read = is.read();
                            if (read != '\r') {
                                received.write(read);
                            } else {
                                LOGGER.debug("Received data: {}", received);
                                try {
                                    // Each listener receives its own copy of the frame; a listener
                                    // that throws is logged and skipped, so the remaining listeners
                                    // still run.
                                    for (IncomingDataListener listener : incomingDataListeners) {
                                        try {
                                            listener.invoke(received.toByteArray());
                                        } catch (Exception e) {
                                            LOGGER.error("Failed to invoke listener due to an exception. Listener has been ignored.", e);
                                        }
                                    }
                                } catch (Exception e) {
                                    String msg = MessageFormat.format("Failed to handle received data: {0}", received);
                                    LOGGER.error(msg, e);
                                    throw new RuntimeException("Failed to handle received data: " + received, e);
                                } finally {
                                    // Resetting in finally starts the next frame empty even when
                                    // delivery fails.
                                    received.reset();
                                }
                            }
                        }

                    } catch (Exception e) {
                        throw new RuntimeException("Failed to read data from serial port", e);
                    }
                    break;
            }

        }
    }


}
