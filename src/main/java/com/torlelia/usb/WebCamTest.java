/*
 * Sets the profile "cam" on a USBMeasureParameter and starts a USB scan when the button is
 * pressed. Every connect, attach, detach and data callback only writes a log line, so nothing is
 * shown on screen.
 */
package com.torlelia.usb;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import serial.DebugLog;

import com.torlelia.nova_iassist.R;
import com.brilarix.libble.USBMeasureParameter;

public class WebCamTest extends Activity implements
        USBMeasureParameter.DeviceConnectListener,
        USBMeasureParameter.FloatDataListener{


    Button button;

    private USBMeasureParameter measureParameters;

    private String profile = "cam";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_cam_test);
        button = (Button)findViewById(R.id.b1);

        measureParameters = new USBMeasureParameter(this);

        // The profile is set once, before any scan, because the button only calls scanUSBDevice.
        measureParameters.setLipidProfile(profile);


        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                measureParameters.scanUSBDevice();

            }
        });
    }

    @Override
    public void onUSBDeviceReady() {

        DebugLog.log("onusbdeviceready"," called");
    }

    @Override
    public void dataReceived(float param) {
        DebugLog.log("datarecieved"," called");
    }

    @Override
    public void onAttach(String deviceName) {
        DebugLog.log("onattch"," called");

    }

    @Override
    public void onDettach(String deviceName) {
        DebugLog.log("ondettch"," called");

    }
}
