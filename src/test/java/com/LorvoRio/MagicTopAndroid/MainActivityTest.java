/*
 * Checks MainActivity's hardware status, shop link, QR scan and NFC flows. setUp builds a fresh
 * activity for each test with the NFC feature on. The user's taps, permission grants, camera
 * frames and NFC tags are played through Device. The messages sent to the game are read back in
 * order with Device.unity.
 */
package com.LorvoRio.MagicTopAndroid;

import static com.LorvoRio.MagicTopAndroid.Device.unity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private ShadowPackageManager pm;

	@Before
	public void setUp() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		pm = shadowOf(activity.getPackageManager());
		// NFC is on by default; tests that need it off change the feature or the adapter
		// themselves.
		pm.setSystemFeature(PackageManager.FEATURE_NFC, true);
	}

	@Test
	public void hardwareStatusMasksNfcAndBle() {
		pm.setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
		activity.GetHardwareStatus();
		pm.setSystemFeature(PackageManager.FEATURE_NFC, false);
		pm.setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		activity.GetHardwareStatus();
		// With NFC on and BLE off the status is 1; with NFC off and BLE on it is 2.
		assertEquals(List.of("GetHardwareStatus 1", "GetHardwareStatus 2"), unity());
	}

	@Test
	public void shopItemOpensTaobaoOnlyWhenInstalled() {
		// Without that package, the call returns false and starts no activity.
		assertFalse(activity.TryAccessShopItem("42"));
		assertNull(shadowOf(activity).getNextStartedActivity());

		PackageInfo taobao = new PackageInfo();
		taobao.packageName = "com.taobao.taobao";
		pm.installPackage(taobao);
		assertTrue(activity.TryAccessShopItem("42"));
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("taobao://item.taobao.com/item.htm?id=42", opened.getDataString());
	}

	@Test
	public void qrScanAsksForTheCameraThenSendsTheCode() throws Exception {
		activity.StartQRScan();
		// Until the dialog is answered, the scanner is not started.
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		Device.answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
		Device.grant(activity);
		// The frame carries "MagicTop QR" as a QR code. The scanner finishes on the first decoded
		// frame, and the handed-back result becomes GetQRString.
		MipcaActivityCapture capture = Device.scan(activity, "MagicTop QR");
		assertTrue(capture.isFinishing());
		Device.handBack(activity, capture);
		assertEquals(List.of("GetQRString MagicTop QR"), unity());
	}

	@Test
	public void qrScanWaitsForACodeAndACancelSendsNothing() throws Exception {
		// Once the camera is already granted, StartQRScan starts the scanner with no dialog to
		// answer.
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		activity.StartQRScan();
		// A blank frame holds no code, so the scanner keeps waiting. Backing out of it hands back
		// no result text, and nothing is sent.
		MipcaActivityCapture capture = Device.scan(activity, null);
		assertFalse(capture.isFinishing());
		capture.onBackPressed();
		Device.handBack(activity, capture);
		assertEquals(Collections.emptyList(), unity());
	}

	@Test
	public void nfcTagSendsItsIdUntilStopped() {
		NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);
		shadowOf(adapter).setEnabled(true);
		activity.StartNFCScan();
		Device.tap(controller, new byte[] {0x04, (byte) 0xA1, 0x0F, 0x7E});
		// The id bytes 04 A1 0F 7E are sent as "04A10F7E".
		assertEquals(List.of("GetNfcId 04A10F7E"), unity());
		activity.StopNFCScan();
		shadowOf(activity.getMainLooper()).idle();
		// StopNFCScan ends foreground dispatch for this activity.
		assertSame(activity, shadowOf(adapter).getDisabledActivity());
		MainActivity recreated = controller.recreate().get();
		// A recreated activity's StartNFCScan enables dispatch for itself and not for the old
		// instance.
		recreated.StartNFCScan();
		shadowOf(recreated.getMainLooper()).idle();
		assertSame(recreated, shadowOf(adapter).getEnabledActivity());
	}

	@Test
	public void nfcOffAsksToOpenTheSettingsEachTime() {
		shadowOf(NfcAdapter.getDefaultAdapter(activity)).setEnabled(false);
		activity.StartNFCScan();
		// NFC off shows the dialog on every StartNFCScan. OK opens the NFC settings and sends
		// enterSettingTrue; Cancel sends enterSettingFalse.
		Device.answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(Settings.ACTION_NFC_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
		activity.StartNFCScan();
		Device.answer(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(List.of("GetNfcId enterSettingTrue", "GetNfcId enterSettingFalse"), unity());
	}
}
