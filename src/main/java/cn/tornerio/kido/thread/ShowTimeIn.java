/*
 * Runs a countdown on its own thread, sending message 10 each second with the TextView and the
 * formatted remaining time. When the loop ends by reaching zero, by stopCountdown or by an
 * interrupt, one more message restores the starting time.
 */
package cn.tornerio.kido.thread;

import android.os.Handler;
import android.widget.TextView;

import cn.tornerio.kido.entity.ShowTime;

/**
 * Counts down from the given number of seconds, posting message 10 with {TextView, text} each
 * second; stopCountdown ends the loop early.
 */
public class ShowTimeIn extends Thread {
	private Handler handler;
	private int time;
	private TextView text_show;
	private int startTime;
	/**
	 * Volatile so a stop set from another thread is seen by the loop's next check.
	 */
	volatile boolean stopped = false;

	public ShowTimeIn(Handler handler, int time, TextView text_show) {
		this.handler = handler;
		this.time = time;
		this.text_show = text_show;
		startTime = time;
	}

	public void stopCountdown() {
		stopped = true;
	}

	@Override
	public void run() {
		try {
			while (time > 0 && !stopped) {
				Thread.sleep(1000);
				time--;
				String showTime = ShowTime.showTimePlay(time);
				Object[] ob = { text_show, showTime };
				handler.sendMessage(handler.obtainMessage(10, ob));
			}
			Thread.sleep(300);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// Reached on every exit path, so a countdown from 30 shows 29 down to 0 and then 30 again.
		String showTime = ShowTime.showTimePlay(startTime);
		Object[] ob = { text_show, showTime };
		handler.sendMessage(handler.obtainMessage(10, ob));
	}

	public void resumeCountdown() {
		stopped = false;
	}
}
