package com.LorvoRio.MagicTopAndroid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.LorvoRio.MagicTop.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * The phone's side of a run, played through Robolectric's shadows: the user's answers, the camera,
 * NFC tags and the BLE device. Shared by the tests and the example.
 */
final class Device {
	/**
	 * Expands a short id onto the Bluetooth base UUID: "fff1" gives
	 * 0000fff1-0000-1000-8000-00805f9b34fb.
	 */
	static UUID uuid(String shortId) {
		return UUID.fromString("0000" + shortId + "-0000-1000-8000-00805f9b34fb");
	}

	/** What reached InternalMsgManager since the last call, as "Method text". */
	static List<String> unity() {
		// Idle first, so that messages posted to the main looper are logged before they are read.
		shadowOf(Looper.getMainLooper()).idle();
		List<String> sent = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity"))
			sent.add(item.msg.replaceFirst("^InternalMsgManager\\.", ""));
		// Clearing the log makes each call return only what is new.
		ShadowLog.clear();
		return sent;
	}

	/** The user taps a button (DialogInterface.BUTTON_*) of the dialog on screen. */
	static void answer(int which) {
		// Idle so the dialog is showing before the tap; idle again so the click's work runs.
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The user grants what the activity asked for last, and the system reports it back. */
	static void grant(Activity activity) {
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
		// Only one result is passed, matching a request for one permission.
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[] {PackageManager.PERMISSION_GRANTED});
	}

	/**
	 * Starts the scanner that the activity asked for; once its preview surface exists, its camera
	 * delivers an NV21 frame showing text as a QR code (a blank frame for null).
	 */
	static MipcaActivityCapture scan(Activity activity, String text) throws Exception {
		Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
		MipcaActivityCapture capture = Robolectric.buildActivity(MipcaActivityCapture.class, started).setup().get();
		// The fake holder does not create a surface on its own, so the callbacks are called here.
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) capture.findViewById(R.id.preview_view)).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks())
			callback.surfaceCreated(holder);
		// The camera is reached through the private field, set by surfaceCreated.
		Camera camera = ReflectionHelpers.getField(capture, "mCamera");
		Camera.Size size = camera.getParameters().getPreviewSize();
		// NV21 holds width*height Y bytes plus half as many chroma bytes: 640x480 gives 460800.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		// 0xFF makes a white frame; with null nothing is drawn.
		Arrays.fill(frame, (byte) 0xFF);
		if (text != null) {
			// The code is a height x height square at the top left of the Y plane. Row y starts at
			// y*width, and set modules are written as 0 (black).
			BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.height, size.height);
			for (int y = 0; y < size.height; y++)
				for (int x = 0; x < size.height; x++)
					if (code.get(x, y))
						frame[y * size.width + x] = 0;
		}
		// Runs onPreviewFrame directly, before this returns.
		shadowOf(camera).invokePreviewCallback(frame);
		return capture;
	}

	/** The finished scanner's result goes back to the activity that started it. */
	static void handBack(Activity activity, Activity scanner) {
		shadowOf(activity).receiveResult(scanner.getIntent(), shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
	}

	/** Taps an NfcA tag: the foreground dispatch's intent arrives with the tag. */
	static void tap(ActivityController<? extends Activity> controller, byte[] id) {
		NfcAdapter adapter = NfcAdapter.getDefaultAdapter(controller.get());
		// This is the saved intent behind the PendingIntent given to foreground dispatch.
		Intent dispatch = shadowOf(shadowOf(adapter).getIntent()).getSavedIntent();
		Tag tag = Tag.createMockTag(id, new int[] {TagTechnology.NFC_A}, new Bundle[] {new Bundle()}, 0);
		// Delivers the tag to the activity as onNewIntent, as a foreground dispatch does.
		controller.newIntent(new Intent(dispatch).setAction(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag));
	}

	/**
	 * A device with this name shows up in the running LE scan; it advertises twice before the UI
	 * thread gets to run.
	 */
	static BluetoothDevice advertise(String name, String address) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothDevice device = adapter.getRemoteDevice(address);
		shadowOf(device).setName(name);
		// Iterates over a copy because a callback may stop the scan and remove itself mid-loop.
		for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks()))
			for (int i = 0; i < 2; i++)
				callback.onLeScan(device, -60, new byte[0]);
		shadowOf(Looper.getMainLooper()).idle();
		return device;
	}

	/**
	 * The device that was connected to offers service fff0 (fff1, fff2, and fff4 with its
	 * descriptor), and the link comes up.
	 */
	static BluetoothGatt link(BluetoothDevice device) {
		// The first connection is the one the activity opened when the device was seen.
		BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
		BluetoothGattService service = new BluetoothGattService(uuid("fff0"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
		for (String id : new String[] {"fff1", "fff2"})
			service.addCharacteristic(new BluetoothGattCharacteristic(uuid(id),
					BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
		BluetoothGattCharacteristic notifying = new BluetoothGattCharacteristic(uuid("fff4"),
				BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
		// 2902 is the standard Client Characteristic Configuration descriptor, which the activity
		// writes to switch on notifications.
		notifying.addDescriptor(new BluetoothGattDescriptor(uuid("2902"), BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(notifying);
		// The service must be added before the connection is reported, so discovery finds it.
		shadowOf(gatt).addDiscoverableService(service);
		shadowOf(gatt).notifyConnection(device.getAddress());
		return gatt;
	}

	static BluetoothGattCharacteristic characteristic(BluetoothGatt gatt, String shortId) {
		return gatt.getService(uuid("fff0")).getCharacteristic(uuid(shortId));
	}

	/** The device notifies a payload on fff4. */
	static void notify(BluetoothGatt gatt, byte[] payload) {
		BluetoothGattCharacteristic fff4 = characteristic(gatt, "fff4");
		fff4.setValue(payload);
		// Calls the activity's GATT callback directly, in the form that carries the value.
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, fff4, payload);
	}
}
