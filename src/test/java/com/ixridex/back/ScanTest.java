/*
 * Drives one scan end to end under Robolectric, with the test acting as the camera: the main
 * screen's scan button opens the capture screen, frame builds an NV21 preview picture holding a QR
 * code, and the shadow camera hands that picture to the scanner. The steps must run in this order:
 * camera info and permission before the capture screen opens, surface layout and surface callbacks
 * before the preview callback appears, and that callback before the frame is fed. The decoded text
 * is then checked as the capture result and, once handed back to the main screen, in the
 * send-message screen's code field.
 */
package com.ixridex.back;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.android.Intents;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.ixridex.back.activity.CaptureActivity;
import com.ixridex.back.activity.MainActivity;
import com.ixridex.back.activity.SendMessageActivity;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.CompoundBarcodeView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

/** The test plays the device: a camera whose preview shows a QR code. */
public class ScanTest extends AppTestCase {

	/** One NV21 preview frame: a white picture with the QR code of text in its middle. */
	private static byte[] frame(String text, int width, int height) throws Exception {
		// NV21 holds a full-size luma plane followed by a half-size interleaved chroma plane, so
		// 640x480 takes 307200 + 153600 = 460800 bytes.
		byte[] frame = new byte[width * height * 3 / 2];
		Arrays.fill(frame, (byte) 255);
		// Half the shorter side, e.g. 240 for 640x480, so the code sits inside a white border;
		// QRCodeWriter scales the symbol, quiet zone included, to fill that square.
		int side = Math.min(width, height) / 2;
		BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
		// For 640x480 and side 240 the square starts at column 200 and row 120.
		int left = (width - side) / 2;
		int top = (height - side) / 2;
		for (int y = 0; y < side; y++) {
			for (int x = 0; x < side; x++) {
				if (code.get(x, y)) {
					// Only luma bytes are written: row top + y of the Y plane, column left + x,
					// set to black.
					frame[(top + y) * width + left + x] = 0;
				}
			}
		}
		return frame;
	}

	@Test
	public void aScannedCodeIsHandedToSendMessage() throws Exception {
		// Granted before any screen opens, so the capture screen finds the camera permission
		// already held.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		back.orientation = 90;
		// ShadowCamera reports only the cameras added this way, so without this there would be no
		// camera to open.
		ShadowCamera.addCameraInfo(0, back);
		// ShadowMediaPlayer fails to prepare a data source it has no media info for; this gives
		// every source an empty one.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());

		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		main.findViewById(R.id.btnScan).performClick();
		// Passed to openForResult; its first slot is handed back below as the request intent in
		// receiveResult.
		Intent[] started = new Intent[1];
		CaptureActivity capture = openForResult(main, CaptureActivity.class, started);

		final BarcodeView barcodeView = ((CompoundBarcodeView) capture.findViewById(R.id.zxing_barcode_scanner)).getBarcodeView();
		final SurfaceView surface = (SurfaceView) barcodeView.getChildAt(0);
		// Once the camera has sized its preview, the view lays the surface out at its final size.
		waitFor(() -> {
			Rect sized = ReflectionHelpers.getField(barcodeView, "surfaceRect");
			return sized != null && surface.getWidth() == sized.width() && surface.getHeight() == sized.height();
		});
		SurfaceHolder holder = surface.getHolder();
		// Robolectric makes no real surface, so the fake holder's callbacks are fired by hand,
		// created then changed, at the laid-out size.
		for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(holder);
			callback.surfaceChanged(holder, PixelFormat.OPAQUE, surface.getWidth(), surface.getHeight());
		}
		// The android Camera is reached through private fields so that its shadow can be driven.
		Object cameraManager = ReflectionHelpers.getField(barcodeView.getCameraInstance(), "cameraManager");
		final Camera camera = ReflectionHelpers.getField(cameraManager, "camera");
		// A frame fed before the scanner installs its preview callback would be dropped.
		waitFor(() -> ReflectionHelpers.getField(shadowOf(camera), "previewCallback") != null);
		// Using the configured preview size keeps the frame's length what the decoder expects for
		// that size.
		Camera.Size size = camera.getParameters().getPreviewSize();
		shadowOf(camera).invokePreviewCallback(frame("BK0042", size.width, size.height));
		// The capture screen finishes itself once it has decoded a code.
		waitFor(capture::isFinishing);

		assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
		Intent result = shadowOf(capture).getResultIntent();
		assertEquals("BK0042", result.getStringExtra(Intents.Scan.RESULT));
		// Delivers the capture result to the main screen as if the capture screen had returned it;
		// the main screen then opens the send-message screen.
		shadowOf(main).receiveResult(started[0], Activity.RESULT_OK, result);
		SendMessageActivity send = open(main, SendMessageActivity.class);
		assertEquals("BK0042", text(send, R.id.editTextSearchCode));
	}
}
