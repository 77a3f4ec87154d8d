/*
 * Passes USB measuring work to a USBMeasureParameter and shows what it reports. The scan menu
 * clears the result fields and starts a device scan. The test buttons send the glucose or
 * cholesterol command and set status. dataReceived then uses status to choose the field for each
 * value, and with no test selected it shows a power-state message or fills the code-free
 * glucometer field. Tapping the hemoglobin image opens HemoglobinUSBSensor.
 */
package com.torlelia.usb;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.Keep;

import com.torlelia.nova_iassist.R;
import com.brilarix.libble.USBMeasureParameter;

@Keep
public class UsbDeviceSensors extends Activity implements
		USBMeasureParameter.FloatDataListener,View.OnClickListener {
	private static final String TAG = UsbDeviceSensors.class
			.getSimpleName();

	private boolean mScanning;
	private ImageView glucometer, cholesterol;
	private EditText gluco, chole;
	private String status = "";
	private EditText sdCodeFreeGlucometer;
	private ImageView hemoglobin;

	private USBMeasureParameter measureParameters;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.usb_device_scan);
		final ActionBar actionBar = getActionBar();
		actionBar.setTitle(R.string.usb_devices);


		gluco = (EditText) findViewById(R.id.gluco_result);
		chole = (EditText) findViewById(R.id.chole_result);
		sdCodeFreeGlucometer = (EditText)findViewById(R.id.gluco_result_sd_codefree);
		glucometer = (ImageView) findViewById(R.id.gluco);
		cholesterol = (ImageView) findViewById(R.id.chole);
		hemoglobin = (ImageView) findViewById(R.id.hemog);
		hemoglobin.setOnClickListener(this);

		// The helper reports back through this activity's listener methods and is released in
		// onDestroy.
		measureParameters = new USBMeasureParameter(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		if (!mScanning) {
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
		measureParameters.onDestroy();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		case R.id.menu_scan:
			gluco.setText(" ");
			sdCodeFreeGlucometer.setText("");
			chole.setText(" ");
			measureParameters.scanUSBDevice();
			break;

		default:
			break;
		}
		return true;
	}


	@Override
	protected void onResume() {
		super.onResume();

	}

	/**
	 * status is set only here and never cleared in this class, so after the first press every
	 * later value goes to that test's field.
	 */
	public void start_screen(View v) {

		switch (v.getId()) {
		case R.id.gluco_btn:
			measureParameters.sendGlucometerCommand();
			status = "yes";
			break;

		case R.id.chole_btn:
			measureParameters.sendCholesterolCommand();
			status = "no";

			break;

		default:
			break;
		}

	}

	@Override
	public void dataReceived(float data) {
		// The cast drops the fraction, so 123.9 shows as "123 mg/dl". The SUCCESS_START and
		// SUCCESS_STOP checks below compare this truncated value.
		int value = (int) data;
		String measuredValue = String.valueOf(value) + " mg/dl";
		EditText editText;
		if(status.equals("yes")){
			editText = gluco;
		}else if(status.equals("no")){
			editText = chole;
		}else {
			// With no test selected, SUCCESS_START and SUCCESS_STOP show the power-state messages
			// instead of a reading. Any other value goes to the code-free glucometer field.
			if (value == USBMeasureParameter.SUCCESS_START){
				Toast.makeText(this, getResources().getString(R.string.device_turned_on), Toast.LENGTH_SHORT).show();
				return;
			}else if (value == USBMeasureParameter.SUCCESS_STOP){
				Toast.makeText(this, getResources().getString(R.string.device_turned_off), Toast.LENGTH_SHORT).show();
				return;
			}else {
				editText = sdCodeFreeGlucometer;
			}
		}
		editText.setText(measuredValue);
	}

	@Override
	public void onUSBDeviceReady() {
		Toast.makeText(this, getResources().getString(R.string.usb_port_is_connected), Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == hemoglobin.getId()){
			startActivity(new Intent(UsbDeviceSensors.this,HemoglobinUSBSensor.class));
		}
	}
}
