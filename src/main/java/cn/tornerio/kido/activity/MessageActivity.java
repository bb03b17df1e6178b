/*
 * Lists the stored news for the current phone, first showing the newest window of up to five
 * items. Each pull-to-refresh widens the window to older items after two seconds. Opening the
 * screen also marks the news as read in the shared unread counters.
 */
package cn.tornerio.kido.activity;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import cn.tornerio.kido.R;
import cn.tornerio.kido.adapter.MessageListAdapter;
import cn.tornerio.kido.baseactivity.BaseActivity;
import cn.tornerio.kido.bean.AudioTasckBin;
import cn.tornerio.kido.bean.GainToken;
import cn.tornerio.kido.bean.NewsBean;
import cn.tornerio.kido.entity.News;
import cn.tornerio.kido.ui.XListView;
import cn.tornerio.kido.util.ExitApplication;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.List;

/**
 * @Description: 我的语言豆 -- 语讯
 */
public class MessageActivity extends BaseActivity implements XListView.IXListViewListener{
	/**
	 * page and pageIndex are passed to queryAll together; each refresh moves pageIndex back by 5
	 * and grows page by 5.
	 */
	private int page=5;
	@ViewInject(R.id.listView)
	XListView mlistView;
	
	private List<News> lt;
	private MessageListAdapter adapter;
	private Handler mHandler;
	private int pageIndex, PageCount;
	private String phone;
	private NewsBean newsBean;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.news_message);
		ViewUtils.inject(this);
		mlistView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		ExitApplication.getInstance().addActivity(this);
		init();
		
	}
	
	@OnClick(R.id.rela_news)
	public void relaNewsBack(View v){
		finish();
	}
	
	@Override
	protected void init() {
		// Removes the unread news from the overall unread total, then zeroes the news count; e.g.
		// a total of 7 with 3 news leaves 4.
		long nws=YuDouApp.Instance().getUnReadNews();
		YuDouApp.Instance().setUnMessage(YuDouApp.Instance().getUnMessage()-nws);
		YuDouApp.Instance().setUnReadNews(0L);
		phone = GainToken.GetPhone(this);
		newsBean = NewsBean.getInstance(this);
		PageCount=newsBean.getCountAll(phone);
		// Starts five items from the end; e.g. a count of 12 gives pageIndex 7, and a count of 5
		// or fewer starts at 0.
		pageIndex=PageCount-5;
		
		if(PageCount<=5){
			pageIndex=0;
		}

		lt = newsBean.queryAll(phone, pageIndex, page);
		mHandler = new Handler();
		adapter = new MessageListAdapter(lt, this);
		mlistView.setPullLoadEnable(true);
		mlistView.setAdapter(adapter);
		mlistView.setXListViewListener(this);
		// Scrolls to the end of the first window: the count itself when it is 5 or less, otherwise
		// 5.
		mlistView.setSelection(PageCount<=5?PageCount:page);
	}
	private void onLoad() {
		mlistView.stopRefresh();
		mlistView.stopLoadMore();
		mlistView.setRefreshTime("");
	}
	@Override
	public void onRefresh() {
		// After two seconds loads the older window and then stops both the refresh and load-more
		// indicators.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				loadShuju();
				onLoad();
			}
		}, 2000);
	}
	
	protected void loadShuju() {
		pageIndex-=5;
		page+=5;

		// Clamps at the start. With a count of 12: the first refresh gives pageIndex 2 and page
		// 10; the next gives -3, set to 0, with page 12.
		if(pageIndex<=0){
			pageIndex=0;
			page=PageCount;
		}
		
		lt = newsBean.queryAll(phone, pageIndex, page);
		adapter.setCopy(lt);
		adapter.notifyDataSetChanged();
		mlistView.setSelection(pageIndex);
		
	}
	@Override
	protected void onDestroy() {
		// Stops any audio still playing before the screen goes away.
		AudioTasckBin.stopPlaying();
		super.onDestroy();
	}
	@Override
	public void onLoadMore() {
		// Load-more fetches nothing new; it only redraws the current list and stops the
		// indicators.
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				adapter.notifyDataSetChanged();
				onLoad();
			}
		}, 2000);
	}
}
