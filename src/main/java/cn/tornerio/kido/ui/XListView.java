/*
 * A ListView with a text header that grows as the user drags down from the top, and a text footer
 * for loading more. Touch handling turns the drag into header height; releasing past the threshold
 * calls onRefresh. Scrolling to rest at the last row, or tapping the footer, calls onLoadMore. The
 * refreshing and loading flags block repeat calls until the owner calls stopRefresh or
 * stopLoadMore.
 */
package cn.tornerio.kido.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

/**
 * A list that asks its listener to refresh when pulled down at the top, and to load more when its
 * end is reached (or its footer tapped).
 */
public class XListView extends ListView implements AbsListView.OnScrollListener {

	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	/** 下拉超过这个距离松手即刷新 */
	private static final int PULL_DISTANCE = 60;

	private IXListViewListener listener;
	private final TextView header;
	private final TextView footer;
	private boolean pullLoadEnable;
	private boolean refreshing;
	private boolean loading;
	/**
	 * Raw Y of the previous touch event; -1 means no gesture is running, so the next move measures
	 * from itself.
	 */
	private float lastY = -1;
	/**
	 * Header height built up by the current drag, in pixels, never below zero.
	 */
	private float pulled;
	private String refreshTime = "";

	public XListView(Context context) {
		this(context, null);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		header = label(context);
		footer = label(context);
		// Added as non-selectable rows, yet both still count in getCount, which the end-of-list
		// check relies on.
		addHeaderView(header, null, false);
		addFooterView(footer, null, false);
		footer.setText("加载更多");
		footer.setVisibility(View.GONE);
		footer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		// Starts collapsed and blank.
		setHeaderHeight(0);
		// Registered through super so that the list itself receives the scroll callbacks.
		super.setOnScrollListener(this);
	}

	private static TextView label(Context context) {
		TextView text = new TextView(context);
		text.setGravity(Gravity.CENTER);
		text.setTextColor(0xFF666666);
		return text;
	}

	public void setXListViewListener(IXListViewListener listener) {
		this.listener = listener;
	}

	public void setPullLoadEnable(boolean enable) {
		pullLoadEnable = enable;
		footer.setVisibility(enable ? View.VISIBLE : View.GONE);
	}

	public void stopRefresh() {
		refreshing = false;
		setHeaderHeight(0);
	}

	public void stopLoadMore() {
		loading = false;
		footer.setText("加载更多");
	}

	public void setRefreshTime(String time) {
		refreshTime = time;
	}

	private void setHeaderHeight(int height) {
		header.setHeight(height);
		header.setMinHeight(height);
		// The label is chosen in this order: empty at height 0, the refreshing text during a
		// refresh, the release prompt at 60 or more, otherwise the pull prompt. For example, a
		// drag of 130 raw pixels gives a pull of 65 and the release prompt.
		header.setText(height == 0 ? "" : refreshing ? "正在刷新..." : height >= PULL_DISTANCE ? "松开刷新 " + refreshTime : "下拉刷新 " + refreshTime);
	}

	private void startLoadMore() {
		// The loading flag allows one onLoadMore per round until stopLoadMore clears it.
		if (pullLoadEnable && !loading && listener != null) {
			loading = true;
			footer.setText("正在加载...");
			listener.onLoadMore();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastY = ev.getRawY();
			pulled = 0;
			break;
		case MotionEvent.ACTION_MOVE:
			if (lastY < 0) {
				lastY = ev.getRawY();
			}
			float dy = ev.getRawY() - lastY;
			lastY = ev.getRawY();
			// Acts only at the top of the list and outside a refresh, and only when a pull is
			// already under way or the finger moves down; an upward move with nothing pulled just
			// scrolls the list.
			if (!refreshing && getFirstVisiblePosition() == 0 && (pulled > 0 || dy > 0)) {
				// Half the finger movement is applied, so 120 pixels down adds 60; moving back up
				// shrinks the header, clamped at zero.
				pulled = Math.max(0, pulled + dy / 2);
				setHeaderHeight((int) pulled);
			}
			break;
		default:
			// Any action other than down and move, such as up or cancel, ends the gesture.
			lastY = -1;
			if (pulled >= PULL_DISTANCE && !refreshing && listener != null) {
				refreshing = true;
				// The header is held at the threshold height while the refresh runs; stopRefresh
				// collapses it.
				setHeaderHeight(PULL_DISTANCE);
				listener.onRefresh();
			} else if (!refreshing) {
				setHeaderHeight(0);
			}
			pulled = 0;
			break;
		}
		// The event is always passed on, so ordinary scrolling and item clicks keep working.
		return super.onTouchEvent(ev);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// The last visible position equals the footer's position once the list has scrolled to its
		// end.
		if (scrollState == SCROLL_STATE_IDLE && getLastVisiblePosition() == getCount() - 1) {
			startLoadMore();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}
}
