/*
 * Camera ownership follows onResume and onPause, and the preview starts once both the camera and
 * the surface exist, whichever comes second. Preview frames arrive on the main thread; one frame
 * at a time is handed to a DecodeThread, and the decoding flag, touched only on the main thread,
 * drops the rest. A decoded text goes to Scan.postScan, and scanning stays paused until Scan's own
 * message arrives on the same handler. Messages 1 and 2 end this screen; any other Scan message
 * resumes scanning.
 */
package com.brilazo.Zxing.Demo;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.brilazo.collection.Scan;
import com.brilazo.mobi.R;
import com.brilazo.mobi.activity.BaseActivity;
import com.brilazo.mobi.activity.JSONParser;
import com.brilazo.mobi.activity.ScanConfirmActivity;
import com.brilazo.mobi.activity.ScanFalseActivity;
import com.brilazo.mobi.activity.ScanHistoryActivity;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Scans a merchant's QR code from the camera preview and sends the decoded text to sign/scan.
 * A discount opens ScanConfirmActivity, a refused code opens ScanFalseActivity; both replace this
 * screen and come back to a new one.
 */
public class CaptureActivity extends BaseActivity implements
		SurfaceHolder.Callback, Camera.PreviewCallback {

	// Scan itself reports with messages 0 to 4, so the decoder's messages start at 100.
	private static final int DECODE_SUCCEEDED = 100;
	private static final int DECODE_FAILED = 101;

	private Camera camera;
	private SurfaceHolder surfaceHolder;
	private boolean hasSurface;
	/**
	 * True while a frame is being decoded or a decoded code waits for the server; preview frames
	 * that arrive meanwhile are dropped.
	 */
	private boolean decoding;
	private int previewWidth, previewHeight;
	Scan scan;
	Handler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.barcodescan);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
		Button left_Button = (Button) findViewById(R.id.left_button);
		TextView title_Text = (TextView) findViewById(R.id.title_text);
		Button right_Button = (Button) findViewById(R.id.right_button);
		left_Button.setText("返回");
		right_Button.setText("历史");
		title_Text.setText("扫描");
		left_Button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		right_Button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(CaptureActivity.this, ScanHistoryActivity.class);
				startActivity(intent);
			}
		});
		surfaceHolder = ((SurfaceView) findViewById(R.id.preview_view)).getHolder();
		surfaceHolder.addCallback(this);
		// PUSH_BUFFERS is required for camera preview surfaces before Android 3.0 and ignored on
		// later versions.
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		// The handler is created on the main thread, so decode results and Scan's replies are all
		// handled there.
		handler = new Handler() {

			@SuppressWarnings("unchecked")
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case DECODE_SUCCEEDED:
					// The camera is closed once the screen pauses; a code decoded after that is
					// dropped.
					if (camera != null) {
						// decoding stays true here, so no further frame is decoded while the
						// server is asked.
						scan.postScan((String) msg.obj, true);
					}
					break;
				case DECODE_FAILED:
					decoding = false;
					break;
				// Scan's reply 1 carries a map whose "success" entry is itself a map; it is passed
				// on as JSON text.
				case 1:
					Map<String, Object> map = (Map<String, Object>) msg.obj;
					Intent i = new Intent();
					i.setClass(CaptureActivity.this, ScanConfirmActivity.class);
					i.putExtra("success", JSONParser.mapToJSON(
							(Map<String, Object>) map.get("success")).toString());
					startActivity(i);
					finish();
					break;
				// Reply 2 carries the refusal message as a string.
				case 2:
					Intent intent = new Intent();
					intent.setClass(CaptureActivity.this, ScanFalseActivity.class);
					intent.putExtra("error", (String) msg.obj);
					startActivity(intent);
					finish();
					break;
				default:
					// No answer, or no discount in it: BaseAPI has said so, scanning goes on.
					decoding = false;
					break;
				}
			}
		};
		scan = new Scan(CaptureActivity.this, handler);
	}

	@Override
	protected void onResume() {
		super.onResume();
		openCamera();
	}

	@Override
	protected void onPause() {
		closeCamera();
		super.onPause();
	}

	private void openCamera() {
		try {
			camera = Camera.open();
			Camera.Parameters parameters = camera.getParameters();
			List<String> focusModes = parameters.getSupportedFocusModes();
			if (focusModes != null
					&& focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
				// Continuous picture focus keeps the preview sharp without autoFocus calls;
				// devices without it keep their default mode.
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
				camera.setParameters(parameters);
			}
			// Frames come in the default preview format, NV21, at the preview size.
			Camera.Size size = parameters.getPreviewSize();
			previewWidth = size.width;
			previewHeight = size.height;
			// Resetting here reopens scanning after a code that was decoded and dropped while
			// paused, since that path never clears the flag.
			decoding = false;
			camera.setPreviewCallback(this);
			// Without a surface yet, surfaceCreated starts the preview later.
			if (hasSurface) {
				startPreview();
			}
		} catch (RuntimeException e) {
			// Another app holds the camera, or there is no back camera.
			closeCamera();
			Toast.makeText(this, "无法打开相机", Toast.LENGTH_SHORT).show();
		}
	}

	private void startPreview() {
		try {
			camera.setPreviewDisplay(surfaceHolder);
		} catch (IOException e) {
		}
		camera.startPreview();
	}

	private void closeCamera() {
		if (camera != null) {
			// The callback is removed first, so no frame reaches onPreviewFrame for a camera that
			// is being released.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			// null tells the handler that a late decode result must be dropped, and tells
			// surfaceCreated not to start a preview.
			camera = null;
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		hasSurface = true;
		if (camera != null) {
			startPreview();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// The preview itself stops in onPause; the flag makes the next openCamera wait for a new
		// surface.
		hasSurface = false;
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// The frame's buffer is handed to the thread without copying; frames arriving during a
		// decode are simply skipped.
		if (decoding) {
			return;
		}
		decoding = true;
		new DecodeThread(data, previewWidth, previewHeight).start();
	}

	/**
	 * Looks for a QR code in the luminance (Y) plane of one NV21 frame and reports the text with
	 * DECODE_SUCCEEDED, or DECODE_FAILED.
	 */
	private class DecodeThread extends Thread {
		private byte[] data;
		private int width, height;

		DecodeThread(byte[] data, int width, int height) {
			this.data = data;
			this.width = width;
			this.height = height;
		}

		@Override
		public void run() {
			// NV21 stores width * height luminance bytes first, so of a 640 x 480 frame's 460800
			// bytes only the first 307200 are read; the crop is the whole frame, and false means
			// no mirroring.
			PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data,
					width, height, 0, 0, width, height, false);
			BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
			Message msg = new Message();
			try {
				// QRCodeReader throws a ReaderException subclass when no code is found, which is
				// the usual outcome for a frame.
				Result result = new QRCodeReader().decode(bitmap);
				msg.what = DECODE_SUCCEEDED;
				msg.obj = result.getText();
			} catch (ReaderException e) {
				msg.what = DECODE_FAILED;
			}
			handler.sendMessage(msg);
		}
	}
}
