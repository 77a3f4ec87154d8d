/*
 * Displays six device-information strings handed over by the launching intent, one per TextView in
 * the activity_deviceinfo_activity layout. onCreate inflates the layout, looks up each view by id,
 * reads the matching string extra and sets it as that view's text. The layout must be set first,
 * or every findViewById returns null.
 */
package com.torlelia.ble;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.torlelia.nova_iassist.R;

public class DeviceInfoActivity extends Activity 
{

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_deviceinfo_activity);
		
		final TextView modelNo = (TextView) findViewById(R.id.model_no);
		final TextView SerialNo = (TextView) findViewById(R.id.serial_no);
		final TextView Firmware = (TextView) findViewById(R.id.firmware);
		final TextView Hardware  = (TextView) findViewById(R.id.hardware);
		final TextView Software = (TextView) findViewById(R.id.software);
		final TextView manufact = (TextView) findViewById(R.id.manufacturer);
		// No null check is made. An absent extra gives null, and TextView.setText(null) shows an
		// empty field rather than throwing.
		String deviceModelNo = getIntent().getStringExtra("deviceInfoModelNumberString");
		String deviceSerialNo = getIntent().getStringExtra("deviceInfoSerialNumberString");
		String deviceFirmwareNo = getIntent().getStringExtra("deviceInfoFirmwareRevisionString");
		String deviceHardwareNo = getIntent().getStringExtra("deviceInfoHardwareRevisionString");
		String deviceSoftwareNo = getIntent().getStringExtra("deviceInfoSoftwareRevisionString");
		String deviceManfact = getIntent().getStringExtra("deviceInfoManufacturerNameString");
		
		modelNo.setText(deviceModelNo);
		SerialNo.setText(deviceSerialNo);
		Firmware.setText(deviceFirmwareNo);
		Hardware.setText(deviceHardwareNo);
		Software.setText(deviceSoftwareNo);
		manufact.setText(deviceManfact);
		
	}

}
