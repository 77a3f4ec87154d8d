/*
 * Runs a glucose measurement screen over USB and can send the saved reading back to the activity
 * that launched it. onCreate reads the launch extras, applies the language and builds a
 * USBMeasureParameter with this activity as its listener. Tapping scan starts device discovery.
 * onUSBDeviceReady starts the spinning progress ring, and dataReceived stores and shows the first
 * string it gets. Save copies that reading into finalResult and goes through onBackPressed, which
 * returns it to the caller named by the package and class extras. Discard finishes without
 * returning anything.
 */
package com.torlelia.usb;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Keep;

import logging.DebugLog;

import app.scan.SensorSettings;

import com.torlelia.custom.view.DonutProgress;
import com.torlelia.nova_iassist.R;
import com.brilarix.libble.USBMeasureParameter;

@Keep
public class GlucometerSensor extends Activity implements USBMeasureParameter.StringArrayDataListener,
		View.OnClickListener, USBMeasureParameter.DeviceConnectListener {

	/**
	 * Extra key under which the saved reading is sent back to the launching activity.
	 */
	private static final String GLUCOMETER_VALUE = "glucometer_value";
	/**
	 * packageName and className come from the launch intent and name the activity that receives
	 * the result; packageName must be present, because onBackPressed calls a method on it.
	 */
	String  className, packageName,language,pid;
	private Button save;
	private Button discard;
	/**
	 * Set only by save when a non-empty reading exists; onBackPressed returns a result only while
	 * it is true.
	 */
	boolean select =false;
	private ImageView scan;
	private Button start;
	private String status = "";
	public static final String TAG = GlucometerSensor.class.getSimpleName();

	private USBMeasureParameter measureParameter;

	private TextView gluco;

	/**
	 * Raw device string with no unit; it is reset to empty when the device reports
	 * RECORD_NOT_FOUND.
	 */
	private String reading = "";
	private DonutProgress progress;
	TextView progressText;
	private TextView scan_text;
	/**
	 * Snapshot of reading taken at save; this is what onBackPressed sends back.
	 */
	private String finalResult= "";
	private String profileGlucose="glucose";
	/**
	 * One handler carries the ring animation posts, so clearing it in onDestroy ends the loop.
	 */
	private final Handler handler = new Handler();

	// Spins the progress ring by 10 degrees every 10 ms until the activity is destroyed. A ring
	// started on an earlier ready event is stopped first.
	private void progressDisplay() {
		progress.setMax(120);
		progress.setProgress(70);
		handler.removeCallbacksAndMessages(null);
		handler.postDelayed(new Runnable() {
			// The counter steps 0, 10, ... 350, then one tick resets it to 0 without moving the
			// ring, so a full turn takes 37 ticks, about 370 ms.
			int degree = 0;
			@Override
			public void run() {
				if (degree == 360) {
					degree = 0;
				} else {
					progress.setStartingDegree(degree);
					degree += 10;
				}
				handler.postDelayed(this, 10);
			}
		}, 0);
	}


	@Override
	public void dataReceived(String[] data) {
		this.reading = data[0];
		// Zeroing max and progress blanks the ring, but the rotation posts keep running until
		// onDestroy.
		progress.setMax(0);
		progress.setProgress(0);
		progressText.setText(getResources().getString(R.string.save_the_reading));

		if (this.reading.equalsIgnoreCase(USBMeasureParameter.RECORD_NOT_FOUND)) {
			// Not a reading, so it has no unit and save does not return it.
			gluco.setText(data[0]);
			this.reading = "";
		} else {
			// The unit is added for display only, so the saved value is the bare number string.
			gluco.setText(data[0] + " mg/dl");

		}
	}

	@Override
	public void onAttach(String usbDeviceName) {
		Toast.makeText(this,getResources().getString(R.string.usb_device_attached),Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onBackPressed() {
		// When launched from the package named here, back just closes the screen and sends
		// nothing.
		if (!this.packageName.equalsIgnoreCase("com.brilarix.test")) {
			if(select) {
				// Releases the USB device before control passes to the caller.
				measureParameter.onDestroy();
				Intent in=new Intent();
				in.setComponent(new ComponentName(packageName, className));
				Log.d(TAG, "onBackPressed: class name"+className);
				// Brings the caller's existing instance forward instead of stacking a new one.
				in.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				in.putExtra(GLUCOMETER_VALUE,finalResult);
				DebugLog.log("Tag",finalResult);
				in.putExtra("sensor_type", "Glucometer");
				startActivity(in);
				finish();
			}else{
				// With no saved reading, back is blocked with this prompt; discard is the way out
				// without a result.
				Toast.makeText(this,getResources().getString(R.string.save_or_discard),Toast.LENGTH_LONG).show();

			}
		} else {
			finish();
			super.onBackPressed();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.scan_text:
				measureParameter.scanUSBDevice();
				break;
			case R.id.save:
				progressText.setVisibility(View.GONE);
				finalResult= reading;
				Log.d(TAG, "onClick: dataaaaa"+finalResult+" "+reading);
				// Without a reading, select stays false and back asks to save or discard.
				if(!finalResult.equals("")){
					Toast.makeText(this,getResources().getString(R.string.saved_successfully),Toast.LENGTH_LONG).show();
					select=true;
				}
				// Reuses the back path, so an empty save lands on the save-or-discard prompt.
				onBackPressed();

				break;
			case R.id.discard:
				finish();
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		language=intent.getStringExtra("language");
		// The locale is set before the layout is inflated, so the inflated strings use it.
		LanguageSetter.setLanguage(this,language);
		setContentView(R.layout.activity_gluco_meter);

		scan = (ImageView) findViewById(R.id.scan);
		this.scan_text = (TextView) findViewById(R.id.scan_text);
		this.start = (Button) findViewById(R.id.start);
		this.progress = (DonutProgress) findViewById(R.id.donut_progress);
		this.save = (Button) findViewById(R.id.save);
		this.discard = (Button) findViewById(R.id.discard);
		this.gluco = (TextView) findViewById(R.id.glucometer);
		this.progressText = (TextView) findViewById(R.id.progresstv);
		this.save.setOnClickListener(this);
		this.scan_text.setOnClickListener(this);
		this.discard.setOnClickListener(this);
		this.pid=intent.getStringExtra("pid");
		className=intent.getStringExtra("class_name");
		DebugLog.log(TAG,"I-assist_language, (glucometer) lang = "+language);
		DebugLog.log("className",""+className);
		packageName=intent.getStringExtra("package_name");
		DebugLog.log("packageName",""+packageName);
		// Writes a shared static flag, defaulting to true, that other code reading SensorSettings
		// sees.
		SensorSettings.demoMode = intent.getBooleanExtra("use_sensor", true);

		this.measureParameter = new USBMeasureParameter(this);

		measureParameter.setLipidProfile(profileGlucose);

		this.scan.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				measureParameter.scanUSBDevice();
			}
		});

		// The glucose flow has no start step, so that button stays hidden.
		this.start.setVisibility(View.INVISIBLE);

	}

	@Override
	protected void onDestroy() {
		// Stops the ring loop before releasing the device.
		handler.removeCallbacksAndMessages(null);
		measureParameter.onDestroy();
		super.onDestroy();
	}

	@Override
	public void onDettach(String usbDeviceName) {
		Toast.makeText(this,getResources().getString(R.string.usb_device_detached),Toast.LENGTH_SHORT).show();
		progress.setMax(0);
		progress.setProgress(0);
	}

	@Override
	public void onUSBDeviceReady() {
		Toast.makeText(this,getResources().getString(R.string.usb_port_is_connected_please_switch_on_the_sensor),Toast.LENGTH_LONG).show();
		// Shows the progress text that save hides again.
		progressText.setVisibility(View.VISIBLE);
		progressDisplay();
	}
}
