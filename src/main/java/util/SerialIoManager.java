/*
 * Runs a blocking read loop on one serial port until stop() clears the volatile running flag or a
 * read throws. The flag is checked before and after each read, and each read waits up to 200 ms.
 * Bytes read go into one 4096-byte buffer that every loop reuses, so each chunk is copied to its
 * exact length before it reaches the listener. An IOException ends the loop and goes to
 * onRunError.
 */
package util;

import com.brilarix.usb.UsbSerialPort;

import java.io.IOException;
import java.util.Arrays;

/**
 * Reads a serial port until stopped, handing each non-empty read to its listener.
 */
public class SerialIoManager implements Runnable {

    private static final int READ_TIMEOUT_MILLIS = 200;

    public interface Listener {
        void onNewData(byte[] data);

        void onRunError(Exception e);
    }

    private final UsbSerialPort port;
    private final Listener listener;
    private volatile boolean running = true;

    public SerialIoManager(UsbSerialPort port, Listener listener) {
        this.port = port;
        this.listener = listener;
    }

    public void stop() {
        running = false;
    }

    @Override
    public void run() {
        byte[] buffer = new byte[4096];
        try {
            while (running) {
                int length = port.read(buffer, READ_TIMEOUT_MILLIS);
                // Checking running again drops bytes that arrive during a read that was already
                // waiting when stop() was called.
                if (length > 0 && running) {
                    listener.onNewData(Arrays.copyOf(buffer, length));
                }
            }
        } catch (IOException e) {
            listener.onRunError(e);
        }
    }
}
