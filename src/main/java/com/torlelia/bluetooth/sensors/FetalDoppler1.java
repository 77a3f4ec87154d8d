/*
 * Runs one fetal Doppler session as an Android activity: it reads launch extras, asks for the
 * runtime permissions that fit the SDK level, and then builds and connects a DopplerMeasurement.
 * Once connected, a 30-second CountDownTimer ticks the measurement every second and spins a
 * progress ring. Readings update the heart-rate text, and frames are relayed to a remote service
 * through RemoteServiceClient. The remote service can also send save, discard or record commands,
 * which drive the same button handlers. Saving records the last heart rate and shares a file URI
 * back to the component that launched the activity. Discarding deletes that file and finishes. The
 * callbacks share mHeartRate, found, count, select, file and id, so their order of arrival shapes
 * the flow.
 */
package com.torlelia.bluetooth.sensors;

import doppler.DopplerMeasurement;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Keep;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import logging.DebugLog;
import com.torlelia.custom.view.DonutProgress;
import com.torlelia.nova_iassist.R;
import com.torlelia.usb.LanguageSetter;
import com.brilarix.libble.BleConnector;
import remote.RemoteServiceClient;
import util.PermissionRequests;
import app.scan.SensorSettings;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * The Fetal Doppler sensor activity.
 * Uses a RemoteServiceClient to notify details to and receive commands from a remote service.
 */
@SuppressWarnings({"UnusedAssignment"})
@Keep
public class FetalDoppler1 extends Activity implements BleConnector.ConnectionListener,RemoteServiceClient.MessageListener, DopplerMeasurement.FetalReadingListener, DopplerMeasurement.FrameListener, View.OnClickListener {
    public final static String TAG = FetalDoppler1.class.getSimpleName();
    // Extra key under which finalHeartRate is put on the share intent built in onBackPressed.
    public final static String FETAL_DOPPLER_HERAT_RATE = "heart_rate";
    // Only written to the debug log in onBackPressed next to the real file path.
    public static final String FETAL_FILE_NAME = "fetal_Reading";
    private ImageView deviceInfo;
    private TextView fetal_heart_rate, playRecording;
    // Length of the measurement window, multiplied by 1000 for the timer: 30 becomes 30000 ms.
    final long totalSeconds = 30;
    private DopplerMeasurement measureParameter;
    private DonutProgress progress;
    // Set true only by the save handler. It makes onBackPressed take the share path instead of
    // showing the save-or-discard toast.
    boolean select = false;
    boolean check = true;
    TextView display_content, record;
    private Button stop, save, discard, start;
    // Tick spacing. With 30000 ms total and 1000 ms per tick, the timer calls onTick about once a
    // second for 30 seconds.
    long intervalSeconds = 1;

    // mHeartRate holds the latest pulse as text and stays empty until the first reading arrives.
    // finalHeartRate is the snapshot taken when save is pressed and sent with the share intent.
    private String mHeartRate = "", finalHeartRate ="";
    // Assigned by the save and discard handlers. The share path in onBackPressed relies on save
    // having set it first.
    File file;
    // Counts accepted stop presses. The reading callback keeps the stop button hidden while this
    // equals 1.
    int count = 0;
    String id,pid,className,packageName,language;

    // Channel to the remote service. Status strings such as "done_fetal_found" or "clicked_save"
    // go out through it, and commands come back via onMessageReceived.
    RemoteServiceClient remoteClient;

    // Runs the ring-spinning runnables. It is set to null in onDestroy so that those runnables
    // stop re-posting themselves.
    private Handler handler = new Handler();
    // startTime is taken in onCreate and used only for running-time logs. lastTickTime is
    // refreshed by this first timer's onTick.
    private long lastTickTime,startTime;


    // Initial timer. In the shown code start() is called only on the replacement timer built in
    // onConnected. onDestroy cancels whichever timer is assigned at the time.
    CountDownTimer timer =new CountDownTimer(totalSeconds * 1000, intervalSeconds * 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            // Elapsed seconds: with 27000 ms left, (30000 - 27000) / 1000 = 3.
            DebugLog.debug("seconds elapsed: ",""+ (totalSeconds * 1000 - millisUntilFinished) / 1000);
            measureParameter.tick();
             lastTickTime = System.currentTimeMillis();
            progressDisplay();
        }

        @Override
        public void onFinish() {
            DebugLog.debug("done!", "Time's up!");
            DebugLog.debug("display", "done");
            // Removes every pending spin runnable so the ring stops rotating.
            handler.removeCallbacksAndMessages(null);
            measureParameter.stopMeasurement();
            long finishTime = System.currentTimeMillis();

            // Gap between the last tick and the finish, written only to the log.
            long timeSinceLastTick = finishTime - lastTickTime;

            Log.d("TAG", "Running time 2: " + timeSinceLastTick + " milliseconds");
            // A max and progress of 0 empties the ring to show the measurement has ended.
            progress.setMax(0);
            progress.setProgress(0);
            setMessage(getResources().getString(R.string.save_or_discard));
            stop.setVisibility(View.INVISIBLE);
        }
    };
    // Derives orientation from the display size. Equal sides give square, a narrower width gives
    // portrait, anything else gives landscape. For example, 1080x1920 is portrait.
    public int getScreenOrientation() {
        Display display = getWindowManager().getDefaultDisplay();
        int orientation = Configuration.ORIENTATION_UNDEFINED;
        if (display.getWidth() == display.getHeight()) {
            orientation = Configuration.ORIENTATION_SQUARE;
        } else {
            if (display.getWidth() < display.getHeight()) {
                orientation = Configuration.ORIENTATION_PORTRAIT;
            } else {
                orientation = Configuration.ORIENTATION_LANDSCAPE;
            }
        }
        return orientation;
    }
    @Override
    public void fetalDopplerframeRecieved(byte[] data, boolean play) {
        try {
            // Decodes the frame bytes as UTF-8 text and forwards it together with the latest heart
            // rate. Any exception from decoding or sending is caught and dropped.
            String encodedString = new String(data, "UTF-8");
            Log.d(TAG, "fetalDopplerframeRecieved: Encoded String" + encodedString);
           // Message format is prefix, heart rate, underscore, payload. A rate of "142" with
           // payload "abc" gives "data_fetal_set_a_142_abc".
           String sendingData = "data_fetal_set_a_"+mHeartRate+ "_"+encodedString;
            remoteClient.sendMessage(sendingData);
        }catch (Exception e){

        }
    }



    @Override
    public void fetalDopplerReadingReceived(int pulseRate, int mode1, int mode2, int mode3, int probeMode, byte[] data, boolean isRealTimeData) {
        // The text is updated for every reading, including a pulse of 0. Only a positive pulse
        // below marks the heart rate as found.
        mHeartRate = Integer.toString(pulseRate);
        fetal_heart_rate.setText(mHeartRate);
        DebugLog.debug(TAG, "debugHartrates, hartrate : "+mHeartRate);
        if (pulseRate > 0){

            // The found flag makes the "heart rate found" text and the "done_fetal_found" message
            // happen only once per activity instance.
            if (!found){
                display_content.setText(getResources().getString(R.string.heart_rate_found));
                remoteClient.sendMessage("done_fetal_found");
                found = true;

            }
            // After exactly one recording start the stop button stays hidden. Otherwise each
            // positive reading shows it again.
            if (count == 1){
                stop.setVisibility(View.INVISIBLE);
            }else {
                stop.setVisibility(View.VISIBLE);

            }
        }
    }

    boolean found = false;

    // The order of this array matters, because onRequestPermissionsResult reads grantResults by
    // position: two location entries, then two storage or media entries, then the Bluetooth pair.
    String[] permission;
    // Request code that onRequestPermissionsResult matches to recognise this activity's permission
    // request.
    private final int REQUEST_PERMISSIONS = 4;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startTime = System.currentTimeMillis();

        Log.d(TAG, "onCreate: time "+startTime );
        Intent intent = getIntent();
        language = intent.getStringExtra("language");
        // The language extra is applied before setContentView, so the layout is inflated after the
        // locale change.
        LanguageSetter.setLanguage(FetalDoppler1.this, language);

        setContentView(R.layout.activity_fetal_doppler);
        DebugLog.debug(TAG, "fetalDopplerDebug, onCreate() called....");
        pid = intent.getStringExtra("pid");
        className = intent.getStringExtra("class_name");
        DebugLog.debug("className",""+className);
        packageName = intent.getStringExtra("package_name");
        DebugLog.debug("packageName",""+packageName);
        DebugLog.debug(TAG, "I-assist_language, (feetal_dopler) lang = "+language);

        // Stored in the static SensorSettings and defaults to true when the extra is absent.
        // connectWithDevice passes it to DopplerMeasurement.
        SensorSettings.useSensor = intent.getBooleanExtra("use_sensor",true);
        deviceInfo = (ImageView) findViewById(R.id.device_info);
        fetal_heart_rate = (TextView) findViewById(R.id.fetal_pulseRate);
        playRecording = (TextView) findViewById(R.id.play_recording);
        progress = (DonutProgress) findViewById(R.id.donut_progress);
        display_content = (TextView) findViewById(R.id.display);
        record = (TextView) findViewById(R.id.record);
        stop = (Button) findViewById(R.id.stop);
        save = (Button) findViewById(R.id.save);
        discard = (Button) findViewById(R.id.discard);

        stop.setOnClickListener(this);
        save.setOnClickListener(this);
        discard.setOnClickListener(this);


        // The client targets a fixed package and service class name for the remote service.
        remoteClient = new RemoteServiceClient(this, "com.torlelia.remedi_nova", "com.brilarix.remedi_mobile.nurse.consultation.parameterReading.RemoteService");

        int sdkVersion = Build.VERSION.SDK_INT;
        // API 33 and up asks for media-read permissions instead of storage ones. API 31 and 32
        // keep the storage permissions but add Bluetooth connect and scan. Older levels ask only
        // for location and storage.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Log.d(TAG, "onCreate: loop 1");
            permission = new String[]{
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.READ_MEDIA_IMAGES,
                    Manifest.permission.READ_MEDIA_AUDIO,
                    Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.BLUETOOTH_SCAN


            };
        } else if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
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
                    Manifest.permission.READ_EXTERNAL_STORAGE,


            };
        }


        Log.d(TAG, "onCreate: sdk verison "+sdkVersion);
        // checking permission
        if (sdkVersion >= Build.VERSION_CODES.TIRAMISU) {
            Log.d(TAG, "onCreate: loop 3");
            checkMediaPermissions();

        } else if(sdkVersion >= Build.VERSION_CODES.M){
            Log.d(TAG, "onCreate: loop 2");
            checkStoragePermissions();
        } else {
            connectWithDevice();
        }

        deviceInfo.setOnClickListener(v -> {
        });

        playRecording.setOnClickListener(v -> {
            // Playback runs on a new thread so that the UI thread is not held up.
            Thread playThread = new Thread(() -> measureParameter.playRecording());
            playThread.start();
        });

    }

    // Sums the checkSelfPermission results. PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1,
    // so the sum is 0 only when all six are granted. Two denials give -2. On success it connects;
    // otherwise it requests the whole permission array, and the result arrives in
    // onRequestPermissionsResult.
    public void checkStoragePermissions() {
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)+
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)+
                ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)+
                ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)+
                ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT)+
                ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN);
                
                

        if (permissionCheck != PackageManager.PERMISSION_GRANTED)
        {
            // Both branches issue the same request for the whole array, so the rationale check
            // does not change what happens.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION) ||
                    ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                    ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ||
                    ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE) ||
                    ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.BLUETOOTH_CONNECT) ||
                    ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.BLUETOOTH_SCAN))
            {
                ActivityCompat.requestPermissions(this, permission, REQUEST_PERMISSIONS);
            }
            else
            {
                ActivityCompat.requestPermissions(this, permission, REQUEST_PERMISSIONS);
            }
        }
        else
        {
            connectWithDevice();
        }
    }

    // Same sum-of-results check as checkStoragePermissions, but with the audio and images media
    // permissions that the API 33+ array uses.
    public void checkMediaPermissions() {
                int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)+
                                        ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)+
                                        ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_AUDIO)+
                                        ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES)+
                                        ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT)+
                                        ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN);
                
                

        if (permissionCheck != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION) ||
                    ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                    ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_MEDIA_AUDIO) ||
                    ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_MEDIA_IMAGES) ||
                    ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.BLUETOOTH_CONNECT) ||
                    ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.BLUETOOTH_SCAN))
            {
                ActivityCompat.requestPermissions(this, permission, REQUEST_PERMISSIONS);
            }
            else
            {
                ActivityCompat.requestPermissions(this, permission, REQUEST_PERMISSIONS);
            }
        }
        else
        {
            connectWithDevice();
        }
    }

    // Creates the measurement for this session and starts the connection. The outcome comes back
    // through onConnected or onNotConnected. The id chosen here also names the saved file,
    // "Fetal_reading_<id>.txt", in the save and discard handlers.
    void connectWithDevice()
    {
       // A 12-hour clock without AM/PM. At 3:05:09 with pid "P7", the id becomes "P73_05_09".
       String time = new SimpleDateFormat("h_mm_ss").format(Calendar.getInstance().getTime());
        long endTime = System.currentTimeMillis();

        long runningTime = endTime - startTime;

        Log.d("TAG", "Running time 2: " + runningTime + " milliseconds");


        if (pid != null) {
            id = pid  + time;
            DebugLog.debug("Time detail",""+id);
            measureParameter = new DopplerMeasurement(FetalDoppler1.this, SensorSettings.useSensor,id);
        }else{
            // Without a pid, the id is the full date and 24-hour time from getDateTime.
            id = getDateTime();
            measureParameter = new DopplerMeasurement(FetalDoppler1.this, SensorSettings.useSensor, id);
        }
        measureParameter.connect();

    }

    private String getDateTime() {
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss");
        Date date = new Date();
        return dateFormat.format(date);
    }


    @SuppressWarnings({"unchecked", "ConstantConditions", "Space"})
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Passes the result to the measurement first. This needs measureParameter to have been
        // built by connectWithDevice.
        measureParameter.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }


    public void setMessage(final String message) {
        record.setText(message);
    }


    @Override
    public void onBackPressed() {
        // If the caller is the one fixed test package name, back just disconnects and closes.
        // Otherwise back works only after save has set select. Without save it shows a toast and
        // the activity stays open. packageName comes from the launch extras and must not be null
        // here.
        if (!packageName.equalsIgnoreCase("com.brilarix.test")) {

            if (select) {
                measureParameter.disconnect();
                DebugLog.debug(TAG, "debugFeetaldooplerpackageName, packageNAme = "+packageName+"\n Class name = "+className);
                Log.d(TAG, "onBackPressed: packageNAme = "+packageName+"\n Class name = "+className);
                DebugLog.debug(TAG, "debugFeetaldoplerhartrate, FETAL_DOPPLER_HERAT_RATE  = "+FETAL_DOPPLER_HERAT_RATE+"\nfinalHeartRate  = "+finalHeartRate);
                DebugLog.debug(TAG,"debugFeetaldoplerfile, FETAL_FILE_NAME  = "+FETAL_FILE_NAME+"\nfile  = "+ file.toString());
                // Wraps the file in a content URI through the app's FileProvider authority, so the
                // target component can open it under the granted URI permissions.
                Uri uri = FileProvider.getUriForFile(FetalDoppler1.this, "com.torlelia.nova_iassist.fileprovider", file);

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/*");
                shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                shareIntent.putExtra(FETAL_DOPPLER_HERAT_RATE, finalHeartRate);
                shareIntent.putExtra("sensor_type", "Fetal Doppler");
                // An explicit component taken from the launch extras sends the result straight
                // back to the caller rather than through a chooser.
                shareIntent.setComponent(new ComponentName(packageName, className));
                // setFlags replaces any earlier flags and addFlags then adds write, so both read
                // and write grants are set.
                shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                shareIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                startActivity(shareIntent);
                Toast.makeText(this,"Saved Successfully",Toast.LENGTH_SHORT).show();

            }else {
                Toast.makeText(this,getResources().getString(R.string.save_or_discard),Toast.LENGTH_LONG).show();

            }
        } else {
            measureParameter.disconnect();
            super.onBackPressed();
        }
    }


    // Fills the ring to 70 of 100 and posts a runnable that turns its start angle by 10 degrees
    // every 10 ms. When the angle reaches 360 the runnable resets it to 0 on that run. Each call
    // posts another self-reposting runnable, so one is added per timer tick until
    // removeCallbacksAndMessages(null) clears them all or handler becomes null.
    private void progressDisplay() {
        progress.setMax(100);
        progress.setProgress(70);

        if (handler != null) {
            handler.postDelayed(new Runnable() {
                int i = 0;
                @Override
                public void run() {
                    if (i == 360) {
                        i = 0;
                    } else {
                        if (progress != null) {
                            progress.setStartingDegree(i);
                        }
                        i += 10;
                    }
                    if (handler != null) {
                        Log.d(TAG, "run: handler" + handler);
                        handler.postDelayed(this, 10);
                    }

                }
            }, 0);
        }
        // Locks the activity to its current orientation. A square display falls into the landscape
        // branch.
        if (getScreenOrientation() == Configuration.ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }
    @Override
    public void onClick(View v) {
        // Stop acts only when the display text equals the "heart rate found" string, which is set
        // after a positive pulse. It then starts recording, sends "record_fetal" and counts the
        // press.
        switch (v.getId()) {
            case R.id.stop:
                DebugLog.debug(TAG, "debugdisplaycontent, content = "+display_content.getText().toString());
                if (display_content != null && display_content.getText().toString().equalsIgnoreCase(getResources().getString(R.string.heart_rate_found))){
                    Toast.makeText(FetalDoppler1.this,getResources().getString(R.string.started_saving_the_reading), Toast.LENGTH_SHORT).show();
                    record.setText(getResources().getString(R.string.record_started));
                    display_content.setVisibility(View.INVISIBLE);
                    remoteClient.sendMessage("record_fetal");
                    stop.setVisibility(View.INVISIBLE);
                    count = count +1;
                }
                break;
            case R.id.save:
                // Makes sure the Remedi/Fetal_Sound folder exists under the app's external files
                // directory. A failure to create it is only logged.
                File externalDirectory = getExternalFilesDir(null);
                DebugLog.debug(TAG, "filePathDebug, (save): externalDirectory >> " + externalDirectory.getPath());
                File fetalSoundDirectory = new File(externalDirectory, "Remedi/Fetal_Sound/");
                if (fetalSoundDirectory.exists()) {
                    DebugLog.debug(TAG, "filePathDebug, (save): directoryFile already exist..");
                } else {
                    fetalSoundDirectory.mkdirs();
                    if (!fetalSoundDirectory.isDirectory()) {
                        DebugLog.error(TAG, "filePathDebug, (save): couldn't create directoryFile!!!");
                    } else {
                        DebugLog.debug(TAG, "filePathDebug, (save): directoryFile created successfully...");
                    }
                }

                // Builds the path from the session id. Whether the file exists is only logged.
                file = new File(fetalSoundDirectory, "Fetal_reading_" + id+".txt");
                DebugLog.debug(TAG, "filePathDebug, (save): file: " + file);

                DebugLog.debug("path", file.exists() ? "" + file.toString() : "null");
                // Snapshots the latest reading. A non-empty value means at least one reading
                // arrived, and only then are the success toast and "clicked_save" sent.
                finalHeartRate = mHeartRate;
                DebugLog.debug(TAG, "debugFinalHarrate, hartrate "+finalHeartRate);

                if ( finalHeartRate.length() > 0) {
                    Toast.makeText(FetalDoppler1.this, getResources().getString(R.string.saved_successfully), Toast.LENGTH_LONG).show();
                    if (remoteClient != null) {
                        remoteClient.sendMessage("clicked_save");

                    }

                }


                // select must be set before onBackPressed so that it shares the file and heart
                // rate with the caller. The activity then finishes.
                select = true;
                onBackPressed();
                finish();

                break;

            // Discard stops the spin animation and the measurement, then deletes the session file.
            // "clicked_discard" is sent when the file is absent or was deleted. If the delete
            // fails, no message is sent but the activity still finishes. An exception before
            // finish is printed and leaves the activity open.
            case R.id.discard:
                try {
                    handler.removeCallbacksAndMessages(null);
                    measureParameter.stopMeasurement();
                     externalDirectory = getExternalFilesDir(null);

                    fetalSoundDirectory = new File(externalDirectory, "Remedi/Fetal_Sound/");
                    Log.d(TAG, "onClick: filePathDebug, (discard): externalDir >>" + externalDirectory.getPath());
                    DebugLog.debug(TAG, "filePathDebug, (discard): externalDir >> " + externalDirectory.getPath());
                    file = new File(fetalSoundDirectory, "Fetal_reading_" + id + ".txt");
                    DebugLog.debug(TAG, "filePathDebug, (discard): file >> " + file);
                    if (file.exists()) {
                        Log.d(TAG, "onClick: details");
                        if (file.delete()) {
                            if (remoteClient!=null)
                            {
                                remoteClient.sendMessage("clicked_discard");
                            }
                            Toast.makeText(FetalDoppler1.this, getResources().getString(R.string.deleted), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        if (remoteClient!=null)
                        {
                            remoteClient.sendMessage("clicked_discard");
                        }                    }
                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;
        }

    }


    @Override
    public void onConnecting() {

    }

    public void onScanReturned(String message, String data) {

    }

    @Override
    public void onConnected(String message) {
        long endTime = System.currentTimeMillis();

// Calculate the running time
        long runningTime = endTime - startTime;

// Print the running time
        Log.d("TAG", "Running time : " + runningTime + " milliseconds");
        Toast.makeText(this, getResources().getString(R.string.connected_to)+message,Toast.LENGTH_SHORT).show();

        remoteClient.sendMessage("ble_sensorconnected_FETALDoppler_70");
        try {

            timer = new CountDownTimer(totalSeconds * 1000, intervalSeconds * 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    DebugLog.debug("display the timer", "seconds remaining: " + millisUntilFinished / 1000);
                    if (measureParameter != null) {
                        measureParameter.tick();

                    }
                    progressDisplay();
                    try {
                        DebugLog.debug("display", ""+record.length());
                        // Stops the countdown once onNotConnected has put the lost-connection or
                        // Bluetooth-off text into record. cancel() keeps onFinish from running, so
                        // "done_fetal_complete" is not sent in that case.
                        if (record != null && record.getText().toString().equalsIgnoreCase(getResources().getString(R.string.device_connection_was_lost))|| record.getText().toString().equalsIgnoreCase(getResources().getString(R.string.bluetooth_turned_off))){
                            DebugLog.debug("display the connection", ""+record.getText().toString());
                            cancel();
                            progress.setMax(0);
                            progress.setProgress(0);
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFinish() {
                    if (handler != null) {
                        DebugLog.debug("display", "done");
                        handler.removeCallbacksAndMessages(null);
                    }
                    if (measureParameter != null){
                        measureParameter.stopMeasurement();
                    }
                    progress.setMax(0);
                    progress.setProgress(0);
                    setMessage(getResources().getString(R.string.save_or_discard));
                    remoteClient.sendMessage("done_fetal_complete");
                    stop.setVisibility(View.INVISIBLE);
                }
            }.start();



        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onNotConnected(String message){
        Toast.makeText(this,message,Toast.LENGTH_LONG).show();
        if(!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            handler.removeCallbacksAndMessages(null);
            if (measureParameter != null) {
                measureParameter.stopMeasurement();

            }
            progress.setMax(0);
            progress.setProgress(0);
            record.setText(getResources().getString(R.string.bluetooth_turned_off));

            remoteClient.sendMessage("done_fetal_off");
        } else if (message.equalsIgnoreCase(DopplerMeasurement.CONNECTION_LOST)) {
            handler.removeCallbacksAndMessages(null);
            if (measureParameter != null) {
                measureParameter.stopMeasurement();
            }
            progress.setMax(0);
            progress.setProgress(0);

            remoteClient.sendMessage("done_fetal_lost");
            record.setText(getResources().getString(R.string.device_connection_was_lost));
        }
    }

    @Override
    public void onMessageReceived(String message){
        if(message.equalsIgnoreCase("save"))
        {
            save.callOnClick();
        }
        else if(message.equalsIgnoreCase("discard") || message.equalsIgnoreCase("ble_close"))
        {
            remoteClient.sendMessage("clicked_discard");

            Intent intent = new Intent();
            Log.d(TAG, "onMessageReceived: "+packageName);
            intent.setComponent(new ComponentName(packageName,className));
            startActivity(intent);
            finish();
        }
        else if(message.equalsIgnoreCase("record"))
        {
            stop.callOnClick();
        }
    }


    @Override
    protected void onDestroy() {
        // Sends "complete", cancels the current timer and disconnects the measurement. Setting
        // handler to null makes any spin runnable that still runs stop re-posting itself, because
        // each one checks handler before posting.
        super.onDestroy();
        remoteClient.sendMessage("complete");
        timer.cancel();
        if (measureParameter != null) {
            measureParameter.disconnect();
        }
        handler = null;
        measureParameter = null;
        remoteClient.disconnect();

    }

    @SuppressWarnings({"UnnecessaryReturnStatement", "Space"})
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Reads the results by position in the order of the permission array. API 31 and up needs
        // all six granted, older levels the first four. For example, on API 30, results [0, 0, -1,
        // 0] mean storage was denied, so a toast is shown and PermissionRequests asks again.
        if(requestCode == REQUEST_PERMISSIONS && grantResults.length>0)
        {

            boolean coarseLocationPermission = grantResults[0] == PackageManager.PERMISSION_GRANTED;
            boolean fineLocationPermission = grantResults[1] == PackageManager.PERMISSION_GRANTED;
            boolean writeStorageOrImagesPermission = grantResults[2] == PackageManager.PERMISSION_GRANTED;
            boolean readStorageOrAudioPermission = grantResults[3] == PackageManager.PERMISSION_GRANTED;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {

                boolean bluetoothConnectPermission = grantResults[4] == PackageManager.PERMISSION_GRANTED;
                boolean bluetoothScanPermission = grantResults[5] == PackageManager.PERMISSION_GRANTED;
                if (coarseLocationPermission &&
                        fineLocationPermission &&
                        writeStorageOrImagesPermission &&
                        readStorageOrAudioPermission &&
                        bluetoothConnectPermission &&
                        bluetoothScanPermission){
                    connectWithDevice();
                    return;
                } else {
                    Log.d(TAG, "onRequestPermissionsResult: toast 1 ");
                }
            } else {
                if(coarseLocationPermission && fineLocationPermission && writeStorageOrImagesPermission && readStorageOrAudioPermission){
                    connectWithDevice();
                    return;
                }else {
                    Log.d(TAG, "onRequestPermissionsResult: toast 2");
                }
            }
            Toast.makeText(this, getResources().getString(R.string.please_give_all_the_permission) ,Toast.LENGTH_SHORT).show();
            PermissionRequests.requestDeniedPermissionsAgain(this, permissions, REQUEST_PERMISSIONS);
        }
    }
    // Deletes depth first: child folders recursively, then files, then the path itself. The return
    // value is only that last delete, which fails for a path that does not exist or a folder that
    // still has entries.
    public static boolean deleteDirectory(File path) {
        if (path.exists()) {
            File[] files = path.listFiles();
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    deleteDirectory(files[i]);
                } else {
                    files[i].delete();
                }
            }
        }
        return (path.delete());
    }
}
