/*
 * Runs a hemoglobin measurement screen over USB with batch entry, and sends the result back to the
 * launching activity. A single start button moves through the field enteredStatus: the first press
 * turns the device on, later presses send the test command, and after a result it turns the device
 * off. dataReceived separates library status codes from measured values, updates that state, shows
 * prompts and stops the progress ring when a value arrives. Save accepts only a positive result
 * and then goes through onBackPressed, which returns the value to the caller named by the package
 * and class extras. Discard finishes without returning anything.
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
import android.widget.EditText;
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
public class HemoglobinSensor extends Activity implements View.OnClickListener,USBMeasureParameter.FloatDataListener,USBMeasureParameter.DeviceConnectListener {

	/**
	 * Extra key under which the result is sent back to the launching activity.
	 */
	private static final String HEMOGLOBIN_VALUE = "hemoglobin_value";
	private static final String TAG = HemoglobinSensor.class.getSimpleName();
	/**
	 * Set only by save when mResult is positive; onBackPressed returns a result only while it is
	 * true.
	 */
	boolean select=false;
	private ImageView bloodIcon;
	private TextView scan;
	private Button start;

	private USBMeasureParameter measureParameter;

	/**
	 * Last measured value, 0 until one arrives, so save does nothing useful before a positive
	 * result.
	 */
	private float mResult;

	/**
	 * Steps from empty to batch to test and chooses what the start button sends.
	 */
	private String enteredStatus = "";

	private EditText batchNumber;
	private Button submit;
	String  className, packageName,language,pid;
	Button save;
	Button discard;
	private TextView stripDetected;
	private TextView bloodDetected;

	private TextView result;

	private DonutProgress progress;
	private Handler handler = new Handler();

	/**
	 * Kept so that exactly this loop can be removed; it stays null until the first ready event.
	 */
	Runnable runnable;
	private long startTime;
	/**
	 * Set on the first start press and used only to log how long the measurement took up to save.
	 */
	private long measureStartTime;

	// Spins the progress ring by 10 degrees every 10 ms until the callbacks are removed. A ring
	// started on an earlier ready event is stopped first.
	private void progressDisplay() {
		progress.setMax(100);
		progress.setProgress(70);
		handler.removeCallbacks(runnable);
		runnable = new Runnable() {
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
		};
		// A zero delay runs the first step on the handler's next pass.
		handler.postDelayed(runnable, 0);
	}
	private void showToastMessage(String message){
		Toast.makeText(HemoglobinSensor.this, message,Toast.LENGTH_SHORT).show();
	}

	// SUCCESS_START to SUCCESS_BLOOD_DETECTED are device status codes; any other value is the
	// measured result.
	@Override
	public void dataReceived(float value) {
		if (value == USBMeasureParameter.SUCCESS_START) {
			showToastMessage(getResources().getString(R.string.device_is_started));
			// Status becomes batch as soon as the device starts, so the next start press sends the
			// test command whether or not a batch number has been saved.
			enteredStatus = "batch";
			start.setText(getResources().getString(R.string.test));
			batchNumber.setVisibility(View.VISIBLE);
			submit.setVisibility(View.VISIBLE);
		} else if (value == USBMeasureParameter.SUCCESS_BATCH){
			enteredStatus = "batch";
			showToastMessage(getResources().getString(R.string.batch_number_is_saved));
			start.setText(getResources().getString(R.string.test));
			batchNumber.setVisibility(View.INVISIBLE);
			submit.setVisibility(View.INVISIBLE);
		} else if(value == USBMeasureParameter.SUCCESS_STRIP_DETECTED){
			stripDetected.setText(getResources().getString(R.string.strip_detected));
			batchNumber.setVisibility(View.INVISIBLE);
			submit.setVisibility(View.INVISIBLE);
		} else if(value == USBMeasureParameter.SUCCESS_BLOOD_DETECTED){
			bloodDetected.setText(getResources().getString(R.string.blood_detected));
		} else {
			// After a result the button reads off, and its next press turns the device off.
			start.setText(getResources().getString(R.string.off));
			enteredStatus = "test";
			mResult = value;
			// A value of -1 or lower is stored and moves the state to test but is not shown; save
			// then refuses it because it is not above 0.
			if (mResult > -1.0f) {
				result.setText(mResult + " g/dL");
			}
			// The ring is stopped only if a ready event started it.
			if(runnable != null) {
				handler.removeCallbacks(runnable);
				progress.setMax(0);
				progress.setProgress(0);
			}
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
				measureParameter.onDestroy();
				Intent in=new Intent();
				in.setComponent(new ComponentName(packageName, className));
				in.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				// The float is sent as text; for example, 13.2f becomes "13.2".
				in.putExtra(HEMOGLOBIN_VALUE, String.valueOf(mResult));
				in.putExtra("sensor_type", "Hemoglobin");
				startActivity(in);
				finish();

			}else{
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
			// The icon and the scan text both start device discovery.
			case R.id.blood_icon:
			case R.id.scan:
				measureParameter.scanUSBDevice();
				break;

			case R.id.start:
				if (enteredStatus.equals("")) {
					measureParameter.hemoglobinStart();
					measureStartTime = System.currentTimeMillis();
					Log.d(TAG, "onClick: time2"+measureStartTime);
				} else if (enteredStatus.equalsIgnoreCase("batch")) {
					measureParameter.hemoglobinTest();
				} else if (enteredStatus.equalsIgnoreCase("test")) {
					measureParameter.hemoglobinTurnOff();
					// Clears any ring posts still running once the device is off.
					handler.removeCallbacksAndMessages(null);

				}
				break;

			case R.id.submit:
				// The text is trimmed first. Empty text gets one prompt and 1 or 2 characters get
				// another. Exactly 3 characters are sent, and longer input is ignored with no
				// message; for example, " 12 " becomes "12" and triggers the three-character
				// prompt.
				if (batchNumber.getText().toString().trim().isEmpty()) {
					showToastMessage(getResources().getString(R.string.plase_enter_batch_number));
				} else if (batchNumber.getText().toString().trim().length() < 3
						&& batchNumber.getText().toString().trim().length() > 0) {
					showToastMessage(getResources().getString(R.string.plase_enter_three_batch_number));
				} else if (batchNumber.getText().toString().trim().length() == 3) {
					measureParameter.hemoglobinBatch(batchNumber.getText()
							.toString().trim());
				}
				break;
			case R.id.save:
				// Only a shown result is saved; without one, back asks to save or discard.
				if(mResult > 0){
					Toast.makeText(this,getResources().getString(R.string.saved_successfully),Toast.LENGTH_SHORT).show();
					select = true;
				}
				long measureEndTime = System.currentTimeMillis();
				Log.d(TAG, "onClick: endtime"+measureEndTime);
				// If start was never pressed, measureStartTime is 0 and this logs the current
				// epoch milliseconds.
				long measureTime =measureEndTime -measureStartTime;
				Log.d("TAG", "Running time 2: "+measureTime+" milliseconds");
				onBackPressed();
				break;
			case R.id.discard:
				finish();
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Captured before anything else so the ready log measures the full time from creation.
		startTime = System.currentTimeMillis();
		Log.d(TAG, "onCreate: time "  +startTime);
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		language=intent.getStringExtra("language");
		LanguageSetter.setLanguage(this,language);
		setContentView(R.layout.activity_hemoglobin);

		bloodIcon = (ImageView) findViewById(R.id.blood_icon);
		scan = (TextView) findViewById(R.id.scan);
		this.progress = (DonutProgress) findViewById(R.id.donut_progress);
		this.batchNumber = (EditText) findViewById(R.id.batch_num);
		this.start = (Button) findViewById(R.id.start);
		this.submit = (Button) findViewById(R.id.submit);
		this.stripDetected = (TextView) findViewById(R.id.strip_detected);
		this.bloodDetected = (TextView) findViewById(R.id.blood_detected);
		this.result = (TextView) findViewById(R.id.result);
		this.save = (Button) findViewById(R.id.save);
		this.discard = (Button) findViewById(R.id.discard);
		this.bloodIcon.setOnClickListener(this);
		this.scan.setOnClickListener(this);
		this.start.setOnClickListener(this);
		this.submit.setOnClickListener(this);
		this.save.setOnClickListener(this);
		this.discard.setOnClickListener(this);

		// Created after the views are bound, because its callbacks update them.
		measureParameter = new USBMeasureParameter(this);
		this.pid=intent.getStringExtra("pid");
		className=intent.getStringExtra("class_name");
		DebugLog.log("className",""+className);
		packageName=intent.getStringExtra("package_name");
		DebugLog.log("packageName",""+packageName);
		DebugLog.log(TAG,"I-assist_language, (hemoglobin) lang = "+language);
		// Writes a shared static flag, defaulting to true, that other code reading SensorSettings
		// sees.
		SensorSettings.demoMode = intent.getBooleanExtra("use_sensor", true);

		// Batch entry stays hidden until the device reports SUCCESS_START.
		this.batchNumber.setVisibility(View.INVISIBLE);
		this.submit.setVisibility(View.INVISIBLE);

	}

	@Override
	protected void onDestroy() {
		handler.removeCallbacksAndMessages(null);
		measureParameter.onDestroy();
		super.onDestroy();
	}

	@Override
	public void onDettach(String usbDeviceName) {
		Toast.makeText(this,getResources().getString(R.string.usb_device_detached),Toast.LENGTH_SHORT).show();
		// Detach blanks the ring; its rotation posts continue until they are removed.
		progress.setMax(0);
		progress.setProgress(0);
	}

	@Override
	public void onUSBDeviceReady() {
		long endTime = System.currentTimeMillis();
		// Logs the time from onCreate to the device being ready.
		Log.d("TAG", "Running time : "+(endTime - startTime)+" milliseconds");
		showToastMessage(getResources().getString(R.string.usb_port_is_connected));
		progressDisplay();
	}
}
