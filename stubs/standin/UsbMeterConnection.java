/*
 * Stand-in for the kernel side of a USB connection: a Robolectric shadow of UsbDeviceConnection
 * that carries bulk transfers to and from the UsbMeter attached under the connection's device.
 * An OUT transfer hands the bytes to the meter; an IN transfer returns the meter's next reply (at
 * most the buffer, the rest kept for the next transfer) or times out with -1.
 */
package standin;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

@Implements(UsbDeviceConnection.class)
public class UsbMeterConnection {

    @RealObject
    private UsbDeviceConnection realConnection;
    private byte[] pending;

    private UsbMeter meter() {
        return UsbMeter.of((UsbDevice) ReflectionHelpers.getField(realConnection, "mDevice"));
    }

    @Implementation
    protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
        return true;
    }

    @Implementation
    protected boolean releaseInterface(UsbInterface usbInterface) {
        return true;
    }

    /** SET_LINE_CODING (0x20) sets the meter's baud rate from the first four bytes. */
    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
        if (request == 0x20 && length >= 4) {
            meter().baudRate = (buffer[0] & 0xFF) | (buffer[1] & 0xFF) << 8 | (buffer[2] & 0xFF) << 16 | (buffer[3] & 0xFF) << 24;
        }
        return length;
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            meter().write(Arrays.copyOfRange(buffer, offset, offset + length));
            return length;
        }
        byte[] reply = pending;
        pending = null;
        if (reply == null) {
            try {
                reply = meter().nextReply(timeout);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        if (reply == null) {
            return -1;
        }
        int count = Math.min(reply.length, length);
        System.arraycopy(reply, 0, buffer, offset, count);
        if (count < reply.length) {
            pending = Arrays.copyOfRange(reply, count, reply.length);
        }
        return count;
    }

    @Implementation
    protected void close() {
    }
}
