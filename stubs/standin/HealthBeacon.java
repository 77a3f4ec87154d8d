/*
 * Stand-in for a BLE health beacon: builds the advertisement of the values it is given (flags,
 * its local name and the service data of a standard health service in that service's measurement
 * format), parses it with ScanRecord.parseFromBytes and delivers the ScanResult to the scans
 * running on Robolectric's BluetoothLeScanner.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public class HealthBeacon {

    private final String name;
    private final String address;

    public HealthBeacon(String name, String address) {
        this.name = name;
        this.address = address;
    }

    /** Health Thermometer: a FLOAT of mantissa x 10^exponent, in Fahrenheit if asked. */
    public void temperature(int mantissa, int exponent, boolean fahrenheit) {
        broadcast(0x1809, fahrenheit ? 1 : 0, (mantissa & 0xFF), (mantissa >> 8) & 0xFF, (mantissa >> 16) & 0xFF, exponent & 0xFF);
    }

    /** Blood Pressure in mmHg, with a pulse rate, without a time stamp. */
    public void bloodPressure(int systolic, int diastolic, int mean, int pulseRate) {
        broadcast(0x1810, 0x04, systolic & 0xFF, systolic >> 8, diastolic & 0xFF, diastolic >> 8,
                mean & 0xFF, mean >> 8, pulseRate & 0xFF, pulseRate >> 8);
    }

    /** Pulse Oximeter spot-check: SpO2 and pulse rate as whole numbers. */
    public void spo2(int spo2, int pulseRate) {
        broadcast(0x1822, 0, spo2 & 0xFF, spo2 >> 8, pulseRate & 0xFF, pulseRate >> 8);
    }

    private void broadcast(int service, int... data) {
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream advertisement = new ByteArrayOutputStream();
        advertisement.write(new byte[]{2, 0x01, 0x06}, 0, 3);
        advertisement.write(nameBytes.length + 1);
        advertisement.write(0x09);
        advertisement.write(nameBytes, 0, nameBytes.length);
        advertisement.write(data.length + 3);
        advertisement.write(0x16);
        advertisement.write(service & 0xFF);
        advertisement.write(service >> 8);
        for (int value : data) {
            advertisement.write(value);
        }
        ScanRecord record = ScanRecord.parseFromBytes(advertisement.toByteArray());
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ScanResult result = new ScanResult(adapter.getRemoteDevice(address), record, -60, System.nanoTime());
        for (ScanCallback callback : new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }
}
