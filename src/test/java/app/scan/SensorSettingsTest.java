/*
 * Drives SensorSettings through a whole session under Robolectric. The session covers the
 * location-permission dialog and request, and a scan whose stop item survives pause and resume. It
 * goes on to a thermometer reading shown in Celsius and Fahrenheit, and to oximeter and
 * blood-pressure readings. It ends with the clear button emptying the views and the default
 * preferences, and with the wake lock released on pause.
 */
package app.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.torlelia.nova_iassist.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;

import java.time.Duration;

import standin.HealthBeacon;

@RunWith(RobolectricTestRunner.class)
public class SensorSettingsTest {

    /** Builds the options menu as the action bar does and says whether stop replaced scan. */
    private static boolean stopShown(SensorSettings activity) {
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        return menu.findItem(R.id.menu_stop).isVisible() && !menu.findItem(R.id.menu_scan).isVisible();
    }

    @Test
    public void scansBeaconsAndShowsAndClearsTheStoredReadings() {
        // Bluetooth is switched on before setup() takes the screen through create, start and
        // resume, so the screen starts with an enabled adapter.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ActivityController<SensorSettings> controller = Robolectric.buildActivity(SensorSettings.class).setup();
        SensorSettings activity = controller.get();
        assertEquals("Location permission", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // The coarse-location request is checked only after the explanation dialog is gone and
        // pending main-thread work has run.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        shadowOf(activity.getMainLooper()).idle();
        assertEquals(android.Manifest.permission.ACCESS_COARSE_LOCATION,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(activity).clickMenuItem(R.id.menu_scan);
        assertTrue(stopShown(activity));
        // This reading is what the popup later shows as 36.5 and 97.7, since 36.5 × 1.8 + 32 =
        // 97.7.
        new HealthBeacon("Thermo", "00:00:00:00:18:09").temperature(365, -1, false);
        // The screen picks up the new reading on resume, and the next stopShown check shows that
        // pause and resume did not end the scan.
        controller.pause().resume();
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(stopShown(activity));
        assertEquals(View.VISIBLE, activity.checkThermo.getVisibility());
        activity.findViewById(R.id.check_thermo).performClick();
        View popup = activity.popupWindow.getContentView();
        assertEquals("36.5", ((TextView) popup.findViewById(R.id.pop_temp_value)).getText().toString());
        assertEquals("97.7", ((TextView) popup.findViewById(R.id.pop_temp_value1)).getText().toString());

        new HealthBeacon("Oximeter", "00:00:00:00:18:22").spo2(97, 72);
        new HealthBeacon("Cuff", "00:00:00:00:18:10").bloodPressure(120, 80, 93, 72);
        SharedPreferences store = PreferenceManager.getDefaultSharedPreferences(activity);
        // An entry the screen did not write is stored by hand, so that the empty-store check shows
        // clear removes every preference and not only the readings.
        store.edit().putString("Ecg_back", "Ecg_back").commit();
        controller.pause().resume();
        assertEquals(View.VISIBLE, activity.clearButton.getVisibility());
        activity.clearButton.performClick();
        assertEquals(View.GONE, activity.checkThermo.getVisibility());
        assertEquals(View.GONE, activity.checkBp.getVisibility());
        assertTrue(store.getAll().isEmpty());
        // The latest wake lock must be released once the screen pauses.
        controller.pause();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }
}
