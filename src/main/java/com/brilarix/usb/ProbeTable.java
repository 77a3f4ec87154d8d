/*
 * Maps a vendor/product pair, keyed as a string such as "1659:8963", to a driver class. Adding a
 * pair again replaces its class, and findDriver returns null for unknown pairs.
 */
package com.brilarix.usb;

import java.util.HashMap;
import java.util.Map;

/**
 * The driver class for each vendor/product pair.
 */
public class ProbeTable {

    private final Map<String, Class<? extends UsbSerialDriver>> drivers = new HashMap<>();

    public ProbeTable addProduct(int vendorId, int productId, Class<? extends UsbSerialDriver> driverClass) {
        drivers.put(vendorId + ":" + productId, driverClass);
        return this;
    }

    public Class<? extends UsbSerialDriver> findDriver(int vendorId, int productId) {
        return drivers.get(vendorId + ":" + productId);
    }
}
