/*
 * Shows the collected chat entries for the stored phone, lets the user check at most one and
 * returns it as the result. lt and the shared index link onItemClick, btnCompile and btnDelete: a
 * tap moves the check, and the send button is enabled only while the tapped entry is checked.
 * btnCompile switches edit mode by the button's label and shows or hides the row buttons held in
 * mapBtn. The guide image shows on the first visit only.
 */
package cn.tornerio.kido.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import cn.tornerio.kido.R;
import cn.tornerio.kido.adapter.ConversationSelectAdapter;
import cn.tornerio.kido.baseactivity.BaseActivity;
import cn.tornerio.kido.bean.AudioTasckBin;
import cn.tornerio.kido.bean.CollectBean;
import cn.tornerio.kido.bean.GainToken;
import cn.tornerio.kido.entity.ChatMsgEntity;
import cn.tornerio.kido.util.ExitApplication;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConversationSelectActivity extends BaseActivity implements AdapterView.OnItemClickListener {

	@ViewInject(R.id.btn_compile)
	Button btn_compile;
	/**
	 * Handed to the adapter; btnCompile toggles whatever row buttons it holds.
	 */
	private  Map<Integer ,  Button> mapBtn;
	@ViewInject(R.id.listView_Conversation)
	ListView listView_Conversation;
	@ViewInject(R.id.btn_send)
	Button btn_send;
	
	@ViewInject(R.id.iamge_yindaoyu)
	ImageView iamge_yindaoyu;
	
	private CollectBean collectBean;
	private List<ChatMsgEntity> lt;
	private ConversationSelectAdapter adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.conversation_select);
		ViewUtils.inject(this);
		ExitApplication.getInstance().addActivity(this);
		init();
	}
	
	@OnClick(R.id.relaConverBack)
	public void relaConverBack(View v){
		finish();
	}
	
	@OnClick(R.id.iamge_yindaoyu)
	public void iamge_yindaoyu(View v){
		iamge_yindaoyu.setVisibility(View.GONE);
	}	
	
	
	@Override
	protected void init() {
		// Null or empty means the guide has not been shown. Saving "1" keeps it hidden on later
		// launches.
		String yindao2=GainToken.getUser(this, "yindao2");
		if(yindao2==null||"".equals(yindao2)){
			iamge_yindaoyu.setVisibility(View.VISIBLE);
			GainToken.saveUser("yindao2", "1", getApplicationContext());
			
		}
		mapBtn = new HashMap<Integer, Button>();
		String phone = GainToken.GetPhone(this);
		collectBean = CollectBean.getInstance(this);
		lt = collectBean.query(phone);
		adapter = new ConversationSelectAdapter(lt, this, mapBtn);
		listView_Conversation.setAdapter(adapter);
		listView_Conversation.setOnItemClickListener(this);
	}
	/**
	 * Last tapped position, -1 until the first tap. It stays set after that item is unchecked, and
	 * may lie past the end once items are deleted in edit mode.
	 */
	int index=-1;
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Tapping the checked entry again unchecks it and disables send, leaving nothing selected.
		if(lt.get(position).isChecked()){
			btn_send.setEnabled(false);
			btn_send.setBackgroundResource(R.drawable.all_buttons);
			lt.get(position).setChecked(false);
		}else{
			// Example: entry 2 is checked and the user taps 4. Entry 2 is unchecked, 4 is checked
			// and index becomes 4. The size check skips an index left past the end of a shortened
			// list.
			if(index!=-1&&index!=position&&index<lt.size()){
				lt.get(index).setChecked(false);
			}
			btn_send.setEnabled(true);
			btn_send.setBackgroundResource(R.drawable.login_selector);
			lt.get(position).setChecked(true);
		}
		index=position;
		adapter.notifyDataSetChanged();
	}
	
	@OnClick(R.id.btn_compile)
	public void btnCompile(View v){
		Button btn_comp= (Button) v;
		String btnContent= btn_comp.getText().toString();
		// The label decides the mode. Entering edit disables send and shows the row buttons.
		// Leaving re-enables send only if the last tapped entry is still checked.
		if("编辑".equals(btnContent)){
			btn_comp.setText("完成");
			btn_send.setEnabled(false);
			btn_send.setBackgroundResource(R.drawable.all_buttons);
			for (Button item : mapBtn.values()) {
				item.setVisibility(View.VISIBLE);
			}
		}else{
			btn_comp.setText("编辑");
			if(index!=-1&&index<lt.size()){
				if(lt.get(index).isChecked()){
					btn_send.setEnabled(true);
					btn_send.setBackgroundResource(R.drawable.login_selector);
				}
			}
			for (Button button : mapBtn.values()) {
				button.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		// Stops any playback before the screen goes away.
		AudioTasckBin.stopPlaying();
		super.onDestroy();
	}
	
	@OnClick(R.id.btn_delete)
	public void btnDelete(View v){
		// Nothing is sent unless the last tapped item is still there and checked.
		if(index==-1||index>=lt.size()||!lt.get(index).isChecked()){
			return;
		}
		Intent intent =getIntent();
		Bundle bun =new Bundle();
		// The entity goes back as "chat" with result code 10 on the launching intent.
		bun.putSerializable("chat", lt.get(index));
		intent.putExtras(bun);
		setResult(10, intent);
		finish();
	}
}
