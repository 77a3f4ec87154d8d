/*
 * Checks the launcher tiles and three small screens. Each of the four tiles on LaunchActivity
 * starts a screen in another package, with extras that name LaunchActivity and that package.
 * SensorDeviceInfo and DeviceInfoActivity show device details from intent extras under two
 * different sets of keys. SensorDeviceInfo joins them into one text, while DeviceInfoActivity puts
 * each value in its own view. StandAlone asks for its permission set at start, does not ask again
 * after a permanent denial, and finishes on its close button.
 */
package com.torlelia.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.torlelia.ble.sensors.LaunchActivity;
import com.torlelia.ble.sensors.SensorDeviceInfo;
import com.torlelia.ble.sensors.StandAlone;
import com.torlelia.nova_iassist.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import standin.PermissionDialog;

@RunWith(RobolectricTestRunner.class)
public class InfoAndLaunchScreensTest {

    @Test
    public void launchTilesStartTheFourScreensOfTheProbePackage() {
        LaunchActivity activity = Robolectric.setupActivity(LaunchActivity.class);
        int[] tiles = {R.id.fetal_lay, R.id.gluco_lay, R.id.hemo_Lay, R.id.lipid_Lay};
        String[] screens = {"com.torlelia.bluetooth.sensors.FetalDoppler1", "com.torlelia.usb.GlucometerSensor",
                "com.torlelia.usb.HemoglobinSensor", "com.torlelia.usb.LipidSensor"};
        // getNextStartedActivity removes each intent it returns, so each pass of the loop reads
        // only the intent started by its own click.
        for (int i = 0; i < tiles.length; i++) {
            activity.findViewById(tiles[i]).performClick();
            Intent started = shadowOf(activity).getNextStartedActivity();
            // The target package differs from the com.torlelia prefix of the class names, so the
            // package and the class are checked separately.
            assertEquals("com.brilarix.probe", started.getComponent().getPackageName());
            assertEquals(screens[i], started.getComponent().getClassName());
            // use_sensor must be present and true; the false default would fail the check if the
            // extra were missing.
            assertTrue(started.getBooleanExtra("use_sensor", false));
            assertEquals("com.torlelia.ble.sensors.LaunchActivity", started.getStringExtra("class_name"));
            assertEquals("com.brilarix.probe", started.getStringExtra("package_name"));
        }
    }

    @Test
    public void sensorDeviceInfoShowsSixLabelledLinesWithAMissingValueEmpty() {
        // No manufacturer extra is given, so the last line must still appear, as its label with an
        // empty value.
        Intent intent = new Intent().putExtra("model_number", "M1").putExtra("serial_number", "S2")
                .putExtra("firmware", "F3").putExtra("hardware", "H4").putExtra("software", "W5");
        Activity activity = Robolectric.buildActivity(SensorDeviceInfo.class, intent).setup().get();
        // Every line ends in a newline, the last one included.
        assertEquals("Model number: M1\nSerial number: S2\nFirmware revision: F3\nHardware revision: H4\n"
                        + "Software revision: W5\nManufacturer name: \n",
                ((TextView) activity.findViewById(R.id.text_device_info)).getText().toString());
    }

    @Test
    public void deviceInfoActivityShowsEachExtraInItsField() {
        // These keys differ from the ones SensorDeviceInfo reads, and each value goes to its own
        // view rather than into one text.
        Intent intent = new Intent().putExtra("deviceInfoModelNumberString", "M1")
                .putExtra("deviceInfoSerialNumberString", "S2").putExtra("deviceInfoFirmwareRevisionString", "F3")
                .putExtra("deviceInfoHardwareRevisionString", "H4").putExtra("deviceInfoSoftwareRevisionString", "W5")
                .putExtra("deviceInfoManufacturerNameString", "Maker");
        Activity activity = Robolectric.buildActivity(DeviceInfoActivity.class, intent).setup().get();
        int[] fields = {R.id.model_no, R.id.serial_no, R.id.firmware, R.id.hardware, R.id.software, R.id.manufacturer};
        String[] expected = {"M1", "S2", "F3", "H4", "W5", "Maker"};
        for (int i = 0; i < fields.length; i++) {
            assertEquals(expected[i], ((TextView) activity.findViewById(fields[i])).getText().toString());
        }
    }

    @Test
    public void standAloneAsksTheApi35PermissionSetNotAgainOnceDeniedForGoodAndCloseFinishes() {
        // setupActivity runs the screen to resumed, and by then the permission request must
        // already have been made.
        StandAlone activity = Robolectric.setupActivity(StandAlone.class);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_AUDIO,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.READ_PHONE_STATE}, request.requestedPermissions);
        // The assertion holds only if the last request is still the one PermissionDialog.answer
        // answered, so the denial caused no further request.
        assertSame(PermissionDialog.answer(activity, false), shadowOf(activity).getLastRequestedPermission());
        activity.findViewById(R.id.close).performClick();
        // isFinishing turns true as soon as finish() is called, before any destroy step runs.
        assertTrue(activity.isFinishing());
    }
}
