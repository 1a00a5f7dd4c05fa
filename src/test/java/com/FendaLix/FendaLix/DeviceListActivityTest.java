/*
 * Drives DeviceListActivity the way the App opens it. The App starts it for request 997, and the
 * test builds the recorded intent into a real activity. The test then feeds it Bluetooth
 * broadcasts through Robolectric's shadow adapter and devices, and hands its result back to the
 * App through receiveResult. One test picks a found device and checks that the App records it as
 * partner; the other covers empty lists, cancel and teardown.
 */
package com.FendaLix.FendaLix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.PelviRen.FormsIndustrial.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class DeviceListActivityTest extends AppTestBase
{
    Intent request;
    /**
     * Robolectric's default adapter is shared with the activity under test, so the bonded devices
     * and discovery state set here are what the activity sees.
     */
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    /** Opens the device list for request 997, as the App does. */
    ActivityController<DeviceListActivity> openList()
    {
	start();
	request = new Intent(app, DeviceListActivity.class);
	app.startActivityForResult(request, 997);
	// Under Robolectric, startActivityForResult only records the intent; this builds and sets up
	// an activity from that recorded intent.
	return Robolectric.buildActivity(DeviceListActivity.class, shadowOf(app).getNextStartedActivity()).setup();
    }

    BluetoothDevice device(String name, String address)
    {
	// getRemoteDevice takes a valid upper-case address; the shadow then lets the test give the
	// device a name.
	BluetoothDevice device = adapter.getRemoteDevice(address);
	shadowOf(device).setName(name);
	return device;
    }

    static List<String> items(Activity list, int id)
    {
	// Reads the entries through the list view's adapter, in display order.
	ListAdapter items = ((ListView)list.findViewById(id)).getAdapter();
	List<String> found = new ArrayList<String>();
	for (int i = 0; i < items.getCount(); i++)
	    found.add(items.getItem(i).toString());
	return found;
    }

    void returnToTheApp(Activity list)
    {
	assertTrue(list.isFinishing());
	// Passes the list's result code and intent to the App as the answer to the stored request,
	// which runs the App's result handling.
	shadowOf(app).receiveResult(request, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
    }

    @Test
    public void aChosenFoundDeviceReturnsToTheAppAsItsPartner()
    {
	// Cleared first because Globals persists between tests.
	Globals.bluetoothPartnerAddress = null;
	BluetoothDevice paired = device("Paired", "00:11:22:33:44:55");
	shadowOf(paired).setBondState(BluetoothDevice.BOND_BONDED);
	shadowOf(adapter).setBondedDevices(Collections.singleton(paired));
	DeviceListActivity list = openList().get();
	// Each entry is a name, a newline and an address, which is what the click listener cuts the
	// last 17 characters from.
	assertEquals("[Paired\n00:11:22:33:44:55]", items(list, R.id.paired_devices).toString());
	assertEquals(View.GONE, list.findViewById(R.id.title_new_devices).getVisibility());

	list.findViewById(R.id.button_scan).performClick();
	assertTrue(adapter.isDiscovering());
	assertEquals(list.getString(R.string.scanning), list.getTitle());
	assertEquals(View.VISIBLE, list.findViewById(R.id.title_new_devices).getVisibility());
	assertEquals(View.GONE, list.findViewById(R.id.button_scan).getVisibility());
	// The bonded device reported by the scan is dropped, so only Other reaches the new list.
	list.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, paired));
	list.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
	    .putExtra(BluetoothDevice.EXTRA_DEVICE, device("Other", "AA:BB:CC:DD:EE:FF")));
	list.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
	// Lets the main looper deliver the queued broadcasts before the lists are read.
	idle(10);
	assertEquals(list.getString(R.string.select_device), list.getTitle());
	assertEquals("[Other\nAA:BB:CC:DD:EE:FF]", items(list, R.id.new_devices).toString());

	shadowOf((ListView)list.findViewById(R.id.new_devices)).performItemClick(0);
	// The click cancelled discovery before the list finished.
	assertFalse(adapter.isDiscovering());
	returnToTheApp(list);
	// The App's result handling stored the address returned under EXTRA_DEVICE_ADDRESS.
	assertEquals("AA:BB:CC:DD:EE:FF", Globals.bluetoothPartnerAddress);
    }

    @Test
    public void withoutDevicesItSaysSoAndCancelReturnsNothing()
    {
	Globals.bluetoothPartnerAddress = null;
	ActivityController<DeviceListActivity> controller = openList();
	DeviceListActivity list = controller.get();
	// With no bonded devices set, the paired list holds only the none_paired text.
	assertEquals("[" + list.getString(R.string.none_paired) + "]", items(list, R.id.paired_devices).toString());
	list.findViewById(R.id.button_scan).performClick();
	list.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
	idle(10);
	assertEquals("[" + list.getString(R.string.none_found) + "]", items(list, R.id.new_devices).toString());

	// Leaving stops the scan and listens no more
	list.findViewById(R.id.button_scan).performClick();
	// Cancel finishes with the RESULT_CANCELED preset in onCreate, so no address comes back.
	list.findViewById(R.id.button_cancel).performClick();
	returnToTheApp(list);
	controller.pause().stop().destroy();
	// onDestroy cancelled the second scan.
	assertFalse(adapter.isDiscovering());
	list.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
	    .putExtra(BluetoothDevice.EXTRA_DEVICE, device("Other", "AA:BB:CC:DD:EE:FF")));
	idle(10);
	// The broadcast sent after destroy was not received, so the new list still holds only the
	// none_found entry.
	assertEquals(1, items(list, R.id.new_devices).size());
	assertNull(Globals.bluetoothPartnerAddress);
    }
}
