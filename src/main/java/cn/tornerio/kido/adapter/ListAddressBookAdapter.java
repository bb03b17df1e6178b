/*
 * Lists phone contacts, each with an invite button, and draws a letter header above the first row
 * of each run of names sharing an initial. Tapping a contact not yet in the group shows
 * AddressBookActivity's progress dialog and sends an invite for groupId with the stored token. The
 * reply goes to the handler passed in. Contacts already in the group show a joined label and
 * ignore taps.
 */
package cn.tornerio.kido.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.tornerio.kido.R;
import cn.tornerio.kido.activity.AddressBookActivity;
import cn.tornerio.kido.bean.GainToken;
import cn.tornerio.kido.bean.InvitesPhoneBean;
import cn.tornerio.kido.entity.MobileSoftware;

import java.util.List;

/**
 * 通讯录联系人 适配器
 * 
 */
public class ListAddressBookAdapter extends BaseAdapter {

	private Context context;

	private String groupId;

	/**
	 * Read once from GainToken when the adapter is built and sent with every invite.
	 */
	private String token;

	private List<MobileSoftware> lt;

	private Handler handler;

	public ListAddressBookAdapter(Context context,
			List<MobileSoftware> lt, Handler handler,String groupId) {
		this.context = context;
		this.lt = lt;
		this.groupId = groupId;
		this.handler = handler;
		token = GainToken.Get(this.context, "token");
	}

	@Override
	public int getCount() {
		return lt.size();
	}

	@Override
	public Object getItem(int position) {
		return lt.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHodler viewHodler;

		if (convertView == null) {
			viewHodler = new ViewHodler();
			convertView = View.inflate(context, R.layout.address_bool_item,
					null);

			viewHodler.text_Phone = (TextView) convertView
					.findViewById(R.id.text_phoneNum);
			viewHodler.text_yaoqings = (TextView) convertView.findViewById(R.id.text_yaoqings);

			viewHodler.rela_yaoqing = (RelativeLayout) convertView.findViewById(R.id.rela_yaoqing); // 邀请按钮

			viewHodler.text_first_char_hint = (TextView) convertView
					.findViewById(R.id.text_first_char_hint); // 第一个咱不拼音用来 排序的索引

			viewHodler.text_phoneName = (TextView) convertView
					.findViewById(R.id.text_phoneName);

			convertView.setTag(viewHodler);

		} else {
			viewHodler = (ViewHodler) convertView.getTag();

		}

		// A null name or number shows as empty text, so a recycled row does not keep the previous
		// contact's values.
		viewHodler.text_phoneName
				.setText(lt.get(position).getPhoneName() == null ? ""
						: lt.get(position).getPhoneName()); // 昵称
		viewHodler.text_Phone
				.setText(lt.get(position).getPhoneNum() == null ? ""
						: lt.get(position).getPhoneNum()); // 电话
		// The label follows isJoin, which is checked again at tap time below.
		if (lt.get(position).isJoin()) {
			viewHodler.text_yaoqings.setText("已加入群");
		} else {
			viewHodler.text_yaoqings.setText("邀请");
		}

		// The listener is replaced on each bind so it captures this row's position. The cast
		// requires the context to be an AddressBookActivity.
		viewHodler.rela_yaoqing.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				if (!lt.get(position).isJoin()) {
					((AddressBookActivity) context).startProgressDialog();
					InvitesPhoneBean.Invites(groupId, token, lt.get(position).getPhoneNum(), handler);
				}

			}
		});

		// Takes the first character of getEphoneName for the previous row and this one, lowercases
		// both, and maps anything outside a to z to '#'. A header shows only when they differ, so
		// names Anna, alex, Bob get headers a, none, b. Only neighbours are compared, so a letter
		// gets one header only when its rows are contiguous. getEphoneName must be non-empty or
		// charAt(0) throws.
		int indx = position - 1;
		char preText,nextText;
		if (indx >= 0) {
             preText = lt.get(indx).getEphoneName().charAt(0);
		}else {
			// The first row has no predecessor; the space maps to '#', so any letter initial gets
			// a header.
			preText = ' ';
		}
		nextText = lt.get(position).getEphoneName()
				.charAt(0);

		preText = Character.toLowerCase(preText);
		nextText = Character.toLowerCase(nextText);
		if (!isCnorEn(preText)) {
			preText = '#';
		}
		if (!isCnorEn(nextText)) {
			nextText = '#';
		}
		if (preText != nextText) {

			viewHodler.text_first_char_hint.setVisibility(View.VISIBLE);
			viewHodler.text_first_char_hint.setText(String.valueOf(nextText));
		} else {
			viewHodler.text_first_char_hint.setVisibility(View.GONE);
		}
		// At position 0 a '#' initial equals the '#' derived from the space above and would be
		// hidden, so this forces the header on.
		if (position == 0 && nextText == '#') {
			viewHodler.text_first_char_hint.setVisibility(View.VISIBLE);
			viewHodler.text_first_char_hint.setText(String.valueOf(nextText));
		}

		return convertView;
	}
	
	/**
	 * 判断是不是字母
	 */
	boolean isCnorEn(char character) {
		// Only ASCII letters count; digits, punctuation and Chinese characters all return false
		// and fall under '#'.
		if ((character >= 'A' && character <= 'Z')
				|| (character >= 'a' && character <= 'z')) {
			return true;
		}

		return false;
	}

	class ViewHodler {
		TextView text_first_char_hint, text_Phone, text_yaoqings, text_phoneName;
		RelativeLayout rela_yaoqing;
	}

}
