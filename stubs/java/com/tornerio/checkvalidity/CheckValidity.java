// Stand-in for the licence check library: the licence of the named feature is always refused; the
// person is told and the Activity given is finished.
package com.tornerio.checkvalidity;

import android.app.Activity;
import android.widget.Toast;

public class CheckValidity {

	public CheckValidity(String feature, Activity activity) {
		Toast.makeText(activity, "许可证被拒绝", Toast.LENGTH_LONG).show();
		activity.finish();
	}
}
