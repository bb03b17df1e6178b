/*
 * Reads the device id in init and passes it as the "drivedId" extra to ActiationLanguageActivity
 * when button1 is tapped; imageView_left closes the screen.
 */
package cn.tornerio.kido.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import cn.tornerio.kido.R;
import cn.tornerio.kido.baseactivity.BaseActivity;
import cn.tornerio.kido.util.ExitApplication;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.event.OnClick;

public class BindingLanguageOneActivity extends BaseActivity {

	private String drivedId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.binding_language_one);
		ViewUtils.inject(this);
		ExitApplication.getInstance().addActivity(this);
		init();
	}

	@OnClick({R.id.button1,R.id.imageView_left})
	public void onClick(View v){
		switch (v.getId()) {
		case R.id.button1:
			Intent intent = new Intent(BindingLanguageOneActivity.this, ActiationLanguageActivity.class);
			intent.putExtra("drivedId", drivedId);
			startActivity(intent);
			break;
		case R.id.imageView_left:
			finish();
			break;
		default:
			break;
		}
	}
	@Override
	protected void init() {
		// Read once at creation. If the extra is missing this stays null and null is passed on.
		drivedId=getIntent().getStringExtra("drivedId");
	}

}
