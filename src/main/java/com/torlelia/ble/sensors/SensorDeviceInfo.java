/*
 * Renders device information from intent extras as one labelled, multi-line block in a single
 * TextView. Each of six extras is read with an empty-string fallback. Each value is then appended
 * after its label string resource, one field per line.
 */
package com.torlelia.ble.sensors;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.torlelia.nova_iassist.R;

public class SensorDeviceInfo extends Activity 
{
    TextView deviceInfoText;

    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_info);
        deviceInfoText = (TextView) findViewById(R.id.text_device_info);
        Intent intent = getIntent();
        // Each extra is fetched twice, once for the null test and once for the value. Without the
        // fallback, string concatenation would print the word null for a missing field.
        String modelNumber = intent.getStringExtra("model_number") == null ?"":intent.getStringExtra("model_number");
        String serialNumber = intent.getStringExtra("serial_number") == null ?"":intent.getStringExtra("serial_number");
        String firmware = intent.getStringExtra("firmware") == null ?"":intent.getStringExtra("firmware");
        String hardware = intent.getStringExtra("hardware") == null ?"":intent.getStringExtra("hardware");
        String software = intent.getStringExtra("software") == null ?"":intent.getStringExtra("software");
        String manufacturerName = intent.getStringExtra("manufacturer_name") == null ?"":intent.getStringExtra("manufacturer_name");

        // Every line, including the last, ends in \n. No separator is added between label and
        // value, so any separator must come from the label resource.
        deviceInfoText.setText(
                getResources().getString(R.string.model_number)+ modelNumber + "\n" +
                        getResources().getString(R.string.serial_number)+ serialNumber + "\n" +
                        getResources().getString(R.string.firmware_revision)+ firmware + "\n" +
                        getResources().getString(R.string.hardware_revision)+ hardware + "\n" +
                        getResources().getString(R.string.software_revision)+ software + "\n" +
                        getResources().getString(R.string.manufacturer_name)+ manufacturerName + "\n" );

    }

}
