/*
 * Scans a QR code from the camera preview and checks the decoded id with the server. onResume
 * opens the camera at once if the surface already exists, or otherwise waits for surfaceCreated;
 * onPause always releases it. Each preview frame goes through zxing. The first successful decode
 * stops frame delivery and calls InvitesPhoneBean.isDriverIdActivation. Its reply to handler
 * either opens the binding screen, or shows a toast and closes. On 55 it logs in again, and on 56
 * it retries with the new token.
 */
package cn.tornerio.kido.filck;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import cn.tornerio.kido.R;
import cn.tornerio.kido.activity.BindingLanguageOneActivity;
import cn.tornerio.kido.baseactivity.BaseActivity;
import cn.tornerio.kido.bean.ConverstationBean;
import cn.tornerio.kido.bean.GainToken;
import cn.tornerio.kido.bean.InvitesPhoneBean;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.io.IOException;

/**
 * 扫描语兜二维码：相机预览的每一帧交给 zxing 识别，识别出设备号后查询设备能否绑定
 */
public class CaptureActivity extends BaseActivity implements
		SurfaceHolder.Callback, Camera.PreviewCallback {

	@ViewInject(R.id.preview_view)
	SurfaceView preview_view;
	private Camera camera;
	/**
	 * Tracks whether the surface exists, so onResume doesn't open the camera before there is
	 * something to draw on. surfaceDestroyed clears it.
	 */
	private boolean hasSurface = false;
	/**
	 * Set by the last successful decode and reused for the retry after logging in again and for
	 * the intent extra.
	 */
	private String drivedId;
	private String token;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.capture);
		ViewUtils.inject(this);
		init();
	}

	@Override
	protected void init() {
		token = GainToken.Get(getApplicationContext(), "token");
	}

	@Override
	protected void onResume() {
		super.onResume();
		SurfaceHolder holder = preview_view.getHolder();
		if (hasSurface) {
			initCamera(holder);
		} else {
			// Registering the callback makes surfaceCreated open the camera once the surface is
			// ready.
			holder.addCallback(this);
		}
	}

	@Override
	protected void onPause() {
		closeCamera();
		super.onPause();
	}

	private void initCamera(SurfaceHolder holder) {
		try {
			// Opens the first back-facing camera. If the camera can't be opened, Camera.open
			// throws a RuntimeException, which this catch does not cover.
			camera = Camera.open();
			camera.setPreviewDisplay(holder);
			// Rotates only the on-screen preview, for portrait. Frames passed to onPreviewFrame
			// keep the sensor's orientation.
			camera.setDisplayOrientation(90);
			// Registered before startPreview so that the first frames already reach
			// onPreviewFrame.
			camera.setPreviewCallback(this);
			camera.startPreview();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void closeCamera() {
		if (camera != null) {
			// Removing the callback first stops frames from arriving after release.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// The guard keeps a repeated surfaceCreated from opening the camera a second time.
		if (!hasSurface) {
			hasSurface = true;
			initCamera(holder);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
	}

	// 预览帧为 NV21，取其亮度部分识别二维码
	@Override
	public void onPreviewFrame(byte[] data, Camera cam) {
		// Reads the preview size on each frame. The crop is the whole frame, so at 640×480 the
		// source reads the first 307200 bytes.
		Camera.Size size = cam.getParameters().getPreviewSize();
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data,
				size.width, size.height, 0, 0, size.width, size.height, false);
		try {
			// A frame without a readable code throws a ReaderException subclass, and the method
			// returns to wait for the next frame.
			drivedId = new QRCodeReader().decode(
					new BinaryBitmap(new HybridBinarizer(source))).getText();
		} catch (ReaderException e) {
			return;
		}
		// 识别一次即停止，等待设备查询结果
		cam.setPreviewCallback(null);
		// The reply reaches handler on the main thread. Every reply handled below except 55 and 56
		// ends with finish().
		InvitesPhoneBean.isDriverIdActivation(drivedId, token, handler);
	}

	@OnClick(R.id.text_back)
	public void back(View v) {
		finish();
	}

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// msg.what is the result code of the request. 56 is the code this class hands to
			// againLogin.
			switch (msg.what) {
			case 2:// 可以绑定
				Intent intent = new Intent(CaptureActivity.this,
						BindingLanguageOneActivity.class);
				intent.putExtra("drivedId", drivedId);
				// Finishing after starting means pressing back on the binding screen skips the
				// scanner.
				startActivity(intent);
				finish();
				break;
			case 1:
				showShortToast("该语兜已经属于一个群组");
				finish();
				break;
			case 55:// 登录失效，重新登录
				// Passing 56 makes the answer to logging in again come back here, with the new
				// token in msg.obj.
				ConverstationBean.againLogin(CaptureActivity.this, handler, 56);
				break;
			case 56:
				token = (String) msg.obj;
				// Retries with the same drivedId. Another 55 would start logging in again once
				// more.
				InvitesPhoneBean.isDriverIdActivation(drivedId, token, handler);
				break;
			case 3:
				showShortToast("无法识别该设备");
				finish();
				break;
			case 100:
				showShortToast("网络请求失败");
				finish();
				break;
			default:
				break;
			}
		};
	};
}
