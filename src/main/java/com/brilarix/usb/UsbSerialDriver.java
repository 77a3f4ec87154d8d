package com.brilarix.usb;

import android.hardware.usb.UsbDevice;

import java.util.List;

/**
 * A driver for one attached USB serial device, holding its ports.
 */
public interface UsbSerialDriver {

    UsbDevice getDevice();

    List<UsbSerialPort> getPorts();
}
