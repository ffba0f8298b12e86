/*
 * Makes send block until the next carriage-return-terminated frame arrives and returns that frame
 * as the reply. send arms the port listener with the shared ResponseContainer, writes the command
 * and waits on the port's monitor. When the listener completes a frame, it fills the container,
 * disarms itself and notifies the waiters. Frames that arrive while no container is armed go to
 * the unsolicited-data listeners instead.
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

public class SynchronousSerialPortCommunicator {

    private static final Logger LOGGER = LoggerFactory.getLogger(SynchronousSerialPortCommunicator.class);

    private SerialPort serialPort;
    private PortListener listener;
    private List<UnsolicitedDataListener> unsolicitedDataListeners;

    /**
     * A single container is reused by every send and keeps the latest reply until the next reply
     * overwrites it.
     */
    ResponseContainer responseContainer;

    public SynchronousSerialPortCommunicator(SerialPort serialPort) {
        Validate.notNull(serialPort);
        this.responseContainer = new ResponseContainer();
        this.unsolicitedDataListeners = new CopyOnWriteArrayList<>();
        this.serialPort = serialPort;
        try {
            listener = new PortListener();
            serialPort.addEventListener(listener);
        } catch (Exception e) {
            throw new RuntimeException("Could not attach listener", e);
        }
        serialPort.notifyOnDataAvailable(true);
    }

    public synchronized byte[] send(byte[] command) {
        Validate.notNull(command);
        byte[] response;
        // This communicator's monitor serializes senders; the port monitor is the wait target.
        // wait releases it, which lets the listener enter its own synchronized block to notify.
        synchronized (serialPort) {
            try {
                // The listener is armed before the write, so the next frame it completes becomes
                // this call's reply, however soon it comes.
                listener.setResponseContainer(responseContainer);
                LOGGER.debug("Sending command: {}", command);
                serialPort.getOutputStream().write(command);
                // The wait has no timeout, and an InterruptedException is rethrown unchecked.
                while (listener.container != null) {
                    serialPort.wait();
                }
                LOGGER.debug("Received response: {}", responseContainer.getResponse());
                response = responseContainer.getResponse();
            } catch (Exception e) {
                throw new RuntimeException("Could not write to serial port", e);
            }
        }
        return response;
    }

    public void addUnsolicitedDataListener(UnsolicitedDataListener listener) {
        Validate.notNull(listener);
        synchronized (unsolicitedDataListeners) {
            unsolicitedDataListeners.add(listener);
        }
    }

    private class PortListener implements SerialPortEventListener {

        private ByteArrayOutputStream received = new ByteArrayOutputStream();

        /**
         * This is non-null only while a send is waiting. It is cleared after one frame, so the
         * frames that follow count as unsolicited.
         */
        private volatile ResponseContainer container;

        public synchronized void serialEvent(SerialPortEvent event) {
            switch (event.getEventType()) {
                case SerialPortEvent.DATA_AVAILABLE:

                    try {
                        InputStream is = SynchronousSerialPortCommunicator.this.serialPort.getInputStream();
                        while (is.available() > 0) {
                            int read = is.read();
                            if (read != '\r') {
                                received.write(read);
                            } else {
                                LOGGER.debug("Received data: {}", received);
                                try {
                                    // The reply is stored before notifyAll, and notifyAll runs inside
                                    // the port monitor, as Object.notifyAll requires.
                                    if (container != null) {
                                        container.setResponse(received.toByteArray());
                                        container = null;
                                        synchronized (serialPort) {
                                            serialPort.notifyAll();
                                        }
                                    } else {
                                        // Each unsolicited listener receives its own copy of the
                                        // frame; a listener that throws is logged and skipped.
                                        for (UnsolicitedDataListener listener : unsolicitedDataListeners) {
                                            try {
                                                listener.invoke(received.toByteArray());
                                            } catch (Exception e) {
                                                LOGGER.error("Failed to invoke listener due to an exception. Listener has been ignored.", e);
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    String msg = MessageFormat.format("Failed to handle received data: {0}", received);
                                    LOGGER.error(msg, e);
                                    throw new RuntimeException("Failed to handle received data: " + received, e);
                                } finally {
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

        public void setResponseContainer(ResponseContainer responseContainer) {
            this.container = responseContainer;
        }

    }

    /**
     * A mutable holder through which the listener thread passes the reply back to the waiting
     * sender.
     */
    private static class ResponseContainer {
        private byte[] response;

        public byte[] getResponse() {
            return this.response;
        }

        public void setResponse(byte[] response) {
            this.response = response;
        }
    }


}
