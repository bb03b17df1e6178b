package cn.tornerio.kido.util;

import android.app.Activity;

import java.util.LinkedList;
import java.util.List;

/**
 * Keeps the open screens in three lists so that a step can close them together: all screens
 * (exit), the chat and its settings (exitChat), and the activation steps (exitActivation).
 */
public class ExitApplication {

	private static ExitApplication instance;
	private final List<Activity> activities = new LinkedList<Activity>();
	private final List<Activity> chatActivities = new LinkedList<Activity>();
	private final List<Activity> activationActivities = new LinkedList<Activity>();

	public static synchronized ExitApplication getInstance() {
		if (instance == null) {
			instance = new ExitApplication();
		}
		return instance;
	}

	public void addActivity(Activity activity) {
		activities.add(activity);
	}

	public void addChatActivity(Activity activity) {
		chatActivities.add(activity);
	}

	public void addActivationActivity(Activity activity) {
		activationActivities.add(activity);
	}

	public void exit() {
		finishAll(activities);
	}

	public void exitChat() {
		finishAll(chatActivities);
	}

	public void exitActivation() {
		finishAll(activationActivities);
	}

	private static void finishAll(List<Activity> list) {
		for (Activity activity : list) {
			activity.finish();
		}
		list.clear();
	}
}
