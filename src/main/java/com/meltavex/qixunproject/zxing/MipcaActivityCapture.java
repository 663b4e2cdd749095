/*
 * Opening the camera needs both a resumed activity and a created surface: onResume opens it at
 * once when hasSurface is set, and otherwise surfaceCreated does. A frame travels from
 * onPreviewFrame to the decode thread as a message, and the outcome comes back to the main-thread
 * handler, so only one frame is in flight at a time. onPause releases the camera, which also stops
 * further frame requests, and onDestroy ends the decode thread.
 */
package com.meltavex.qixunproject.zxing;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.meltavex.qixunproject.R;
import com.meltavex.qixunproject.ui.enterprise_details_html_activity;
import com.meltavex.qixunproject.utils.MessageBox;

/**
 * 扫描二维码.
 * Each camera preview frame is asked for with setOneShotPreviewCallback and decoded with zxing on
 * a decode thread; a frame without a readable code asks for the next one. The text read opens
 * enterprise_details_html_activity with key 7 and result = text (a card's code there asks the
 * server for the card; any other text is loaded as a page), and goes back to the caller as the
 * extra "result".
 */
public class MipcaActivityCapture extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
	private Camera camera;
	/**
	 * Set by surfaceCreated and cleared by surfaceDestroyed; it tells onResume whether it can open
	 * the camera directly.
	 */
	private boolean hasSurface;
	private HandlerThread decodeThread;
	private Handler decodeHandler;
	/**
	 * Used only on the decode thread, and reset after every frame.
	 */
	private final QRCodeReader reader = new QRCodeReader();

	/** Results of the decode thread, on the main thread. */
	private final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == R.id.decode_succeeded) {
				handleDecode((String) msg.obj);
			} else if (msg.what == R.id.decode_failed) {
				// After onPause the camera is null and requestPreviewFrame does nothing, so a late
				// failure starts no new request.
				requestPreviewFrame();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_two_code);
		TextView header_title = (TextView) findViewById(R.id.header_title);
		header_title.setText("扫描二维码");
		findViewById(R.id.header_back_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		decodeThread = new HandlerThread("decode");
		decodeThread.start();
		decodeHandler = new Handler(decodeThread.getLooper()) {
			public void handleMessage(Message msg) {
				if (msg.what == R.id.decode) {
					decode((byte[]) msg.obj, msg.arg1, msg.arg2);
				}
			}
		};
	}

	@Override
	protected void onResume() {
		super.onResume();
		SurfaceHolder holder = ((SurfaceView) findViewById(R.id.preview_view)).getHolder();
		if (hasSurface) {
			initCamera(holder);
		} else {
			// With no surface yet, surfaceCreated opens the camera later.
			holder.addCallback(this);
		}
	}

	@Override
	protected void onPause() {
		if (camera != null) {
			// Clears the pending frame request before stopping and releasing the camera; the field
			// is set to null so that initCamera can open it again on the next resume.
			camera.setOneShotPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		decodeThread.quit();
		super.onDestroy();
	}

	private void initCamera(SurfaceHolder holder) {
		// A second open is skipped, since both onResume and surfaceCreated can call this.
		if (camera != null) {
			return;
		}
		try {
			camera = Camera.open();
			camera.setPreviewDisplay(holder);
			// Only the preview on screen turns; the frame bytes passed to decode keep the sensor's
			// orientation.
			camera.setDisplayOrientation(90);
			camera.startPreview();
			requestPreviewFrame();
		} catch (Exception e) {
			// Any failure to open or start the camera ends the screen with a toast.
			MessageBox.paintToast(this, "无法打开相机");
			finish();
		}
	}

	private void requestPreviewFrame() {
		if (camera != null) {
			camera.setOneShotPreviewCallback(this);
		}
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera c) {
		Camera.Size size = camera.getParameters().getPreviewSize();
		// The preview size is read for each frame and travels in arg1 and arg2 along with the
		// bytes.
		decodeHandler.obtainMessage(R.id.decode, size.width, size.height, data).sendToTarget();
	}

	/** Runs on the decode thread: the frame is NV21, whose first width*height bytes are the luminance. */
	private void decode(byte[] data, int width, int height) {
		try {
			// The crop covers the whole frame: left and top are 0, width and height are full, and
			// there is no horizontal flip.
			PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
			Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
			handler.obtainMessage(R.id.decode_succeeded, result.getText()).sendToTarget();
		} catch (ReaderException e) {
			// No code found, a checksum error or a format error (all ReaderExceptions) report a
			// failure, so the next frame is requested.
			handler.sendEmptyMessage(R.id.decode_failed);
		} finally {
			reader.reset();
		}
	}

	private void handleDecode(String result) {
		// An empty text counts as a failed scan, and the camera keeps scanning.
		if (result.isEmpty()) {
			MessageBox.paintToast(this, "扫描失败!");
			requestPreviewFrame();
			return;
		}
		Intent intent = new Intent(this, enterprise_details_html_activity.class);
		intent.putExtra("key", 7);
		intent.putExtra("result", result);
		startActivity(intent);
		// The result is set before finish, so the caller receives it while the details screen
		// opens.
		setResult(RESULT_OK, new Intent().putExtra("result", result));
		finish();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (!hasSurface) {
			hasSurface = true;
			initCamera(holder);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
	}
}
