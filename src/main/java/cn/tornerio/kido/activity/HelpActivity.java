/*
 * Shows the static help layout and closes when the back bar is tapped.
 */
package cn.tornerio.kido.activity;

import android.os.Bundle;
import android.view.View;

import cn.tornerio.kido.R;
import cn.tornerio.kido.baseactivity.BaseActivity;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.event.OnClick;

/**
 * 帮助
 */
public class HelpActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);
		// Injection must follow setContentView, because the click handler below is bound to a view
		// in the inflated layout.
		ViewUtils.inject(this);
	}

	@Override
	protected void init() {

	}

	@OnClick(R.id.rela_back)
	public void onClick(View v) {
		finish();
	}
}
