package com.torlelia.usb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbManager;
import android.os.Environment;
import android.widget.EditText;

import com.brilarix.usb.UsbSerialDriver;
import com.brilarix.usb.UsbSerialProber;
import com.torlelia.nova_iassist.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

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
        activity.findViewById(R.id.gluco_btn).performClick();
        EditText gluco = activity.findViewById(R.id.gluco_result);
        Host.settle(() -> gluco.getText().toString().equals("300   mg/dl"));
        String log = new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "bloodtest.txt").toPath()));
        assertEquals("36 80 67 ", log.substring(0, 9));
        assertEquals("44 1 10 ", log.substring(log.length() - 8));
    }

    @Test
    public void usbDeviceSensorsPutsEachReadingInItsFieldAndOpensTheHemoglobinScreen() {
        PcMeter meter = new PcMeter(300, 180).attach();
        UsbDeviceSensors activity = Robolectric.setupActivity(UsbDeviceSensors.class);
        shadowOf(activity).clickMenuItem(R.id.menu_scan);
        Host.settle(() -> meter.baudRate == 38400);
        activity.findViewById(R.id.gluco_btn).performClick();
        EditText gluco = activity.findViewById(R.id.gluco_result);
        Host.settle(() -> gluco.getText().toString().equals("300 mg/dl"));
        activity.findViewById(R.id.chole_btn).performClick();
        EditText chole = activity.findViewById(R.id.chole_result);
        Host.settle(() -> chole.getText().toString().equals("180 mg/dl"));
        activity.findViewById(R.id.hemog).performClick();
        assertEquals(HemoglobinUSBSensor.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void usbDeviceSensorsShowsACodeFreeReadingInItsOwnField() {
        RecordMeter meter = RecordMeter.codeFreeGlucometer().glucose(123).attach();
        UsbDeviceSensors activity = Robolectric.setupActivity(UsbDeviceSensors.class);
        shadowOf(activity).clickMenuItem(R.id.menu_scan);
        Host.settle(() -> meter.baudRate == 38400);
        meter.switchOn();
        EditText codeFree = activity.findViewById(R.id.gluco_result_sd_codefree);
        Host.settle(() -> codeFree.getText().toString().equals("123 mg/dl"));
    }

    @Test
    public void webCamTestButtonOpensTheMeter() {
        PcMeter meter = new PcMeter(300, 180).attach();
        WebCamTest activity = Robolectric.setupActivity(WebCamTest.class);
        activity.findViewById(R.id.b1).performClick();
        Host.settle(() -> !ShadowLog.getLogsForTag("onusbdeviceready").isEmpty());
        assertEquals(38400, meter.baudRate);
    }

    @Test
    public void theDefaultProberKnowsOnlyThePcAndLipidMeterPair() {
        new PcMeter(1, 1).attach();
        new HemoglobinMeter(1, false).attach();
        RecordMeter.codeFreeGlucometer().attach();
        UsbManager manager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        List<UsbSerialDriver> drivers = UsbSerialProber.getDefaultProber().probeDevices(manager);
        assertEquals(1, drivers.size());
        assertEquals(1659, drivers.get(0).getDevice().getVendorId());
        assertTrue(drivers.get(0).getPorts().size() == 1);
    }
}
