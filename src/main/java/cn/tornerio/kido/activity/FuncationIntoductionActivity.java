/*
 * Shows the function introduction layout and does no setup in init; once ViewUtils.inject binds
 * the click handlers, tapping the left image view finishes the activity.
 */
package cn.tornerio.kido.activity;

import android.os.Bundle;
import android.view.View;

import cn.tornerio.kido.R;
import cn.tornerio.kido.baseactivity.BaseActivity;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.event.OnClick;

public class FuncationIntoductionActivity extends BaseActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.function_introduction);
		ViewUtils.inject(this);
	}

	@Override
	protected void init() {
		
	}
	
	@OnClick(R.id.imageView_left)
	public void onClick(View v){
		finish();
	}
}
