/*
 * Shows two lists: one filled in onCreate from the adapter's bonded devices, and one filled during
 * a scan by a broadcast receiver. Each entry is a name, a newline and an address. A tap on either
 * list reaches the same click listener, which cuts the address from the end of the entry and, if
 * it is valid, returns it as the result and finishes. The result is preset to cancelled, so
 * leaving by Cancel or Back returns no address. The receiver is registered in onCreate and
 * unregistered in onDestroy, which also cancels any scan still running.
 */
package com.FendaLix.FendaLix;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.PelviRen.FormsIndustrial.R;

/**
 * <p>Lists the paired Bluetooth devices and those found by a scan, and returns the address of the one chosen.</p>
 */
public class DeviceListActivity extends Activity
{
    /**
     * Key under which the chosen address is put in the result intent; callers read it back through
     * this same constant.
     */
    static final String EXTRA_DEVICE_ADDRESS = "device_address";
    BluetoothAdapter btAdapter = null;
    ArrayAdapter<String> newDevicesArrayAdapter = null;

    // Return the address of the chosen device, the last 17 characters of its entry, and close the list
    AdapterView.OnItemClickListener deviceClickListener = new AdapterView.OnItemClickListener() {
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	    // Runs on every tap, including a tap whose entry turns out to hold no address, so any tap
	    // ends a running scan.
	    btAdapter.cancelDiscovery();
	    String info = ((TextView)view).getText().toString();
	    // Example: "Other\nAA:BB:CC:DD:EE:FF" has 23 characters, so substring(6) gives the
	    // address; Math.max keeps an entry shorter than 17 characters from giving a negative
	    // index.
	    String address = info.substring(Math.max(0, info.length() - 17));
	    // An entry whose last 17 characters are not a valid address fails here, and the list stays
	    // open with no result set.
	    if (BluetoothAdapter.checkBluetoothAddress(address)) {
		Intent intent = new Intent();
		intent.putExtra(EXTRA_DEVICE_ADDRESS, address);
		setResult(Activity.RESULT_OK, intent);
		finish();
	    }
	}
    };

    // Add each device found that is not paired, and end the scan when the discovery has finished
    BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {
	@Override
	public void onReceive(Context context, Intent intent) {
	    String action = intent.getAction();
	    if (BluetoothDevice.ACTION_FOUND.equals(action)) {
		BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
		// Bonded devices are already in the paired list, so a scan that finds one adds nothing; a
		// missing device extra is skipped too.
		if (device != null && device.getBondState() != BluetoothDevice.BOND_BONDED)
		    newDevicesArrayAdapter.add(device.getName() + "\n" + device.getAddress());
	    } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
		setTitle(R.string.select_device);
		// Without this entry, a scan that found nothing would leave an empty list under a visible
		// title.
		if (newDevicesArrayAdapter.getCount() == 0)
		    newDevicesArrayAdapter.add(getString(R.string.none_found));
	    }
	}
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.device_list);

	// Nothing is returned unless a device is chosen
	setResult(Activity.RESULT_CANCELED);

	findViewById(R.id.button_scan).setOnClickListener(new View.OnClickListener() {
	    public void onClick(View view) {
		setTitle(R.string.scanning);
		findViewById(R.id.title_new_devices).setVisibility(View.VISIBLE);
		// The button is hidden after one press; the cancel before startDiscovery restarts a scan
		// that is already running rather than leaving it.
		view.setVisibility(View.GONE);
		if (btAdapter.isDiscovering())
		    btAdapter.cancelDiscovery();
		btAdapter.startDiscovery();
	    }
	});
	findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
	    public void onClick(View view) {
		finish();
	    }
	});

	ArrayAdapter<String> pairedDevicesArrayAdapter = new ArrayAdapter<String>(this, R.layout.device_name);
	ListView pairedListView = (ListView)findViewById(R.id.paired_devices);
	pairedListView.setAdapter(pairedDevicesArrayAdapter);
	pairedListView.setOnItemClickListener(deviceClickListener);
	// Kept in a field because the discovery receiver adds to it after onCreate has returned.
	newDevicesArrayAdapter = new ArrayAdapter<String>(this, R.layout.device_name);
	ListView newDevicesListView = (ListView)findViewById(R.id.new_devices);
	newDevicesListView.setAdapter(newDevicesArrayAdapter);
	newDevicesListView.setOnItemClickListener(deviceClickListener);

	IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
	filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
	// Registered before any scan can be started from this screen, so no found or finished
	// broadcast of such a scan is missed.
	registerReceiver(discoveryReceiver, filter);

	// List the paired devices by name and address
	btAdapter = BluetoothAdapter.getDefaultAdapter();
	// btAdapter is assigned only here, after the listeners that use it are set; they run only on
	// later events, by which time it is set.
	for (BluetoothDevice device : btAdapter.getBondedDevices())
	    pairedDevicesArrayAdapter.add(device.getName() + "\n" + device.getAddress());
	// The placeholder appears only when no device is bonded.
	if (pairedDevicesArrayAdapter.getCount() == 0)
	    pairedDevicesArrayAdapter.add(getString(R.string.none_paired));
    }

    @Override
    protected void onDestroy()
    {
	super.onDestroy();
	// Stops a scan this screen started, so that it does not go on after the screen is gone.
	if (btAdapter != null)
	    btAdapter.cancelDiscovery();
	// After this, broadcasts no longer reach the receiver, so newDevicesArrayAdapter stays
	// unchanged after destruction.
	unregisterReceiver(discoveryReceiver);
    }
}
