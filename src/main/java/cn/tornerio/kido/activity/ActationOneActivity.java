/*
 * Activation start screen, registered with ExitApplication alongside the other tracked activities.
 * Confirming opens TabsActivity and then calls exit on ExitApplication. Choosing the device opens
 * CaptureActivity with type 1. The back button only finishes this screen.
 */
package cn.tornerio.kido.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import cn.tornerio.kido.R;
import cn.tornerio.kido.baseactivity.BaseActivity;
import cn.tornerio.kido.filck.CaptureActivity;
import cn.tornerio.kido.util.ExitApplication;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.event.OnClick;

/**
 * 开始激活
 * 
 * 
 */
public class ActationOneActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activate_pocket);
		ViewUtils.inject(this);
		ExitApplication.getInstance().addActivity(this);
	}

	@Override
	protected void init() {

	}

	@OnClick(R.id.activate_confim)
	public void activateConfim(View v) {
		startActivity(TabsActivity.class);
		// exit runs after startActivity, so TabsActivity has already been requested when the
		// tracked activities are handled.
		ExitApplication.getInstance().exit();
	}

	@OnClick(R.id.activate_language)
	public void activateLanguage(View v) {
		Intent intent = new Intent(ActationOneActivity.this,
				CaptureActivity.class);
		intent.putExtra("type", 1);
		startActivity(intent);
	}

	@OnClick(R.id.imageViewBack)
	public void imageViewBack(View v) {
		this.finish();
	}
}
