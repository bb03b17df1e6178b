/*
 * Shows the notfind_erweima layout with one action, the left image button, which closes the
 * screen.
 */
package cn.tornerio.kido.activity;

import android.os.Bundle;
import android.view.View;

import cn.tornerio.kido.R;
import cn.tornerio.kido.baseactivity.BaseActivity;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.event.OnClick;

/**
 * @Description: 未找到二维码界面
 */
public class NotFindQrCideActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notfind_erweima);
		ViewUtils.inject(this);
	}

	@OnClick(R.id.imageView_left)
	public void onClick(View v){
		finish();
	}
	
	/**
	 * Left empty; onCreate does not call it.
	 */
	@Override
	protected void init() {
	}
}
