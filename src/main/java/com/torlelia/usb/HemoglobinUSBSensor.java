/*
 * Provides a hemoglobin test screen with separate on, off, test and batch buttons that call the
 * USB library directly. It returns nothing to any caller. Each status code from dataReceived
 * reveals or enables the controls for the next step: start shows batch entry, a saved batch shows
 * test, and detected blood shows the result fields. The options menu's scan item starts device
 * discovery, and the ready callback only shows a toast.
 */
package com.torlelia.usb;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Keep;

import com.torlelia.nova_iassist.R;
import com.brilarix.libble.USBMeasureParameter;

@Keep
public class HemoglobinUSBSensor extends Activity implements View.OnClickListener,
		USBMeasureParameter.FloatDataListener {

	private static final String TAG = HemoglobinUSBSensor.class.getSimpleName();
	/**
	 * Chooses which menu items onCreateOptionsMenu shows.
	 */
	private boolean mScanning;
	private Button start;
	private String status = "";

	private USBMeasureParameter measureParameter;

	private TextView result;

	private EditText batch_num;

	private Button submitBatch;

	private Button test;
	private Button stop;
	private TextView response;
	private TextView batch_txt;

	private void showToastMessage(String message){
		Toast.makeText(HemoglobinUSBSensor.this, message,Toast.LENGTH_SHORT).show();
	}

	// SUCCESS_START to SUCCESS_BLOOD_DETECTED are device status codes; any other value is the
	// measured result.
	@Override
	public void dataReceived(float value) {
		if (value == USBMeasureParameter.SUCCESS_START) {
			// Start is swapped for stop, but stop stays disabled until a measured value arrives.
			start.setVisibility(View.GONE);
			stop.setVisibility(View.VISIBLE);
			stop.setEnabled(false);
			submitBatch.setEnabled(true);
			batch_txt.setVisibility(View.VISIBLE);
			batch_num.setVisibility(View.VISIBLE);
			showToastMessage(getResources().getString(R.string.device_is_started));
		} else if (value == USBMeasureParameter.SUCCESS_BATCH){
			// After the batch is accepted, the test button appears and batch entry is removed.
			test.setVisibility(View.VISIBLE);
			submitBatch.setVisibility(View.GONE);
			stop.setEnabled(false);
			batch_txt.setVisibility(View.GONE);
			batch_num.setVisibility(View.GONE);
			showToastMessage(getResources().getString(R.string.batch_number_is_saved));
		} else if(value == USBMeasureParameter.SUCCESS_STRIP_DETECTED){
			showToastMessage(getResources().getString(R.string.strip_detected));
		} else if(value == USBMeasureParameter.SUCCESS_BLOOD_DETECTED){
			// The result fields are revealed only once blood is detected.
			response.setVisibility(View.VISIBLE);
			result.setVisibility(View.VISIBLE);
			showToastMessage(getResources().getString(R.string.blood_detected));
		} else {
			// A value re-enables stop and disables test, so one test is run per start.
			stop.setEnabled(true);
			test.setEnabled(false);
			// Any non-status value is shown with its unit; for example, 12.5f shows "12.5 g/dL".
			result.setText(value + " g/dL");
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.on:
			// Clears the previous result before the next run.
			result.setText("");
			measureParameter.hemoglobinStart();
			break;
		case R.id.off:
			measureParameter.hemoglobinTurnOff();
			break;

		case R.id.test:
			measureParameter.hemoglobinTest();
			break;

		case R.id.batchnum:
			// The text is trimmed first. Empty text gets one prompt and 1 or 2 characters get
			// another. Exactly 3 characters are sent, and longer input is ignored with no message.
			if (batch_num.getText().toString().trim().isEmpty()){
				showToastMessage(getResources().getString(R.string.batch_text));
			} else if (batch_num.getText().toString().trim().length() < 3
					&& batch_num.getText().toString().trim().length() > 0) {
				showToastMessage(getResources().getString(R.string.plase_enter_three_batch_number));
			} else if (batch_num.getText().toString().trim().length() == 3) {
				measureParameter.hemoglobinBatch(batch_num.getText()
						.toString().trim());
			}
			break;

		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hemoglobin);

		this.batch_num = (EditText) findViewById(R.id.batch_num);
		this.start = (Button) findViewById(R.id.on);
		this.stop = (Button) findViewById(R.id.off);
		this.submitBatch = (Button) findViewById(R.id.batchnum);
		this.test = (Button) findViewById(R.id.test);
		this.result = (TextView) findViewById(R.id.result);
		this.batch_txt = (TextView) findViewById(R.id.batch_txt);
		this.response = (TextView) findViewById(R.id.response);

		// Submit stays disabled until SUCCESS_START enables it.
		this.submitBatch.setEnabled(false);

		this.start.setOnClickListener(this);
		this.stop.setOnClickListener(this);
		this.submitBatch.setOnClickListener(this);
		this.test.setOnClickListener(this);

		measureParameter = new USBMeasureParameter(this);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		// While not scanning, stop is hidden and scan is shown; while scanning, refresh shows an
		// indeterminate progress view.
		if (!mScanning) {
			menu.findItem(R.id.menu_stop).setVisible(false);
			menu.findItem(R.id.menu_scan).setVisible(true);
			menu.findItem(R.id.menu_refresh).setActionView(null);
		} else {
			menu.findItem(R.id.menu_stop).setVisible(true);
			menu.findItem(R.id.menu_scan).setVisible(false);
			menu.findItem(R.id.menu_refresh).setActionView(R.layout.actionbar_indeterminate_progress);
		}
		return true;
	}

	@Override
	protected void onDestroy() {
		measureParameter.onDestroy();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the scan item acts; every selection still returns true, so it counts as handled.
		if (item.getItemId() == R.id.menu_scan) {
			measureParameter.scanUSBDevice();
		}
		return true;
	}

	@Override
	public void onUSBDeviceReady() {
		showToastMessage(getResources().getString(R.string.usb_port_is_connected));
	}
}
