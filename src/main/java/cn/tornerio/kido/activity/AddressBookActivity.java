/*
 * Lists the phone's contacts sorted by name, with an A–Z index for jumping through them, and lets
 * the user invite a contact into the current group. init loads contacts through ContactDataSource,
 * sorts them, reads the group from GroupBean, and gives the list, handler and group id to
 * ListAddressBookAdapter. Replies from invitations come back to the handler, which maps codes to
 * toasts or opens an SMS invitation for 40060. On an expired token (40008) it keeps the phone
 * number, logs in again, and on message 44 resends the invitation with the new token. Tapping an
 * index letter scrolls to the first contact whose name starts with it.
 */
package cn.tornerio.kido.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.tornerio.kido.R;
import cn.tornerio.kido.adapter.ListAddressBookAdapter;
import cn.tornerio.kido.baseactivity.BaseActivity;
import cn.tornerio.kido.bean.ContactDataSource;
import cn.tornerio.kido.bean.ConverstationBean;
import cn.tornerio.kido.bean.GainToken;
import cn.tornerio.kido.bean.GroupBean;
import cn.tornerio.kido.bean.InvitesPhoneBean;
import cn.tornerio.kido.dialog.CustomProgressDialog;
import cn.tornerio.kido.entity.GroupMessaging;
import cn.tornerio.kido.entity.MobileSoftware;
import cn.tornerio.kido.util.ExitApplication;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 通讯录
 * 
 * 
 */
public class AddressBookActivity extends BaseActivity {
	@ViewInject(R.id.listView_addressBook)
	ListView listView_addressBook;
	@ViewInject(R.id.list_az)
	ListView list_az;
	private GroupMessaging group;
	private ListAddressBookAdapter adapter;
	/**
	 * Array ordered in place by sort.
	 */
	private MobileSoftware[] seach;
	private String token;
	private String phone;
	private List<MobileSoftware> mlist;

	private CustomProgressDialog progressDialog = null;
	/**
	 * Index entries shown in list_az. Tapping '#' jumps to the top; letters are looked up with
	 * binSearch.
	 */
	private String[] py = new String[] { "#", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O",
			"P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z" };

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 44:
				// Resend step: phone was saved by the 40008 case before the re-login, so the same
				// number is invited again with the new token.
				token = (String) msg.obj;
				InvitesPhoneBean.Invites(group.getGroupId(), token, phone, handler);
				break;
			case 0:
				stopProgressDialog();
				showShortToast("邀请已发送");
				break;
			case 100:
				stopProgressDialog();
				showShortToast("网络超时");
				break;
			case 40060:
				stopProgressDialog();
				String smsBody = "下载语兜，与宝宝亲密互动，让关爱无处不在，请到应用市场搜索\"语兜\"或访问www.download.example下载";
				// In this case msg.obj holds the invited number, which becomes the SMS recipient
				// with the download text prefilled.
				String phoneNumber = (String) msg.obj;
				Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
				sendIntent.setData(Uri.parse("smsto:" + phoneNumber));
				// 短信内容
				sendIntent.putExtra("sms_body", smsBody);
				startActivity(sendIntent);
				break;
			case 40062:
				stopProgressDialog();
				showShortToast("用户已加入群！");
				break;
			// token过期
			case 40008:
				phone = (String) msg.obj;
				// This handler and the code 44 are passed so the re-login result can come back
				// here as message 44 and resend the invitation.
				ConverstationBean.againLogin(AddressBookActivity.this, this, 44);
				break;
			case -1:
				stopProgressDialog();
				showShortToast("系统繁忙");
				break;
			// Unlisted codes only close the dialog and show no message.
			default:
				stopProgressDialog();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.address_book);
		ViewUtils.inject(this);
		ExitApplication.getInstance().addActivity(this);
		init();
	}

	@Override
	protected void init() {
		GroupBean groupBean = GroupBean.getInstance(this);
		token = GainToken.Get(this, "token");
		ContactDataSource cont = new ContactDataSource(this);
		mlist = cont.getMobileContacts(this);
		// Sorting must come before the adapter and binSearch use mlist, because binSearch returns
		// the first match in list order.
		sortByName();
		group = groupBean.query();
		// group comes from GroupBean.query and is used directly, so a null result would throw
		// here.
		adapter = new ListAddressBookAdapter(this, mlist, handler, group.getGroupId());
		listView_addressBook.setAdapter(adapter);
		list_az.setAdapter(new ArrayAdapter(this, R.layout.textview, py));
		list_az.setOnItemClickListener(new MyOnItemClickListner());

	}

	@OnClick(R.id.relaBack)
	public void relaBack(View v) {
		// 返回
		this.finish();
	}

	public void sortByName() {
		Comparator<MobileSoftware> cm = new MyComparator();
		Collections.sort(mlist, cm);
	}

	public void startProgressDialog() {
		if (progressDialog == null) {
			progressDialog = CustomProgressDialog.createDialog(this);
			progressDialog.setMessage("正在加载中...");
		}
		progressDialog.show();

	}

	/**
	 * 关闭dialog
	 */
	public void stopProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/**
	 * Orders by getEphoneName ignoring case; equal names keep their order.
	 */
	class MyComparator implements Comparator<MobileSoftware> {
		public int compare(MobileSoftware i1, MobileSoftware i2) {
			return i1.getEphoneName().compareToIgnoreCase(i2.getEphoneName());
		}
	}

	/** 查找首字母匹配的第一个位置 **/
	public static int binSearch(List<MobileSoftware> list, String val) {
		// A linear scan, not a binary search. It compares val with each name's first character,
		// ignoring case, and returns the first index or -1. Example: sorted names Amy, Bill, bob
		// with val "B" return 1. An empty name throws at charAt(0).
		for (int i = 0; i < list.size(); i++) {
			if (val.equalsIgnoreCase(list.get(i).getEphoneName().charAt(0) + "")) {
				return i;
			}
		}
		return -1;
	}

	/** 字母排序 **/
	public void sort() {

		// Swaps whenever the earlier name compares smaller, so seach ends up in descending order
		// ignoring case, the reverse of sortByName.
		for (int i = 0; i < seach.length; i++) {
			for (int j = i + 1; j < seach.length; j++) {
				if (seach[i].getEphoneName().compareToIgnoreCase(seach[j].getEphoneName()) < 0) {
					MobileSoftware temp = seach[i];
					seach[i] = seach[j];
					seach[j] = temp;
				}
			}

		}
	}

	/**
	 * 判断是中文还是英文 *
	 */
	boolean isCnorEn(char c) {
		// True only for ASCII Latin letters; any other character, Chinese included, returns false.
		if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z')) {
			return true;
		} else {
			return false;
		}
	}

	class MyOnItemClickListner implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			String s = ((TextView) view).getText().toString();
			int current = binSearch(mlist, s);
			// '#' always scrolls to the top, whatever binSearch returned. A letter with no
			// matching contact gives -1 and leaves the list where it is.
			if (s.equals("#")) {
				listView_addressBook.setSelection(0);
			} else if (current != -1) {
				listView_addressBook.setSelection(current);
			}

		}
	}

}
