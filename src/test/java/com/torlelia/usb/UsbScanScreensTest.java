package com.torlelia.usb;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.widget.EditText;

import com.torlelia.nova_iassist.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import standin.Host;
import standin.PcMeter;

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
}
