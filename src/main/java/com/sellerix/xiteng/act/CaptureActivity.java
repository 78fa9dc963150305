/*
 * Scans a QR code from the camera preview and hands its text to ChooseCardAct. The camera opens
 * once the activity is resumed and the preview surface exists, and it closes on pause. Frames are
 * requested one at a time: each frame is decoded on Manager.singleThread, and the outcome is
 * posted to the main-thread handler, which either moves on or asks for the next frame.
 */
package com.sellerix.xiteng.act;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Toast;

import com.calsaNo.MyToast;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.sellerix.xiteng.R;
import com.zalrinor.util.Manager;

/**
 * 扫描商户二维码：相机预览，逐帧解码，扫到后进入选卡支付
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

	Camera camera;
	private SurfaceHolder surfaceHolder;
	private boolean hasSurface = false;
	/**
	 * Used by the decode tasks and reset after every attempt in their finally block.
	 */
	private final QRCodeReader reader = new QRCodeReader();

	/**
	 * Created on the main thread, so camera calls and navigation happen there rather than on the
	 * decode thread.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case R.id.decode_succeeded:
				Intent it = new Intent(CaptureActivity.this, ChooseCardAct.class);
				it.putExtra("qrCode", (String) msg.obj);
				startActivity(it);
				// finish() leads to onPause, which releases the camera.
				finish();
				break;
			case R.id.decode_failed:
				// 未识别，取下一帧
				if (camera != null)
					camera.setOneShotPreviewCallback(CaptureActivity.this);
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Manager.getInstance(getApplicationContext());
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_capture);
		findViewById(R.id.capture_img_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		surfaceHolder = ((SurfaceView) findViewById(R.id.preview_view)).getHolder();
		surfaceHolder.addCallback(this);
		// Push buffers are needed for a camera preview on old Android versions, and newer versions
		// ignore the setting.
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// On first start the surface is not ready yet, so surfaceCreated opens the camera; on
		// later resumes the surface may already exist.
		if (hasSurface)
			openCamera();
	}

	@Override
	protected void onPause() {
		// Released on every pause, because only one client can hold the camera at a time.
		closeCamera();
		super.onPause();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (!hasSurface) {
			hasSurface = true;
			openCamera();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Only the flag is cleared here; closing the camera is left to onPause.
		hasSurface = false;
	}

	private void openCamera() {
		// Already open, for example when onResume and surfaceCreated both reach this method, so it
		// does nothing.
		if (camera != null)
			return;
		try {
			camera = Camera.open();
			// Rotates only the on-screen preview for portrait; the bytes given to onPreviewFrame
			// keep the sensor's orientation.
			camera.setDisplayOrientation(90);
			camera.setPreviewDisplay(surfaceHolder);
			camera.startPreview();
			// One-shot mode delivers exactly one frame; the handler asks again after a failed
			// decode.
			camera.setOneShotPreviewCallback(this);
		} catch (Exception e) {
			// Releases a half-opened camera, for example when setPreviewDisplay throws after open
			// succeeded.
			closeCamera();
			MyToast.showToast(this, "无法打开相机", Toast.LENGTH_SHORT);
		}
	}

	private void closeCamera() {
		if (camera != null) {
			// Clears any pending frame callback before stopping, so no frame arrives for a
			// released camera.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	@Override
	public void onPreviewFrame(final byte[] data, Camera cam) {
		// The size is read before the hand-off, because the camera may already be released when
		// the task runs.
		Camera.Size size = cam.getParameters().getPreviewSize();
		final int width = size.width;
		final int height = size.height;
		Manager.singleThread.execute(new Runnable() {
			@Override
			public void run() {
				// Starts as a failure; only a completed decode switches it to success.
				Message msg = new Message();
				msg.what = R.id.decode_failed;
				try {
					// 预览帧为NV21，前 width*height 字节即亮度
					PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height,
							0, 0, width, height, false);
					Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
					msg.what = R.id.decode_succeeded;
					msg.obj = result.getText();
				} catch (Exception e) {
					// 本帧无二维码
				} finally {
					// Clears the reader's state between frames, whether the decode succeeded or
					// threw.
					reader.reset();
				}
				// Posted in every case, so either the next frame is requested or the screen moves
				// on; without this post, scanning would stall.
				handler.sendMessage(msg);
			}
		});
	}
}
