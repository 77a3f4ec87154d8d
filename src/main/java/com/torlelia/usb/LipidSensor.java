/*
 * Collects either a lipid panel or a single glucometer value and hands it to the activity named by
 * the caller's package and class extras. onCreate shows a transport dialog. The USB path gives
 * control to USBMeasureParameter and waits for its callbacks. The Bluetooth path enables the
 * adapter, checks permissions, finds or pairs a device, then runs an RFCOMM server thread that
 * acknowledges packets and parses the third distinct one. Both paths end in dataReceived; Save
 * copies the values and onBackPressed sends them. The spinner (handler, progressRunnable) and the
 * server state (socket, serverSocket, executorService, isAccepting) are torn down together by
 * removeExecutorAndProgress.
 */
package com.torlelia.usb;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import logging.DebugLog;
import com.torlelia.custom.view.DonutProgress;
import com.torlelia.nova_iassist.R;
import com.brilarix.libble.USBMeasureParameter;
import app.scan.SensorSettings;
import util.PermissionRequests;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@Keep
public class LipidSensor  extends Activity implements USBMeasureParameter.StringArrayDataListener,
        View.OnClickListener, USBMeasureParameter.DeviceConnectListener {
    /**
     * Extra keys for the result intent built in onBackPressed; the receiving activity must read
     * these same keys.
     */
    private static final String GLUCOMETER_VALUE = "glucometer_value";
    private static final String TOTAL_CHOLESTEROL = "total_cholesterol";
    private static final String HDL_CHOLESTEROL = "hdl_cholesterol";
    private static final String TRIGLYCERIDES = "triglycerides";
    private static final String LDL_FRIEDEWALD = "ldl_friedewald";
    private static final String LDL_IRANIAN = "ldl_iranian";
    /**
     * Set true only by Save; onBackPressed forwards results only when it is true and otherwise
     * asks the user to save or discard.
     */
    boolean select = false;
    String pid;
    private USBMeasureParameter measureParameter;
    private Button save;
    private Button discard;
    private TextView gluco;
    private DonutProgress progress;
    private ImageView scan;
    Handler handler;
    Runnable progressRunnable;
    String language;
    /**
     * Values from the latest lipid reading; each five-element dataReceived overwrites them, and
     * they stay null until then.
     */
    private String total_cholesterol;
    private String hdl_cholesterol;
    private String triglycerides;
    private String ldl_friedewald;
    private String ldl_iranian;
    /**
     * Copies taken at the moment Save is pressed; these, not the live fields above, are what
     * onBackPressed sends.
     */
    private String final_total_cholesterol;
    private String final_hdl_cholesterol;
    private String final_triglycerides;
    private String final_ldl_friedewald;
    private String final_ldl_iranian;
    private Handler mainHandler;
    private String status = "";
    String className,packageName;
    /**
     * Request code matched in onRequestPermissionsResult; other codes are ignored there.
     */
    private final int REQUEST_PERMISSIONS = 4;
    String[] permission;
    /**
     * True once initiatePairing has registered both receivers, so onDestroy unregisters only
     * receivers that were registered.
     */
    private boolean flagForBTReceivers = false;
    private static final String TAG = "LipidoCare";
    private static final String SERVICE_NAME = "sdlms";
    /**
     * Service UUID the server advertises; a client must connect with this same UUID to reach the
     * accept loop.
     */
    private static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Current client connection, kept in a field so stopServer and onPause can close it from the
     * main thread while the server thread is blocked reading it.
     */
    private BluetoothSocket socket = null;
    BluetoothServerSocket serverSocket = null;
    private BluetoothAdapter bluetoothAdapter;
    Button usb_device, bluetooth_device, btn_ok;
    Dialog dialog, instructionsDialog;
    /**
     * True once the user confirms the Bluetooth instructions; onBackPressed uses it to skip
     * measureParameter, which only the USB path creates.
     */
    boolean isBluetoothReading = false;
    private ExecutorService executorService;
    TextView progressText;
    private String glucoResult="";

    /**
     * Loop condition of the accept loop; cleared only in removeExecutorAndProgress, and an
     * IOException is printed only while it is still true.
     */
    private boolean isAccepting = true;

    /**
     * Once a one-element result arrives this stays true, so onBackPressed sends the glucometer
     * extra instead of the lipid extras.
     */
    private boolean isGlucoTest=false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent=getIntent();
        // Language comes from the caller and is applied before setContentView runs.
        language=intent.getStringExtra("language");
        LanguageSetter.setLanguage(this,language);


        setContentView(R.layout.activity_lipid_care);

        scan = (ImageView) findViewById(R.id.scan);
        progress = (DonutProgress) findViewById(R.id.donut_progress);
        save = (Button) findViewById(R.id.save);
        discard = (Button) findViewById(R.id.discard);
        gluco = (TextView) findViewById(R.id.glucometer);
        progressText = (TextView) findViewById(R.id.progresstv);
        save.setOnClickListener(this);
        discard.setOnClickListener(this);

        pid=intent.getStringExtra("pid");
        className=intent.getStringExtra("class_name");
        DebugLog.log("className",""+className);

        // packageName and className name the activity that receives the results; onBackPressed
        // also compares packageName against a fixed value.
        packageName=intent.getStringExtra("package_name");
        DebugLog.log("packageName",""+packageName);

        // Bound to the main Looper so code running on the Bluetooth server thread can post UI
        // work.
        mainHandler = new Handler(Looper.getMainLooper());



        chooseCommunicationDialog();


        DebugLog.log("TAG","I-assist_language, (Lipid) lang = "+language);

        // Defaults to true when the caller does not pass the extra.
        SensorSettings.useSensor=intent.getBooleanExtra("use_sensor",true);
    }
    // Dialog to choose the communication method
    private void chooseCommunicationDialog() {
        dialog = new Dialog(LipidSensor.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_choose_device);
        // Not cancelable, so the user has to pick a transport before anything else happens.
        dialog.setCancelable(false);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        bluetooth_device = (Button) dialog.findViewById(R.id.bluetooth_device);
        usb_device = (Button) dialog.findViewById(R.id.usb_device);

        // Bluetooth does not start here; the instructions dialog starts it when the user presses
        // OK.
        bluetooth_device.setOnClickListener(view -> {
            showInstructionsDialog();
            dialog.dismiss();
        });

        // USB reading is set up at once, but scanning only begins when the scan icon is tapped.
        usb_device.setOnClickListener(view -> {
            startUSBReading();
            dialog.dismiss();
        });

        dialog.show();
    }

    // Dialog to show instructions for the Bluetooth communication
    private void showInstructionsDialog() {
        instructionsDialog = new Dialog(LipidSensor.this);
        instructionsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        instructionsDialog.setContentView(R.layout.dialog_lipid_bt_instructions);
        instructionsDialog.setCancelable(false);
        instructionsDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        btn_ok = (Button) instructionsDialog.findViewById(R.id.btn_ok);

        btn_ok.setOnClickListener(view -> {
            // Set before reading starts so a later onBackPressed does not touch measureParameter,
            // which stays null on this path.
            isBluetoothReading = true;
            startBluetoothReading();
            instructionsDialog.dismiss();
        });

        instructionsDialog.show();
    }


    // Method to open the USB reading view
    private void startUSBReading() {
        // The activity is passed in as context and listener, so USB results arrive at dataReceived
        // and connection events at onAttach, onDettach and onUSBDeviceReady.
        measureParameter = new USBMeasureParameter(LipidSensor.this);
        measureParameter.setLipidProfile(profileLipid);
        // Until the USB transport is chosen, the scan icon has no click listener.
        scan.setOnClickListener(view -> {
            measureParameter.scanUSBDevice();
        });
    }

    // Method to open the Bluetooth reading view
    private void startBluetoothReading() {
        // The spinner starts before the adapter checks, so it is already turning while permissions
        // and pairing are handled.
        progressDisplay();
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // A device without a Bluetooth adapter ends the activity right here.
        if (bluetoothAdapter == null) {
            mainHandler.post(()-> Toast.makeText(this, "Bluetooth not supported", Toast.LENGTH_SHORT).show());
            finish();
            return;
        }
        // The enable request returns through onActivityResult with request code 1; this method
        // does not wait for it and moves straight on to the permission checks.
        if (!bluetoothAdapter.isEnabled()) {
            Intent ibt = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(ibt, 1);
        }
        int currentapiVersion = android.os.Build.VERSION.SDK_INT;
        if (currentapiVersion >= android.os.Build.VERSION_CODES.TIRAMISU) {
            // Order matters: onRequestPermissionsResult reads grantResults by position, as 0
            // coarse, 1 fine, 2 images or write storage, 3 audio or read storage, then 4 connect
            // and 5 scan.
            permission = new String[]{
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.READ_MEDIA_IMAGES,
                    Manifest.permission.READ_MEDIA_AUDIO,
                    Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.BLUETOOTH_SCAN
            };
        } else if (currentapiVersion >= Build.VERSION_CODES.S) {
            permission = new String[]{
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.BLUETOOTH_SCAN
            };
        } else {
            permission = new String[]{
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE
            };
        }
        Log.d(TAG, "onCreate: sdk verison " + currentapiVersion);
        // From API 33 the media set is checked and from API 23 the storage set. Below 23 there are
        // no runtime permissions, so pairing is checked directly.
        if (currentapiVersion >= android.os.Build.VERSION_CODES.TIRAMISU) {
            checkMediaPermissions();
        } else if (currentapiVersion >= android.os.Build.VERSION_CODES.M) {
            checkStoragePermissions();
        } else {
            checkIsLipidDeviceAlreadyPaired();
        }
    }

    private void progressDisplay() {
        // Draws a fixed arc of 70 out of 120; the runnable below only rotates where the arc
        // starts.
        progress.setMax(120);
        progress.setProgress(70);
        // A ring started by an earlier call is stopped first.
        if (handler != null) {
            handler.removeCallbacks(progressRunnable);
        }
        progressRunnable = new Runnable() {
            int degree = 0;

            @Override
            public void run() {
                // Each tick runs 10 ms after the last. Degrees 0 to 350 are posted in steps of 10,
                // and the tick that reaches 360 resets to 0 without posting, so one turn takes 37
                // ticks, about 370 ms. It reschedules itself until removeCallbacks stops it.
                if (degree == 360) {
                    degree = 0;
                } else {
                    mainHandler.post(() ->progress.setStartingDegree(degree));
                    degree += 10;
                }
                handler.postDelayed(this, 10);

            }
        };
        // The no-argument Handler binds to the calling thread's Looper, so this method must run on
        // a thread that has one, such as the main thread.
        handler = new Handler();
        handler.postDelayed(progressRunnable, 0);

    }

    @Override
    public void onUSBDeviceReady() {
        // Called when the USB side reports the port is ready; it reveals the progress label and
        // restarts the spinner.
        Toast.makeText(this, getResources().getString(R.string.usb_port_is_connected_Please_switch_on_the_sensor), Toast.LENGTH_SHORT).show();
        mainHandler.post(()->progressText.setVisibility(View.VISIBLE));
        progressDisplay();
    }

    private void onBluetoothDeviceReady() {
        Toast.makeText(this, "Bluetooth reading started...", Toast.LENGTH_SHORT).show();
        progressText.setVisibility(View.VISIBLE);
    }

    /**
     * Returns true as soon as a matching bonded device is handed to connect, even if starting the
     * server then fails inside connect.
     */
    private boolean connectToPairedDevice() {
        // Get paired devices
        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();

        String targetDeviceName = "LA20";

        BluetoothDevice targetDevice = null;

        // Find the target device among the paired devices
        for (BluetoothDevice device : pairedDevices) {
            // Unnamed devices are skipped, and the first device whose name contains the target
            // text wins. Set iteration order is unspecified, so with several matches any one of
            // them may be chosen.
            if (device.getName() != null && device.getName().contains(targetDeviceName)) {
                targetDevice = device;
                break;
            }
        }

        // Check if the target device was found
        if (targetDevice != null) {
            connect(targetDevice);
            return true;
        } else {
            Log.e(TAG, "Device not found");
            return false;
        }
    }

    /**
     * Reached from the permission checks, the permission result and the Bluetooth-enable result; a
     * bonded match starts the server, otherwise discovery begins.
     */
    private void checkIsLipidDeviceAlreadyPaired() {
        onBluetoothDeviceReady();

        // Pair a new device if no paired one was found
        if (!connectToPairedDevice()) {
            initiatePairing();
        }
    }

    private void initiatePairing() {
        // Register for broadcasts when a device is discovered
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        // Two receivers: this one handles discovery events and the next handles bond changes.
        registerReceiver(receiver, filter);

        // Register for bond state changes
        IntentFilter bondFilter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        registerReceiver(bondReceiver, bondFilter);

        flagForBTReceivers = true;
        // Discovery is asynchronous; found devices and the finish event come back through
        // receiver.
        bluetoothAdapter.startDiscovery();
    }

    /**
     * Becomes true once a pairing attempt is made, which suppresses the not-found toast when
     * discovery finishes.
     */
    boolean pairingDone = false;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Get the BluetoothDevice object from the Intent
                @SuppressLint("MissingPermission")
                final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Devices reported without a name are ignored, because the match uses the name.
                if (device.getName() != null) {
                    Log.d(TAG, "onReceive: device name: " + device.getName() + " device address: " + device.getAddress());
                    if (device.getName().contains("LA20")) {
                        Toast.makeText(context, "Found device: " + device.getName() + " [" + device.getAddress() + "]", Toast.LENGTH_SHORT).show();
                        pairDevice(device);
                    }
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                Toast.makeText(context, "Discovery finished", Toast.LENGTH_SHORT).show();
                // Discovery ended without any pairing attempt, so the user is asked to retry.
                if (!pairingDone) {
                    Toast.makeText(context, "Can't found Device. Try Again", Toast.LENGTH_SHORT).show();
                }
            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                handleBondStateChange(intent);
            }
        }
    };

    @SuppressLint("MissingPermission")
    private void pairDevice(BluetoothDevice device) {
        try {
            // Set before createBond, so even a bond attempt that throws still counts as done for
            // the discovery-finished check.
            pairingDone = true;
            Log.d(TAG, "pairDevice: pairing with device: " + device.getName() + " address: " + device.getAddress());
            // createBond returns at once; the outcome arrives as a bond-state broadcast handled by
            // bondReceiver.
            device.createBond();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "Error pairing with device", Toast.LENGTH_SHORT).show();
        }
    }

    private final BroadcastReceiver bondReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            handleBondStateChange(intent);
        }
    };

    @SuppressLint("MissingPermission")
    private void handleBondStateChange(Intent intent) {
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        // A broadcast without the state extra yields ERROR, which matches no case and does
        // nothing.
        int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
        switch (state) {
            case BluetoothDevice.BOND_BONDED:
                Toast.makeText(this, "Bonded with " + device.getName(), Toast.LENGTH_SHORT).show();
                // Only a completed bond moves on to starting the server; bonding and none just
                // show a toast.
                connect(device);
                break;
            case BluetoothDevice.BOND_BONDING:
                Toast.makeText(this, "Bonding with " + device.getName(), Toast.LENGTH_SHORT).show();
                break;
            case BluetoothDevice.BOND_NONE:
                Toast.makeText(this, "Not bonded with " + device.getName(), Toast.LENGTH_SHORT).show();
                break;
        }
    }

    /**
     * The device is used only for logging. The phone acts as the server and waits for the meter to
     * connect in.
     */
    private void connect(BluetoothDevice device) {
        try {
            Log.d(TAG, "connect: Connecting to " + device.getName() + "...");

            startBluetoothServer();
        } catch (Exception e) {
            e.printStackTrace();
            mainHandler.post(()->Toast.makeText(this, "Error : " + e.getMessage(), Toast.LENGTH_SHORT).show());
            Log.d(TAG, "connect: Error: " + e.getMessage());
        }
    }

    @SuppressLint("MissingPermission")
    private void manageConnectedSocket(BluetoothSocket socket) {
        ArrayList<String> packets = new ArrayList<>();
        try {
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            // Each read returns whatever bytes are available, up to 1024, and each read is treated
            // as one packet.
            byte[] buffer = new byte[1024];
            int bytes;
            int count = 0;

            while (true) {
                bytes = in.read(buffer);
                if (bytes != -1) {
                    // Convert the byte array to a hexadecimal string
                    StringBuilder hexString = new StringBuilder();
                    for (int i = 0; i < bytes; i++) {
                        // For a byte, %02X prints the unsigned value as two uppercase digits, so a
                        // byte of -86 becomes "AA", and tokens are separated by spaces.
                        hexString.append(String.format("%02X ", buffer[i]));
                    }

                    String receivedData = hexString.toString().trim();
                    Log.d(TAG, "Received (Hex): " + receivedData);

                    // Repeated identical chunks are stored once, so list positions count distinct
                    // packets; count still rises and each repeat is still acknowledged.
                    if (!packets.contains(receivedData)) {
                        packets.add(receivedData);
                    }

                    // Acknowledge each packet until the closing packet arrives
                    byte[] searchAck = {(byte) 0x73, (byte) 0x10, (byte) 0x04, (byte) 0x10, (byte) 0x40, (byte) 0x50, (byte) 0xAA};
                    byte[] nextRecordAck = {(byte) 0x73, (byte) 0x10, (byte) 0x04, (byte) 0x10, (byte) 0x60, (byte) 0x70, (byte) 0xAA};

                    // The first packet that is not the closing string gets searchAck and every
                    // later one gets nextRecordAck. The closing string ends the loop without any
                    // reply.
                    count++;
                    if (count == 1 && !receivedData.equals("73 51 04 10 70 60 AA")) {
                        out.write(searchAck);
                        out.flush();
                    } else if (count != 1 && !receivedData.equals("73 51 04 10 70 60 AA")) {
                        out.write(nextRecordAck);
                        out.flush();
                    } else if (!receivedData.equals("73 51 04 10 70 60 AA")) {
                        out.flush();
                    } else {
                        break;
                    }
                } else {
                    // End of stream also leaves the loop, and whatever was collected is still
                    // parsed.
                    break;
                }
            }
            // Runs on the server thread; dataReceived posts its UI changes to the main thread.
            handleReceivedData(packets);
        } catch (IOException e) {
            // A socket closed by onPause or stopServer lands here, so the partial packets are
            // dropped without parsing.
            Log.e(TAG, "Error managing connection: " + e.getMessage(), e);
        } finally {
            try {
                socket.close();
                Log.d(TAG, "Client disconnected.");
            } catch (IOException e) {
                Log.e(TAG, "Error closing client socket: " + e.getMessage(), e);
            }
        }
    }

    /**
     * isAccepting is cleared before the sockets are closed, so the IOException this triggers in
     * the accept loop is treated as expected. shutdown does not interrupt the running task; the
     * loop ends because the flag is false.
     */
    private void removeExecutorAndProgress() {
        isAccepting = false;
        stopServer();
        if (executorService != null) {
            executorService.shutdown();
        }
        if (handler != null) {
            handler.removeCallbacks(progressRunnable);
        }

    }

    private void handleReceivedData(ArrayList<String> packets) {
        // Handle data received from clients

        if (packets.size() < 3) {
            Log.e(TAG, "handleReceivedData: incomplete record list, size: " + packets.size());
            return;
        }
        // The record is the third distinct packet, at index 2, split into two-digit hex tokens.
        String[] recordBytes = packets.get(2).split(" ");
        boolean isLipidRecord = recordBytes.length >= 4
                && "73511721".equals(recordBytes[0] + recordBytes[1] + recordBytes[2] + recordBytes[3]);
        // Lipid needs 16 tokens because getLipidResult reads tokens 10 to 15. The other kind needs
        // 21 so the loop below takes at least token 10.
        if (recordBytes.length < (isLipidRecord ? 16 : 21)) {
            Log.e(TAG, "handleReceivedData: record too short, bytes: " + recordBytes.length);
            return;
        }

        // The server and spinner are stopped before results are delivered; this thread's accept
        // loop then exits because isAccepting is false.
        removeExecutorAndProgress();

        for (String each : packets) {
            Log.d(TAG, "handleReceivedData: each record: " + each);
        }

        Log.d(TAG, "handleReceivedData: received record: " + packets.get(2));

        if (isLipidRecord) {
            // Removing the spaces makes each character offset twice the token index, as
            // getLipidResult expects.
            dataReceived(getLipidResult(packets.get(2).replaceAll("\\s", "")));
        } else {
            String glucoValue = "";

            // Glucometer value: the hex bytes between the header and the trailer
            for (int i = 10; i <= recordBytes.length - 11; i++) {
                glucoValue += recordBytes[i];
            }

            String[] results;
            try {
                // Non-hex text, or a value beyond int range such as eight digits above 7FFFFFFF,
                // throws and drops the reading.
                results = new String[]{String.valueOf(Integer.parseInt(glucoValue,16))};
            } catch (NumberFormatException e) {
                Log.e(TAG, "handleReceivedData: invalid glucometer value: " + glucoValue, e);
                return;
            }
            dataReceived(results);
        }
    }


    @SuppressLint("MissingPermission")
    public void startBluetoothServer() {
        // A second connect keeps the server that is already running.
        if (executorService != null && !executorService.isShutdown()) {
            return;
        }
        // Only one task is submitted, and it owns the server socket and every client in turn.
        executorService = Executors.newFixedThreadPool(2); // Create a thread pool with 2 threads

        executorService.submit(() -> {
            try {
                // Kept in a field so stopServer can close it from another thread and unblock
                // accept.
                serverSocket = bluetoothAdapter.listenUsingRfcommWithServiceRecord(SERVICE_NAME, MY_UUID);
                Log.d(TAG, "startBluetoothServer: Bluetooth server started. Waiting for clients to connect...");
                mainHandler.post(()-> Toast.makeText(this,"server started waiting to connect to clients...",Toast.LENGTH_SHORT).show());

                // Clients are served one at a time: accept resumes only after
                // manageConnectedSocket returns, and the loop ends when isAccepting is false or
                // accept throws.
                while (isAccepting) {
                    Log.d(TAG, "startBluetoothServer: start to accept socket: ");
                   // Stored in the field so onPause and stopServer can close the live client.
                   socket = serverSocket.accept(); // Blocking call

                    // Handle the connected socket
                   mainHandler.post(()->Toast.makeText(this, "socket connected:" + socket.getRemoteDevice().getName()
                           + socket.isConnected(), Toast.LENGTH_SHORT).show());
                    Log.d(TAG, "startBluetoothServer: after socket connected: " + socket.getRemoteDevice().getName());
                    manageConnectedSocket(socket);
                }

            } catch (IOException e) {
                if (isAccepting) {
                    e.printStackTrace();
                }
                Log.d(TAG, "startBluetoothServer: "+e.getMessage());
            } finally {
                // The server socket is closed whether the loop ended normally or by exception.
                if (serverSocket != null) {
                    try {
                        serverSocket.close();
                    } catch (IOException e) {
                        System.out.println("Error stopping server: " + e.getMessage());
                    }
                }
            }
        });
    }


    /**
     * Closing these makes a blocked accept or read on the server thread throw IOException, which
     * is how that thread is released.
     */
    private void stopServer() {
        if (socket != null) {
            try {
                socket.close();
                Log.d(TAG, "Bluetooth server stopped.");
            } catch (IOException e) {
                Log.e(TAG, "Error stopping server: " + e.getMessage(), e);
            }
        }
        if (serverSocket != null) {
            try {
                serverSocket.close();
                Log.d(TAG, "Bluetooth server stopped.");
            } catch (IOException e) {
                Log.e(TAG, "Error stopping server: " + e.getMessage(), e);
            }
        }
    }

    /**
     * Used from API 23 to 32.
     */
    public void checkStoragePermissions() {
        int permissionCheck = 0;
        // PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so the sum stays 0 only when every
        // listed permission is granted.
        permissionCheck = permissionCheck + ContextCompat.checkSelfPermission(LipidSensor.this, Manifest.permission.ACCESS_COARSE_LOCATION);
        permissionCheck = permissionCheck + ContextCompat.checkSelfPermission(LipidSensor.this, Manifest.permission.ACCESS_FINE_LOCATION) +
                ContextCompat.checkSelfPermission(LipidSensor.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) +
                ContextCompat.checkSelfPermission(LipidSensor.this, Manifest.permission.READ_EXTERNAL_STORAGE) +
                ContextCompat.checkSelfPermission(LipidSensor.this, Manifest.permission.BLUETOOTH_CONNECT) +
                ContextCompat.checkSelfPermission(LipidSensor.this, Manifest.permission.BLUETOOTH_SCAN);


        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(LipidSensor.this, Manifest.permission.ACCESS_COARSE_LOCATION)
                    || ActivityCompat.shouldShowRequestPermissionRationale(LipidSensor.this, Manifest.permission.ACCESS_FINE_LOCATION)
                    || ActivityCompat.shouldShowRequestPermissionRationale(LipidSensor.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    || ActivityCompat.shouldShowRequestPermissionRationale(LipidSensor.this, Manifest.permission.READ_EXTERNAL_STORAGE)
                    || ActivityCompat.shouldShowRequestPermissionRationale(LipidSensor.this, Manifest.permission.BLUETOOTH_CONNECT)
                    || ActivityCompat.shouldShowRequestPermissionRationale(LipidSensor.this, Manifest.permission.BLUETOOTH_SCAN)
            ) {
                // Both branches request the array built in startBluetoothReading, so this must run
                // only after that array is set.
                ActivityCompat.requestPermissions(LipidSensor.this, permission, REQUEST_PERMISSIONS);
            } else {
                ActivityCompat.requestPermissions(LipidSensor.this, permission, REQUEST_PERMISSIONS);
            }

        } else {
            checkIsLipidDeviceAlreadyPaired();
            //start communication to lipid device
        }
    }

    /**
     * Used from API 33; the same sum check applies, with media permissions in place of storage.
     */
    public void checkMediaPermissions() {
        int permissionCheck = 0;
        permissionCheck = permissionCheck + ContextCompat.checkSelfPermission(LipidSensor.this, Manifest.permission.ACCESS_COARSE_LOCATION);
        permissionCheck = permissionCheck + ContextCompat.checkSelfPermission(LipidSensor.this, Manifest.permission.ACCESS_FINE_LOCATION) +
                ContextCompat.checkSelfPermission(LipidSensor.this, Manifest.permission.READ_MEDIA_AUDIO) +
                ContextCompat.checkSelfPermission(LipidSensor.this, Manifest.permission.READ_MEDIA_IMAGES) +
                ContextCompat.checkSelfPermission(LipidSensor.this, Manifest.permission.BLUETOOTH_CONNECT) +
                ContextCompat.checkSelfPermission(LipidSensor.this, Manifest.permission.BLUETOOTH_SCAN);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(LipidSensor.this, Manifest.permission.ACCESS_COARSE_LOCATION)
                    || ActivityCompat.shouldShowRequestPermissionRationale(LipidSensor.this, Manifest.permission.ACCESS_FINE_LOCATION)
                    || ActivityCompat.shouldShowRequestPermissionRationale(LipidSensor.this, Manifest.permission.READ_MEDIA_AUDIO)
                    || ActivityCompat.shouldShowRequestPermissionRationale(LipidSensor.this, Manifest.permission.READ_MEDIA_IMAGES)
                    || ActivityCompat.shouldShowRequestPermissionRationale(LipidSensor.this, Manifest.permission.BLUETOOTH_CONNECT)
                    || ActivityCompat.shouldShowRequestPermissionRationale(LipidSensor.this, Manifest.permission.BLUETOOTH_SCAN)
            ) {
                ActivityCompat.requestPermissions(LipidSensor.this, permission, REQUEST_PERMISSIONS);
            } else {
                ActivityCompat.requestPermissions(LipidSensor.this, permission, REQUEST_PERMISSIONS);
            }

        } else {
            checkIsLipidDeviceAlreadyPaired();
            //start communication to lipid device
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Indices follow the order of the requested array; see the order rule where the array is
        // built.
        if (requestCode == REQUEST_PERMISSIONS && grantResults.length > 0) {
            boolean coarseLocation = grantResults[0] == PackageManager.PERMISSION_GRANTED;
            boolean fineLocation = grantResults[1] == PackageManager.PERMISSION_GRANTED;
            boolean writeStorageOrImages = grantResults[2] == PackageManager.PERMISSION_GRANTED;
            boolean readStorageOrAudio = grantResults[3] == PackageManager.PERMISSION_GRANTED;
            boolean bluetoothConnect = true, bluetoothScan = true;
            // From API S the array has six entries, so the two Bluetooth results are read as well.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                bluetoothConnect = grantResults[4] == PackageManager.PERMISSION_GRANTED;
                bluetoothScan = grantResults[5] == PackageManager.PERMISSION_GRANTED;
                if (coarseLocation && fineLocation && writeStorageOrImages && readStorageOrAudio && bluetoothConnect && bluetoothScan) {

                    checkIsLipidDeviceAlreadyPaired();

                } else {
                    Log.d(TAG, "onRequestPermissionsResult: toast 1 ");
                    Toast.makeText(LipidSensor.this, getResources().getString(R.string.please_give_all_the_permission), Toast.LENGTH_SHORT).show();
                    PermissionRequests.requestDeniedPermissionsAgain(LipidSensor.this, permissions, REQUEST_PERMISSIONS);


                }
            } else {
                // Below API S only four permissions were requested, so only four results are
                // checked.
                if (coarseLocation && fineLocation && writeStorageOrImages && readStorageOrAudio) {

                    checkIsLipidDeviceAlreadyPaired();

                } else {

                    Log.d(TAG, "onRequestPermissionsResult: toast 2");

                    Toast.makeText(LipidSensor.this, getResources().getString(R.string.please_give_all_the_permission), Toast.LENGTH_SHORT).show();
                    PermissionRequests.requestDeniedPermissionsAgain(LipidSensor.this, permissions, REQUEST_PERMISSIONS);


                }
            }


        }
    }

    @Override
    public void dataReceived(String[] result) {
        // Receives lipid or glucometer results from the USB or Bluetooth side
        Log.d(TAG, "dataReceived: set progress to 0");
        // Posted because on the Bluetooth path this runs on the server thread.
        mainHandler.post(()->{
            progress.setMax(0);
            progress.setProgress(0);
            progressText.setText(getResources().getString(R.string.save_the_reading));
        });
        // Five values means a lipid panel and one value means a glucometer reading; any other
        // length only resets the progress display.
        if (result != null && result.length == 5) {
            total_cholesterol = result[0];
            hdl_cholesterol = result[1];
            triglycerides = result[2];
            ldl_friedewald = result[3];
            ldl_iranian = result[4];
            // Shows four values; ldl_iranian is stored and sent back but not displayed.
            String text = getResources().getString(R.string.total_cholesterol) + total_cholesterol + "\n"
                    + getResources().getString(R.string.hdl_cholesterol) + hdl_cholesterol + "\n"
                    + getResources().getString(R.string.triglycerides) + triglycerides + "\n"
                    +getResources().getString(R.string.ldl)+"\n"+ ldl_friedewald;

            mainHandler.post(()->gluco.setText(text));
        }
        else if(result!=null && result.length==1)
        {
            // The one-element result is kept as text and sent under GLUCOMETER_VALUE.
            isGlucoTest=true;
            glucoResult=result[0];
            Log.d(TAG, "dataReceived: "+glucoResult);
            mainHandler.post(()->gluco.setText(result[0]));
        }
    }

    /**
     * Passed to USBMeasureParameter.setLipidProfile when the USB transport is chosen.
     */
    private String profileLipid = "lipid";

    /**
     * Expects spaceless uppercase hex. Characters 20–23, 24–27 and 28–31 are tokens 10–11, 12–13
     * and 14–15, each read as a big-endian 16-bit number.
     */
    public String[] getLipidResult(String hexString) {
        String TCHex = hexString.substring(20, 24);
        String TGHex = hexString.substring(24, 28);
        String HDLCHex = hexString.substring(28, 32);
        int TC = Integer.parseInt(TCHex, 16);
        int TG = Integer.parseInt(TGHex, 16);
        int HDLC = Integer.parseInt(HDLCHex, 16);
        // Example: TC 200, TG 150, HDL 50 gives 200 − 50 − 30 = "120.00". Formatting follows the
        // default locale, so the decimal separator can differ.
        String LDLF = String.format("%.02f", (TC - HDLC - (double) TG / 5));
        // Same example: 168.067 + 78.947 − 45.455 − 38 = "163.56".
        String LDLI = String.format("%.02f", TC / 1.19 + TG / 1.9 - HDLC / 1.1 - 38);
        // Order expected by dataReceived: TC, HDL, TG, LDL (Friedewald), LDL (Iranian)
        String[] result = {"" + TC, "" + HDLC, "" + TG, LDLF, LDLI};
        DebugLog.log(TAG, "TC=" + TC + ", HDL=" + HDLC + ",TG=" + TG + ",LDL_Friedewald=" + LDLF + ", LDL_Iranian=" + LDLI);
        return result;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.discard) {
            // Discard stops the server and spinner and closes without sending any result.
            removeExecutorAndProgress();
            finish();
        } else if (id == R.id.save && total_cholesterol == null && !isGlucoTest) {
            // Without a reading there is nothing to save; back asks to save or discard.
            onBackPressed();
        } else if (id == R.id.save) {
            mainHandler.post(()->progressText.setVisibility(View.GONE));
            // Snapshot the live values; on a glucometer test these copies stay null and
            // glucoResult is sent instead.
            final_total_cholesterol = total_cholesterol;
            final_hdl_cholesterol = hdl_cholesterol;
            final_triglycerides = triglycerides;
            final_ldl_friedewald = ldl_friedewald;
            final_ldl_iranian = ldl_iranian;
            mainHandler.post(()->Toast.makeText(this, getResources().getString(R.string.saved_successfully), Toast.LENGTH_LONG).show());
            // select must be true before onBackPressed, or it would only show the save-or-discard
            // toast.
            select = true;
            removeExecutorAndProgress();
            onBackPressed();
        }
    }

    @Override
    public void onAttach(String str) {
        mainHandler.post(()->Toast.makeText(this, getResources().getString(R.string.usb_device_attached), Toast.LENGTH_SHORT).show());
    }

    @Override
    public void onDettach(String str) {
        mainHandler.post(()->Toast.makeText(this, getResources().getString(R.string.usb_device_detached), Toast.LENGTH_SHORT).show());
        Log.d(TAG, "onDettach: set progress to 0");
        // The progress display is cleared straight away when the USB device goes away.
        progress.setMax(0);
        progress.setProgress(0);
    }

    @Override
    public void onBackPressed() {
        // When the caller's package matches this fixed value, the activity just closes and sends
        // no results.
        if(packageName.equalsIgnoreCase("com.brilarix.test")){
            finish();
            super.onBackPressed();
            return;
        }
        if (select) {
            // Only the USB path created measureParameter, so it is released only there.
            if(!isBluetoothReading){
                measureParameter.onDestroy();
            }
            Intent intent;
            String sensor_name;
            if(isGlucoTest){
                intent=new Intent();
                intent.setComponent(new ComponentName(packageName,className));
                Log.d(TAG, "onBackPressed: class name"+className);
                // REORDER_TO_FRONT brings an existing instance of the target activity forward
                // instead of stacking a new one.
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.putExtra(GLUCOMETER_VALUE,glucoResult);
                DebugLog.log("Tag",glucoResult);
                sensor_name="Glucometer";
            }
            else {
                intent=new Intent();
                intent.setComponent(new ComponentName(packageName, className));
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.putExtra(TOTAL_CHOLESTEROL, final_total_cholesterol);
                intent.putExtra(HDL_CHOLESTEROL, final_hdl_cholesterol);
                intent.putExtra(TRIGLYCERIDES, final_triglycerides);
                intent.putExtra(LDL_FRIEDEWALD, final_ldl_friedewald);
                intent.putExtra(LDL_IRANIAN, final_ldl_iranian);
                sensor_name ="LipidCare";
            }

            // sensor_type tells the receiver which set of extras to read.
            intent.putExtra("sensor_type",sensor_name);
            startActivity(intent);
            finish();
        } else
            Toast.makeText(this, getResources().getString(R.string.save_or_discard), Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult: in activity result" );
        // Code 1 matches the Bluetooth-enable request. Both this result and the permission path
        // can reach the pairing check, and startBluetoothServer returns early when a server is
        // already running.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                Log.d(TAG, "Bluetooth Enabled check for Paired Lipid Device" );
                checkIsLipidDeviceAlreadyPaired();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the server and spinner; receivers are unregistered only if initiatePairing
        // registered them.
        removeExecutorAndProgress();
        if (measureParameter != null) {
            measureParameter.onDestroy();
        }
        if (flagForBTReceivers) {
            unregisterReceiver(receiver);
            unregisterReceiver(bondReceiver);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Closing the client makes its blocked read throw, so that reading is abandoned, while the
        // accept loop stays open for the next client.
        if(socket!=null){
            try {
                socket.close();
            } catch (IOException e) {
                Log.e(TAG, "Error closing client socket: " + e.getMessage(), e);
            }
        }

    }
}
