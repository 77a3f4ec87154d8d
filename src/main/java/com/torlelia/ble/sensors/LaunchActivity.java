/*
 * Launches sensor activities in another app and takes readings back through onNewIntent. onCreate
 * records this activity's local class name and the app's package name once. Each tile listener
 * copies those two names, with the use_sensor flag, into the explicit intent it starts.
 * onNewIntent branches on the sensor_type extra and reads the extras that match that type.
 */
package com.torlelia.ble.sensors;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import logging.DebugLog;

import com.torlelia.nova_iassist.R;

/**
 * Menu of four sensor tiles. Each tile starts an activity in the "com.brilarix.probe" package by
 * explicit component. That package must be installed, or startActivity throws
 * ActivityNotFoundException.
 */
public class LaunchActivity extends Activity {

    /**
     * Tiles bound in onCreate. An id missing from activity_launch leaves a null here, which throws
     * when its listener is set.
     */
    LinearLayout fetalLayout,glucoLayout,hemoLayout,lipidLayout;
    /**
     * Sent as the use_sensor extra. onCreate sets it to true and no other code in this class
     * changes it.
     */
    boolean useSensor;
    String className,packageName;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launch);
        fetalLayout=(LinearLayout)findViewById(R.id.fetal_lay);
        glucoLayout=(LinearLayout)findViewById(R.id.gluco_lay);
        hemoLayout=(LinearLayout)findViewById(R.id.hemo_Lay);
        lipidLayout=(LinearLayout)findViewById(R.id.lipid_Lay);

        useSensor = true;
        // getLocalClassName strips the app package prefix when the class name starts with it, so
        // this can be shorter than the fully qualified name.
        className = getLocalClassName();
        DebugLog.log("className",""+className);
        packageName = getPackageName();
        DebugLog.log("packageName",""+packageName);

        fetalLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A fresh intent is built on each click, with no action, only the extras and an
                // explicit component. FLAG_ACTIVITY_NEW_TASK lets the target start in a task of
                // its own.
                Intent i = new Intent();
                i.putExtra("use_sensor", useSensor);
                i.putExtra("class_name", className);
                i.putExtra("package_name", packageName);
                i.setComponent(new ComponentName("com.brilarix.probe","com.torlelia.bluetooth.sensors.FetalDoppler1"));
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            }
        });

        // This tile and the next two use the same extras and flag as the fetal tile; only the
        // target class differs.
        glucoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent();
                i.putExtra("use_sensor", useSensor);
                i.putExtra("class_name", className);
                i.putExtra("package_name", packageName);
                i.setComponent(new ComponentName("com.brilarix.probe","com.torlelia.usb.GlucometerSensor"));
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            }
        });

        hemoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent();
                i.putExtra("use_sensor", useSensor);
                i.putExtra("class_name", className);
                i.putExtra("package_name", packageName);
                i.setComponent(new ComponentName("com.brilarix.probe","com.torlelia.usb.HemoglobinSensor"));
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            }
        });

        lipidLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent();
                i.putExtra("use_sensor", useSensor);
                i.putExtra("class_name", className);
                i.putExtra("package_name", packageName);
                i.setComponent(new ComponentName("com.brilarix.probe","com.torlelia.usb.LipidSensor"));
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            }
        });

    }

    @Override
    protected void onNewIntent(Intent i){
        String sensorType = i.getStringExtra("sensor_type");
        // A missing sensor_type skips every branch. Matching ignores case, so "glucometer" also
        // selects the second branch, and an unrecognised type reads nothing.
        if(sensorType != null){
            if(sensorType.equalsIgnoreCase("Fetal Doppler")){
                String getData = i.getStringExtra("heart_rate");
            }else if(sensorType.equalsIgnoreCase("Glucometer")){
                String getData = i.getStringExtra("glucometer_value");
            }else if(sensorType.equalsIgnoreCase("Hemoglobin")){
                String getData = i.getStringExtra("hemoglobin_value");
            }else if(sensorType.equalsIgnoreCase("LipidCare")){
                // A LipidCare result carries five separate string extras instead of the single
                // value the other types use.
                String total_cholesterol = i.getStringExtra("total_cholesterol");
                String hdl_cholesterol = i.getStringExtra("hdl_cholesterol");
                String triglycerides = i.getStringExtra("triglycerides");
                String ldl_friedewald = i.getStringExtra("ldl_friedewald");
                String ldl_iranian = i.getStringExtra("ldl_iranian");
            }
        }
    }
}
