package com.torlelia.usb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.brilarix.usb.UsbSerialDriver;
import com.brilarix.usb.UsbSerialProber;
import com.torlelia.nova_iassist.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import standin.Host;
import standin.HemoglobinMeter;
import standin.PcMeter;
import standin.RecordMeter;

@RunWith(RobolectricTestRunner.class)
public class UsbScanScreensTest {

    @Test
    public void usbDeviceScanNewReadsTheGlucoseOfThePcMeterAndLogsEveryChunk() throws Exception {
        PcMeter meter = new PcMeter(300, 180).attach();
        UsbDeviceScanNew activity = Robolectric.setupActivity(UsbDeviceScanNew.class);
        shadowOf(activity).clickMenuItem(R.id.menu_scan);
        Host.settle(() -> meter.baudRate == 38400);
        // The line says something before any command; the frame that follows is still read
        ReflectionHelpers.callInstanceMethod(activity, "updateReceivedData", ClassParameter.from(byte[].class, "OK\r\n".getBytes()));
        activity.findViewById(R.id.gluco_btn).performClick();
        EditText gluco = activity.findViewById(R.id.gluco_result);
        // On this screen the value and unit are separated by three spaces; on UsbDeviceSensors
        // they are separated by one.
        Host.settle(() -> gluco.getText().toString().equals("300   mg/dl"));
        String log = new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "bloodtest.txt").toPath()));
        // The log holds each byte as a decimal followed by a space: 79 75 13 10 are the injected
        // "OK\r\n", and 36 80 67 are the "$PC" that starts the meter's frame.
        assertEquals("79 75 13 10 36 80 67 ", log.substring(0, 21));
        // The frame ends with byte 17 = 300 & 0xFF = 44, byte 18 = 300 >> 8 = 1 and the newline
        // 10. PcMeter sends these in its second chunk, bytes 8 to 19, so the first chunk alone
        // would not end the log this way.
        assertEquals("44 1 10 ", log.substring(log.length() - 8));
    }

    @Test
    public void usbDeviceSensorsPutsEachReadingInItsFieldAndOpensTheHemoglobinScreenThatMeasures() {
        PcMeter meter = new PcMeter(300, 180).attach();
        ActivityController<UsbDeviceSensors> sensors = Robolectric.buildActivity(UsbDeviceSensors.class).setup();
        UsbDeviceSensors activity = sensors.get();
        shadowOf(activity).clickMenuItem(R.id.menu_scan);
        Host.settle(() -> meter.baudRate == 38400);
        activity.findViewById(R.id.gluco_btn).performClick();
        EditText gluco = activity.findViewById(R.id.gluco_result);
        Host.settle(() -> gluco.getText().toString().equals("300 mg/dl"));
        activity.findViewById(R.id.chole_btn).performClick();
        EditText chole = activity.findViewById(R.id.chole_result);
        Host.settle(() -> chole.getText().toString().equals("180 mg/dl"));
        activity.findViewById(R.id.hemog).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(HemoglobinUSBSensor.class.getName(), started.getComponent().getClassName());
        sensors.pause().stop();
        // Removing the PC meter from the UsbManager means the hemoglobin screen's scan cannot be
        // offered it.
        shadowOf((UsbManager) activity.getSystemService(Context.USB_SERVICE)).removeUsbDevice(meter.device);
        // With tenths false, the meter answers a test with "R: 1 Hb: 12.5", which the screen must
        // show as "12.5 g/dL".
        HemoglobinMeter hemoglobinMeter = new HemoglobinMeter(12.5f, false).attach();
        HemoglobinUSBSensor hemoglobin = Robolectric.buildActivity(HemoglobinUSBSensor.class, started).setup().get();
        shadowOf(hemoglobin).clickMenuItem(R.id.menu_scan);
        Host.settle(() -> hemoglobinMeter.baudRate == 19200);
        // The on command starts with U371, and the meter answers it with "ON"; the batch field is
        // awaited after that reply.
        hemoglobin.findViewById(R.id.on).performClick();
        Host.settle(() -> hemoglobin.findViewById(R.id.batch_num).getVisibility() == View.VISIBLE);
        EditText batch = hemoglobin.findViewById(R.id.batch_num);
        batch.setText("12");
        hemoglobin.findViewById(R.id.batchnum).performClick();
        // A two-character batch is refused with this toast, and only "123" reaches the meter, as
        // the text after U403.
        assertEquals("Please enter a three-character batch number", ShadowToast.getTextOfLatestToast());
        batch.setText("123");
        hemoglobin.findViewById(R.id.batchnum).performClick();
        Host.settle(() -> hemoglobin.findViewById(R.id.test).getVisibility() == View.VISIBLE);
        assertEquals("123", hemoglobinMeter.batch);
        hemoglobin.findViewById(R.id.test).performClick();
        TextView result = hemoglobin.findViewById(R.id.result);
        Host.settle(() -> result.getText().toString().equals("12.5 g/dL"));
        // The meter sends "STRIP INSERTED" and "BLOOD DETECTED" before its result, and the screen
        // reports the second as this toast.
        assertTrue(ShadowToast.showedToast("Blood detected"));
    }

    @Test
    public void usbDeviceSensorsShowsACodeFreeReadingInItsOwnField() {
        // The meter stores one record whose glucose word, bytes 10-11 big-endian, is 123.
        RecordMeter meter = RecordMeter.codeFreeGlucometer().glucose(123).attach();
        UsbDeviceSensors activity = Robolectric.setupActivity(UsbDeviceSensors.class);
        shadowOf(activity).clickMenuItem(R.id.menu_scan);
        Host.settle(() -> meter.baudRate == 38400);
        // switchOn sends the hello frame. The meter answers a search request (0x40) with its id
        // record and each next request (0x60) with the next stored record, then the end frame.
        meter.switchOn();
        EditText codeFree = activity.findViewById(R.id.gluco_result_sd_codefree);
        Host.settle(() -> codeFree.getText().toString().equals("123 mg/dl"));
    }

    @Test
    public void webCamTestButtonOpensTheMeter() {
        PcMeter meter = new PcMeter(300, 180).attach();
        WebCamTest activity = Robolectric.setupActivity(WebCamTest.class);
        activity.findViewById(R.id.b1).performClick();
        // Settles until something is logged under the onusbdeviceready tag, then checks the baud
        // rate the meter was set to.
        Host.settle(() -> !ShadowLog.getLogsForTag("onusbdeviceready").isEmpty());
        assertEquals(38400, meter.baudRate);
    }

    @Test
    public void theDefaultProberKnowsOnlyThePcAndLipidMeterPair() {
        // All three meters are attached, but only the PC meter's vendor 1659 and product 8963,
        // which the lipid meter shares, should yield a driver.
        new PcMeter(1, 1).attach();
        new HemoglobinMeter(1, false).attach();
        RecordMeter.codeFreeGlucometer().attach();
        UsbManager manager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        List<UsbSerialDriver> drivers = UsbSerialProber.getDefaultProber().probeDevices(manager);
        assertEquals(1, drivers.size());
        assertEquals(1659, drivers.get(0).getDevice().getVendorId());
        // That one driver exposes a single serial port.
        assertTrue(drivers.get(0).getPorts().size() == 1);
    }
}
