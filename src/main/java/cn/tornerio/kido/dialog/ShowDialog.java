/*
 * Builds a styled Dialog around a view the caller inflates, wires that view's buttons to inner
 * click listeners, and reports each choice to the caller's Handler as a Message. The message's
 * what code, with optional text in obj, identifies the action. Every showX method first calls
 * showDialog, which creates a fresh Dialog in dialog1, then looks up buttons by id; listeners
 * route through sendMessage, which posts and dismisses dialog1. Several buttons share codes, so
 * the Handler must know which dialog is showing to read a message.
 */
package cn.tornerio.kido.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.tornerio.kido.R;

public class ShowDialog {
	/**
	 * Listeners are created once per ShowDialog and reused by every dialog it shows. DialogButton
	 * reads edi_Wifi and edi_status, which are set before their buttons can be clicked.
	 */
	private DialogButton dialogs = new DialogButton();
	private MyFrequencyOnclickLinstener myFreq = new MyFrequencyOnclickLinstener();
	private MyVolumeOnClicklinstener myVolume = new MyVolumeOnClicklinstener();
	private MyCloseOnClicklinstener myClose = new MyCloseOnClicklinstener();
	/**
	 * Password field of the latest Wi-Fi dialog, read when its confirm button is clicked.
	 */
	private EditText edi_Wifi;

	private Context context;
	private Dialog dialog1;
	private Handler handler;
	EditText edi_status;
	/**
	 * When true, the next back or menu key event does not dismiss the dialog; the key listener
	 * resets it to false after any key.
	 */
	private boolean flag = false;

	public ShowDialog(Activity argActivity, Handler argHandler) {
		this.handler = argHandler;
		this.context = argActivity;
	}

	/*
	 * 返回dialog的实例对象
	 */
	public Dialog getAlertDialog() {
		// Returns null before the first show and after dismiss().
		return dialog1;
	}

	/*
	 * 显示wifi的界面
	 */
	public void showWifi(View viewWifi) {
		// Type 1 centers this dialog. Confirm sends 1 with the trimmed password, and cancel sends
		// 2.
		showDialog(viewWifi, 1);
		Button btn_quXiaoWf = (Button) viewWifi.findViewById(R.id.btn_quXiaoWf);
		Button btn_quedingWf = (Button) viewWifi.findViewById(R.id.btn_quedingWf);
		edi_Wifi = (EditText) viewWifi.findViewById(R.id.edi_pwd);
		btn_quXiaoWf.setOnClickListener(dialogs);
		btn_quedingWf.setOnClickListener(dialogs);

	}

	/*
	 * 头像的界面
	 */
	public void showHead(View viewHead) {
		showDialog(viewHead, 0);
		TextView text_paizhao = (TextView) viewHead.findViewById(R.id.text_paizhao);
		TextView text_xiangce = (TextView) viewHead.findViewById(R.id.text_xiangce);
		TextView text_exit = (TextView) viewHead.findViewById(R.id.text_exit);
		text_paizhao.setOnClickListener(dialogs);
		text_xiangce.setOnClickListener(dialogs);
		// The camera and album options send 1 and 2; the exit text sends 10 through myClose.
		text_exit.setOnClickListener(myClose);

	}
	/* 
	 * 显示退出群界面
	 */
	public void showExitGroup(View viewExit, int type) {
		showDialog(viewExit, 0);
		TextView text_Exit = (TextView) viewExit.findViewById(R.id.queding);
		TextView text_fosi = (TextView) viewExit.findViewById(R.id.quxiao);
		TextView text_title = (TextView) viewExit.findViewById(R.id.text_title);
		// The type picks labels and codes. With 1, a new MyClearOnclickLinstener sends 2001 or
		// 2002. With 0 or 2, DialogButton sends 4 or 5, and 2 changes only the texts. Any other
		// value leaves the buttons without listeners.
		if(type == 1){
			text_title.setText("所有的聊天记录将会被清除");
			text_Exit.setText("清除聊天记录");
			text_Exit.setOnClickListener(new MyClearOnclickLinstener());
			text_fosi.setOnClickListener(new MyClearOnclickLinstener());
		}else if(type == 0){
			
			text_Exit.setOnClickListener(dialogs);
			text_fosi.setOnClickListener(dialogs);
		} else if(type == 2){
			text_title.setText("你将解散当前群组");
			text_Exit.setText("解散群");
			text_Exit.setOnClickListener(dialogs);
			text_fosi.setOnClickListener(dialogs);
		}

	}

	/**
	 * 删除消息
	 * 
	 * @param view
	 */
	public void showClearSys(View view) {
		showDialog(view, 1);
		TextView text_title = (TextView) view.findViewById(R.id.text_title);
		TextView text_content = (TextView) view.findViewById(R.id.text_content);
		text_title.setText("提示");
		text_content.setText("确定删除系统消息，删除后将不可复原");
		Button confirm_btn = (Button) view.findViewById(R.id.confirm_btn);
		Button cancel_btn = (Button) view.findViewById(R.id.cancel_btn);
		confirm_btn.setText("确定");
		// The 0xFF alpha byte makes the ARGB color fully opaque.
		confirm_btn.setTextColor(0xFF1E90FF);
		cancel_btn.setTextColor(0xFF1E90FF);
		// Confirm sends 8, and cancel sends 9.
		confirm_btn.setOnClickListener(dialogs);
		cancel_btn.setOnClickListener(dialogs);
	}

	/*
	 * 显示不休息的界面
	 */
	public void showFrequency(View viewFrequency) {
		showDialog(viewFrequency, 0);
		TextView text_online = (TextView) viewFrequency.findViewById(R.id.text_online);
		TextView text_five = (TextView) viewFrequency.findViewById(R.id.text_five);
		TextView text_Fcancel = (TextView) viewFrequency.findViewById(R.id.text_Fcancel);
		// Both options send 3 with their label text as obj.
		text_online.setOnClickListener(myFreq);
		text_five.setOnClickListener(myFreq);
		text_Fcancel.setOnClickListener(myClose);

	}

	/*
	 * 显示音量的界面
	 */
	public void showVolume(View viewVloume) {
		showDialog(viewVloume, 0);
		TextView text_big = (TextView) viewVloume.findViewById(R.id.text_big);
		TextView text_centre = (TextView) viewVloume.findViewById(R.id.text_centre);
		TextView text_small = (TextView) viewVloume.findViewById(R.id.text_small);
		TextView text_cancel = (TextView) viewVloume.findViewById(R.id.text_cancel);
		// Each size option sends 4 with its label, the same code that the exit-group confirm
		// sends.
		text_big.setOnClickListener(myVolume);
		text_centre.setOnClickListener(myVolume);
		text_small.setOnClickListener(myVolume);
		text_cancel.setOnClickListener(myClose);

	}

	/*
	 * 消息中的，退出的界面
	 */

	public void showExit(View viewExit) {
		showDialog(viewExit, 0);
		TextView text_Exit = (TextView) viewExit.findViewById(R.id.text_Exit);
		TextView text_fosi = (TextView) viewExit.findViewById(R.id.text_fosi);
		// Sends 0 for text_Exit and 1 for text_fosi; code 1 also comes from the head and Wi-Fi
		// dialogs.
		text_Exit.setOnClickListener(dialogs);
		text_fosi.setOnClickListener(dialogs);

	}

	/*
	 * 显示 添加状态输入界面
	 */

	public void showAddStatus(View viewStatus) {
		showDialog(viewStatus, 1);
		// Kept in a field so DialogButton can read the untrimmed text on confirm (code 6); cancel
		// sends 7.
		edi_status = (EditText) viewStatus.findViewById(R.id.edit_status);
		Button btn_queding = (Button) viewStatus.findViewById(R.id.btn_ques);
		Button btn_quxiao = (Button) viewStatus.findViewById(R.id.btn_qus);
		btn_queding.setOnClickListener(dialogs);
		btn_quxiao.setOnClickListener(dialogs);
	}

	public boolean isFlag() {
		return flag;
	}

	public void setFlag(boolean flag) {
		this.flag = flag;
	}

	/*
	 * 显示dialog
	 */
	public void showDialog(View v, int type) {
		// A new Dialog replaces dialog1 on every call without dismissing the previous one, so only
		// the latest dialog is reachable through this object.
		dialog1 = new Dialog(context, R.style.dialog);
		dialog1.setOnKeyListener(new OnKeyListener() {

			// Only a first press (repeat count 0) of back or menu dismisses, and only while flag
			// is false. Returning false leaves the event to the dialog's own handling.
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// 监听back事件
				if (!flag && (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU)
						&& event.getRepeatCount() == 0) {
					if (null != dialog1 && dialog1.isShowing()) {
						dialog1.dismiss();
					}
				}
				// Reset after every key event delivered, so setFlag(true) covers only the next
				// one.
				flag = false;
				return false;
			}
		});
		Window window = dialog1.getWindow();
		// 0 docks the dialog at the bottom; any other value centers it.
		if (type == 0) {
			window.setGravity(Gravity.BOTTOM);
		} else {
			window.setGravity(Gravity.CENTER);
		}
		// 动画
		window.setWindowAnimations(R.style.animation);
		dialog1.setContentView(v);
		dialog1.show();
	}

	/*
	 * 销毁dialog
	 */
	public void dismiss() {
		// Must follow a show call, since dialog1 is null otherwise. Clearing it makes isShowing()
		// report false.
		dialog1.dismiss();
		dialog1 = null;
	}

	/*
	 * dialog是否正在显示
	 */
	public boolean isShowing() {
		if (dialog1 != null) {
			return dialog1.isShowing();
		}
		return false;
	}

	/*
	 * 传递消息
	 */

	public void sendMessage(int what, String data) {
		// With no handler, nothing is sent and the dialog stays open.
		if (handler != null) {
			Message msg = handler.obtainMessage();
			if (data != null) {
				msg.obj = data;
			}
			msg.what = what;
			handler.sendMessage(msg);
			// dialog1 is dismissed but kept, so getAlertDialog() still returns it.
			dialog1.dismiss();
		}

	}

	// 内部类
	class DialogButton implements OnClickListener {
		@Override
		public void onClick(View arg0) {

			// Ids from different layouts map to overlapping codes; for example, text_paizhao,
			// btn_quedingWf and text_fosi all send 1.
			switch (arg0.getId()) {
			case R.id.text_paizhao:
				sendMessage(1, null);
				break;
			case R.id.text_xiangce:
				sendMessage(2, null);
				break;
			case R.id.btn_quedingWf:
				String pwd = edi_Wifi.getText().toString().trim();
				sendMessage(1, pwd);
				break;
			case R.id.btn_quXiaoWf:
				sendMessage(2, null);
				break;
			case R.id.text_Exit:
				sendMessage(0, null);
				break;
			case R.id.text_fosi:
				sendMessage(1, null);
				break;
			case R.id.queding:
				sendMessage(4, null);
				break;
			case R.id.quxiao:
				sendMessage(5, null);
				break;
			case R.id.btn_ques:
				String status = edi_status.getText().toString();
				sendMessage(6, status);
				break;
			case R.id.btn_qus:
				sendMessage(7, null);
				break;
			case R.id.confirm_btn:// 系统消息清除
				sendMessage(8, null);
				break;
			case R.id.cancel_btn:// 系统消息清除
				sendMessage(9, null);
				break;
			default:
				break;
			}

		}
	}

	class MyFrequencyOnclickLinstener implements OnClickListener {

		@Override
		public void onClick(View v) {
			// The cast requires the clicked view to be a TextView. One specific label is swapped
			// for another string before code 3 is sent; every other label is sent as shown.
			String text = ((TextView) v).getText().toString();
			if ("不休眠".equals(text)) {
				text = "零分钟";
			}
			sendMessage(3, text);

		}

	}

	class MyClearOnclickLinstener implements OnClickListener {

		@Override
		public void onClick(View v) {

			// queding sends 2001 and quxiao sends 2002; any other id sends nothing.
			switch (v.getId()) {
			case R.id.queding:
				sendMessage(2001, null);
				break;
			case R.id.quxiao:
				sendMessage(2002, null);
				break;

			default:
				break;
			}

		}

	}

	class MyVolumeOnClicklinstener implements OnClickListener {

		@Override
		public void onClick(View v) {
			// Sends the chosen label as obj, so the handler receives the display text rather than
			// a level number.
			String text = ((TextView) v).getText().toString();
			sendMessage(4, text);

		}

	}

	class MyCloseOnClicklinstener implements OnClickListener {

		@Override
		public void onClick(View v) {
			// Code 10 closes the dialog through sendMessage; the handler decides whatever else
			// follows.
			sendMessage(10, null);

		}
	}

}
