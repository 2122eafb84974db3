package com.LorvoRio.MagicTopAndroid;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.LorvoRio.MagicTop.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;

/**
 * QR scanner started by MainActivity.DoQRScan: previews the camera on preview_view, decodes the
 * frames and returns the first code's text under the "result" extra.
 */
public class MipcaActivityCapture extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
	/**
	 * Set while a camera is open, null otherwise; onPause releases it and sets it back to null.
	 */
	private Camera mCamera;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_capture);
		((SurfaceView) findViewById(R.id.preview_view)).getHolder().addCallback(this);
	}

	// The camera is opened once the preview surface exists and released when the activity pauses.
	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		mCamera = Camera.open();
		try {
			mCamera.setPreviewDisplay(holder);
		} catch (IOException e) {
			Log.e("MipcaActivityCapture", "preview display", e);
		}
		// The callback is registered before startPreview, so the first preview frame already
		// reaches onPreviewFrame.
		mCamera.setPreviewCallback(this);
		mCamera.startPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mCamera != null)
		{
			// The callback is cleared before release, so no later frame calls onPreviewFrame with
			// a released camera.
			mCamera.setPreviewCallback(null);
			mCamera.release();
			mCamera = null;
		}
	}

	/**
	 * Reads the luminance (the NV21 Y plane) at the preview size; a frame without a code waits for
	 * the next one.
	 */
	@Override
	public void onPreviewFrame(byte[] data, Camera camera)
	{
		Camera.Size size = camera.getParameters().getPreviewSize();
		// Only the first width*height bytes are read, which is the Y plane. A 640x480 preview
		// reads 307200 of its 460800 bytes, uncropped and not mirrored.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false);
		try {
			String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
			// RESULT_OK is set only after a decode, so leaving with back returns RESULT_CANCELED
			// without the extra.
			setResult(RESULT_OK, new Intent().putExtra("result", text));
			finish();
		} catch (ReaderException e) {
		}
	}
}
