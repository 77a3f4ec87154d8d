/*
 * Runs a BLE device-scanning screen and shows readings stored earlier, reading both from the
 * default shared preferences. onCreate binds the views, builds the sampling-rate spinner and
 * creates a BleConnector with this Activity as its listener. The action-bar menu starts or stops
 * the scan. Each onResume turns on check marks for the thermometer, SpO2, blood-pressure and ECG
 * readings whose marker strings are stored; tapping a mark opens a centered popup with that
 * reading's stored values. onResume, onPause and onDestroy share a Handler and a wake lock: resume
 * queues a delayed scanner resume and takes a new lock, and pause and destroy cancel the queued
 * task and release the lock.
 */
package app.scan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;
import com.torlelia.nova_iassist.R;
import com.brilarix.libble.BleConnector;
import logging.DebugLog;

/**
 * Screen for scanning BLE health devices and showing their previously stored readings.
 */
public class SensorSettings extends Activity implements BleConnector.Listener, View.OnClickListener {

    /**
     * Static, so every instance sees the same value, and onCreate reads it only once. It is passed
     * to the BleConnector constructor, and while it is true the device images get no click
     * listener.
     */
    public static boolean demoMode = true;

    /**
     * Set by the sensor screens from their "use_sensor" extra.
     */
    public static boolean useSensor;

    private static final String TAG = SensorSettings.class.getSimpleName();

    /**
     * Created once in onCreate and used by the menu, by onActivityResult and by the pause and
     * resume hooks, so all of these require onCreate to have run.
     */
    private BleConnector beaconScanner;
    /**
     * Holds only the delayed scanner-resume Runnable, which is why onPause and onDestroy can clear
     * it with removeCallbacksAndMessages(null).
     */
    private Handler handler;
    private Spinner samplingRateSpinner;
    /**
     * Text of the spinner's current item. It stays null until the first selection callback, and
     * nothing resets it when nothing is selected.
     */
    private String selectedRate;
    /**
     * Null until the first acquireWakeLock call, and replaced with a fresh lock on each resume.
     */
    private PowerManager.WakeLock wakeLock;

    /**
     * Each show method overwrites this field. Close handlers dismiss whatever window it holds when
     * they are tapped, which is the most recently shown popup.
     */
    public PopupWindow popupWindow;

    ImageView imageThermo;
    ImageView imageBp;
    ImageView imageSpo2;
    ImageView imageEcg;
    ImageView imageStetho;
    ImageView imageSpiro;

    ImageView checkThermo;
    ImageView checkBp;
    ImageView checkSpo2;
    ImageView checkEcg;
    ImageView checkStetho;
    ImageView checkSpiro;

    TextView textThermo;
    TextView textSpo2;
    TextView textBp;
    TextView textEcg;
    TextView textStetho;
    TextView textSpiro;

    Animation blinkAnimation;

    /**
     * Marker values that onResume compares against stored preference strings. A mark appears only
     * when the stored string equals its marker exactly. The stetho and spiro markers are never
     * compared in this class.
     */
    String tempBackValue = "Temp_back";
    String spo2BackValue = "Spo2_back";
    String bpBackValue = "Bp_back";
    String ecgBackValue = "Ecg_back";
    String stethoBackValue = "Stetho_back";
    String spiroBackValue = "Spiro_back";

    Button clearButton;

    /**
     * Stops any running animation on all six device images, so no image keeps animating after a
     * scan is started, stopped or the screen resumes.
     */
    private void clearAnimations() {
        imageThermo.clearAnimation();
        imageSpo2.clearAnimation();
        imageBp.clearAnimation();
        imageEcg.clearAnimation();
        imageStetho.clearAnimation();
        imageSpiro.clearAnimation();
    }

    /**
     * The same spinner_text layout is used for the closed spinner and for its dropdown rows. Item
     * text comes from the spinner_sampling_rate_data string array.
     */
    private void setupSamplingRateSpinner() {
        ArrayAdapter<CharSequence> spinnerAdapter = ArrayAdapter.createFromResource(
                this, R.array.spinner_sampling_rate_data, R.layout.spinner_text);
        spinnerAdapter.setDropDownViewResource(R.layout.spinner_text);
        samplingRateSpinner.setAdapter(spinnerAdapter);

        samplingRateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Reads the item through the spinner rather than through position, so selectedRate
                // always matches what the spinner displays.
                selectedRate = samplingRateSpinner.getSelectedItem().toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Live readings delivered through the listener are ignored. This screen displays only values
     * that were already stored in preferences.
     */
    @Override
    public void onTemperatureReading(String name, String data) {

    }

    @Override
    public void onSpo2Reading(String name, String data) {

    }

    @Override
    public void onBloodPressureReading(String name, String data) {

    }

    /**
     * The four lookups return the same default preferences file. The first clear() therefore
     * empties every key in that file, including readings and markers, and the later three commits
     * write an already empty store. commit() runs synchronously, so the store is empty before the
     * marks are hidden. Only the four marks that onResume can show are hidden, together with the
     * clear button.
     */
    public void clear(View v)
    {
        DebugLog.log("i am in clear ","clearing the data base");

        SharedPreferences sharedPreferences_temp_back = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences sharedPreferences_spo2_back = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences sharedPreferences_bp_back = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences sharedPreferences_ecg_back = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor  editor;


        editor = sharedPreferences_temp_back.edit();
        editor.clear();
        editor.commit();

        editor = sharedPreferences_spo2_back.edit();
        editor.clear();
        editor.commit();

        editor = sharedPreferences_bp_back.edit();
        editor.clear();
        editor.commit();

        editor = sharedPreferences_ecg_back.edit();
        editor.clear();
        editor.commit();


        // Without these calls the marks would stay on screen until the next onResume, which only
        // ever sets marks visible and never hides them.
        checkThermo.setVisibility(View.GONE);
        checkSpo2.setVisibility(View.GONE);
        checkBp.setVisibility(View.GONE);
        checkEcg.setVisibility(View.GONE);
        clearButton.setVisibility(View.GONE);


    }
    @Override
    public void onEcgReading(String name, String data) {

    }

    @Override
    public void onStethoscopeReading(String name, String data) {

    }

    @Override
    public void onSpirometerReading(String name, String data) {

    }

    /**
     * Keeps the screen and CPU on while this Activity is in use.
     */
    public void acquireWakeLock() {
        // FULL_WAKE_LOCK keeps the screen bright and the CPU running. acquire() is called without
        // a timeout, so the lock is held until releaseWakeLock runs.
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        // A lock taken on an earlier resume is released before a new one is made
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "wakelock");
        wakeLock.acquire();
    }


    /**
     * Shows three stored blood-pressure strings unchanged in a focusable popup centered on the
     * screen.
     */
    public  void showBloodPressurePopup(String sys,String dia,String pr) {

        try {
            LayoutInflater layoutInflater
                    = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View popupView = layoutInflater.inflate(R.layout.pop_up_1,
                    (ViewGroup) findViewById(R.id.popup1_element));

            Resources r = getResources();
            // Converts dp to pixels for this display, and the int cast drops any fraction. For
            // example, at a density of 2.0 the popup is 350 dp × 2 = 700 px wide and 430 dp × 2 =
            // 860 px tall.
            int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 350, r.getDisplayMetrics());
            int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 430, r.getDisplayMetrics());
            popupWindow = new PopupWindow(
                    popupView, width, height, true);

            // The window is shown before its text is filled in. If a view lookup fails after this
            // point, the exception is printed and the popup stays on screen with its text unset.
            popupWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0);

            TextView sys_value = (TextView) popupView.findViewById(R.id.pop_sys_value);
            TextView dia_value = (TextView) popupView.findViewById(R.id.pop_dia_value);
            TextView pr_value = (TextView) popupView.findViewById(R.id.pop_pr_value);

            TextView close = (TextView) popupView.findViewById(R.id.pop_close);

            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    popupWindow.dismiss();
                }
            });


            // Empty strings are shown as they are when a key was never stored, because the callers
            // pass "" as the default.
            sys_value.setText(sys);
            dia_value.setText(dia);
            pr_value.setText(pr);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * This expects acquireWakeLock to have run first, because wakeLock is only assigned there. A
     * lock already released on pause is left as it is.
     */
    public void releaseWakeLock() {
        // Only isHeld is checked, so calling this a second time after a release does nothing.
        if (wakeLock.isHeld()) wakeLock.release();
    }

    /**
     * Works the same way as the blood-pressure popup but uses a smaller 310 × 350 dp window with
     * two values: the SpO2 reading and the pulse rate.
     */
    public void showSpo2Popup(String spo2_value,String pr)
    {
        try {
            LayoutInflater layoutInflater
                    = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View popupView = layoutInflater.inflate(R.layout.pop_up_2,
                    (ViewGroup) findViewById(R.id.popup2_element));

            Resources r = getResources();
            int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 310, r.getDisplayMetrics());
            int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 350, r.getDisplayMetrics());
            popupWindow = new PopupWindow(
                    popupView, width, height, true);

            popupWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0);

            TextView spo2_val = (TextView) popupView.findViewById(R.id.pop_spo2_value);
            TextView pr_val = (TextView) popupView.findViewById(R.id.pop_spo2_pr_value);

            TextView close = (TextView) popupView.findViewById(R.id.spo2_pop_close);

            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    popupWindow.dismiss();
                }
            });


            spo2_val.setText(spo2_value);
            pr_val.setText(pr);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result is passed to the scanner before the Activity's own handling, so the scanner
        // sees results for the requests it started.
        beaconScanner.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }



    /**
     * Registered on four device images only when demoMode is false, but any click it receives is
     * ignored.
     */
    @Override
    public void onClick(View v)
    {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scan_activity);
        // The action bar must exist for this call; without one, getActionBar returns null and
        // onCreate would fail here.
        getActionBar().setTitle(R.string.title_devices);

        handler = new Handler();

        clearButton = (Button) findViewById(R.id.clear);


        textThermo = (TextView) findViewById(R.id.text_thermo);
        textBp = (TextView) findViewById(R.id.text_bp);
        textSpo2 = (TextView) findViewById(R.id.text_spo2);
        textEcg = (TextView) findViewById(R.id.text_ecg);
        textStetho = (TextView) findViewById(R.id.text_stetho);
        textSpiro = (TextView) findViewById(R.id.text_spiro);

        checkThermo = (ImageView) findViewById(R.id.check_thermo);
        checkSpo2 = (ImageView) findViewById(R.id.check_spo2);
        checkBp = (ImageView) findViewById(R.id.check_bp);
        checkEcg = (ImageView) findViewById(R.id.check_ecg);
        checkStetho = (ImageView) findViewById(R.id.check_stetho);
        checkSpiro = (ImageView) findViewById(R.id.check_spiro);

        // The blink animation is loaded here; clearAnimations stops any animation running on the
        // images.
        blinkAnimation = AnimationUtils.loadAnimation(this, R.anim.blink);

        imageThermo = (ImageView) findViewById(R.id.image_thermo);
        imageSpiro = (ImageView) findViewById(R.id.image_spiro);
        imageEcg = (ImageView) findViewById(R.id.image_ecg);
        imageStetho = (ImageView) findViewById(R.id.image_stetho);
        imageSpo2 = (ImageView) findViewById(R.id.image_spo2);
        imageBp = (ImageView) findViewById(R.id.image_bp);

        samplingRateSpinner = (Spinner) findViewById(R.id.spinner_samplingRate);
        setupSamplingRateSpinner();

        // This must come after every view is bound, because the menu and lifecycle methods call
        // beaconScanner from the first frame.
        beaconScanner = new BleConnector(this, demoMode);

        if(!demoMode) {
            imageThermo.setOnClickListener(this);
            imageBp.setOnClickListener(this);
            imageEcg.setOnClickListener(this);
            imageSpo2.setOnClickListener(this);
        }

        // Runtime permission checks only exist from API 23 on. On those versions coarse location
        // is needed to receive BLE scan results, so the rationale dialog is shown first.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            // Android M Permission check
            if (this.checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getResources().getString(R.string.location_permission));
                builder.setMessage(getResources().getString(R.string.grant_location_for_beacons));
                builder.setPositiveButton(android.R.string.ok, null);
                // The request is sent when the dialog is dismissed, so it runs both after OK and
                // after the dialog is closed any other way. The request code matches the case in
                // onRequestPermissionsResult.
                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        requestPermissions(new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSION_REQUEST_COARSE_LOCATION);
                    }
                });
                builder.show();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        // Shows either Scan or Stop depending on the scanner state. While a scan runs, the refresh
        // item shows an indeterminate progress view.
        if (!beaconScanner.isScanning()) {
            menu.findItem(R.id.menu_stop).setVisible(false);
            menu.findItem(R.id.menu_scan).setVisible(true);
            menu.findItem(R.id.menu_refresh).setActionView(null);
        } else {
            menu.findItem(R.id.menu_stop).setVisible(true);
            menu.findItem(R.id.menu_scan).setVisible(false);
            menu.findItem(R.id.menu_refresh).setActionView(
                    R.layout.actionbar_indeterminate_progress);
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        releaseWakeLock();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The two branches differ only in the flag passed to scan. Both stop the image animations
        // first.
        switch (item.getItemId()) {
            case R.id.menu_scan:
                clearAnimations();
                beaconScanner.scan(true);
                break;
            case R.id.menu_stop:
                clearAnimations();
                beaconScanner.scan(false);
                break;
            default:
                // Any other item is reported as handled but leaves the menu as it was.
                return true;
        }
        // Rebuilds the menu through onCreateOptionsMenu, so the Scan and Stop items swap to match
        // the new scanner state.
        invalidateOptionsMenu();
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scanner is paused right after the framework's pause, before the pending resume task
        // is cancelled.
        beaconScanner.pause();
        // The scanner resume queued by onResume and the wake lock it took end with the pause.
        handler.removeCallbacksAndMessages(null);
        releaseWakeLock();
    }

    /**
     * The value only needs to match between requestPermissions in onCreate and the switch in
     * onRequestPermissionsResult.
     */
    private static final int PERMISSION_REQUEST_COARSE_LOCATION = 1;

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_COARSE_LOCATION: {
                // An empty grantResults array, which is what a cancelled request delivers, counts
                // as a denial and shows the limited-functionality dialog.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    DebugLog.log(TAG, "coarse location permission granted");
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(getResources().getString(R.string.functionality_limited));
                    builder.setMessage(getResources().getString(R.string.since_location_access_has_not_been_granted));
                    builder.setPositiveButton(android.R.string.ok, null);
                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                        }
                    });
                    builder.show();
                }
                return;
            }
        }
    }

    @Override
    protected void onResume() {

        super.onResume();
        clearAnimations();
        // All four lookups give the same default store. The keys read here differ from the markers
        // expected: for example, "T_back" must hold "Temp_back" and "S_back" must hold "Spo2_back"
        // for those marks to show.
        SharedPreferences sharedPreferences_temp_back = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences sharedPreferences_spo2_back = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences sharedPreferences_bp_back = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences sharedPreferences_ecg_back = PreferenceManager.getDefaultSharedPreferences(this);


        String t_back = sharedPreferences_temp_back.getString("T_back", "");
        String s_back = sharedPreferences_spo2_back.getString("S_back","");
        String bp_back = sharedPreferences_bp_back.getString("Bp_back","");
        String ecg_back = sharedPreferences_ecg_back.getString("Ecg_back","");


        // Each mark is handled on its own. For example, if only T_back equals "Temp_back", only
        // the thermometer mark becomes visible and the clear button stays as it was.
        if(tempBackValue.equals(t_back))
        {
            checkThermo.setVisibility(View.VISIBLE);
        }
        if(spo2BackValue.equals(s_back))
        {
            checkSpo2.setVisibility(View.VISIBLE);
        }
        if(bpBackValue.equals(bp_back))
        {
            checkBp.setVisibility(View.VISIBLE);
        }
        if(ecgBackValue.equals(ecg_back))
        {
            checkEcg.setVisibility(View.VISIBLE);
        }

        // The clear button appears only when all four markers match. Three stored readings out of
        // four leave it unchanged.
        if(tempBackValue.equals(t_back) && spo2BackValue.equals(s_back) &&
                ecgBackValue.equals(ecg_back) && bpBackValue.equals(bp_back))
        {
            clearButton.setVisibility(View.VISIBLE);
        }

        // The scanner is resumed one second after onResume rather than at once. onPause and
        // onDestroy remove this pending Runnable so that it cannot run on a hidden screen.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                beaconScanner.resume();
            }
        }, 1000);
        // A new wake lock is taken on every resume and released on pause.
        acquireWakeLock();
    }

    @Override
    protected void onStop() {

        super.onStop();
    }
    /**
     * Shows stored Celsius and Fahrenheit strings as they are.
     */
    public void showThermoPopup(String celsius, String fahrenheit){

        try {
            LayoutInflater layoutInflater
                    = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
            View popupView = layoutInflater.inflate(R.layout.pop_up,
                    (ViewGroup)findViewById(R.id.popup_element));

            Resources r = getResources();
            // The popup uses the same 310 × 350 dp size as the SpO2 popup, converted to pixels for
            // the current display density.
            int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 310, r.getDisplayMetrics());
            int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 350, r.getDisplayMetrics());
            popupWindow = new PopupWindow(
                    popupView, width,height, true);

            popupWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0);

            TextView value_temp_c = (TextView) popupView.findViewById(R.id.pop_temp_value);
            TextView value_temp_f = (TextView) popupView.findViewById(R.id.pop_temp_value1);

            TextView close = (TextView) popupView.findViewById(R.id.temp_pop_close);

            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    popupWindow.dismiss();
                }
            });

            // When Temp_c or Temp_f was never stored, the matching field shows an empty string.
            value_temp_c.setText(celsius);
            value_temp_f.setText(fahrenheit);

        } catch (Exception e) {
            e.printStackTrace();
        }



    }

    /**
     * Receives the tapped check mark and chooses a popup by its view id. The SpO2 values are read
     * from the keys "Spo2" and "Pulse_rate", and the blood-pressure values from "systolic",
     * "diastolic" and "pulserate".
     */
    public void prevoius_reading(View v)
    {
        SharedPreferences sharedPreferences_temp_back = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences sharedPreferences_spo2_back = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences sharedPreferences_bp_back = PreferenceManager.getDefaultSharedPreferences(this);


        // Any id not listed here, including the ECG mark, falls through without showing a popup.
        switch (v.getId())
        {
            case R.id.check_thermo:
                showThermoPopup(sharedPreferences_temp_back.getString("Temp_c",""),sharedPreferences_temp_back.getString("Temp_f",""));
                break;
        case R.id.check_spo2:
            showSpo2Popup(sharedPreferences_spo2_back.getString("Spo2",""),sharedPreferences_spo2_back.getString("Pulse_rate",""));
                break;
            case R.id.check_bp:
                showBloodPressurePopup(sharedPreferences_bp_back.getString("systolic",""), sharedPreferences_bp_back.getString("diastolic", ""),sharedPreferences_bp_back.getString("pulserate",""));
                break;

        }

    }
}
