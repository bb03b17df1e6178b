/*
 * Lets the user set a chat background from a grid of four built-in drawables, with the saved
 * choice marked. The adapter posts code 0 with a grid position, which opens ShowDialog. Its codes
 * 1 and 2 start the camera or gallery. The resulting image path is stored under "path" as JSON.
 * MicShowActivity is then opened and the registered chat screens are closed.
 */
package cn.tornerio.kido.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;

import cn.tornerio.kido.R;
import cn.tornerio.kido.adapter.SetBackgroudAdapter;
import cn.tornerio.kido.baseactivity.BaseActivity;
import cn.tornerio.kido.bean.GainToken;
import cn.tornerio.kido.dialog.ShowDialog;
import cn.tornerio.kido.util.ExitApplication;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 设置背景
 */
public class SetBackgroudActivity extends BaseActivity {
	@ViewInject(R.id.gridView_backgroud)
	GridView gridView_backgroud;
	private List<Integer> lt;
	private SetBackgroudAdapter adapter;

	private int position;// 记录点了哪个
	private ShowDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.group_setbackgroud);
		// 注入View
		ViewUtils.inject(this);
		ExitApplication.getInstance().addActivity(this);
		// Also registered with addChatActivity, which pairs with the exitChat() call once a background
		// is saved.
		ExitApplication.getInstance().addChatActivity(this);
		gridView_backgroud.setSelector(new ColorDrawable(Color.TRANSPARENT));
		init();
	}

	@Override
	protected void init() {
		String path = GainToken.Get(SetBackgroudActivity.this, "path");
		// -1 means no saved choice; it stays -1 when nothing is stored or the JSON has no readable
		// "position".
		int positionCheckBox = -1;
		if (null != path && !"".equals(path)) {
			try {
				JSONObject json = new JSONObject(path);
				positionCheckBox = json.getInt("position");
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		// The dialog has to exist before the adapter can post code 0, whose case uses it.
		dialog = new ShowDialog(this, handler);
		getData();
		adapter = new SetBackgroudAdapter(SetBackgroudActivity.this, lt,
				handler, positionCheckBox);
		gridView_backgroud.setAdapter(adapter);
	}

	@OnClick(R.id.rela_back)
	public void onClick(View v) {
		finish();

	}

	public void getData() {
		lt = new ArrayList<Integer>();
		lt.add(R.drawable.bg02x);
		lt.add(R.drawable.bg12x);
		lt.add(R.drawable.bg22x);
		lt.add(R.drawable.bg32x);
	}

	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:// 弹出对话框
				// The tapped position is kept in a field because the image arrives later, in
				// onActivityResult.
				position = (Integer) msg.obj;
				View view = View.inflate(SetBackgroudActivity.this,
						R.layout.headphoto_dialog, null);
				dialog.showHead(view);
				break;
			case 1:
				paizhao();// 启动照相机拍照
				break;
			case 2:
				xiangce();// 启动相册
				break;

			}

		};

	};

	/**
	 * 接收 相册 发还传递来的值
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 1:// 相册接收值
			// The gallery result is checked only for data, not for RESULT_OK.
			if (data != null) {
				// "_data" holds the file path of the picked image. Only the first row is read; no
				// cursor, no row or no such column leaves the choice unsaved.
				String column = "_data";
				Uri originalUri = data.getData();
				String[] imgs = { column };
				Cursor mCursor = managedQuery(originalUri, imgs, null, null,
						null);
				int columnIndex = mCursor == null ? -1 : mCursor.getColumnIndex(column);
				if (columnIndex != -1 && mCursor.moveToFirst()) {
					String img_url = mCursor.getString(columnIndex);
					stringCheckBoxs(position, img_url);
				}

			}
			break;
		case 2:// 相机发来的
			// The camera writes to the file named in paizhao, so only RESULT_OK is checked before
			// using that path.
			if (resultCode == Activity.RESULT_OK) {
				String filePath = Environment.getExternalStorageDirectory()
						+ "/xiaoma.png";
				stringCheckBoxs(position, filePath);
			}
			break;

		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 把值存一份到本地
	 * 
	 * @param position
	 * @param filePath
	 */
	public void stringCheckBoxs(int position, String filePath) {
		// Builds the JSON by hand; for example, position 2 with path P gives
		// {"action":"no","position":2,"path":"P"}, and init reads "position" back.
		String pathJson = "{\"action\":\"" + "no" + "\"," + "\"position\":"
				+ position + "," + "\"path\":\"" + filePath + "\"" + "}";
		GainToken.Sava(SetBackgroudActivity.this, "path", pathJson);

		Intent intent = new Intent(this, MicShowActivity.class);
		startActivity(intent);
		// Opens MicShowActivity before exitChat() closes the screens registered through addChatActivity.
		ExitApplication.getInstance().exitChat();

	}

	/**
	 * 启动照相机拍照
	 */
	@Override
	public void paizhao() {
		// EXTRA_OUTPUT makes the camera save the full image as xiaoma.png in the external storage
		// root; request code 2 matches the camera case in onActivityResult.
		Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
		intent.putExtra(MediaStore.EXTRA_OUTPUT,
				Uri.fromFile(new File(Environment
						.getExternalStorageDirectory(), "xiaoma.png")));
		startActivityForResult(intent, 2);

	}

}
