/*
 * Finds a USB serial device with fixed vendor and product ids, opens it, and shows glucose or
 * cholesterol readings parsed from its replies. Choosing scan from the menu asks permission for
 * each matching device. A granted broadcast probes serial drivers off the UI thread, then
 * openUsbDevice opens the first port and starts a SerialIoManager on a single-thread executor. Its
 * listener hands each read to updateReceivedData on the UI thread, which collects hex text in
 * output, parses frames and appends the raw bytes to a log file. A test button writes a command
 * and sets status, which picks the field a reading goes to.
 */
package com.torlelia.usb;

import android.app.ActionBar;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.Keep;

import serial.DebugLog;
import util.SerialIoManager;

import com.torlelia.nova_iassist.R;
import com.brilarix.usb.SerialCommands;
import com.brilarix.usb.UsbSerialDriver;
import com.brilarix.usb.UsbSerialPort;
import com.brilarix.usb.UsbSerialProber;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@Keep
public class UsbDeviceScanNew extends Activity {
	private static final String TAG = UsbDeviceScanNew.class
			.getSimpleName();
	/**
	 * The same string builds mPermissionIntent and the receiver's filter, so the two must stay
	 * equal or grants are never seen.
	 */
	private static final String ACTION_USB_PERMISSION = "com.torlelia.usb.USB_PERMISSION";
	/**
	 * filterDevice compares these with the device's ids, and only a device that matches both is
	 * asked for permission.
	 */
	private static final int vendorId = 1659;
	private static final int productId = 8963;
	private boolean mScanning;
	private final ExecutorService mExecutor = Executors
			.newSingleThreadExecutor();
	public PrintWriter logWriter = null;
	public File logFile = null;
	public String logFilePath = Environment
			.getExternalStorageDirectory().toString()
			+ File.separator + "bloodtest.txt";

	private SerialIoManager mSerialIoManager;
	private UsbManager mUsbManager;
	private ImageView glucometer, cholesterol;
	EditText gluco, chole;
	/**
	 * start_screen sets this to "yes" after the glucose command and to "no" after the cholesterol
	 * command; updateReceivedData parses frames only for these two values.
	 */
	String status = "";
	PendingIntent mPermissionIntent;

	/**
	 * Holds hex text across reads, since one frame can arrive split over several onNewData calls.
	 * It is cleared after a frame is parsed, and what precedes a frame's header is dropped.
	 */
	final StringBuffer output = new StringBuffer();

	/**
	 * Each byte becomes two lowercase hex digits, high nibble first. Masking with 0x0f drops the
	 * sign bits that >> 4 brings in, so byte -1 gives "ff". The frame offsets in
	 * updateReceivedData depend on every byte taking exactly two characters.
	 */
	private String byteArrayToHexString(byte[] readBuffer) {
		int length = readBuffer.length;
		String hex = new String();
		for (int i = 0; i < length; i++) {

			hex += Integer.toHexString((readBuffer[i] >> 4) & 0x0f);
			hex += Integer.toHexString(readBuffer[i] & 0x0f);

		}
		return hex;
	}

	private UsbDevice filterDevice(UsbDevice device) {
			DebugLog.log(TAG, "device " + device);

			// Check for interface
			int interfaceCount = device.getInterfaceCount();
			int product = device.getProductId();
			int vendor = device.getVendorId();
			DebugLog.log(TAG, "count " + interfaceCount);
			DebugLog.log(TAG, "product id " + product);
			DebugLog.log(TAG, "vendor id " + vendor);
			if (product == productId && vendor == vendorId) {
						return device;
					}
		return null;
	}

	private void getConnectedUsbDevice(){
		// Probing runs in doInBackground, off the UI thread; onPostExecute runs on the UI thread,
		// so mEntries and sPort change only there.
		new AsyncTask<Void, Void, List<UsbSerialPort>>() {
			@Override
			protected List<UsbSerialPort> doInBackground(Void... params) {
				DebugLog.log(TAG, "Refreshing device list ...");
				SystemClock.sleep(1000);

				final List<UsbSerialDriver> drivers = UsbSerialProber
						.getDefaultProber().probeDevices(mUsbManager);

				final List<UsbSerialPort> result = new ArrayList<UsbSerialPort>();
				for (final UsbSerialDriver driver : drivers) {
					final List<UsbSerialPort> ports = driver.getPorts();
					DebugLog.log(
							TAG,
							String.format("+ %s: %s port%s", driver,
									ports.size(),
									ports.size() == 1 ? "" : "s"));
					result.addAll(ports);
				}

				return result;
			}

			@Override
			protected void onPostExecute(List<UsbSerialPort> result) {
				mEntries.clear();
				mEntries.addAll(result);
				openUsbDevice();
				DebugLog.log(TAG,
						"Done refreshing, " + mEntries.size() + " entries found.");
			}

		}.execute((Void) null);
	}
	private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (ACTION_USB_PERMISSION.equals(action)) {
				synchronized (this) {
					UsbDevice device = intent
							.getParcelableExtra(UsbManager.EXTRA_DEVICE);

					// Only a granted permission that carries a device starts the probe; a refusal
					// is logged and nothing else changes.
					if (intent.getBooleanExtra(
							UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
						if (device != null)	getConnectedUsbDevice();
					} else {
						DebugLog.log("TAG",
								"permission denied for the device " + device);
					}
				}
			}
		}
	};
	/**
	 * These callbacks come from the SerialIoManager's thread, so onNewData posts to the UI thread
	 * before output or any view is touched.
	 */
	private final SerialIoManager.Listener mListener = new SerialIoManager.Listener() {

		@Override
		public void onRunError(Exception e) {
			DebugLog.log(TAG, "Runner stopped.");
		}

		@Override
		public void onNewData(final byte[] data) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					updateReceivedData(data);
				}
			});
		}
	};

	private List<UsbSerialPort> mEntries = new ArrayList<UsbSerialPort>();

	private UsbSerialPort sPort = null;

	/**
	 * The old manager is told to stop before a new one is submitted; on the single-thread executor
	 * the new one waits until the old run returns.
	 */
	private void onDeviceStateChange() {
		stopIoManager();
		startIoManager();
	}

	private void openUsbDevice() {

		int device_position = 0;


		// Always takes the first port of the first driver; any other ports are ignored. A port
		// opened on an earlier grant is closed first, with its reader.
		if (sPort != null) {
			stopIoManager();
			try {
				sPort.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// An empty probe result leaves sPort null, so only the log below runs and no reader
		// starts.
		sPort = mEntries.isEmpty() ? null : mEntries.get(device_position);

		DebugLog.log("jordan scan device","sport is .>"+sPort);

		if (sPort == null) {
			DebugLog.log(TAG, "No serial device.");
		} else {
			// openDevice returns null when the device can't be opened, and the method then returns
			// before a reader starts.
			UsbDeviceConnection connection = mUsbManager.openDevice(sPort
					.getDriver().getDevice());

			if (connection == null) {
				DebugLog.log(TAG, "Opening device failed");
				return;
			}

			try {
				sPort.open(connection);
				sPort.setParameters(38400, 8, 1, 0);
				Toast.makeText(UsbDeviceScanNew.this, getResources().getString(R.string.device_is_ready),
						Toast.LENGTH_SHORT).show();

			} catch (IOException e) {
				DebugLog.logError(TAG,
						"Error setting up device: " + e.getMessage(), e);
				DebugLog.log(TAG, "Error opening device: " + e.getMessage());
				try {
					sPort.close();
				} catch (IOException e2) {
					e.printStackTrace();
				}
				// Clearing sPort after a failed setup keeps later writes and onDestroy off the
				// failed port, and the return skips starting a reader.
				sPort = null;
				return;
			}

		}
		onDeviceStateChange();

	}

	private void startIoManager() {
		if (sPort != null) {
			DebugLog.logInfo(TAG, "Starting io manager ..");
			mSerialIoManager = new SerialIoManager(sPort, mListener);
			mExecutor.submit(mSerialIoManager);
		}
	}

	private void stopIoManager() {
		if (mSerialIoManager != null) {
			DebugLog.logInfo(TAG, "Stopping io manager ..");
			mSerialIoManager.stop();
			mSerialIoManager = null;
		}
	}

	/**
	 * Runs on the UI thread once per read. Text is always appended and trimmed to a header, even
	 * with no test selected. With status set, a frame of at least 40 hex characters (20 bytes)
	 * that starts with the header is parsed, and output is then emptied.
	 */
	private void updateReceivedData(byte[] data) {

		final String cur_hex_value = byteArrayToHexString(data);

		output.append(cur_hex_value);
		// A frame starts with the "$PC" header at a byte boundary. Bytes before it are dropped;
		// without one, the last two bytes are kept, as a header can be split over two reads.
		int header = output.indexOf("245043");
		while (header % 2 == 1) header = output.indexOf("245043", header + 1);
		// With "00245043..." the header is at 2, so two characters go. With "1245043a" the match
		// at 1 straddles bytes and is skipped; no header is left, so "043a" is kept.
		output.delete(0, header >= 0 ? header : Math.max(0, output.length() - 4));
		if (status.equals("yes")) {
			DebugLog.log("reading value", " " + output + "          " + output.length());
			if (output.length() >= 40) {

				if (output.substring(0, 6).equals("245043")) {

					// Hex characters 34 to 37 are bytes 17 and 18 of the frame, counting the first
					// header byte as 0; byte 17 is the low half.
					String lsb = output.substring(34, 36);
					String msb = output.substring(36, 38);
					DebugLog.log("condition",
							output.substring(0, 38) + "      LSB  :  " + lsb
									+ "  MSB :  " + msb);
					int upper = Integer.parseInt(msb, 16);
					int lower = Integer.parseInt(lsb, 16);
					// combine MSB and LSB into the reading
					int reading = (upper << 8) & 0xFF00 | lower & 0x00FF;
					String glucoValue = Integer.toString(reading) + "   mg/dl";


					gluco.setText(glucoValue);

					DebugLog.log("reading value", " " + reading);
					// Emptying output also drops any bytes read after this frame, so the next
					// frame needs a fresh header.
					output.setLength(0);
				}
			}
			DebugLog.log("out length", "" + data.length + data);

		}

		else if (status.equals("no")) {
			DebugLog.log("reading value", " " + output + "          " + output.length());
			if (output.length() >= 40) {

				if (output.substring(0, 6).equals("245043")) {

					String lsb = output.substring(34, 36);
					String msb = output.substring(36, 38);
					DebugLog.log("condition",
							output.substring(0, 38) + "      LSB  :  " + lsb
									+ "  MSB :  " + msb);
					int upper = Integer.parseInt(msb, 16);
					int lower = Integer.parseInt(lsb, 16);
					// combine MSB and LSB into the reading
					int reading = (upper << 8) & 0xFF00 | lower & 0x00FF;
					String cholValue = Integer.toString(reading) + "   mg/dl";


					chole.setText(cholValue);

					DebugLog.log("reading value", " " + reading);
					output.setLength(0);
				}
			}
			DebugLog.log("out length", "" + data.length + data);

		}


		writeToFileByte(data);


	}

	/**
	 * Activity Events
	 * */

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.usb_device_scan);
		final ActionBar actionBar = getActionBar();
		actionBar.setTitle(R.string.usb_devices);

		mUsbManager = (UsbManager) getSystemService(Context.USB_SERVICE);

		gluco = (EditText) findViewById(R.id.gluco_result);
		chole = (EditText) findViewById(R.id.chole_result);

		glucometer = (ImageView) findViewById(R.id.gluco);
		cholesterol = (ImageView) findViewById(R.id.chole);

		// From Android 12 a PendingIntent must state its mutability; it is mutable so the system
		// can add the device and grant extras that mUsbReceiver reads.
		int intentFlag = 0;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			intentFlag = PendingIntent.FLAG_MUTABLE;
		}
		mPermissionIntent = PendingIntent.getBroadcast(this, 0, new Intent(
				ACTION_USB_PERMISSION).setPackage(getPackageName()),intentFlag);


		final IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
		registerReceiver(mUsbReceiver, filter,RECEIVER_NOT_EXPORTED);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		if (!mScanning) {
			menu.findItem(R.id.menu_stop).setVisible(false);
			menu.findItem(R.id.menu_scan).setVisible(true);
			menu.findItem(R.id.menu_refresh).setActionView(null);
		} else {
			menu.findItem(R.id.menu_stop).setVisible(true);
			menu.findItem(R.id.menu_scan).setVisible(false);
			menu.findItem(R.id.menu_refresh).setActionView(
					R.layout.actionbar_indeterminate_progress);
		}

		return true;
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(mUsbReceiver);
		stopIoManager();
		if (sPort != null) {
			try {
				sPort.close();
			} catch (IOException e) {
				// Ignore.
			}
			sPort = null;
		}
		if (logWriter != null) {
			logWriter.close();
		}
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		case R.id.menu_scan:
			gluco.setText(" ");
			chole.setText(" ");
			// Each grant comes back through mUsbReceiver, so with several matching devices the
			// probe and openUsbDevice run once per grant.
			final HashMap<String, UsbDevice> usbDeviceList = mUsbManager
					.getDeviceList();
			final Collection<UsbDevice> values = usbDeviceList.values();

			for (UsbDevice usbDevice : values) {
				UsbDevice device = filterDevice(usbDevice);
				if (device != null) {
					mUsbManager.requestPermission(device, mPermissionIntent);
				}
				}
			
			break;

		default:
			break;
		}
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	/**
	 * With no open port, sPort is null and write throws; the catch logs it and status keeps its
	 * old value.
	 */
	public void start_screen(View v) {

		switch (v.getId()) {
		case R.id.gluco_btn:

			try {

				sPort.write(SerialCommands.glucometer(), 50000);
				status = "yes";


			} catch (Exception e) {

				DebugLog.log(TAG, "onResume: " + e);
			}

			break;

		case R.id.chole_btn:

			try {

				sPort.write(SerialCommands.cholesterol(), 50000);
				status = "no";

			} catch (Exception e) {

				DebugLog.log(TAG, "onResume: " + e);
			}

			break;

		default:
			break;
		}

	}

	/**
	 * Each byte is written as a signed decimal and a space, so 0xFF becomes "-1 ", with a flush
	 * after each byte. The writer opens in append mode on the first call; if that fails it stays
	 * null, the data is dropped and the next call tries again.
	 */
	void writeToFileByte(byte[] data) {
		
		if (logWriter == null) {
			logFile = new File(logFilePath);

			if (logFile.exists()) {
				try {
					logFile.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			try {
				logWriter = new PrintWriter(new FileOutputStream(logFile, true));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
		// log file could not be opened
		if (logWriter == null) {
			return;
		}
		for (byte dataByte : data) {
			logWriter.print(dataByte);
			logWriter.print(" ");
			logWriter.flush();
		}

	}
}
