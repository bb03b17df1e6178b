/*
 * Shows one news item passed as the serializable "news" extra. Title, date and content always
 * appear; the image appears only when the item carries a usable URL.
 */
package cn.tornerio.kido.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.tornerio.kido.R;
import cn.tornerio.kido.baseactivity.BaseActivity;
import cn.tornerio.kido.entity.News;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 新闻详情：标题、日期、图片和内容
 */
public class NewsDetailActivity extends BaseActivity {

	@ViewInject(R.id.text_news_title)
	TextView text_news_title;
	@ViewInject(R.id.text_news_date)
	TextView text_news_date;
	@ViewInject(R.id.image_news)
	ImageView image_news;
	@ViewInject(R.id.text_news_content)
	TextView text_news_content;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.news_detail);
		ViewUtils.inject(this);
		init();
	}

	@Override
	protected void init() {
		// The extra is required here, since it is read without a null check.
		News news = (News) getIntent().getSerializableExtra("news");
		text_news_title.setText(news.getTitle());
		text_news_date.setText(news.getCreate_date());
		text_news_content.setText(news.getContent());
		// An empty URL, or the literal "null", leaves the image view as the layout set it.
		// Otherwise the view is made visible and the image is loaded asynchronously by Universal
		// Image Loader.
		if (news.getUrl() != null && !"".equals(news.getUrl())
				&& !"null".equals(news.getUrl())) {
			image_news.setVisibility(View.VISIBLE);
			ImageLoader.getInstance().displayImage(news.getUrl(), image_news);
		}
	}

	@OnClick(R.id.rela_back)
	public void onClick(View v) {
		finish();
	}
}
