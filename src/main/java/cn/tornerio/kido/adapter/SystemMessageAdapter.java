/*
 * Renders SystemMessage rows, each with a nickname, a head image loaded through the Universal
 * Image Loader, and a text chosen by the row's action. Each row also shows either a consent button
 * area or a status label, chosen by isConsent. Pressing the button shows the owning
 * SystemMessageActivity's progress dialog and sends a yes reply through a static SystemMessageBean
 * call, passing the Handler and the row position. setIsCons records an acceptance both in memory
 * and through the bean instance created in the constructor, then redraws.
 */
package cn.tornerio.kido.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.tornerio.kido.R;
import cn.tornerio.kido.activity.SystemMessageActivity;
import cn.tornerio.kido.bean.SystemMessageBean;
import cn.tornerio.kido.entity.SystemMessage;
import cn.tornerio.kido.util.ImageTools;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class SystemMessageAdapter extends BaseAdapter {
	private List<SystemMessage> lt;
	private Context context;
	private Handler handler;
	private String token;
	private SystemMessageBean bean;
	private DisplayImageOptions options;

	public SystemMessageAdapter(List<SystemMessage> lt, Context context,
			Handler handler, String token) {
		this.lt = lt;
		this.context = context;
		this.handler = handler;
		this.token = token;
		bean = new SystemMessageBean(context);
		options = ImageTools.instances(10);
	}

	/**
	 * Only swaps the list reference; nothing is redrawn until notifyDataSetChanged is next called.
	 */
	public void setCopy(List<SystemMessage> lt) {
		this.lt = lt;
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
		ViewHolder viewHolder = null;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = View.inflate(context, R.layout.sysytem_mess_item,
					null);
			viewHolder.imageView_sysHead = (ImageView) convertView
					.findViewById(R.id.imageView_sysHead);
			viewHolder.text_groupName = (TextView) convertView
					.findViewById(R.id.text_groupName);
			viewHolder.text_name = (TextView) convertView
					.findViewById(R.id.text_name);
			viewHolder.text_isConsent = (TextView) convertView
					.findViewById(R.id.text_isConsent);
			viewHolder.btn_consent = (Button) convertView
					.findViewById(R.id.btn_consent);
			viewHolder.rela_IsShow = (RelativeLayout) convertView
					.findViewById(R.id.rela_IsShow);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		viewHolder.text_name.setText(lt.get(position).getNickName());
		int isConsent = lt.get(position).getIsConsent();
		// isConsent 0 shows the button area, while 1 and 2 hide it and show a finished-state label
		// instead. The action checks further down run afterwards and can hide these views again,
		// so that block must stay after this one.
		if (isConsent == 0) {
			viewHolder.rela_IsShow.setVisibility(View.VISIBLE);
			viewHolder.text_isConsent.setVisibility(View.INVISIBLE);
		} else if (isConsent == 1) {
			viewHolder.rela_IsShow.setVisibility(View.INVISIBLE);
			viewHolder.text_isConsent.setVisibility(View.VISIBLE);
			viewHolder.text_isConsent.setText("已同意");
		} else if (isConsent == 2) {
			viewHolder.rela_IsShow.setVisibility(View.INVISIBLE);
			viewHolder.text_isConsent.setVisibility(View.VISIBLE);
			viewHolder.text_isConsent.setText("已忽略");
		}

		viewHolder.btn_consent.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The cast requires the adapter's Context to be a SystemMessageActivity, otherwise
				// the click throws ClassCastException; only invite and apply rows react, so for
				// any other action the button does nothing.
				if ("invite".equals(lt.get(position).getAction())) {
					((SystemMessageActivity) context).startProgressDialog();
					// The row position travels with the request alongside the Handler, so the
					// reply can name the row it belongs to.
					SystemMessageBean.invitesForGroup(token, lt.get(position),
							"yes", handler, context, 10, position);

				} else if ("apply".equals(lt.get(position).getAction())) {
					((SystemMessageActivity) context).startProgressDialog();
					SystemMessageBean.applyGroup(token, lt.get(position),
							"yes", handler, context, position);

				}
			}
		});

		// For kicked, apply_result, group_dissolve and invite_result rows, this chain hides the
		// button area even when isConsent is 0. For those actions isConsent reads as an outcome,
		// not as a pending request.
		if (lt.get(position).getAction().equals("invite")) {
			viewHolder.text_groupName.setText("邀请您添加语兜");
		} else if (lt.get(position).getAction().equals("kicked")) {
			viewHolder.rela_IsShow.setVisibility(View.INVISIBLE);
			viewHolder.text_groupName.setText("你已经被移出群");
		} else if (lt.get(position).getAction().equals("apply")) {
			viewHolder.text_groupName.setText("申请添加语兜");
		} else if (lt.get(position).getAction().equals("apply_result")) {
			viewHolder.rela_IsShow.setVisibility(View.INVISIBLE);
			viewHolder.text_isConsent.setVisibility(View.INVISIBLE);
			// isConsent 0 is an accepted application, any other value a refused one.
			if (lt.get(position).getIsConsent() == 0) {
				viewHolder.text_groupName.setText("已经同意您添加语兜 ");
			} else {
				viewHolder.text_groupName.setText("拒绝您添加语兜");
			}
		} else if (lt.get(position).getAction().equals("group_dissolve")) {
			viewHolder.text_groupName.setText(lt.get(position).getGroupName()
					+ "群已解散 ");
			viewHolder.rela_IsShow.setVisibility(View.INVISIBLE);
			viewHolder.text_isConsent.setVisibility(View.INVISIBLE);
		} else if (lt.get(position).getAction().equals("invite_result")) {
			viewHolder.text_isConsent.setVisibility(View.INVISIBLE);
			viewHolder.rela_IsShow.setVisibility(View.INVISIBLE);
			viewHolder.text_name.setText(lt.get(position).getNickName());

			// As with apply_result, 0 here is the accepted case and any other value is the
			// refusal.
			if (lt.get(position).getIsConsent() == 0) {
				viewHolder.text_groupName.setText("已经同意加入群");
			} else {
				viewHolder.text_groupName.setText("拒绝加入群");
			}
		}
		// The literal text "null" is rejected along with null and the empty string, so only a real
		// value is handed to the loader.
		if (lt.get(position).getHreadImage() != null
				&& !"".equals(lt.get(position).getHreadImage())
				&& !"null".equals(lt.get(position).getHreadImage())) {
			ImageLoader.getInstance().displayImage(
					lt.get(position).getHreadImage(),
					viewHolder.imageView_sysHead, options);
		}

		return convertView;

	}

	/**
	 * Marks the row agreed in memory and through bean.updateIsConsent(1, id), then redraws so the "已同意"
	 * label appears.
	 */
	public void setIsCons(int position) {
		lt.get(position).setIsConsent(1);
		bean.updateIsConsent(1, lt.get(position).getId());

		this.notifyDataSetChanged();

	}

	class ViewHolder {
		ImageView imageView_sysHead;
		TextView text_groupName;
		TextView text_name;
		TextView text_isConsent;
		Button btn_consent;
		RelativeLayout rela_IsShow;
	}
}
