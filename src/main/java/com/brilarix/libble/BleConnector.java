package com.brilarix.libble;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.ParcelUuid;
import android.preference.PreferenceManager;

import java.math.BigDecimal;
import java.util.Locale;

/**
 * Scans for health beacons: each advertisement carrying service data of the Health Thermometer,
 * Blood Pressure or Pulse Oximeter service is decoded with that service's measurement format,
 * stored in the default SharedPreferences and reported to the activity's Listener.
 */
public class BleConnector {

    public interface Listener {
        void onTemperatureReading(String name, String data);

        void onSpo2Reading(String name, String data);

        void onBloodPressureReading(String name, String data);

        void onEcgReading(String name, String data);

        void onStethoscopeReading(String name, String data);

        void onSpirometerReading(String name, String data);
    }

    public interface ConnectionListener {
        void onConnecting();

        void onConnected(String message);

        void onNotConnected(String message);
    }

    static final ParcelUuid HEALTH_THERMOMETER = ParcelUuid.fromString("00001809-0000-1000-8000-00805f9b34fb");
    static final ParcelUuid BLOOD_PRESSURE = ParcelUuid.fromString("00001810-0000-1000-8000-00805f9b34fb");
    static final ParcelUuid PULSE_OXIMETER = ParcelUuid.fromString("00001822-0000-1000-8000-00805f9b34fb");
    private static final int REQUEST_ENABLE_BT = 3;

    private final Activity activity;
    private final Listener listener;
    private final SharedPreferences store;
    private boolean scanning;
    private boolean resumeScan;

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            onAdvertisement(result.getScanRecord());
        }
    };

    public BleConnector(Activity activity, boolean demoMode) {
        this.activity = activity;
        this.listener = (Listener) activity;
        this.store = PreferenceManager.getDefaultSharedPreferences(activity);
    }

    public boolean isScanning() {
        return scanning;
    }

    /**
     * With Bluetooth off, starting asks to enable it and the scan starts in onActivityResult.
     */
    public void scan(boolean start) {
        BluetoothAdapter adapter = ((BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        if (!start) {
            if (scanning && adapter.isEnabled()) {
                adapter.getBluetoothLeScanner().stopScan(scanCallback);
            }
            scanning = false;
        } else if (!adapter.isEnabled()) {
            activity.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
        } else if (!scanning) {
            BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
            scanner.startScan(scanCallback);
            scanning = true;
        }
    }

    public void pause() {
        resumeScan = scanning;
        scan(false);
    }

    public void resume() {
        if (resumeScan) {
            resumeScan = false;
            scan(true);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_OK) {
            scan(true);
            activity.invalidateOptionsMenu();
        }
    }

    /**
     * The data given to the listener is the reading's values joined by commas: temperature
     * "celsius,fahrenheit", SpO2 "spo2,pulseRate", blood pressure "systolic,diastolic,pulseRate"
     * (pulse rate empty when the measurement has none).
     */
    void onAdvertisement(ScanRecord record) {
        if (record == null) {
            return;
        }
        String name = record.getDeviceName();
        byte[] value;
        if ((value = record.getServiceData(HEALTH_THERMOMETER)) != null) {
            String[] temperature = temperature(value);
            store.edit().putString("T_back", "Temp_back").putString("Temp_c", temperature[0])
                    .putString("Temp_f", temperature[1]).apply();
            listener.onTemperatureReading(name, temperature[0] + "," + temperature[1]);
        } else if ((value = record.getServiceData(BLOOD_PRESSURE)) != null) {
            String[] pressure = bloodPressure(value);
            store.edit().putString("Bp_back", "Bp_back").putString("systolic", pressure[0])
                    .putString("diastolic", pressure[1]).putString("pulserate", pressure[2]).apply();
            listener.onBloodPressureReading(name, pressure[0] + "," + pressure[1] + "," + pressure[2]);
        } else if ((value = record.getServiceData(PULSE_OXIMETER)) != null) {
            String spo2 = sfloat(value, 1);
            String pulseRate = sfloat(value, 3);
            store.edit().putString("S_back", "Spo2_back").putString("Spo2", spo2)
                    .putString("Pulse_rate", pulseRate).apply();
            listener.onSpo2Reading(name, spo2 + "," + pulseRate);
        }
    }

    /**
     * Temperature Measurement: flags, then an IEEE-11073 32-bit FLOAT, in Fahrenheit when flag
     * bit 0 is set. Returns Celsius and Fahrenheit.
     */
    static String[] temperature(byte[] value) {
        int mantissa = (value[1] & 0xFF) | (value[2] & 0xFF) << 8 | value[3] << 16;
        BigDecimal measured = BigDecimal.valueOf(mantissa, -value[4]);
        double degrees = measured.doubleValue();
        if ((value[0] & 0x01) != 0) {
            return new String[]{String.format(Locale.US, "%.1f", (degrees - 32) * 5 / 9), measured.toPlainString()};
        }
        return new String[]{measured.toPlainString(), String.format(Locale.US, "%.1f", degrees * 9 / 5 + 32)};
    }

    /**
     * Blood Pressure Measurement: flags, SFLOAT systolic, diastolic and mean arterial pressure, a
     * 7-byte time stamp when flag bit 1 is set, then the pulse rate when flag bit 2 is set.
     */
    static String[] bloodPressure(byte[] value) {
        int pulseOffset = (value[0] & 0x02) != 0 ? 14 : 7;
        String pulseRate = (value[0] & 0x04) != 0 ? sfloat(value, pulseOffset) : "";
        return new String[]{sfloat(value, 1), sfloat(value, 3), pulseRate};
    }

    /**
     * IEEE-11073 16-bit SFLOAT, little-endian: a signed 12-bit mantissa and a signed 4-bit
     * exponent of ten.
     */
    static String sfloat(byte[] value, int offset) {
        int raw = (value[offset] & 0xFF) | (value[offset + 1] & 0xFF) << 8;
        int mantissa = (raw << 20) >> 20;
        int exponent = (raw << 16) >> 28;
        return BigDecimal.valueOf(mantissa, -exponent).toPlainString();
    }
}
