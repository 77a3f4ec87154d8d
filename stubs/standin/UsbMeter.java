/*
 * Stand-in for a USB meter: the UsbDevice the system would list for it (its vendor/product pair,
 * one CDC interface with a bulk IN and a bulk OUT endpoint) and the meter's side of the serial
 * line. Subclasses answer each command from their own state; UsbMeterConnection carries the bytes.
 */
package standin;

import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbManager;

import java.io.ByteArrayOutputStream;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public abstract class UsbMeter {

    private static final Map<String, UsbMeter> ATTACHED = new ConcurrentHashMap<>();
    private static int nextAddress = 1;

    public final UsbDevice device;
    /** Every byte the host wrote, in order. */
    public final ByteArrayOutputStream received = new ByteArrayOutputStream();
    /** The baud rate of the last SET_LINE_CODING, 0 before any. */
    public volatile int baudRate;
    private final BlockingQueue<byte[]> replies = new LinkedBlockingQueue<>();

    protected UsbMeter(int vendorId, int productId) {
        UsbInterface serial = new UsbInterface(0, 0, "serial", UsbConstants.USB_CLASS_COMM, 0, 0);
        serial.setEndpoints(new Parcelable[]{
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "default", 0, 50);
        configuration.setInterfaces(new Parcelable[]{serial});
        device = new UsbDevice.Builder("/dev/bus/usb/001/" + String.format("%03d", nextAddress++), vendorId, productId,
                0, 0, 0, "Meter", "Meter", "1.0", new UsbConfiguration[]{configuration}, null,
                false, false, false, false, false).build(new IUsbSerialReader.Default());
    }

    /** Plugs the meter in: the system lists it, without permission yet. */
    public <T extends UsbMeter> T attach() {
        ATTACHED.put(device.getDeviceName(), this);
        UsbManager manager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        ((ShadowUsbManager) Shadow.extract(manager)).addOrUpdateUsbDevice(device, false);
        @SuppressWarnings("unchecked") T self = (T) this;
        return self;
    }

    static UsbMeter of(UsbDevice device) {
        return ATTACHED.get(device.getDeviceName());
    }

    /** The host's bytes of one OUT transfer. */
    final synchronized void write(byte[] data) {
        received.write(data, 0, data.length);
        onCommand(data);
    }

    /** The next reply for an IN transfer, or null when none comes within the timeout. */
    final byte[] nextReply(int timeoutMillis) throws InterruptedException {
        return replies.poll(Math.max(timeoutMillis, 1), TimeUnit.MILLISECONDS);
    }

    protected final void reply(byte[] data) {
        replies.add(data);
    }

    protected abstract void onCommand(byte[] command);
}
