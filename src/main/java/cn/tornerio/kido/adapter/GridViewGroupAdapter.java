/*
 * Binds a group's members to grid cells. Position 0 shows the group's own name and picture, later
 * positions show member avatars and nicknames, and for owners an invite cell and a delete-mode
 * toggle end the grid. Taps open the group, member or invite screens, and the toggle flips mMode
 * and redraws. In delete mode each member except the signed-in user shows a badge whose tap sends
 * a kick request. That request reports back through myHandler, and its progress dialog requires
 * the context to be a GroupMessageActivity.
 */
package cn.tornerio.kido.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.tornerio.kido.R;
import cn.tornerio.kido.activity.GroupMessageActivity;
import cn.tornerio.kido.activity.InvitesPhoneActivity;
import cn.tornerio.kido.activity.LanguageDetalsActivity;
import cn.tornerio.kido.activity.PersonalDetailsActivity;
import cn.tornerio.kido.bean.GainToken;
import cn.tornerio.kido.bean.KickingUserHttp;
import cn.tornerio.kido.bean.UserBean;
import cn.tornerio.kido.entity.GroupMessaging;
import cn.tornerio.kido.entity.User;
import cn.tornerio.kido.util.CommonUtils;
import cn.tornerio.kido.util.ImageTools;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.Serializable;
import java.util.LinkedList;

/**
 * Member grid. When isOwner is set, two extra cells follow the members: an invite cell at index
 * mList.size() and a delete-mode toggle at mList.size() + 1.
 */
public class GridViewGroupAdapter extends BaseAdapter {

	private Context context;
	private LinkedList<User> mList;
	/**
	 * Signed-in user's phone from GainToken. It finds the user's group for invites and keeps the
	 * delete badge off the user's own cell.
	 */
	private String phone;
	private boolean isOwner;
	/**
	 * Delete-mode flag shared by every cell. Only the toggle cell changes it, and each change
	 * redraws the whole grid through refreshUI.
	 */
	private Mode mMode = Mode.NORMAL;
	/**
	 * Only passed on to KickingUserHttp.KickingUser, which receives the outcome of each kick
	 * request.
	 */
	private Handler myHandler;
	private GroupMessaging group;
	private DisplayImageOptions options;
	private String token;

	public GridViewGroupAdapter(LinkedList<User> lt, GroupMessaging group,
			Context context, boolean isOwner, Handler myHandler) {
		this.mList = lt;
		this.context = context;
		this.isOwner = isOwner;
		this.phone = GainToken.Get(context, "phone");
		this.myHandler = myHandler;
		this.group = group;
		options = ImageTools.instances(5);
		token = GainToken.Get(context, "token");
	}

	@Override
	public int getCount() {

		// With isOwner set, 3 members give 5 cells: indices 0 to 2 are members, 3 is invite and 4 is
		// the delete toggle.
		return isOwner ? mList.size() + 2 : mList.size();
	}

	@Override
	public Object getItem(int position) {
		int i;
		if (isOwner) {
			// Extra cells have no member, so any position at or past the end maps to the last
			// member: with 3 members, position 4 gives index 2.
			i = position >= mList.size() ? mList.size() - 1 : position;
			return mList.get(i);
		} else {

			return mList.get(position);
		}

	}

	@Override
	public long getItemId(int position) {

		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Views are inflated once, and their children are cached in a ViewHolder stored as the
		// tag, so recycled cells skip findViewById.
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.group_gridview_item,
					null);
			holder = new ViewHolder();
			holder.text_name = (TextView) convertView
					.findViewById(R.id.text_name);

			convertView.setTag(holder);
			holder.iamgeView_delete = (ImageView) convertView
					.findViewById(R.id.iamgeView_delete);
			holder.image_show = (ImageView) convertView
					.findViewById(R.id.imageView_show);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// The extra cells are tested before position 0. With an empty list and isOwner set, index 0
		// is therefore the invite cell and not the group cell.
		if (position == mList.size()) {
			holder.image_show.setImageResource(R.drawable.add_memberx);
			// Listeners are set again on every bind because cells are recycled; otherwise a reused
			// view would keep the action of the cell it last showed.
			holder.image_show.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Looks up the signed-in user's record by phone to get the group id that the
					// invite screen opens with.
					UserBean userBean = UserBean.getInstance(context);
					User user = userBean.query(phone);
					Intent intent = new Intent(context,
							InvitesPhoneActivity.class);
					Bundle bun = new Bundle();
					bun.putString("gourpId", user.getGourpId());
					intent.putExtras(bun);
					context.startActivity(intent);
				}
			});
			// Name and badge are hidden here because a recycled member cell may have left them
			// visible.
			holder.text_name.setVisibility(View.GONE);
			holder.iamgeView_delete.setVisibility(View.GONE);
		} else if (position == mList.size() + 1) {

			holder.image_show.setImageResource(R.drawable.delete_member2x);
			holder.image_show.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {

					// Each tap alternates NORMAL and DEL; refreshUI rebinds all cells so member
					// badges follow the new mode.
					if (mMode == Mode.NORMAL) {
						mMode = Mode.DEL;
					} else {
						mMode = Mode.NORMAL;
					}
					refreshUI();
				}
			});
			holder.text_name.setVisibility(View.GONE);
			holder.iamgeView_delete.setVisibility(View.GONE);
		} else if (position == 0) {
			// Position 0 shows the group in place of mList.get(0), so the first member never gets
			// a cell of its own.
			holder.text_name.setVisibility(View.VISIBLE);
			holder.text_name.setText(group.getGroupName());
			// A null, empty or literal 'null' path falls back to the bundled icon; any other path
			// is fetched by ImageLoader.
			if (group.getGroupPath() == null
					|| "null".equals(group.getGroupPath())
					|| "".equals(group.getGroupPath())) {

				holder.image_show
						.setImageResource(R.drawable.kido_icon);
			} else {
				ImageLoader.getInstance().displayImage(group.getGroupPath(),
						holder.image_show,options);
			}
			holder.iamgeView_delete.setVisibility(View.GONE);
			holder.image_show.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent(context,
							LanguageDetalsActivity.class);
					intent.putExtra("type", 1);
					context.startActivity(intent);
				}
			});
		} else {
			if (mList.get(position).getHeadImg() == null
					|| "null".equals(mList.get(position).getHeadImg())
					|| "".equals(mList.get(position).getHeadImg())) {

				holder.image_show
						.setImageResource(R.drawable.default_person2x);
			} else {
				ImageLoader.getInstance().displayImage(
						mList.get(position).getHeadImg(), holder.image_show,options);
			}
			holder.image_show.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					Intent intent = new Intent(context,
							PersonalDetailsActivity.class);
					intent.putExtra("type", 1);
					intent.putExtra("phone", mList.get(position).getPhone());
					Bundle bu = new Bundle();
					// The member is cast to Serializable, so User must implement it or the tap
					// throws ClassCastException.
					bu.putSerializable("user", (Serializable) mList.get(position));
					intent.putExtra("bu", bu);
					context.startActivity(intent);
				}
			});
			holder.text_name.setVisibility(View.VISIBLE);
			holder.text_name.setText(mList.get(position).getNickname());
			// NORMAL hides the badge entirely. In DEL the user's own cell gets INVISIBLE, which
			// keeps the layout space but takes no taps, so the user cannot kick themselves.
			if (mMode == Mode.NORMAL) {
				holder.iamgeView_delete.setVisibility(View.GONE);
			} else {

				if (mList.get(position).getPhone().equals(phone)) {
					holder.iamgeView_delete.setVisibility(View.INVISIBLE);
				} else {
					holder.iamgeView_delete.setVisibility(View.VISIBLE);
				}
			}
			holder.iamgeView_delete.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The tap is ignored when CommonUtils.isFastDoubleClick(1000) reports a
					// repeat. The cast requires the context to be a GroupMessageActivity.
					if (!CommonUtils.isFastDoubleClick(1000)) {
						((GroupMessageActivity) context).startProgressDialog();
						KickingUserHttp.KickingUser(token, mList, position, myHandler);
					}
				}
			});

		}

		return convertView;
	}

	/**
	 * Decides whether member cells show delete badges; it is held once per adapter, not per cell.
	 */
	private enum Mode {
		NORMAL, DEL
	}

	/**
	 * Rebinds every visible cell; callers also use it to redraw after changing mList.
	 */
	public void refreshUI() {
		notifyDataSetChanged();
	}

	private class ViewHolder {

		private TextView text_name;
		private ImageView iamgeView_delete, image_show;
	}
}
