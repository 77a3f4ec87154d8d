/*
 * Connects to a paired fetal doppler over Bluetooth RFCOMM and turns its text lines into readings.
 * connect picks the device and starts a thread running run, which opens the socket and hands each
 * line to onLine until the stream ends. While measuring is on, onLine appends the line to the
 * recording and adds its samples to a shared buffer that tick drains. Callbacks from that thread
 * are posted to the main thread, and the volatile state and measuring flags plus the lock on the
 * sound buffer carry data between threads.
 */
package doppler;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.brilarix.libble.BleConnector;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Reads a paired Bluetooth fetal doppler over RFCOMM. The doppler sends one text line per reading,
 * "heartRate,mode1,mode2,mode3,probeMode,sound", the sound being Base64 of 8-bit mono PCM at
 * 8000 Hz. Until stopMeasurement each line is appended to the recording
 * Remedi/Fetal_Sound/Fetal_reading_&lt;id&gt;.txt in the external files folder.
 */
public class DopplerMeasurement {

    public interface FetalReadingListener extends BleConnector.ConnectionListener {
        void fetalDopplerReadingReceived(int heartRate, int mode1, int mode2, int mode3, int probeMode,
                                         byte[] data, boolean isRealTimeData);
    }

    public interface FrameListener {
        void fetalDopplerframeRecieved(byte[] data, boolean play);
    }

    public static final String CONNECTION_LOST = "Device connection was lost";
    private static final String TAG = DopplerMeasurement.class.getSimpleName();
    private static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final int REQUEST_ENABLE_BT = 2;
    private static final int SAMPLE_RATE = 8000;

    /**
     * The state is NONE before connecting, after a failed connect and after disconnect. It becomes
     * LOST once the stream ends while connected.
     */
    private enum State { NONE, CONNECTING, CONNECTED, LOST }

    private final Activity activity;
    private final FetalReadingListener readingListener;
    private final FrameListener frameListener;
    private final File recording;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Holds samples waiting for tick; the reader thread writes them and tick drains them, both
     * under this buffer's lock.
     */
    private final ByteArrayOutputStream sound = new ByteArrayOutputStream();
    private volatile State state = State.NONE;
    /**
     * This flag starts true and only stopMeasurement clears it. While it is false, lines are still
     * reported but neither recorded nor buffered.
     */
    private volatile boolean measuring = true;
    private BluetoothSocket socket;

    public DopplerMeasurement(Activity activity, boolean useSensor, String id) {
        this.activity = activity;
        // The activity must implement both listener interfaces, or these casts throw
        // ClassCastException.
        this.readingListener = (FetalReadingListener) activity;
        this.frameListener = (FrameListener) activity;
        this.recording = new File(activity.getExternalFilesDir(null), "Remedi/Fetal_Sound/Fetal_reading_" + id + ".txt");
        recording.getParentFile().mkdirs();
    }

    /**
     * Connects to the first paired device whose name contains "Doppler".
     */
    public void connect() {
        readingListener.onConnecting();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            readingListener.onNotConnected("Bluetooth not supported");
            return;
        }
        if (!adapter.isEnabled()) {
            // The result comes back through onActivityResult, which calls connect again on
            // success.
            activity.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
            return;
        }
        BluetoothDevice doppler = null;
        for (BluetoothDevice device : adapter.getBondedDevices()) {
            if (device.getName() != null && device.getName().contains("Doppler")) {
                doppler = device;
                break;
            }
        }
        if (doppler == null) {
            readingListener.onNotConnected("No paired fetal doppler");
            return;
        }
        state = State.CONNECTING;
        final BluetoothDevice device = doppler;
        // The socket connect and the reads block, so they run off the calling thread.
        new Thread(() -> run(device)).start();
    }

    private void run(BluetoothDevice device) {
        try {
            socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
            socket.connect();
        } catch (IOException e) {
            state = State.NONE;
            mainHandler.post(() -> readingListener.onNotConnected("Could not connect: " + e.getMessage()));
            return;
        }
        state = State.CONNECTED;
        final String name = device.getName();
        mainHandler.post(() -> readingListener.onConnected(name));
        try {
            // readLine returns null at the end of the stream and throws once the socket is closed,
            // and either way the loop ends.
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
            String line;
            while ((line = reader.readLine()) != null) {
                onLine(line.trim());
            }
        } catch (IOException e) {
            Log.d(TAG, "Read failed: " + e.getMessage());
        }
        // disconnect sets state to NONE before closing the socket, so a requested disconnect is
        // not reported as lost. Only an unexpected end while CONNECTED is reported.
        if (state == State.CONNECTED) {
            state = State.LOST;
            mainHandler.post(() -> readingListener.onNotConnected(CONNECTION_LOST));
        }
    }

    private void onLine(String line) {
        String[] fields = line.split(",");
        final int[] numbers = new int[5];
        byte[] samples;
        try {
            // A line with other than six fields is skipped. For example, "140,1,0,0,2,gICA" gives
            // heart rate 140, modes 1, 0 and 0, probe mode 2 and the samples 0x80 0x80 0x80.
            if (fields.length != 6) {
                throw new IllegalArgumentException(fields.length + " fields");
            }
            for (int i = 0; i < numbers.length; i++) {
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
            samples = Base64.decode(fields[5], Base64.NO_WRAP);
        } catch (IllegalArgumentException e) {
            Log.d(TAG, "Skipped line " + line + ": " + e.getMessage());
            return;
        }
        if (measuring) {
            // The file is opened in append mode for each line, so recordings with the same id keep
            // growing across connections.
            try (Writer writer = new FileWriter(recording, true)) {
                writer.write(line + "\n");
            } catch (IOException e) {
                Log.e(TAG, "Recording failed", e);
            }
            synchronized (sound) {
                sound.write(samples, 0, samples.length);
            }
        }
        // The listener gets the whole trimmed line as ASCII bytes rather than the decoded samples,
        // along with the numbers parsed from this line.
        final byte[] data = line.getBytes(StandardCharsets.US_ASCII);
        mainHandler.post(() -> readingListener.fetalDopplerReadingReceived(
                numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], data, true));
    }

    /**
     * Hands the frame listener one Base64 text of the samples gathered since the last tick.
     */
    public void tick() {
        byte[] samples;
        // The copy and the reset happen under one lock, so no samples the reader thread adds
        // between them are lost.
        synchronized (sound) {
            samples = sound.toByteArray();
            sound.reset();
        }
        if (samples.length > 0) {
            // This runs on the caller's thread, and the frame listener receives Base64 text bytes
            // rather than raw PCM.
            frameListener.fetalDopplerframeRecieved(Base64.encode(samples, Base64.NO_WRAP), true);
        }
    }

    public void stopMeasurement() {
        measuring = false;
        synchronized (sound) {
            // Samples that are buffered but not yet handed out by tick are dropped.
            sound.reset();
        }
    }

    public void disconnect() {
        state = State.NONE;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                Log.d(TAG, "Close failed: " + e.getMessage());
            }
            socket = null;
        }
    }

    /**
     * Connects again when the connection was lost or never made.
     */
    public void resume() {
        // CONNECTING and CONNECTED are left alone, so a second reader thread is never started.
        if (state == State.NONE || state == State.LOST) {
            connect();
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes are ignored, so the activity can pass every result here.
        if (requestCode != REQUEST_ENABLE_BT) {
            return;
        }
        if (resultCode == Activity.RESULT_OK) {
            connect();
        } else {
            readingListener.onNotConnected("Bluetooth not enabled");
        }
    }

    /**
     * Plays the recording's sound through an AudioTrack.
     */
    public void playRecording() {
        ByteArrayOutputStream samples = new ByteArrayOutputStream();
        try (BufferedReader reader = new BufferedReader(new FileReader(recording))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] fields = line.split(",");
                // Each recorded line holds its sound in the last field, so decoding these fields
                // in file order rebuilds the PCM stream.
                samples.write(Base64.decode(fields[fields.length - 1], Base64.NO_WRAP));
            }
        } catch (IOException e) {
            // This is also reached when no recording exists yet, since FileReader then throws
            // FileNotFoundException.
            Log.e(TAG, "No recording to play", e);
            return;
        }
        byte[] pcm = samples.toByteArray();
        if (pcm.length == 0) {
            return;
        }
        // The buffer is at least as large as the whole recording and never smaller than the
        // platform minimum.
        AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_8BIT, Math.max(pcm.length, AudioTrack.getMinBufferSize(SAMPLE_RATE,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_8BIT)), AudioTrack.MODE_STREAM);
        track.play();
        track.write(pcm, 0, pcm.length);
        track.stop();
        track.release();
    }
}
