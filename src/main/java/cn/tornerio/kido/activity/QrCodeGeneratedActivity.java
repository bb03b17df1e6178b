/*
 * Encodes the "text" extra as a QR code with ZXing and shows the bitmap above the text itself.
 */
package cn.tornerio.kido.activity;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.tornerio.kido.R;
import cn.tornerio.kido.baseactivity.BaseActivity;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

/**
 * 设备二维码：把传入的 text 生成二维码显示
 */
public class QrCodeGeneratedActivity extends BaseActivity {

	@ViewInject(R.id.image_qrcode)
	ImageView image_qrcode;
	@ViewInject(R.id.text_qrcode)
	TextView text_qrcode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.qrcode_generated);
		ViewUtils.inject(this);
		init();
	}

	@Override
	protected void init() {
		String text = getIntent().getStringExtra("text");
		text_qrcode.setText(text);
		try {
			// At least 400 by 400; larger content can produce a bigger matrix, so the size is read
			// back from the matrix below.
			BitMatrix matrix = new QRCodeWriter().encode(text,
					BarcodeFormat.QR_CODE, 400, 400);
			int width = matrix.getWidth();
			int height = matrix.getHeight();
			int[] pixels = new int[width * height];
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					// Row-major ARGB layout: pixel (x, y) sits at y * width + x, e.g. (3, 2) in a
					// 400-wide matrix is index 803.
					pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK
							: Color.WHITE;
				}
			}
			Bitmap bitmap = Bitmap.createBitmap(pixels, width, height,
					Bitmap.Config.ARGB_8888);
			image_qrcode.setImageBitmap(bitmap);
		} catch (WriterException e) {
			// If encoding fails the image stays empty while the text still shows.
			e.printStackTrace();
		}
	}

	@OnClick(R.id.text_back)
	public void back(View v) {
		finish();
	}
}
