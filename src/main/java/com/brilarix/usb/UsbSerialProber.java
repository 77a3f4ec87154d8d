package com.brilarix.usb;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds a driver for each attached device whose vendor/product pair is in its table.
 */
public class UsbSerialProber {

    private final ProbeTable probeTable;

    public UsbSerialProber(ProbeTable probeTable) {
        this.probeTable = probeTable;
    }

    /**
     * The default table holds the 1659/8963 meter. It uses the CDC ACM driver, as the hemoglobin
     * and code-free glucometer entries of USBMeasureParameter's own table do.
     */
    public static UsbSerialProber getDefaultProber() {
        return new UsbSerialProber(new ProbeTable().addProduct(1659, 8963, CdcAcmSerialDriver.class));
    }

    public List<UsbSerialDriver> probeDevices(UsbManager usbManager) {
        List<UsbSerialDriver> result = new ArrayList<>();
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            Class<? extends UsbSerialDriver> driverClass =
                    probeTable.findDriver(device.getVendorId(), device.getProductId());
            if (driverClass == null) {
                continue;
            }
            try {
                result.add(driverClass.getConstructor(UsbDevice.class).newInstance(device));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create " + driverClass.getName(), e);
            }
        }
        return result;
    }
}
