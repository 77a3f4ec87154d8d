/*
 * Stand-in for the Bluetooth fetal doppler: a paired device named "Fetal Doppler" that, once the
 * app opens its RFCOMM socket, sends one text line per reading,
 * "heartRate,mode1,mode2,mode3,probeMode,sound", the sound Base64 of 8-bit mono PCM at 8000 Hz.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;
import android.util.Base64;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class FetalDopplerDevice {

    private volatile BluetoothSocket socket;

    public FetalDopplerDevice() {
        BluetoothRadio.pair("00:11:22:33:44:70", "Fetal Doppler", socket -> this.socket = socket);
    }

    /** The line the doppler sends for a reading of this heart rate and these samples. */
    public static String line(int heartRate, byte[] samples) {
        return heartRate + ",1,0,0,2," + Base64.encodeToString(samples, Base64.NO_WRAP);
    }

    public void send(int heartRate, byte[] samples) {
        sendLine(line(heartRate, samples));
    }

    public void sendLine(String line) {
        try {
            feeder().write((line + "\n").getBytes(StandardCharsets.US_ASCII));
            feeder().flush();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The doppler goes out of range: the stream ends. */
    public void breakConnection() {
        try {
            feeder().close();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Whether the app's socket to the doppler is open. */
    public boolean connected() {
        return socket != null && socket.isConnected();
    }

    private OutputStream feeder() {
        Host.settle(() -> socket != null);
        return shadowOf(socket).getInputStreamFeeder();
    }
}
