/*
 * Splash screen that either jumps straight to TabsActivity when the stored "isBox" flag is set, or
 * shows the start image with an animation. In the animation case, navigation waits one second
 * after the animation ends. It then opens LeadAcitivity on the first run (when the "qidong" user
 * value is empty) or TabsActivity otherwise, finishing itself in every branch.
 */
package cn.tornerio.kido.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import cn.tornerio.kido.R;
import cn.tornerio.kido.baseactivity.BaseActivity;
import cn.tornerio.kido.bean.GainToken;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

public class StartoverActivity extends BaseActivity {

	@ViewInject(R.id.image_start)
	ImageView image_start;
	
	Animation welcomeAnimation;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		

		boolean isBox = GainToken.getQidong(this, "isBox");
		
		if (isBox) {
			startActivity(TabsActivity.class);
			// The flag is reset before finishing, so the next launch takes the animated path
			// again.
			GainToken.saveQidong("isBox", false, this);
			finish();
		}else {
			setContentView(R.layout.startover_main);
			ViewUtils.inject(this);
			init();
		}
		
		
	}

	@Override
	protected void init() {
		
		welcomeAnimation = AnimationUtils.loadAnimation(this, R.anim.start);
		image_start.startAnimation(welcomeAnimation);
		welcomeAnimation.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				
			// Adds a 1000 ms pause after the animation ends; posting through the view runs
			// MyRunnable on the UI thread.
			image_start.postDelayed(new MyRunnable(), 1000);
								
			}
		});
		
	}
	class MyRunnable implements Runnable{
		@Override
		public void run() {
				
				String qidong = GainToken.getUser(StartoverActivity.this, "qidong");
				// A null or empty "qidong" value marks the first run: it is saved as "1" here, so
				// later launches take the TabsActivity branch.
				if (qidong == null || "".equals(qidong)) {
					
					GainToken.saveUser("qidong", "1", getApplicationContext());
		            Intent intent = new Intent(StartoverActivity.this,LeadAcitivity.class);		            
					startActivity(intent);
					finish();
				}else {			
				   Intent intent = new Intent(StartoverActivity.this,TabsActivity.class);
					startActivity(intent);
					finish();
				}			 
		}
	}

	/**
	 * Returns false without calling the inherited onKeyDown, so the base key handling, including
	 * the back key, is bypassed while the splash is showing.
	 */
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
      
    }
	
}
