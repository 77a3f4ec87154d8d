/*
 * Exercises FetalDoppler1, started as LaunchActivity starts it, against a FetalDopplerDevice and a
 * NurseService that records the messages the screen sends it. Before each test, Bluetooth is
 * enabled, permissions are granted and a fresh device and service are made. connectedWithAReading
 * waits for the connect message, sends a rate of 140 with samples, and waits for the found
 * message. The tests cover recording and sharing with the caller, saving on the service's command,
 * discarding, a permanent denial and a lost connection. The last test covers playback and
 * disconnection in the separate FetalDoppler screen.
 */
package com.torlelia.bluetooth.sensors;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.StartScreen.fromLaunch;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.torlelia.nova_iassist.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;

import doppler.DopplerMeasurement;
import standin.FetalDopplerDevice;
import standin.Host;
import standin.NurseService;
import standin.PermissionDialog;

@RunWith(RobolectricTestRunner.class)
public class FetalDopplerTest {

    private static final byte[] SAMPLES = {0, 64, 127, -128, -1};
    private FetalDopplerDevice doppler;
    private NurseService nurse;

    @Before
    public void pairTheDoppler() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Grants go to the application before any screen exists, so each screen built later starts
        // with them already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_MEDIA_AUDIO,
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        // A new device and service per test keep messages from an earlier test out of
        // nurse.received.
        doppler = new FetalDopplerDevice();
        nurse = new NurseService();
        // FileProvider keeps each authority's roots for the process; every test has its own folders.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    /**
     * Kept in a field so that a test can later take the screen built by connectedWithAReading
     * through pause, stop and destroy.
     */
    private ActivityController<FetalDoppler1> controller;

    /** FetalDoppler1 as LaunchActivity starts it, connected and showing a first reading. */
    private FetalDoppler1 connectedWithAReading() {
        controller = Robolectric.buildActivity(FetalDoppler1.class, fromLaunch()).setup();
        FetalDoppler1 activity = controller.get();
        // Data is sent only after the connect message has reached the service, and the helper
        // returns only once the service has heard that a rate was found.
        Host.settle(() -> nurse.received.contains("ble_sensorconnected_FETALDoppler_70"));
        doppler.sendLine("140,1,0");
        doppler.send(140, SAMPLES);
        Host.settle(() -> nurse.received.contains("done_fetal_found"));
        return activity;
    }

    private static String text(FetalDoppler1 activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static File recording(FetalDoppler1 activity) {
        // The recording lives under the app's external files folder, and its name carries the
        // screen's id, so each screen writes its own file.
        return new File(activity.getExternalFilesDir(null), "Remedi/Fetal_Sound/Fetal_reading_" + activity.id + ".txt");
    }

    @Test
    public void fetalDoppler1RecordsThirtySecondsAndSharesTheRecordingWithTheCaller() throws Exception {
        FetalDoppler1 activity = connectedWithAReading();
        assertEquals("140", text(activity, R.id.fetal_pulseRate));
        assertEquals("Heart rate found", text(activity, R.id.display));
        byte[] more = {1, 2, 3, 4};
        // A second frame with rate 141 must replace the shown rate and also be added to the same
        // recording.
        doppler.send(141, more);
        Host.settle(() -> text(activity, R.id.fetal_pulseRate).equals("141"));
        activity.findViewById(R.id.stop).performClick();
        Host.settle(() -> nurse.received.contains("record_fetal"));
        // One idle second of main-thread time lets the screen send the samples it has gathered to
        // the service.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // One Base64 text of both lines' samples, 0, 64, 127, -128, -1, 1, 2, 3, 4, in order
        Host.settle(() -> nurse.received.contains("data_fetal_set_a_141_AEB/gP8BAgME"));
        // Thirty more seconds use up the recording countdown, after which the screen asks for save
        // or discard.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals("Save or discard the reading", text(activity, R.id.record));
        activity.findViewById(R.id.save).performClick();
        Intent shared = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.torlelia.ble.sensors.LaunchActivity", shared.getComponent().getClassName());
        // The shared rate is the latest one, 141, not the first 140.
        assertEquals("141", shared.getStringExtra("heart_rate"));
        assertEquals("Fetal Doppler", shared.getStringExtra("sensor_type"));
        Uri uri = shared.getParcelableExtra(Intent.EXTRA_STREAM);
        // The recording is shared as a content URI under the app's FileProvider authority, not as
        // a file path.
        assertEquals("com.torlelia.nova_iassist.fileprovider", uri.getAuthority());
        // The file holds one line per frame, in the order the frames arrived, each followed by a
        // newline.
        assertEquals(FetalDopplerDevice.line(140, SAMPLES) + "\n" + FetalDopplerDevice.line(141, more) + "\n", new String(Files.readAllBytes(recording(activity).toPath())));
    }

    @Test
    public void theServiceSaysSaveAsTheSaveButtonDoes() {
        FetalDoppler1 activity = connectedWithAReading();
        nurse.say("save");
        Host.settle(() -> nurse.received.contains("clicked_save"));
        // Only the first reading has arrived here, so the saved rate is 140.
        assertEquals("140", shadowOf(activity).getNextStartedActivity().getStringExtra("heart_rate"));
    }

    @Test
    public void discardDeletesTheRecordingAndEndsTheConnectionAndTheCountdown() {
        FetalDoppler1 activity = connectedWithAReading();
        // The recording file already exists once the first reading has arrived.
        assertTrue(recording(activity).exists());
        activity.findViewById(R.id.discard).performClick();
        assertFalse(recording(activity).exists());
        Host.settle(() -> nurse.received.contains("clicked_discard"));
        assertTrue(activity.isFinishing());
        // After destroy, the device must be disconnected and nothing, the countdown included, may
        // still be pending.
        controller.pause().stop().destroy();
        assertFalse(doppler.connected());
        assertTrue(Host.quiet());
    }

    @Test
    public void permissionsDeniedForGoodAreNotAskedForAgain() {
        // Of the permissions granted in setup, only BLUETOOTH_SCAN is taken back, which makes the
        // screen ask at start.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_SCAN);
        FetalDoppler1 activity = Robolectric.buildActivity(FetalDoppler1.class, fromLaunch()).setup().get();
        assertSame(PermissionDialog.answer(activity, false), shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void aBrokenStreamShowsTheConnectionWasLost() {
        FetalDoppler1 activity = connectedWithAReading();
        doppler.breakConnection();
        Host.settle(() -> nurse.received.contains("done_fetal_lost"));
        // The lost-connection text goes in the record view, the same view that later asks for save
        // or discard.
        assertEquals("Device connection was lost.Re-connect it again", text(activity, R.id.record));
    }

    @Test
    public void fetalDopplerShowsTheHeartRatePlaysTheRecordedSamplesAndDisconnectsWhenDestroyed() {
        // FetalDoppler is built without the launch intent that FetalDoppler1 needs.
        ActivityController<FetalDoppler> screen = Robolectric.buildActivity(FetalDoppler.class).setup();
        FetalDoppler activity = screen.get();
        doppler.send(150, SAMPLES);
        TextView heartRate = activity.findViewById(R.id.heart_rate);
        Host.settle(() -> heartRate.getText().toString().equals("150"));
        ByteArrayOutputStream played = new ByteArrayOutputStream();
        // Every buffer written to an AudioTrack is collected, so the played bytes can be compared
        // with what the device sent.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.writeBytes(data));
        DopplerMeasurement measurement = ReflectionHelpers.getField(activity, "measureParameter");
        measurement.playRecording();
        // Playback must give back the sent samples byte for byte, including -128 and -1.
        assertArrayEquals(SAMPLES, played.toByteArray());
        screen.pause().stop().destroy();
        assertFalse(doppler.connected());
    }
}
