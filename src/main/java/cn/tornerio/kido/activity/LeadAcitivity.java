/*
 * Walks the user through the lead pages held in a ViewFlipper. A tap or a left fling moves
 * forward, and a right fling moves back. Going past the last page, or tapping the back or start
 * button, leaves the screen. When the "type" extra is not 1, leaving opens the tab screen first;
 * otherwise it only finishes.
 */
package cn.tornerio.kido.activity;

import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ViewFlipper;

import cn.tornerio.kido.R;
import cn.tornerio.kido.baseactivity.BaseActivity;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

/**
 * 引导页：点击或滑动翻页。从启动页进入时最后进入主界面，从关于页（type 1）进入时只关闭。
 */
public class LeadAcitivity extends BaseActivity {

	@ViewInject(R.id.flipper_lead)
	ViewFlipper flipper_lead;

	private int type = 0;
	private GestureDetector detector;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lead);
		ViewUtils.inject(this);
		init();
	}

	@Override
	protected void init() {
		// Defaults to 0 when the extra is absent, which makes leave() open the tab screen.
		type = getIntent().getIntExtra("type", 0);
		detector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Returning true claims the down event; without it the detector would not go on to
				// report the later tap or fling.
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				nextPage();
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// e1 can be null when the gesture's down event was not seen, so such a fling is
				// ignored.
				if (e1 == null) {
					return false;
				}
				float dx = e2.getX() - e1.getX();
				// Only horizontal travel beyond 50 px turns a page; e.g. dx -80 goes forward,
				// while dx 30 is consumed and does nothing.
				if (dx < -50) {// 左滑下一页
					nextPage();
				} else if (dx > 50) {// 右滑上一页
					if (flipper_lead.getDisplayedChild() > 0) {
						flipper_lead.showPrevious();
					}
				}
				return true;
			}
		});
		flipper_lead.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return detector.onTouchEvent(event);
			}
		});
	}

	public void nextPage() {
		// With 3 pages, children 0 and 1 advance; on child 2 the user leaves instead.
		if (flipper_lead.getDisplayedChild() < flipper_lead.getChildCount() - 1) {
			flipper_lead.showNext();
		} else {
			leave();
		}
	}

	@OnClick({R.id.rela_back, R.id.btn_lead_start})
	public void onClick(View v) {
		leave();
	}

	/**
	 * 离开引导页
	 */
	public void leave() {
		if (type != 1) {
			startActivity(TabsActivity.class);
		}
		finish();
	}
}
