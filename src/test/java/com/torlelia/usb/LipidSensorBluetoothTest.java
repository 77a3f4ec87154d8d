/*
 * Covers the Bluetooth path of LipidSensor. Each test opens the screen as LaunchActivity starts
 * it, picks Bluetooth in the first dialog and confirms the instructions in the next. A
 * LipidBluetoothMeter set up with a lipid or a glucose record then sends it. The tests check the
 * shown text, the bytes the meter received and the values saved for the caller. They also check
 * cleanup when the screen is left in mid-reading, and that a permanent denial brings no repeated
 * request.
 */
package com.torlelia.usb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.StartScreen.fromLaunch;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.widget.TextView;

import com.torlelia.nova_iassist.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.ExecutorService;

import standin.Host;
import standin.LipidBluetoothMeter;
import standin.PermissionDialog;

@RunWith(RobolectricTestRunner.class)
public class LipidSensorBluetoothTest {

    private ActivityController<LipidSensor> controller;
    private LipidSensor activity;

    @Before
    public void openBluetoothReading() {
        // Bluetooth is on before setup, so the Bluetooth choice can go ahead without asking to
        // enable it.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        controller = Robolectric.buildActivity(LipidSensor.class, fromLaunch()).setup();
        activity = controller.get();
    }

    /** Chooses Bluetooth, confirms the instructions and grants what the screen asks for. */
    private void startReading() {
        // The latest dialog is first the device choice and then the instructions that choosing
        // opens, so the two clicks must come in this order.
        ShadowDialog.getLatestDialog().findViewById(R.id.bluetooth_device).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        PermissionDialog.answer(activity, true);
    }

    private String shown() {
        return ((TextView) activity.findViewById(R.id.glucometer)).getText().toString();
    }

    @Test
    public void theLa20LipidRecordIsShownAndSaved() {
        // The meter is made before the reading starts and sends its record only when send() is
        // called.
        LipidBluetoothMeter meter = LipidBluetoothMeter.withLipid(200, 150, 50);
        startReading();
        meter.send();
        Host.settle(() -> shown().startsWith("Total"));
        // The LDL line uses the Friedewald value: 200 − 50 − 150 / 5 = 120.00.
        assertEquals("Total cholesterol: 200\nHDL cholesterol: 50\nTriglycerides: 150\nLDL: \n120.00", shown());
        // The meter must have received three seven-byte frames, in this order, and nothing else.
        assertArrayEquals(new byte[]{0x73, 0x10, 0x04, 0x10, 0x40, 0x50, (byte) 0xAA, 0x73, 0x10, 0x04, 0x10, 0x60, 0x70,
                (byte) 0xAA, 0x73, 0x10, 0x04, 0x10, 0x60, 0x70, (byte) 0xAA}, meter.received.toByteArray());
        activity.findViewById(R.id.save).performClick();
        // Settling on a condition that always holds only lets the save finish before the started
        // intent is read.
        Host.settle(() -> true);
        Intent result = shadowOf(activity).getNextStartedActivity();
        assertEquals("LipidCare", result.getStringExtra("sensor_type"));
        assertEquals("200", result.getStringExtra("total_cholesterol"));
        // The second LDL value fits 200 / 1.19 + 150 / 1.9 − 50 / 1.1 − 38 = 163.56.
        assertEquals("163.56", result.getStringExtra("ldl_iranian"));
    }

    @Test
    public void leavingDuringAReadingStopsTheServerAndTheProgressRing() {
        LipidBluetoothMeter.withLipid(200, 150, 50);
        startReading();
        // The test waits until the serverSocket field, read by reflection, is set, so that the
        // screen is destroyed while a reading is under way.
        Host.settle(() -> ReflectionHelpers.getField(activity, "serverSocket") != null);
        ExecutorService server = ReflectionHelpers.getField(activity, "executorService");
        controller.pause().stop().destroy();
        // Destroying the screen must shut down the executor that runs the server, and Host.quiet
        // must report that nothing else is still running.
        assertTrue(server.isShutdown());
        assertTrue(Host.quiet());
    }

    @Test
    public void permissionsDeniedForGoodAreNotAskedForAgain() {
        ShadowDialog.getLatestDialog().findViewById(R.id.bluetooth_device).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        // The screen asks for permissions after the two dialogs, and the permanent denial must not
        // lead to a second request.
        assertSame(PermissionDialog.answer(activity, false), shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void aLa20GlucoseRecordIsSavedAsGlucometerValue() {
        LipidBluetoothMeter meter = LipidBluetoothMeter.withGlucose(110);
        startReading();
        meter.send();
        Host.settle(() -> shown().equals("110"));
        activity.findViewById(R.id.save).performClick();
        Host.settle(() -> true);
        Intent result = shadowOf(activity).getNextStartedActivity();
        // A glucose record read on the lipid screen is saved under the Glucometer sensor type,
        // with only glucometer_value set.
        assertEquals("Glucometer", result.getStringExtra("sensor_type"));
        assertEquals("110", result.getStringExtra("glucometer_value"));
    }
}
