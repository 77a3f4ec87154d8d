/*
 * Android screen that creates a Doppler measurement object on start-up, registers itself for its
 * reading and connection callbacks, and starts a connection. Each heart rate reading is written
 * into a text view, and connection success or failure is shown as a toast. Activity results and
 * resume events are passed on to the measurement object, and it is disconnected on back press and
 * on destroy.
 */
package com.torlelia.bluetooth.sensors;

import doppler.DopplerMeasurement;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Keep;

import com.torlelia.nova_iassist.R;

import java.text.SimpleDateFormat;
import java.util.Date;

@Keep
public class FetalDoppler extends Activity
		implements DopplerMeasurement.FetalReadingListener, DopplerMeasurement.FrameListener {

	private static final boolean useSensor = false;
	private static final int endTime = 10000;
	private Button connect;
	private TextView heart_rate;
	/**
	 * Set by the reading callback, polled by the background thread in disconnectAtScheduldedTime,
	 * and cleared again once the scheduled disconnect runs.
	 */
	private boolean readingReceived = false;
	/**
	 * Created during field initialisation, so it is bound to the looper of the thread constructing
	 * the activity, normally the main thread.
	 */
	private Handler handler = new Handler();

	private DopplerMeasurement measureParameter;

	private void disconnectAtScheduldedTime(final int delay) {

		new Thread(new Runnable() {
			@Override
			public void run() {
				// Busy-waits until the first reading arrives
				while (!readingReceived) {

				}

				// Posting through the handler moves the disconnect off the polling thread and
				// delays it by delay milliseconds, so with 10000 it runs ten seconds after the
				// first reading.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {

						measureParameter.disconnect();
						readingReceived = false;
					}
				}, delay);

			}
		}).start();

	}

	private String getDateTime() {
		// Timestamp from the device clock, with a 24-hour clock; it is passed to the measurement
		// constructor.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		Date date = new Date();
		return dateFormat.format(date);
	}

	@Override
	public void fetalDopplerReadingReceived(int heartRate, int mode1, int mode2, int mode3, int probeMode,
			byte[] data, boolean isRealTimeData) {
		readingReceived = true;
		heart_rate.setText(Integer.toString(heartRate));

	}

	@Override
	public void fetalDopplerframeRecieved(byte[] data, boolean play) {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		measureParameter.onActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		measureParameter.disconnect();
		super.onBackPressed();
	}

	@Override
	public void onConnected(String deviceName) {
		Toast.makeText(this, "Connected to " + deviceName, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onConnecting() {

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.fetal_doppler_sensor);
		heart_rate = (TextView) findViewById(R.id.heart_rate);
		// Built in onCreate, before any other lifecycle callback here uses measureParameter.
		measureParameter = new DopplerMeasurement(this, useSensor, getDateTime());
		measureParameter.connect();
	}

	@Override
	public void onNotConnected(String error) {
		Toast.makeText(this, error, Toast.LENGTH_LONG).show();
	}

	@Override
	protected void onDestroy() {
		measureParameter.disconnect();
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		measureParameter.resume();
		super.onResume();
	}

}
