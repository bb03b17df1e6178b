/*
 * Abstract base for the app's screens; subclasses supply init(). The helpers start screens by
 * class, show toasts, toggle password visibility and check mobile numbers. They also launch the
 * camera, album and crop intents. Results come back to the activity's onActivityResult with
 * request codes 2, 1 and 3.
 */
package cn.tornerio.kido.baseactivity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.util.regex.Pattern;

/**
 * What every screen shares: starting screens, toasts, the password eye, the phone number rule and
 * the head image steps (camera 2, album 1, crop 3).
 */
public abstract class BaseActivity extends Activity {

	/**
	 * Not called by this class. Each subclass calls it itself, as CaptureActivity does from
	 * onCreate.
	 */
	protected abstract void init();

	public void startActivity(Class<?> cls) {
		startActivity(new Intent(this, cls));
	}

	public void startActivity(Class<?> cls, Bundle bundle) {
		Intent intent = new Intent(this, cls);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	public void showShortToast(String text) {
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}

	public void showLongToast(String text) {
		Toast.makeText(this, text, Toast.LENGTH_LONG).show();
	}

	/** 显示或隐藏密码 */
	public void showOrHidePassword(EditText editText, ImageView eye) {
		// The current transformation decides the state, so each call flips it. A selected eye
		// means the text is visible.
		if (editText.getTransformationMethod() instanceof PasswordTransformationMethod) {
			editText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
			eye.setSelected(true);
		} else {
			editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
			eye.setSelected(false);
		}
		// Places the cursor after the last character once the display mode has changed.
		editText.setSelection(editText.getText().length());
	}

	/** 手机号码：1 开头的 11 位数字 */
	public boolean isMobileNO(String mobiles) {
		// Requires a second digit from 3 to 9 and nine more digits. For example, 13912345678
		// matches, but 12912345678 and any 10-digit number don't. A null argument throws
		// NullPointerException.
		return Pattern.matches("^1[3-9]\\d{9}$", mobiles);
	}

	/** 拍照，照片存为 xiaoma.jpg */
	public void paizhao() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The camera writes the photo to this fixed file, replacing any earlier one, instead of
		// returning it in the result data.
		intent.putExtra(MediaStore.EXTRA_OUTPUT,
				Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "xiaoma.jpg")));
		startActivityForResult(intent, 2);
	}

	/** 从相册选图 */
	public void xiangce() {
		// The chosen image's URI comes back in the result data under request code 1.
		Intent intent = new Intent(Intent.ACTION_PICK, null);
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		startActivityForResult(intent, 1);
	}

	/** 裁剪图片，结果以 data 返回 */
	public void startPhotoZoom(Uri uri) {
		// aspectX and aspectY of 1 force a square crop, which is scaled to 150 by 150 pixels. The
		// bitmap arrives under request code 3.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 150);
		intent.putExtra("outputY", 150);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, 3);
	}
}
