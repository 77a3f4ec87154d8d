/*
 * Drives the USB measuring screens, each started as LaunchActivity starts it, against attached
 * meters. HemoglobinSensor is tested with a batch-number step, GlucometerSensor with a code-free
 * glucometer and LipidSensor with a lipid meter. After each scan the test waits for the baud rate
 * the meter was opened at: 19200 for the hemoglobin meter and 38400 for the record meters. Saving
 * sends the values back to LaunchActivity, saving before a result sends nothing, and destroying a
 * screen leaves nothing running. The last two tests call the lipid and hemoglobin parsers
 * directly.
 */
package com.torlelia.usb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.StartScreen.fromLaunch;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.brilarix.libble.USBMeasureParameter;
import com.brilarix.usb.SerialCommands;
import com.torlelia.nova_iassist.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;

import standin.HemoglobinMeter;
import standin.Host;
import standin.RecordMeter;

@RunWith(RobolectricTestRunner.class)
public class UsbMeasureScreensTest {

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void enterBatch(Activity activity, String batch, int submit) {
        ((EditText) activity.findViewById(R.id.batch_num)).setText(batch);
        activity.findViewById(submit).performClick();
    }

    /** Scans from the screen's scan view and, once the meter is open, switches it on. */
    private static void scanAndSwitchOn(Activity activity, RecordMeter meter) {
        activity.findViewById(R.id.scan).performClick();
        // The meter is switched on only after the screen has opened it at 38400 baud; switching it
        // on earlier would send before the port is open.
        Host.settle(() -> meter.baudRate == 38400);
        meter.switchOn();
    }

    @Test
    public void hemoglobinSensorMeasuresAndSavesToTheCaller() {
        HemoglobinMeter meter = new HemoglobinMeter(13.2f, true).attach();
        HemoglobinSensor activity = Robolectric.buildActivity(HemoglobinSensor.class, fromLaunch()).setup().get();
        activity.findViewById(R.id.scan).performClick();
        Host.settle(() -> meter.baudRate == 19200);
        // The first start only brings up the batch-number step; the second start, once the batch
        // is saved, gives the result.
        activity.findViewById(R.id.start).performClick();
        Host.settle(() -> activity.findViewById(R.id.submit).getVisibility() == View.VISIBLE);
        enterBatch(activity, "456", R.id.submit);
        Host.settle(() -> ShadowToast.showedToast("Batch number is saved"));
        activity.findViewById(R.id.start).performClick();
        Host.settle(() -> text(activity, R.id.result).equals("13.2 g/dL"));
        assertEquals("Strip detected", text(activity, R.id.strip_detected));
        assertEquals("Blood detected", text(activity, R.id.blood_detected));
        activity.findViewById(R.id.save).performClick();
        Intent result = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.torlelia.ble.sensors.LaunchActivity", result.getComponent().getClassName());
        assertEquals("13.2", result.getStringExtra("hemoglobin_value"));
        assertEquals("Hemoglobin", result.getStringExtra("sensor_type"));
    }

    @Test
    public void hemoglobinSensorBeforeAResultSavesNothingAndDiscardLeavesNothingRunning() {
        HemoglobinMeter meter = new HemoglobinMeter(13.2f, true).attach();
        ActivityController<HemoglobinSensor> controller = Robolectric.buildActivity(HemoglobinSensor.class, fromLaunch()).setup();
        HemoglobinSensor activity = controller.get();
        activity.findViewById(R.id.scan).performClick();
        Host.settle(() -> meter.baudRate == 19200);
        // Saving before any result must start nothing and show the save-or-discard toast.
        activity.findViewById(R.id.save).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("Save or discard the reading", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.discard).performClick();
        controller.pause().stop().destroy();
        // Host.quiet must show nothing left running after discard and destroy.
        assertTrue(Host.quiet());
    }

    @Test
    public void glucometerSensorReadsTheCodeFreeMeterAndSavesToTheCaller() {
        RecordMeter meter = RecordMeter.codeFreeGlucometer().glucose(123).attach();
        ActivityController<GlucometerSensor> controller = Robolectric.buildActivity(GlucometerSensor.class, fromLaunch()).setup();
        GlucometerSensor activity = controller.get();
        scanAndSwitchOn(activity, meter);
        Host.settle(() -> text(activity, R.id.glucometer).equals("123 mg/dl"));
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        // The meter must have received the bytes of sdCodefreeGlucometer followed by those of
        // sdCodefreeReceived, and nothing else.
        expected.writeBytes(SerialCommands.sdCodefreeGlucometer());
        expected.writeBytes(SerialCommands.sdCodefreeReceived());
        assertArrayEquals(expected.toByteArray(), meter.received.toByteArray());
        activity.findViewById(R.id.save).performClick();
        Intent result = shadowOf(activity).getNextStartedActivity();
        assertEquals("123", result.getStringExtra("glucometer_value"));
        assertEquals("Glucometer", result.getStringExtra("sensor_type"));
        controller.pause().stop().destroy();
        assertTrue(Host.quiet());
    }

    @Test
    public void glucometerSensorGivenALipidRecordShowsRecordNotFound() {
        // A lipid meter gives the glucometer screen a record it cannot use, which it reports as
        // Record not found.
        RecordMeter meter = RecordMeter.lipidMeter().lipid(200, 150, 50).attach();
        GlucometerSensor activity = Robolectric.buildActivity(GlucometerSensor.class, fromLaunch()).setup().get();
        scanAndSwitchOn(activity, meter);
        Host.settle(() -> text(activity, R.id.glucometer).equals("Record not found"));
    }

    @Test
    public void lipidSensorOverUsbShowsTheRecordAndSavesTheFiveValues() {
        RecordMeter meter = RecordMeter.lipidMeter().lipid(200, 150, 50).attach();
        LipidSensor activity = Robolectric.buildActivity(LipidSensor.class, fromLaunch()).setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.usb_device).performClick();
        // Saving right after choosing USB, before any scan, must start nothing.
        activity.findViewById(R.id.save).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        scanAndSwitchOn(activity, meter);
        Host.settle(() -> text(activity, R.id.glucometer).startsWith("Total"));
        assertEquals("Total cholesterol: 200\nHDL cholesterol: 50\nTriglycerides: 150\nLDL: \n120.00",
                text(activity, R.id.glucometer));
        activity.findViewById(R.id.save).performClick();
        Host.settle(() -> true);
        Intent result = shadowOf(activity).getNextStartedActivity();
        assertEquals("LipidCare", result.getStringExtra("sensor_type"));
        assertEquals("200", result.getStringExtra("total_cholesterol"));
        assertEquals("50", result.getStringExtra("hdl_cholesterol"));
        assertEquals("150", result.getStringExtra("triglycerides"));
        assertEquals("120.00", result.getStringExtra("ldl_friedewald"));
        // Both LDL values are saved as text with two decimals: Friedewald 120.00, and 163.56 from
        // the second formula.
        assertEquals("163.56", result.getStringExtra("ldl_iranian"));
    }

    @Test
    public void lipidSensorOverUsbGivenAnEmptyMeterShowsRecordNotFound() {
        // A lipid meter with no record set must also end in Record not found, not in empty values.
        RecordMeter meter = RecordMeter.lipidMeter().attach();
        LipidSensor activity = Robolectric.buildActivity(LipidSensor.class, fromLaunch()).setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.usb_device).performClick();
        scanAndSwitchOn(activity, meter);
        Host.settle(() -> text(activity, R.id.glucometer).equals("Record not found"));
    }

    @Test
    public void lipidResultGivesTcHdlTgAndBothLdlFormulas() {
        // TC 0x00c8 = 200, TG 0x0096 = 150, HDL 0x0032 = 50 at hex offsets 20, 24, 28
        String frame = "7350172100000000000000c800960032000000000000000000aa";
        String[] expected = {"200", "50", "150", "120.00", "163.56"};
        LipidSensor activity = Robolectric.buildActivity(LipidSensor.class, fromLaunch()).setup().get();
        assertArrayEquals(expected, activity.getLipidResult(frame));
        // USBMeasureParameter must parse the same frame into the same five values as the screen.
        assertArrayEquals(expected, new USBMeasureParameter(activity).getLipidResult(frame));
    }

    @Test
    public void hemoglobinResultIsReadInTenthsAndANonNumberReportsNothing() {
        HemoglobinUSBSensor activity = Robolectric.setupActivity(HemoglobinUSBSensor.class);
        USBMeasureParameter measure = ReflectionHelpers.getField(activity, "measureParameter");
        // status is set to TEST before the bytes are fed in; the reply "125" is then read in
        // tenths and shown as 12.5 g/dL.
        ReflectionHelpers.setField(measure, "status", "TEST");
        ReflectionHelpers.callInstanceMethod(measure, "updateReceivedData", ClassParameter.from(byte[].class, "125".getBytes()));
        assertEquals("12.5 g/dL", text(activity, R.id.result));
        ReflectionHelpers.callInstanceMethod(measure, "updateReceivedData", ClassParameter.from(byte[].class, "ERR".getBytes()));
        // ERR is not a number, so the result keeps the earlier 12.5 g/dL instead of being cleared.
        assertEquals("12.5 g/dL", text(activity, R.id.result));
    }
}
