/*
 * Drives a USB device through the CDC ACM class as one serial port, which is created with the
 * driver and returned by every getPorts call. open claims the interfaces and finds the control
 * interface and bulk endpoints. setParameters, read, write and close then use these through
 * checkedConnection, which throws until open has succeeded and again after close.
 */
package com.brilarix.usb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * Driver for a USB CDC ACM serial device, with one port.
 */
public class CdcAcmSerialDriver implements UsbSerialDriver {

    /**
     * 0x21 is a class request, sent host to device and addressed to an interface, as CDC
     * line-coding requests are.
     */
    private static final int USB_RT_ACM = UsbConstants.USB_TYPE_CLASS | 0x01;
    private static final int SET_LINE_CODING = 0x20;

    private final UsbDevice device;
    private final UsbSerialPort port;

    public CdcAcmSerialDriver(UsbDevice device) {
        this.device = device;
        this.port = new CdcAcmSerialPort();
    }

    @Override
    public UsbDevice getDevice() {
        return device;
    }

    @Override
    public List<UsbSerialPort> getPorts() {
        return Collections.singletonList(port);
    }

    private class CdcAcmSerialPort implements UsbSerialPort {

        private UsbDeviceConnection connection;
        private UsbInterface controlInterface;
        private UsbEndpoint readEndpoint;
        private UsbEndpoint writeEndpoint;

        @Override
        public UsbSerialDriver getDriver() {
            return CdcAcmSerialDriver.this;
        }

        /**
         * Claims every interface and takes the bulk IN and OUT endpoints among them; the control
         * interface is the communications-class one, or the only one.
         */
        @Override
        public void open(UsbDeviceConnection connection) throws IOException {
            if (this.connection != null) {
                throw new IOException("Already open");
            }
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                UsbInterface usbInterface = device.getInterface(i);
                if (!connection.claimInterface(usbInterface, true)) {
                    throw new IOException("Could not claim interface " + i);
                }
                // The first interface serves as a fallback. Any communications-class interface
                // replaces it, and the last such one wins if there are several.
                if (controlInterface == null || usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_COMM) {
                    controlInterface = usbInterface;
                }
                for (int j = 0; j < usbInterface.getEndpointCount(); j++) {
                    UsbEndpoint endpoint = usbInterface.getEndpoint(j);
                    // Interrupt and other non-bulk endpoints are skipped. Among the bulk ones, the
                    // last endpoint found in each direction is kept.
                    if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
                        continue;
                    }
                    if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                        readEndpoint = endpoint;
                    } else {
                        writeEndpoint = endpoint;
                    }
                }
            }
            if (readEndpoint == null || writeEndpoint == null) {
                throw new IOException("No bulk endpoints");
            }
            // The connection is stored only after every check passes, so a failed open leaves the
            // port reported as not open.
            this.connection = connection;
        }

        @Override
        public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
            // CDC line coding uses 0 for one stop bit and 2 for two. Any other stopBits value
            // falls back to one stop bit.
            byte stopBitsCode = (byte) (stopBits == 2 ? 2 : 0);
            // The seven bytes are the baud rate as a little-endian 32-bit value, then stop bits,
            // parity and data bits. For 9600 baud, 1 stop bit, no parity and 8 data bits this
            // gives 80 25 00 00 00 00 08.
            byte[] lineCoding = {
                    (byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
                    stopBitsCode, (byte) parity, (byte) dataBits};
            // The request is addressed to the control interface's number, and controlTransfer
            // returns a negative count on failure.
            int sent = checkedConnection().controlTransfer(USB_RT_ACM, SET_LINE_CODING, 0,
                    controlInterface.getId(), lineCoding, lineCoding.length, 5000);
            if (sent < 0) {
                throw new IOException("SET_LINE_CODING failed");
            }
        }

        @Override
        public int read(byte[] dest, int timeoutMillis) throws IOException {
            int read = checkedConnection().bulkTransfer(readEndpoint, dest, dest.length, timeoutMillis);
            // bulkTransfer gives a negative value on timeout or error, which becomes 0 as
            // UsbSerialPort.read promises. Only a port that is not open throws.
            return Math.max(read, 0);
        }

        @Override
        public int write(byte[] src, int timeoutMillis) throws IOException {
            int offset = 0;
            // bulkTransfer may send less than asked, so the loop resends the rest from the new
            // offset until every byte is out.
            while (offset < src.length) {
                int written = checkedConnection().bulkTransfer(writeEndpoint, src, offset,
                        src.length - offset, timeoutMillis);
                if (written <= 0) {
                    throw new IOException("Wrote " + offset + " of " + src.length + " bytes");
                }
                offset += written;
            }
            return offset;
        }

        @Override
        public void close() throws IOException {
            UsbDeviceConnection open = checkedConnection();
            // The field is cleared before the interfaces are released, so any later read, write or
            // close fails with "Port not open".
            connection = null;
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                open.releaseInterface(device.getInterface(i));
            }
            open.close();
        }

        private UsbDeviceConnection checkedConnection() throws IOException {
            if (connection == null) {
                throw new IOException("Port not open");
            }
            return connection;
        }
    }
}
