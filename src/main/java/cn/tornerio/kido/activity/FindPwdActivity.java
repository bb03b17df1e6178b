/*
 * Takes a phone number, checks it and requests a verification code for password recovery, then
 * opens SetPassWordActivity when the request succeeds. The text watcher shows the clear icon for
 * non-empty input and enables next only at exactly 11 trimmed characters. findNext validates with
 * isMobileNO, shows the progress dialog and calls KickingUserHttp. handler closes the dialog,
 * re-enables the button and maps the reply code to the next screen or a toast.
 */
package cn.tornerio.kido.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import cn.tornerio.kido.R;
import cn.tornerio.kido.baseactivity.BaseActivity;
import cn.tornerio.kido.bean.KickingUserHttp;
import cn.tornerio.kido.dialog.CustomProgressDialog;
import cn.tornerio.kido.util.ExitApplication;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

public class FindPwdActivity extends BaseActivity {

	@ViewInject(R.id.edi_findPwd)
	EditText edi_findPwd;
	
 	@ViewInject(R.id.Image_find_exit) 
	ImageView Image_find_exit;
 	
 	
	@ViewInject(R.id.btn_find_next)
	Button btn_find_next;
 	
	private CustomProgressDialog progressDialog = null;
	
	/**
	 * Clearing the text fires afterTextChanged, which hides this icon and disables the next
	 * button.
	 */
	@OnClick(R.id.Image_find_exit)
	public void ImageFindExit(View v){
		edi_findPwd.setText("");
	}
	
	@OnClick(R.id.image_find_back)
	public void imageFindBack(View v){
		finish();
	}
	
	@OnClick(R.id.btn_find_next)
	public void btnFindNext(View v){
		findNext();
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.find_password);
		ViewUtils.inject(this);
		ExitApplication.getInstance().addActivity(this);
		init();
	}
	
	@Override
	protected void init() {
		edi_findPwd.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {}
			@Override
			public void afterTextChanged(Editable s) {
				// Trimmed, so input of only spaces counts as empty and hides the clear icon.
				if (edi_findPwd.getText().toString().trim().equals("")) {
					Image_find_exit.setVisibility(View.INVISIBLE);
				} else {
					Image_find_exit.setVisibility(View.VISIBLE);
				}
				
				// Only an 11-digit number enables the next button
				if(edi_findPwd.getText().toString().trim().length()!=11){
					btn_find_next.setEnabled(false);
					btn_find_next.setBackgroundResource(R.drawable.all_buttons);
				}else{
					btn_find_next.setBackgroundResource(R.drawable.login_blue_selector);
					btn_find_next.setEnabled(true);
				}
			}
		});
	}
	
	public void startProgressDialog() {
		if (progressDialog == null) {
			progressDialog = CustomProgressDialog.createDialog(this);
			progressDialog.setMessage("正在加载中...");
		}
		progressDialog.show();
	}
	
	public void stopProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
	
	
	/**
	 * An 11-character entry can still fail isMobileNO; then only the toast is shown and no request
	 * goes out.
	 */
	public void findNext(){
		String phone=edi_findPwd.getText().toString().trim();
		if(!isMobileNO(phone)){
				showLongToast("手机格式输入有误!");
				// Disabled in both branches. An edit that leaves exactly 11 characters enables the
				// button again, and so does the answer to a code request.
				btn_find_next.setEnabled(false);
		}else {
			startProgressDialog();
			KickingUserHttp.getYanZhengMa(phone, "find", handler, 1);
			// Disabled until the reply arrives, so only one request is made per tap.
			btn_find_next.setEnabled(false);
		}
	}
	
	
	Handler handler = new Handler(){
		public void handleMessage(Message msg){
			// Runs for every reply, failures included, so the user can try again.
			stopProgressDialog();
			btn_find_next.setEnabled(true);
			switch (msg.what) {
			case 1:
					Log.i("Mytest", msg.obj+"");
					Bundle bundler = new Bundle();
					bundler.putInt("type", 1);
					// The phone is read from the field again when the reply arrives, not taken
					// from the request.
					bundler.putString("phone",edi_findPwd.getText().toString().trim());
					startActivity(SetPassWordActivity.class, bundler);
				break;
			case 100:
				showShortToast("网络超时");
				break;
			case -1:
				showShortToast("系统繁忙");
				break;
			case 40009:
				showShortToast("手机未注册");
				break;
			// Unknown codes get the same toast as 100.
			default:
				showShortToast("网络超时");
				break;
			}
		}
	};
	
	
	
	
}
