/*
 * Runs the sections in order on a single activity, so each section sees what the earlier ones left
 * behind. For example, the features set for the hardware check still hold when the NFC section
 * asks for an adapter. Each section prints its results after draining the messages with
 * Device.unity. Calls whose messages are not wanted are followed by a bare Device.unity(), which
 * throws them away.
 */
package com.LorvoRio.MagicTopAndroid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * The start: does the game's part. Launches the manifest's launcher activity in Robolectric, calls
 * its public methods with the inputs given as system properties (see README), plays the phone's
 * side through Device and prints what reaches InternalMsgManager.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
	/**
	 * Every input has a default, so a run with no properties set still goes through each section.
	 */
	private static String in(String name, String otherwise) {
		return System.getProperty(name, otherwise);
	}

	private static void printUnity() {
		for (String message : Device.unity())
			System.out.println("InternalMsgManager." + message);
	}

	private static String hex(byte[] bytes) {
		// "nothing" tells apart a characteristic that was never written, whose value is null.
		return bytes == null ? "nothing" : Utils.bytesToHexString(bytes, true);
	}

	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The launcher class is loaded by name from the manifest and only required to be a
		// MainActivity, so a subclass registered as launcher runs as well.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		ActivityController<? extends MainActivity> controller = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(MainActivity.class), launch).setup();
		MainActivity activity = controller.get();
		ShadowPackageManager pm = shadowOf(app.getPackageManager());

		System.out.println("== hardware status");
		// The features are set before GetHardwareStatus so that its message reflects the nfc and
		// ble properties.
		pm.setSystemFeature(PackageManager.FEATURE_NFC, Boolean.parseBoolean(in("nfc", "true")));
		pm.setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, Boolean.parseBoolean(in("ble", "true")));
		activity.GetHardwareStatus();
		printUnity();

		System.out.println("== shop item");
		if (Boolean.parseBoolean(in("taobao", "true"))) {
			PackageInfo taobao = new PackageInfo();
			taobao.packageName = "com.taobao.taobao";
			pm.installPackage(taobao);
		}
		String item = in("item", "520");
		boolean opened = activity.TryAccessShopItem(item);
		// This is null when nothing was started, and the line then prints "nothing".
		Intent view = shadowOf(activity).getNextStartedActivity();
		System.out.println("TryAccessShopItem(" + item + ") returned " + opened + ", opened " + (view == null ? "nothing" : view.getDataString()));

		System.out.println("== QR scan");
		activity.StartQRScan();
		// The positive answer leads to the camera permission request that Device.grant accepts.
		// Device.scan then shows the qr text to the scanner, and handBack returns its result so
		// that GetQRString is sent.
		Device.answer(DialogInterface.BUTTON_POSITIVE);
		Device.grant(activity);
		Device.handBack(activity, Device.scan(activity, in("qr", "MagicTop")));
		printUnity();

		System.out.println("== NFC tag id");
		NfcAdapter nfc = NfcAdapter.getDefaultAdapter(activity);
		// This branch is taken when NfcAdapter.getDefaultAdapter returns null.
		if (nfc == null) {
			System.out.println("no NFC adapter on this device");
		} else if (!Boolean.parseBoolean(in("nfcOn", "true"))) {
			shadowOf(nfc).setEnabled(false);
			// With NFC off, StartNFCScan is called twice: OK opens the settings screen, Cancel
			// declines. The enterSetting messages print at the shared printUnity below.
			activity.StartNFCScan();
			Device.answer(DialogInterface.BUTTON_POSITIVE);
			System.out.println("OK opened " + shadowOf(activity).getNextStartedActivity().getAction());
			activity.StartNFCScan();
			Device.answer(DialogInterface.BUTTON_NEGATIVE);
		} else {
			shadowOf(nfc).setEnabled(true);
			activity.StartNFCScan();
			// The tag's hex id is parsed into bytes and comes back as GetNfcId with the same
			// upper-case hex.
			Device.tap(controller, Utils.hexStringToBytes(in("tag", "04A1B2C3")));
			printUnity();
			activity.StopNFCScan();
			// Discards any message StopNFCScan sends, so the line below shows only whether
			// dispatch was disabled for this activity.
			Device.unity();
			System.out.println("StopNFCScan: foreground dispatch ended " + (shadowOf(nfc).getDisabledActivity() == activity));
		}
		printUnity();

		System.out.println("== BLE");
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		activity.StartBleScan();
		// Unlike BleManagerTest, nothing was granted beforehand, so the dialog is answered and the
		// permission request accepted.
		Device.answer(DialogInterface.BUTTON_POSITIVE);
		Device.grant(activity);
		// A device with another name does not connect, so the scan is still running when
		// StopBleScan is called.
		Device.advertise("OTHER BAND", "66:77:88:99:AA:BB");
		activity.StopBleScan();
		Device.unity();
		System.out.println("StopBleScan: scans running " + shadowOf(adapter).getLeScanCallbacks().size());
		activity.StartBleScan();
		// The matching name connects; link() then offers the fff0 service and brings the
		// connection up, which prints "GetBleStatus true".
		BluetoothGatt gatt = Device.link(Device.advertise("LORVORIO.COM LINDONG 01", "00:11:22:33:44:55"));
		printUnity();
		activity.SendBleCommand(in("command", "A10F"));
		Device.unity();
		System.out.println("SendBleCommand: fff1 " + hex(Device.characteristic(gatt, "fff1").getValue()) + ", written " + hex(shadowOf(gatt).getLatestWrittenBytes()));
		activity.SenBleData(in("data", "00FF7E"));
		Device.unity();
		System.out.println("SenBleData: fff2 " + hex(Device.characteristic(gatt, "fff2").getValue()) + ", written " + hex(shadowOf(gatt).getLatestWrittenBytes()));
		Device.notify(gatt, Utils.hexStringToBytes(in("notify", "01B2")));
		printUnity();
		activity.DisconnectBle();
		printUnity();
		// The STATE_OFF broadcast shows what is reported when the adapter goes off after a
		// disconnect.
		activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
		printUnity();
	}
}
