/*
 * Drives MainActivity's BLE path under Robolectric. setUp turns the shadow adapter on and grants
 * coarse location, so no test has to answer a dialog. Device then advertises a device, brings up
 * its GATT link or notifies on it. The assertions check the messages Device.unity collects, the
 * scan callbacks still registered, and the GATT writes and closing. connect() is the shared start
 * for tests that need a live link; the others look at what happens before discovery, with the
 * adapter off, or when no name matches.
 */
package com.LorvoRio.MagicTopAndroid;

import static com.LorvoRio.MagicTopAndroid.Device.characteristic;
import static com.LorvoRio.MagicTopAndroid.Device.unity;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BleManagerTest {
	private MainActivity activity;
	private ShadowBluetoothAdapter adapter;

	@Before
	public void setUp() {
		activity = Robolectric.setupActivity(MainActivity.class);
		// Granted up front, where Example instead answers the dialog and calls Device.grant.
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		adapter = shadowOf(BluetoothAdapter.getDefaultAdapter());
		// With the adapter on, StartBleScan can register its scan straight away;
		// adapterOffAsksToEnableAndScansOnceItIsOn turns it off again.
		adapter.setEnabled(true);
	}

	/**
	 * Device.advertise delivers the result twice, so the single "GetBleStatus true" shows that
	 * duplicate scan results lead to one connection.
	 */
	private BluetoothGatt connect() {
		activity.StartBleScan();
		BluetoothGatt gatt = Device.link(Device.advertise("LORVORIO.COM LINDONG 01", "00:11:22:33:44:55"));
		assertEquals(List.of("GetBleStatus true"), unity());
		return gatt;
	}

	@Test
	public void connectsToTheLindongDeviceAndSwitchesOnNotifications() {
		BluetoothGatt gatt = connect();
		// Connecting leaves no LE scan callback registered.
		assertTrue(adapter.getLeScanCallbacks().isEmpty());
		assertEquals(1, shadowOf(gatt.getDevice()).getBluetoothGatts().size());
		// The last write is the enable-notification value, which goes to fff4's 2902 descriptor
		// once services are discovered.
		assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());
	}

	@Test
	public void commandsAndDataReachFff1AndFff2AsBytes() {
		BluetoothGatt gatt = connect();
		activity.SendBleCommand("A10F");
		// The looper is idled before checking, so any write queued on the main thread has run.
		shadowOf(activity.getMainLooper()).idle();
		// "A10F" becomes the bytes A1 0F, both as fff1's value and as what was actually written.
		assertArrayEquals(new byte[] {(byte) 0xA1, 0x0F}, characteristic(gatt, "fff1").getValue());
		assertArrayEquals(new byte[] {(byte) 0xA1, 0x0F}, shadowOf(gatt).getLatestWrittenBytes());
		// Lower-case hex is taken too: "00ff7e" becomes 00 FF 7E on fff2.
		activity.SenBleData("00ff7e");
		shadowOf(activity.getMainLooper()).idle();
		assertArrayEquals(new byte[] {0x00, (byte) 0xFF, 0x7E}, characteristic(gatt, "fff2").getValue());
		assertArrayEquals(new byte[] {0x00, (byte) 0xFF, 0x7E}, shadowOf(gatt).getLatestWrittenBytes());
	}

	@Test
	public void sendsBeforeDiscoveryWriteNothing() {
		activity.StartBleScan();
		BluetoothDevice device = Device.advertise("LORVORIO.COM LINDONG 01", "00:11:22:33:44:55");
		// A GATT exists from the connect, but link() was never called, so no services were
		// discovered and nothing can be written.
		activity.SendBleCommand("A1");
		activity.SenBleData("A1");
		shadowOf(activity.getMainLooper()).idle();
		assertNull(shadowOf(shadowOf(device).getBluetoothGatts().get(0)).getLatestWrittenBytes());
	}

	@Test
	public void aRecreatedActivityStartsItsOwnBle() {
		activity.StartBleScan();
		// The first activity's scan is stopped, so only the recreated activity's scan should
		// remain registered.
		activity.StopBleScan();
		MainActivity recreated = Robolectric.setupActivity(MainActivity.class);
		// A command sent before any connection must not stop the recreated activity from scanning.
		recreated.SendBleCommand("A1");
		recreated.StartBleScan();
		shadowOf(recreated.getMainLooper()).idle();
		assertEquals(1, adapter.getLeScanCallbacks().size());
	}

	@Test
	public void notificationSendsNfcstatusAndItsHex() {
		// The payload 01 B2 is reported as "nfcstatus" followed by its unseparated upper-case hex.
		Device.notify(connect(), new byte[] {0x01, (byte) 0xB2});
		assertEquals(List.of("GetBleStatus nfcstatus01B2"), unity());
	}

	@Test
	public void disconnectSendsFalseAndLaterSendsWriteNothing() {
		BluetoothGatt gatt = connect();
		activity.DisconnectBle();
		assertEquals(List.of("GetBleStatus false"), unity());
		assertTrue(shadowOf(gatt).isClosed());
		activity.SendBleCommand("A1");
		shadowOf(activity.getMainLooper()).idle();
		// fff1 was never set, so its value staying null shows that the command after the
		// disconnect wrote nothing.
		assertNull(characteristic(gatt, "fff1").getValue());
	}

	@Test
	public void adapterOffAsksToEnableAndScansOnceItIsOn() {
		adapter.setEnabled(false);
		activity.StartBleScan();
		shadowOf(activity.getMainLooper()).idle();
		// While the adapter is off, StartBleScan asks the system to enable it and registers no
		// scan.
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivity().getAction());
		assertTrue(adapter.getLeScanCallbacks().isEmpty());
		adapter.setEnabled(true);
		// Only the STATE_ON broadcast starts the scan that was asked for earlier.
		activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
		shadowOf(activity.getMainLooper()).idle();
		assertEquals(1, adapter.getLeScanCallbacks().size());
		activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
		assertEquals(List.of("GetBleStatus blestatus4"), unity());
	}

	@Test
	public void aDeviceWithAnotherNameIsNotConnected() {
		activity.StartBleScan();
		BluetoothDevice other = Device.advertise("OTHER BAND", "66:77:88:99:AA:BB");
		// No GATT is opened for a non-matching name, the scan keeps running and no message is
		// sent.
		assertTrue(shadowOf(other).getBluetoothGatts().isEmpty());
		assertEquals(1, adapter.getLeScanCallbacks().size());
		assertEquals(Collections.emptyList(), unity());
	}
}
