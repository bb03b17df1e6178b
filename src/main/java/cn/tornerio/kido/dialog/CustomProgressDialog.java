/*
 * A waiting dialog built in code rather than from a layout. It is a centered vertical column
 * holding an indeterminate spinner above a text view. The private constructor leaves createDialog
 * as the way to build it. setMessage returns the dialog so calls can be chained before show().
 */
package cn.tornerio.kido.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A small waiting dialog: a spinner and a message.
 */
public class CustomProgressDialog extends Dialog {

	private final TextView message;

	private CustomProgressDialog(Context context) {
		super(context);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER);
		// Padding is in raw pixels, not dp, so it looks smaller on dense screens.
		layout.setPadding(40, 40, 40, 40);
		layout.addView(new ProgressBar(context));
		message = new TextView(context);
		layout.addView(message);
		setContentView(layout);
		// Touches outside don't close it. The back key still can, since cancelable keeps the
		// Dialog default.
		setCanceledOnTouchOutside(false);
	}

	public static CustomProgressDialog createDialog(Context context) {
		return new CustomProgressDialog(context);
	}

	public CustomProgressDialog setMessage(String text) {
		message.setText(text);
		return this;
	}
}
