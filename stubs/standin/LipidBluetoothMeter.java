/*
 * Stand-in for the Bluetooth lipid meter "LA20": paired with the phone, it connects to the app's
 * RFCOMM server on the serial-port UUID and sends its frames (direction 0x51): hello, its id
 * record, the stored record, then the end frame, waiting for the app's 7-byte ack after each.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;

import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class LipidBluetoothMeter {

    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private final BluetoothDevice device;
    private final byte[] record;
    /** The acks the app sent, in order. */
    public final ByteArrayOutputStream received = new ByteArrayOutputStream();

    private LipidBluetoothMeter(byte[] record) {
        this.record = record;
        this.device = BluetoothRadio.pair("00:11:22:33:44:20", "LA20-1234", null);
    }

    public static LipidBluetoothMeter withLipid(int tc, int tg, int hdl) {
        return new LipidBluetoothMeter(RecordMeter.lipidRecord(0x73, 0x51, tc, tg, hdl));
    }

    public static LipidBluetoothMeter withGlucose(int glucose) {
        return new LipidBluetoothMeter(RecordMeter.glucoseRecord(0x73, 0x51, glucose));
    }

    /** Connects to the app's server once it listens, and sends the record on its own thread. */
    public void send() {
        ShadowBluetoothSocket socket = shadowOf(BluetoothRadio.connectToServer(SERIAL_PORT, device));
        List<byte[]> frames = new ArrayList<>();
        frames.add(RecordMeter.hello(0x73, 0x51));
        frames.add(RecordMeter.idRecord(0x73, 0x51));
        frames.add(record);
        frames.add(RecordMeter.end(0x73, 0x51));
        Thread meter = new Thread(() -> {
            try {
                OutputStream toApp = socket.getInputStreamFeeder();
                DataInputStream fromApp = new DataInputStream(socket.getOutputStreamSink());
                for (int i = 0; i < frames.size(); i++) {
                    toApp.write(frames.get(i));
                    toApp.flush();
                    if (i < frames.size() - 1) {
                        byte[] ack = new byte[7];
                        fromApp.readFully(ack);
                        received.write(ack);
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
        meter.start();
    }
}
