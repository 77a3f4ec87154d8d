/*
 * Stand-in for the air between the phone and Bluetooth devices, which Robolectric's Bluetooth
 * shadows lack: the app's RFCOMM server sockets are kept by service UUID so that a device
 * stand-in can connect to them, and each RFCOMM socket the app opens to a device is handed to
 * that device's stand-in. Robolectric's socket shadows then carry the bytes. Robolectric resets
 * only its own shadows, so both maps outlive a test: a server the app has closed takes no device.
 */
package standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothServerSocket;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

public class BluetoothRadio {

    private static final Map<UUID, BluetoothServerSocket> SERVERS = new ConcurrentHashMap<>();
    private static final Map<String, Consumer<BluetoothSocket>> DEVICES = new ConcurrentHashMap<>();

    /** Connects the device to the app's server on this service UUID once the app listens there. */
    public static BluetoothSocket connectToServer(UUID uuid, BluetoothDevice device) {
        Host.settle(() -> SERVERS.containsKey(uuid) && !ReflectionHelpers.<Boolean>getField(Shadow.extract(SERVERS.get(uuid)), "closed"));
        return ((ShadowBluetoothServerSocket) Shadow.extract(SERVERS.remove(uuid))).deviceConnected(device);
    }

    /** Pairs a device with the phone; sockets the app opens to it go to the stand-in, if any. */
    public static BluetoothDevice pair(String address, String name, Consumer<BluetoothSocket> standIn) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        ((ShadowBluetoothDevice) Shadow.extract(device)).setName(name);
        ShadowBluetoothAdapter shadowAdapter = Shadow.extract(adapter);
        Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
        bonded.add(device);
        shadowAdapter.setBondedDevices(bonded);
        if (standIn != null) {
            DEVICES.put(address, standIn);
        }
        return device;
    }

    @Implements(BluetoothAdapter.class)
    public static class Adapter extends ShadowBluetoothAdapter {

        @Implementation
        protected BluetoothServerSocket listenUsingRfcommWithServiceRecord(String name, UUID uuid) throws IOException {
            BluetoothServerSocket server = super.listenUsingRfcommWithServiceRecord(name, uuid);
            SERVERS.put(uuid, server);
            return server;
        }
    }

    @Implements(BluetoothDevice.class)
    public static class Device extends ShadowBluetoothDevice {

        @RealObject
        private BluetoothDevice realDevice;

        @Implementation
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            BluetoothSocket socket = super.createRfcommSocketToServiceRecord(uuid);
            Consumer<BluetoothSocket> standIn = DEVICES.get(realDevice.getAddress());
            if (standIn != null) {
                standIn.accept(socket);
            }
            return socket;
        }
    }
}
