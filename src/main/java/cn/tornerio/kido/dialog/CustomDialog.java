/*
 * A confirmation dialog built from a layout and theme the caller supplies. The layout must contain
 * text_content, cancel_btn and confirm_btn. onCreate picks the question from type, and either
 * button dismisses the dialog. Confirm then opens BindingLanguageOneActivity with drivedId when
 * type is 0; for any other type it calls ExitApplication's exitActivation.
 */
package cn.tornerio.kido.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.tornerio.kido.R;
import cn.tornerio.kido.activity.BindingLanguageOneActivity;
import cn.tornerio.kido.util.ExitApplication;

/**
 * 确认对话框：type 0 重新设置语兜网络，type 1 重新激活
 */
public class CustomDialog extends Dialog implements View.OnClickListener {

	private Context context;
	private int layout;
	private int type;
	/**
	 * Read only for type 0. Call setDrivedId before confirm is pressed, otherwise the extra is
	 * sent as null.
	 */
	private String drivedId;

	public CustomDialog(Context context, int style, int layout, int type) {
		super(context, style);
		this.context = context;
		this.layout = layout;
		this.type = type;
	}

	public void setDrivedId(String drivedId) {
		this.drivedId = drivedId;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(layout);
		TextView text_content = (TextView) findViewById(R.id.text_content);
		// Any type other than 0 gets the reactivation question.
		if (type == 0) {
			text_content.setText("确定要重新设置语兜的网络吗？");
		} else {
			text_content.setText("激活失败，确定要重新激活吗？");
		}
		Button cancel_btn = (Button) findViewById(R.id.cancel_btn);
		Button confirm_btn = (Button) findViewById(R.id.confirm_btn);
		cancel_btn.setOnClickListener(this);
		confirm_btn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Dismissed first for either button; cancel does nothing more.
		dismiss();
		if (v.getId() == R.id.confirm_btn) {
			if (type == 0) {
				Intent intent = new Intent(context,
						BindingLanguageOneActivity.class);
				intent.putExtra("drivedId", drivedId);
				context.startActivity(intent);
			} else {
				// 关闭激活的各个界面，回到第一步
				ExitApplication.getInstance().exitActivation();
			}
		}
	}
}
