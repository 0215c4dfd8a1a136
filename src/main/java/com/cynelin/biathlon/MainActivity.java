/*
 * Shows a main screen whose buttons open the athlete list and the saved-file list, and which lists
 * Bluetooth LE devices found by a scan. Scanning starts in onResume and again after the permission
 * prompt returns, and stops in onPause; the non-null scanner field marks a running scan. Scan
 * results fill the shared devices list that backs the list view, and tapping a row opens the
 * device screen for the current athlete.
 */
package com.cynelin.biathlon;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.cynelin.biathlon.data.MeasureFile;
import com.cynelin.biathlon.data.OpenFileActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The main screen: opens the athletes and the saved measurements, and lists the Bluetooth LE
 * devices a scan finds; picking one starts its measurement for the current athlete.
 */
public class MainActivity extends AppCompatActivity  {

	/**
	 * Asked for once in onCreate; only BLUETOOTH_SCAN is checked before scanning.
	 */
	private static final String[] PERMISSIONS = {Manifest.permission.BLUETOOTH_SCAN,
			Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION};

	/**
	 * Each entry maps the two device extra keys to name and address, so one map serves both as an
	 * adapter row and as the source of the intent extras.
	 */
	private final List<Map<String, String>> devices = new ArrayList<>();
	private SimpleAdapter devicesAdapter;
	private BluetoothLeScanner scanner;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme has to be set before super.onCreate and setContentView so that the inflated
		// views use it.
		setTheme(R.style.AppTheme1x);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		MeasureFile.makeDirectory(this);

		findViewById(R.id.buttonLogin).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, UserActivity.class));
			}
		});
		findViewById(R.id.buttonLoad).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, OpenFileActivity.class));
			}
		});

		devicesAdapter = new SimpleAdapter(this, devices, R.layout.listitem_device,
				new String[]{DeviceServicesActivityIke.EXTRAS_DEVICE_NAME, DeviceServicesActivityIke.EXTRAS_DEVICE_ADDRESS},
				new int[]{R.id.device_name, R.id.device_address});
		ListView listDevices = (ListView) findViewById(R.id.listview_devices);
		listDevices.setAdapter(devicesAdapter);
		listDevices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openDevice(devices.get(position));
			}
		});

		// Request code 1 is not read back: the result handler simply retries startScan, which does
		// its own permission check.
		ActivityCompat.requestPermissions(this, PERMISSIONS, 1);
	}

	@Override
	protected void onResume() {
		super.onResume();
		startScan();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (scanner != null) {
			scanner.stopScan(scanCallback);
			// Clearing the field lets the next startScan pass its guard and start a new scan; the
			// devices found so far stay in the list.
			scanner = null;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Runs whatever was granted or denied, because startScan returns early while the scan
		// permission is missing.
		startScan();
	}

	private void startScan() {
		BluetoothAdapter adapter = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter();
		// A non-null scanner means a scan is already running; this keeps onResume and the
		// permission result from registering the callback twice.
		if (scanner != null || adapter == null || ContextCompat.checkSelfPermission(this,
				Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
			return;
		}
		scanner = adapter.getBluetoothLeScanner();
		// The LE scanner can be null, for example when Bluetooth is off, and then no scan starts.
		if (scanner != null) {
			scanner.startScan(scanCallback);
		}
	}

	/**
	 * The measurement is titled with the current athlete, so without one the athletes open first.
	 */
	private void openDevice(Map<String, String> device) {
		if (((BiathlonApplication) getApplication()).getCurrentUser() == null) {
			startActivity(new Intent(this, UserActivity.class));
			return;
		}
		Intent intent = new Intent(this, DeviceServicesActivityIke.class);
		intent.putExtra(DeviceServicesActivityIke.EXTRAS_DEVICE_NAME, device.get(DeviceServicesActivityIke.EXTRAS_DEVICE_NAME));
		intent.putExtra(DeviceServicesActivityIke.EXTRAS_DEVICE_ADDRESS, device.get(DeviceServicesActivityIke.EXTRAS_DEVICE_ADDRESS));
		startActivity(intent);
	}

	private final ScanCallback scanCallback = new ScanCallback() {
		@Override
		public void onScanResult(int callbackType, ScanResult result) {
			BluetoothDevice device = result.getDevice();
			// A device keeps advertising, so results repeat; a linear search by address drops any
			// device already listed.
			for (Map<String, String> known : devices) {
				if (device.getAddress().equals(known.get(DeviceServicesActivityIke.EXTRAS_DEVICE_ADDRESS))) {
					return;
				}
			}
			Map<String, String> entry = new HashMap<>();
			String name = device.getName();
			// A device that reports no name is listed under the unknown_device string, and its
			// address still identifies it.
			entry.put(DeviceServicesActivityIke.EXTRAS_DEVICE_NAME, name != null ? name : getString(R.string.unknown_device));
			entry.put(DeviceServicesActivityIke.EXTRAS_DEVICE_ADDRESS, device.getAddress());
			devices.add(entry);
			// The adapter holds the same list object, so this refresh is enough to show the new
			// row.
			devicesAdapter.notifyDataSetChanged();
		}
	};
}
