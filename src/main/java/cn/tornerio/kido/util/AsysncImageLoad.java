package cn.tornerio.kido.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;

/**
 * Shows an image from a URL, kept in a folder under the MD5 of the URL plus its extension (the
 * name HeadToSubmit deletes when a head changes).
 */
public class AsysncImageLoad {

	private final File dir;
	private final Handler handler;

	public AsysncImageLoad(File dir, Context context) {
		this.dir = dir;
		this.handler = new Handler(Looper.getMainLooper());
	}

	public void asyncImageLoad(final ImageView imageView, final String url) {
		if (url == null || url.lastIndexOf(".") < 0) {
			return;
		}
		final File file = new File(dir, MD5.getMD5(url) + url.substring(url.lastIndexOf(".")));
		if (file.exists()) {
			imageView.setImageBitmap(BitmapFactory.decodeFile(file.getPath()));
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					dir.mkdirs();
					FileHelp.copy(new URL(url).openStream(), new FileOutputStream(file));
					final Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
					handler.post(new Runnable() {
						@Override
						public void run() {
							imageView.setImageBitmap(bitmap);
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
}
