/*
 * Compares the installed versionCode with the server's sequence number and offers an update dialog
 * when the server's number is higher. Accepting opens a progress dialog and starts the download.
 * The download callbacks move the bar, then either dismiss the dialog and pass the file to the
 * system installer, or show a failure toast. checkUpdate must run first, because it stores the
 * info that the dialogs and the download read.
 */
package cn.tornerio.kido.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.tornerio.kido.R;
import cn.tornerio.kido.entity.VersionInfo;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;

/**
 * 版本更新：服务器的 sequence 大于本机 versionCode 时提示，下载安装包（显示进度）后交给系统安装。
 */
public class UpdateManager {

	private Context mContext;
	/**
	 * Set by checkUpdate; read later by the notice dialog and by the download.
	 */
	private VersionInfo info;
	private Dialog downloadDialog;
	private ProgressBar mProgress;
	private TextView text_progress;

	public UpdateManager(Context context) {
		this.mContext = context;
	}

	/**
	 * 检查更新：有新版本才提示
	 */
	public void checkUpdate(VersionInfo info) {
		this.info = info;
		// A failed version lookup gives 0, so any positive sequence shows the notice.
		if (getVersionCode() < info.getSequence()) {
			showNoticeDialog();
		}
	}

	private int getVersionCode() {
		int versionCode = 0;
		try {
			versionCode = mContext.getPackageManager().getPackageInfo(
					mContext.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionCode;
	}

	/**
	 * 提示有新版本
	 */
	private void showNoticeDialog() {
		new AlertDialog.Builder(mContext)
				.setTitle("发现新版本 " + info.getVersionName())
				.setMessage(info.getDescription())
				.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// The download starts only from this button; the negative button just
						// closes the dialog.
						showDownloadDialog();
					}
				})
				.setNegativeButton("以后再说", null)
				.show();
	}

	/**
	 * 下载进度框
	 */
	private void showDownloadDialog() {
		View view = View.inflate(mContext, R.layout.update_progress, null);
		// Kept in fields so that the download callbacks can update the bar and the label.
		mProgress = (ProgressBar) view.findViewById(R.id.update_progress);
		text_progress = (TextView) view.findViewById(R.id.update_progress_text);
		// Not cancellable, so it stays open until the download succeeds or fails.
		downloadDialog = new AlertDialog.Builder(mContext)
				.setTitle("正在下载")
				.setView(view)
				.setCancelable(false)
				.show();
		downloadApk();
	}

	private void downloadApk() {
		// Saved under a fixed name in the app's external files folder.
		File apkFile = new File(mContext.getExternalFilesDir(null), "kido.apk");
		new HttpUtils().download(info.getUrl(), apkFile.getPath(), false, false,
				new RequestCallBack<File>() {
					@Override
					public void onLoading(long total, long current, boolean isUploading) {
						// total is 0 or less when the size is unknown, and the bar is then left as
						// it is. For example, 3,000,000 of 12,000,000 bytes gives 25 and the label
						// 25%; the product is computed as a long.
						if (total > 0) {
							int progress = (int) (current * 100 / total);
							mProgress.setProgress(progress);
							text_progress.setText(progress + "%");
						}
					}

					@Override
					public void onSuccess(ResponseInfo<File> responseInfo) {
						downloadDialog.dismiss();
						installApk(responseInfo.result);
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						downloadDialog.dismiss();
						Toast.makeText(mContext, "下载失败", Toast.LENGTH_SHORT).show();
					}
				});
	}

	/**
	 * 交给系统安装
	 */
	private void installApk(File apkFile) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
		// Needed because the context is not guaranteed to be an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(intent);
	}
}
