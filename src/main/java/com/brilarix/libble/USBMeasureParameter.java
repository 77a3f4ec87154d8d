/*
 * Finds a supported USB serial meter, asks for permission, opens it and turns its replies into
 * readings for the hosting screen. scanUSBDevice requests permission for each matching device. The
 * receiver registered in the constructor then probes drivers off the main thread, and
 * openUsbDevice opens the first port, sets its line settings and starts a SerialIoManager on the
 * single-thread executor. Each chunk of received bytes is posted to the UI thread, appended as hex
 * to output and offered to four parsers, which answer the device with further commands or hand
 * results to the FloatDataListener or StringArrayDataListener that the context implements. The
 * send methods clear output before writing, so a reply is matched from its first byte, and
 * onDestroy unregisters the receiver and closes the port.
 */
package com.brilarix.libble;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.Keep;

import util.DebugLog;
import util.SerialIoManager;

import res.Strings;

import com.brilarix.usb.CdcAcmSerialDriver;
import com.brilarix.usb.ProbeTable;
import com.brilarix.usb.SerialCommands;
import com.brilarix.usb.UsbSerialDriver;
import com.brilarix.usb.UsbSerialPort;
import com.brilarix.usb.UsbSerialProber;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@Keep
public class USBMeasureParameter {
    protected static final String TAG = USBMeasureParameter.class.getSimpleName();
    public static final String RECORD_NOT_FOUND = "Record not found";
    public DeviceConnectListener mOnDeviceConnectListener;
    /**
     * Status codes delivered as floats through FloatDataListener.dataReceived by hemoglobinData;
     * FAILURE (-1) goes the same way when a START or BATCH reply lacks its expected text.
     */
    public static final int SUCCESS_START = 1000;
    public static final int SUCCESS_BATCH = 1001;
    public static final int SUCCESS_STRIP_DETECTED = 1002;
    public static final int SUCCESS_BLOOD_DETECTED = 1003;
    public static final int SUCCESS_STOP = 1004;
    private static final int FAILURE = -1;
    private Context context;
    /**
     * Vendor and product ID pairs that filterDevice accepts and that openUsbDevice uses to pick
     * the baud rate; the hemoglobin and SD pairs are also put in the fallback probe table.
     */
    private int mProductID = 8963;
    private int mVendorID = 1659;

    private int mSDCodeFreeGlucoProductID = 60000;
    private int mSDCodeFreeGlucoVendorID = 4292;

    /**
     * Same pair as mProductID and mVendorID, so devices matching it are accepted and configured
     * through that first pair's branches.
     */
    private int lipidProfileProductID = 8963;
    private int lipidProfileVendorID = 1659;
    
    private int mHemoglobinProductID = 22336;
    private int mHemoglobinVendorID = 1155;
    private UsbManager mUsbManager;
    /**
     * Ports from the latest probe; openUsbDevice only ever uses the first.
     */
    private List<UsbSerialPort> mEntries = new ArrayList<>();
    /**
     * The open port, null until a grant has been opened and again after a failed open or
     * onDestroy; every send method writes nothing while it is null.
     */
    private UsbSerialPort sPort = null;
    /**
     * Runs the SerialIoManager reader; being single-threaded, it runs one submitted reader at a
     * time.
     */
    private ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    private SerialIoManager mSerialIoManager;

    /**
     * Lowercase hex of every byte received since the last clear, two characters per byte; the
     * parsers match frames by substring and exact length, so a reply split over several chunks is
     * only handled once the buffer is complete.
     */
    private String output="";
    /**
     * Last hemoglobin command, which selects how hemoglobinData reads each chunk; the SD
     * glucometer commands set a value none of its branches match, so it then ignores replies.
     */
    private String status="";
    /**
     * Read frames seen in the current SD or lipid session, shared by both parsers and reset to 0
     * by each end frame; only a frame seen while it is 0 is delivered.
     */
    private int latestRead;

    private PendingIntent mPermissionIntent;
    private static final String ACTION_USB_PERMISSION = "com.torlelia.usb.USB_PERMISSION";

    private BroadcastReceiver mUsbReceiver;
    /**
     * Permission requests still unanswered: raised in scanUSBDevice, lowered by the receiver.
     */
    private int permissionsAsked;

    /**
     * Set by setLipidProfile and compared case-insensitively with lipid and glucose.
     */
    private String isGluOrLipid = "";
    private String[] LipidOrGlucoseResult = null;

    /**
     * Both are taken from the context in the constructor and either may stay null.
     */
    private FloatDataListener usbDataReceived;
    private StringArrayDataListener lipidDataReceived;

    public USBMeasureParameter(Context context) {
        this.mUsbReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (ACTION_USB_PERMISSION.equals(action)) {
                    // Every screen's receiver hears each answer; only the one whose scan asked acts.
                    if (permissionsAsked == 0) return;
                    permissionsAsked--;
                    // Any grant for a device triggers a full re-probe rather than opening the
                    // granted device directly; getConnectedUsbDevice then opens whichever port
                    // comes first.
                    synchronized (this) {
                        UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                        if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                            if (device != null) {
                                getConnectedUsbDevice();
                            }
                        } else {
                            DebugLog.d("TAG", "permission denied for the device " + device);
                        }
                    }
                } else if (mOnDeviceConnectListener == null) {
                    DebugLog.d(TAG, "No listener for " + action);
                } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                    mOnDeviceConnectListener.onAttach("USB_DEVICE_ATTACHED");

                } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                    mOnDeviceConnectListener.onDettach("USB_DEVICE_DETACHED");
                }
            }
        };

        this.context = context;
        this.mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // Like the two data listeners below, this stays null when context does not implement it;
        // the receiver then reports attach and detach to nobody.
        try {
            this.mOnDeviceConnectListener = (DeviceConnectListener) context;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
        // Registers the receiver, so each instance needs onDestroy to unregister it.
        createPendingIntent();

        try {
            this.usbDataReceived = (FloatDataListener) context;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }

        try {
            this.lipidDataReceived = (StringArrayDataListener) context;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }

    }

    private void createPendingIntent() {
        Intent intent = new Intent(ACTION_USB_PERMISSION);
        intent.setPackage(context.getPackageName());

        // FLAG_MUTABLE so UsbManager can add EXTRA_DEVICE and EXTRA_PERMISSION_GRANTED to it.
        // setPackage keeps the broadcast inside this app, matching the not-exported registration.
        mPermissionIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_MUTABLE);


        // The same receiver also hears the system attach and detach broadcasts.
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        context.registerReceiver(mUsbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Asks permission for every attached device that filterDevice accepts, counting each request
     * so the receiver can tell its own answers apart; with none attached nothing happens.
     */
    public void scanUSBDevice() {
        HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
        for (UsbDevice device : deviceList.values()) {
            if (null != filterDevice(device)) {
                permissionsAsked++;
                mUsbManager.requestPermission(device, mPermissionIntent);
            }
        }
    }

    /**
     * Returns the device unchanged when its vendor and product pair matches one of the three known
     * pairs, otherwise null; the interface count is only logged.
     */
    private UsbDevice filterDevice(UsbDevice device) {
        DebugLog.d(TAG, "device " + device);

        int count = device.getInterfaceCount();
        int productId = device.getProductId();
        int vendorId = device.getVendorId();

        DebugLog.d(TAG, "count " + count);
        DebugLog.d(TAG, "product id " + productId);
        DebugLog.d(TAG, "vendor id " + vendorId);

        if (productId == mProductID && vendorId == mVendorID) {
            return device;
        } else if (productId == mHemoglobinProductID && vendorId == mHemoglobinVendorID){
            return device;
        } else if (productId == mSDCodeFreeGlucoProductID && vendorId == mSDCodeFreeGlucoVendorID){
            return device;
        }
        return null;
    }

    /**
     * Probes on a background thread, then opens the first port on the main thread; runs once per
     * granted permission.
     */
    private void getConnectedUsbDevice() {
        new AsyncTask<Void, Void, List<UsbSerialPort>>() {
            @Override
            protected List<UsbSerialPort> doInBackground(Void... params) {
                DebugLog.d(TAG, "Refreshing device list ...");
                SystemClock.sleep(1000);

                List<UsbSerialDriver> drivers =
                        UsbSerialProber.getDefaultProber().probeDevices(mUsbManager);

                if (drivers.isEmpty()) {
                    // Fall back to a custom probe table for the known devices
                    ProbeTable customTable = new ProbeTable();
                    // The custom table covers only the hemoglobin and SD pairs, binding both to
                    // the CDC ACM driver; the first pair is found only through the default prober.
                    customTable.addProduct(mHemoglobinVendorID, mHemoglobinProductID, CdcAcmSerialDriver.class);
                    customTable.addProduct(mSDCodeFreeGlucoVendorID, mSDCodeFreeGlucoProductID, CdcAcmSerialDriver.class);
                    drivers = new UsbSerialProber(customTable).probeDevices(mUsbManager);
                }

                // Flattens the ports of every driver found, in driver order, so a driver with
                // several ports contributes all of them.
                final List<UsbSerialPort> result = new ArrayList<>();
                for (final UsbSerialDriver driver : drivers) {
                    final List<UsbSerialPort> ports = driver.getPorts();
                    DebugLog.d(TAG, "Driver found " + String.format("+ %s: %s port%s",
                            driver, ports.size(), ports.size() == 1 ? "" : "s"));
                    result.addAll(ports);
                }

                return result;
            }

            @Override
            protected void onPostExecute(List<UsbSerialPort> result) {
                // Runs on the main thread and replaces the previous entries before opening.
                mEntries.clear();
                mEntries.addAll(result);
                DebugLog.d(TAG, "Done refreshing, " + mEntries.size() + " entries found.");
                openUsbDevice();
            }

        }.execute((Void) null);
    }

    /**
     * Implemented by the context to hear attach and detach broadcasts as fixed strings.
     */
    public interface DeviceConnectListener {
        void onAttach(String msg);

        void onDettach(String msg);
    }

    /**
     * onNewData gets each chunk read by SerialIoManager and reposts it to the UI thread, so the
     * parsers and output run there; the cast requires the context to be an Activity.
     */
    private final SerialIoManager.Listener mListener = new SerialIoManager.Listener() {
        @Override
        public void onRunError(Exception e) {
            // Read errors are only logged; the reader is not restarted here.
            DebugLog.d(TAG, "Runner stopped.");
        }

        @Override
        public void onNewData(final byte[] data) {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateReceivedData(data);
                }
            });
        }
    };

    private void showToast(String msg){

        Toast.makeText(this.context,msg,Toast.LENGTH_LONG).show();
    }

    /**
     * Each byte becomes two lowercase hex digits, high nibble first; masking with 0x0f after the
     * shift drops the sign bits, so byte 0xAA (-86) gives aa and 0x05 gives 05, keeping its
     * leading zero.
     */
    private String byteArrayToHexString(byte[] b) {
        int len = b.length;
        String data = new String();

        for (int i = 0; i < len; i++) {
            data += Integer.toHexString((b[i] >> 4) & 0x0f);
            data += Integer.toHexString(b[i] & 0x0f);
        }
        return data;
    }

    /**
     * The chunk is appended to output as hex, while hemoglobinData gets only this chunk decoded as
     * text with the default charset; every parser sees every chunk and acts only on its own frames
     * or status.
     */
    private void updateReceivedData(byte[] data) {
        String dataInHex = byteArrayToHexString(data);
        String rawString = new String(data);
        output += dataInHex;

        DebugLog.d(TAG, " output " + output + " length " + output.length());
        DebugLog.d(TAG, " status " + status);

        // Parsers that send a command or finish a frame clear output, so those later in this order
        // then see an empty buffer for this chunk.
        lipidProfileData();
        SDGlucometerData();
        hemoglobinData(rawString);
        pcMeterData();
    }

    /**
     * A "$PC" frame of at least 20 bytes carries its reading's LSB at byte 17 and MSB at byte 18,
     * read as UsbDeviceScanNew reads it.
     */
    private void pcMeterData() {
        // 40 hex characters are 20 bytes; byte 17 is hex characters 34-35 and byte 18 is 36-37,
        // joined MSB first, so bytes 0x2C and 0x01 give 012C, a reading of 300. The buffer is
        // cleared before the listener is called.
        if (usbDataReceived != null && output.length() >= 40 && output.startsWith("245043")) {
            int reading = Integer.parseInt(output.substring(36, 38) + output.substring(34, 36), 16);
            output = "";
            usbDataReceived.dataReceived(reading);
        }
    }

    private void SDGlucometerData(){
        //detect device
        if (output.contains("532004103020aa")) {
            DebugLog.d(TAG, "SEND SEARCHED Response=" + output);
            sendSDCodefreeGlucometerCommand();
        }  else if (output.contains("53201830") && output.length() == 54) {
            DebugLog.d(TAG, "For ID SEND RECEIVED Response=" + output);
            sendSDCodefreeReceivedCommand();
        }
        //for read data
        else if (output.contains("53201320")) {
            DebugLog.d(TAG, "Reading SEND RECEIVED Response=" + output);
            // Until the frame reaches 44 hex characters (22 bytes) the parser returns and waits
            // for more data.
            if (output.length() != 44) return;
            // The first reading of a session goes to the StringArrayDataListener as a one-element
            // array when one exists, otherwise to FloatDataListener; later read frames just ask
            // the meter again.
            if (latestRead == 0) {
                latestRead++;
                String [] array = getGlucoseResult(output);
                if (lipidDataReceived == null) {
                    usbDataReceived.dataReceived(Float.parseFloat(array[0]));
                } else {
                    lipidDataReceived.dataReceived(new String[]{array[0]});
                }
            }else{
                sendSDCodefreeReceivedCommand();
            }
        } else if (output.contains("532004107060aa")) {
            latestRead = 0;
            DebugLog.d(TAG, "Glucose Device END_COMM.....Response=" + output);
            output = "";
        }
    }

    /**
     * Same handshake as SDGlucometerData for the lipid meter, except that read frames are judged
     * against the mode from setLipidProfile; it runs first and shares output and latestRead with
     * it.
     */
    private void lipidProfileData() {
        //detect device
        if (output.contains("735004103020aa")) {
            sendLipidProfileSearchingCommand();
        } else if (output.contains("73501830") && output.length() == 54) {
            sendLipidProfileIdCommand();
        }
        //for read data
        else if (output.contains("73501721")) {
            // A lipid frame must be exactly 52 hex characters (26 bytes). In lipid mode the first
            // one is delivered as five values, in glucose mode it yields RECORD_NOT_FOUND, and
            // later frames or any other mode, such as the empty default, re-send the ID command.
            if (output.length() != 52) return;
            if (latestRead == 0 && "lipid".equalsIgnoreCase(isGluOrLipid)) {
                LipidOrGlucoseResult = getLipidResult(output);
                lipidDataReceived.dataReceived(LipidOrGlucoseResult);
                LipidOrGlucoseResult = null;
            } else if (latestRead == 0 && "glucose".equalsIgnoreCase(isGluOrLipid)) {
                LipidOrGlucoseResult = null;
                lipidDataReceived.dataReceived(new String[]{RECORD_NOT_FOUND});
            } else {
                sendLipidProfileIdCommand();
            }
            latestRead++;
        } else if (output.contains("73501320")) {
            // A glucose frame of 44 hex characters is the mirror case: delivered in glucose mode,
            // RECORD_NOT_FOUND in lipid mode.
            if (output.length() != 44) return;
            if (latestRead == 0 && "glucose".equalsIgnoreCase(isGluOrLipid)) {
                LipidOrGlucoseResult = getGlucoseResult(output);
                lipidDataReceived.dataReceived(new String[]{LipidOrGlucoseResult[0]});
                LipidOrGlucoseResult = null;
            } else if (latestRead == 0 && "lipid".equalsIgnoreCase(isGluOrLipid)) {
                lipidDataReceived.dataReceived(new String[]{RECORD_NOT_FOUND});
                LipidOrGlucoseResult = null;
            } else {
                sendLipidProfileIdCommand();
            }
            latestRead++;
        } else if (output.contains("735004107060aa")) {
            latestRead = 0;
            output = "";
            if(LipidOrGlucoseResult==null)
            lipidDataReceived.dataReceived(new String[]{RECORD_NOT_FOUND});
            LipidOrGlucoseResult = null;
        }
    }

    /**
     * Clears output so the parsers see only the reply; write failures are only logged, and nothing
     * is written without an open port.
     */
    public void sendData(byte[] data, int timeout){
        try {
            if (sPort != null) {
            	output="";
                sPort.write(data, timeout);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears output and writes a fixed command from SerialCommands; like the other send methods it
     * does nothing before a port is open.
     */
    public void sendCholesterolCommand() {
        try {
            if (sPort != null) {
            	output="";
                byte[] buffer = SerialCommands.cholesterol();
                sPort.write(buffer, 50000);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void sendGlucometerCommand() {
        try {
            if (sPort != null) {
            	output="";
                byte[] buffer = SerialCommands.glucometer();
                sPort.write(buffer, 50000);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Also sets status so hemoglobinData ignores the glucometer's replies.
     */
    private void sendSDCodefreeGlucometerCommand() {
        try {
            if (sPort != null) {
                output="";
                status="SD_CODEFREE_GLUCOMETER";
                byte[] buffer = SerialCommands.sdCodefreeGlucometer();
                sPort.write(buffer, 50000);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void sendSDCodefreeReceivedCommand() {
        try {
            if (sPort != null) {
                output="";
                status="SD_CODEFREE_GLUCOMETER";
                byte[] buffer = SerialCommands.sdCodefreeReceived();
                sPort.write(buffer, 50000);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void sendLipidProfileSearchingCommand() {
        try {
            if (sPort != null) {
            	output="";
                byte[] buffer = SerialCommands.lipidProfileSearching();
                sPort.write(buffer, 50000);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void sendLipidProfileIdCommand() {
        try {
            if (sPort != null) {
            	output="";
                byte[] buffer = SerialCommands.lipidProfileId();
                sPort.write(buffer, 50000);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads three big-endian 16-bit values from hex characters 20-31 (bytes 10-15): TC from bytes
     * 10-11, TG from 12-13, HDL from 14-15; input shorter than 32 characters throws. The two LDL
     * values get two decimals in the default locale's format. Example: TC 200, HDL 50, TG 150
     * gives 200 - 50 - 150/5 = 120.00 and 200/1.19 + 150/1.9 - 50/1.1 - 38 = 163.56.
     */
    public String[] getLipidResult(String inputSerialData) {
        DebugLog.d(TAG, "Inside getLipidResult");

        String[] lipidDeviceStringResult;

        int TC = Integer.parseInt(inputSerialData.substring(20, 24),16);
        int HDL = Integer.parseInt(inputSerialData.substring(28, 32),16);
        int TG = Integer.parseInt(inputSerialData.substring(24, 28),
                16);
        String LDL_Friedewald = String.format("%.02f", TC - HDL - (double) TG / 5);
        String LDL_Iranian = String.format("%.02f", TC / 1.19 + TG / 1.9 - HDL / 1.1 - 38);
        lipidDeviceStringResult = new String[5];
        lipidDeviceStringResult[0] = TC+"";
        lipidDeviceStringResult[1] = HDL+"";
        lipidDeviceStringResult[2] = TG+"";
        lipidDeviceStringResult[3] = LDL_Friedewald;
        lipidDeviceStringResult[4] = LDL_Iranian;

        DebugLog.d(TAG,"TC="+TC+", HDL="+HDL+",TG="+TG+",LDL_Friedewald="+LDL_Friedewald+", LDL_Iranian="+LDL_Iranian);

        return lipidDeviceStringResult;
    }

    /**
     * Hex characters 20-23 (bytes 10-11) read big-endian, so 0078 gives 120, returned as a
     * one-element array of its decimal text.
     */
    public String [] getGlucoseResult(String inputSerialData)
    {
        int glucoseResult = Integer.parseInt(inputSerialData.substring(20,24),16);
        DebugLog.d(TAG, "SD Biosensor  Glucode Device Result is:"+glucoseResult);
        return new String[]{glucoseResult + ""};
    }

    /**
     * Sends START as text and then a fixed four-byte code, and sets status so later chunks are
     * checked for ON.
     */
    public void hemoglobinStart(){
        try {
            if (sPort != null) {
            	output="";
            	status="START";
                byte[] buffer = "START".getBytes();
                sPort.write(buffer, 50000);

                byte[] code={0x55,0x33,0x37,0x31};

                String codeStr=new String(code, "US-ASCII");

                byte[] buffer1 = codeStr.getBytes();
                sPort.write(buffer1, 50000);

            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets status to TEST so later chunks are parsed as results or as strip and blood events; two
     * notices are then shown as long toasts.
     */
    public void hemoglobinTest(){
        try {
            if (sPort != null) {
            	output="";
            	status="TEST";
                byte[] buffer = "TEST".getBytes();
                sPort.write(buffer, 50000);

                byte[] code={0x55,0x34,0x30,0x31};

                String codeStr=new String(code, "US-ASCII");

                byte[] buffer1 = codeStr.getBytes();
                sPort.write(buffer1, 50000);

                showToast(context.getResources().getString(Strings.hemoglobinTestNotice));
                showToast(context.getResources().getString(Strings.hemoglobinTestHint));

            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The batch number is appended to both writes.
     */
    public void hemoglobinBatch(String batchNo){
        try {
            if (sPort != null) {
            	output="";
            	status="BATCH";
                byte[] buffer = ("BATCH"+batchNo).getBytes();
                sPort.write(buffer, 50000);

                byte[] code={0x55,0x34,0x30,0x33};

                String codeStr=new String(code, "US-ASCII");

                codeStr=codeStr+batchNo;


                byte[] buffer1 = codeStr.getBytes();
                sPort.write(buffer1, 50000);

            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * TURNOFF has no branch in hemoglobinData, so its replies are not reported.
     */
    public void hemoglobinTurnOff(){
        try {
            if (sPort != null) {
            	output="";
            	status="TURNOFF";
                byte[] buffer = "TURNOFF".getBytes();
                sPort.write(buffer, 50000);

                byte[] code={0x55,0x33,0x37,0x30};

                String codeStr=new String(code, "US-ASCII");

                byte[] buffer1 = codeStr.getBytes();
                sPort.write(buffer1, 50000);

            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses only the first probed port; an empty probe throws inside the try, is logged, and leaves
     * the earlier port in place.
     */
    private void openUsbDevice() {
        UsbSerialPort previous = sPort;
        try {
            sPort = mEntries.get(0);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        // The probe made new port objects, so the port of an earlier grant is closed here.
        if (previous != null) {
            stopIoManager();
            try {
                previous.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (sPort == null) {
            DebugLog.d(TAG, "No serial device.");
        } else {
            UsbSerialDriver driver = sPort.getDriver();
            UsbDevice device = driver.getDevice();

            // On a null connection the method returns without starting the reader.
            UsbDeviceConnection connection = mUsbManager.openDevice(device);
            if (connection == null) {
                DebugLog.d(TAG, "Opening device failed");
                return;
            }

            try {
                DebugLog.d(TAG, "openUsbDevice 1");
                sPort.open(connection);
                DebugLog.d(TAG, "openUsbDevice 2");

                // Line settings per device: baud rate, 8 data bits, 1 stop bit, no parity
                if (device.getProductId() == mProductID && device.getVendorId() == mVendorID) {
                    sPort.setParameters(38400, 8, 1, 0);
                } else if (device.getProductId() == mHemoglobinProductID && device.getVendorId() == mHemoglobinVendorID) {
                    sPort.setParameters(19200, 8, 1, 0);
                } else if (device.getProductId() == mSDCodeFreeGlucoProductID && device.getVendorId() == mSDCodeFreeGlucoVendorID) {
                    sPort.setParameters(38400, 8, 1, 0);
                }

                // Listeners hear that the device is ready before the reader is restarted at the
                // end of this method.
                if (null != this.usbDataReceived)
                    this.usbDataReceived.onUSBDeviceReady();
                if (null != this.lipidDataReceived)
                    this.lipidDataReceived.onUSBDeviceReady();

            } catch (IOException e) {
                DebugLog.e(TAG, "Error setting up device: " + e.getMessage());
                DebugLog.d(TAG, "Error opening device: " + e.getMessage());

                // On any open or setup error the port is closed and dropped, so sends do nothing
                // until the next grant.
                try {
                    sPort.close();
                } catch (IOException e2) {
                    e.printStackTrace();
                }
                sPort = null;
                return;
            }
        }
        // Replaces any running reader with one bound to the current port.
        onDeviceStateChange();
    }

    private void onDeviceStateChange() {
        stopIoManager();
        startIoManager();
    }

    /**
     * Stops and forgets the reader; does nothing when none runs.
     */
    private void stopIoManager() {
        if (mSerialIoManager != null) {
            DebugLog.i(TAG, "Stopping io manager ..");
            mSerialIoManager.stop();
            mSerialIoManager = null;
        }
    }

    /**
     * Submits a fresh reader to the executor; with no port nothing starts.
     */
    private void startIoManager() {
        if (sPort != null) {
            DebugLog.i(TAG, "Starting io manager ..");
            mSerialIoManager = new SerialIoManager(sPort, mListener);
            mExecutor.submit(mSerialIoManager);
        }
    }

    /**
     * Works from this chunk's text only, not the accumulated buffer, and picks its reading by the
     * last hemoglobin command; status stays set, so after START or BATCH every further chunk
     * reports success or FAILURE.
     */
    private void hemoglobinData(String rawString) {

        int count;
        String resultStr;

        if (status.equals("START")) {

            if(rawString.contains("ON")){
                usbDataReceived.dataReceived(SUCCESS_START);
            }else{
                usbDataReceived.dataReceived(FAILURE);
            }
        } else if (status.equals("BATCH")) {

            if(rawString.contains("BATCH SAVED")){
                usbDataReceived.dataReceived(SUCCESS_BATCH);
            }else{
                usbDataReceived.dataReceived(FAILURE);
            }

        }else if (status.equals("TEST")) {

            DebugLog.d(TAG, "output " + output + " len " + output.length() + " trueHbResponse " + rawString);

            try{
                // A result parses when the second colon-separated piece has Hb as its third
                // space-separated token, and its value is the second token of the third piece: T:
                // 1 Hb: 13.2 splits into " 1 Hb" and " 13.2", giving 13.2. Text with too few
                // pieces throws into the catch below; other tokens report nothing.
                String outputArr[] = rawString.split(":");

                String resultArr = outputArr[1];
                String openArr[] = resultArr.split(" ");
                if (openArr[2].equalsIgnoreCase("Hb")) {

                    float f;
                    String result = outputArr[2].split(" ")[1];
                    DebugLog.d("resujjeleha: ", result);

                    f = Float.parseFloat(result.trim());
                    usbDataReceived.dataReceived(f);

                }

            } catch (Exception e) {
                // Strip and blood events arrive as plain text and also clear output.
                if (rawString.contains("STRIP INSERTED")) {
                    output = "";

                    usbDataReceived.dataReceived(SUCCESS_STRIP_DETECTED);

                } else if (rawString.contains("BLOOD DETECTED")) {
                    output = "";
                    usbDataReceived.dataReceived(SUCCESS_BLOOD_DETECTED);

                } else {
                    try {
                        Log.d(TAG, "hemoglobinData: "+rawString.trim());
                        // A bare integer gets a decimal point before its last digit: the leading
                        // space makes count one short, so 125 becomes " 12" + "." + "5", parsed as
                        // 12.5. Anything unparsable is logged and dropped.
                        resultStr = " " + Integer.parseInt(rawString.trim());
                        count = resultStr.trim().length();
                        float f = Float.parseFloat(resultStr.substring(0, count) + "." + resultStr.substring(count));
                        usbDataReceived.dataReceived(f);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }


            }
        }
    }

    /**
     * Unregisters the receiver, stops the reader, shuts the executor and closes the port; the
     * instance cannot start a reader afterwards, since a shut-down executor rejects new tasks.
     */
    public void onDestroy() {
        try {
            context.unregisterReceiver(mUsbReceiver);
            stopIoManager();
            mExecutor.shutdown();
            if (sPort != null) {
                try {
                    sPort.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                sPort = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only lipid and glucose, in any case, change how lipidProfileData treats read frames; any
     * other value makes them re-send the ID command.
     */
    public void setLipidProfile(String isGluOrLipid){
        this.isGluOrLipid = isGluOrLipid;
    }

    /**
     * Receives hemoglobin and pcMeterData readings and the status codes as floats, plus SD
     * readings when no StringArrayDataListener exists; onUSBDeviceReady follows a successful open.
     */
    public interface FloatDataListener {
        public void dataReceived(float data);
        public void onUSBDeviceReady();
	}

    /**
     * Receives lipid results as five strings, and glucose results and RECORD_NOT_FOUND as one.
     */
    public interface StringArrayDataListener {
        public void dataReceived(String[] data);
        public void onUSBDeviceReady();
	}
}
