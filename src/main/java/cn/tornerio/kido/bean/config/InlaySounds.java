/*
 * Loads a fixed catalogue of 25 audio clips, bundled as raw resources, into the local collection
 * for the current user. run builds one template ChatMsgEntity per clip holding its resource id,
 * title, length and category, then hands the list to setAudio. setAudio copies each resource to a
 * file and inserts, through CollectBean, a fresh entity that points at that file. Because the work
 * sits in run, start() keeps the copying and inserts off the calling thread, while calling run()
 * directly does them on the caller's thread.
 */
package cn.tornerio.kido.bean.config;

import android.content.Context;

import cn.tornerio.kido.R;
import cn.tornerio.kido.bean.CollectBean;
import cn.tornerio.kido.bean.GainToken;
import cn.tornerio.kido.entity.ChatMsgEntity;
import cn.tornerio.kido.util.FileHelp;

import java.util.ArrayList;
import java.util.List;

/**
 * 内置音频(故事)集合
 */
public class InlaySounds extends Thread{
	/**
	 * Used by run only to pass on to setAudio, which needs it for the phone lookup, the resource
	 * copying and CollectBean.
	 */
	private Context context;
	
	public InlaySounds(Context context) {
		super();
		this.context = context;
	}

	@Override
	public void run() {
		// The thread was built without a Runnable target, so Thread.run here does nothing and the
		// real work follows.
		super.run();
		List<ChatMsgEntity> chatlist = new ArrayList<ChatMsgEntity>();
		
		// In these templates Ntype holds a raw resource id, not a type, and setAudio reads it back
		// only to find the clip to copy. The first 11 entries, through chat11, use subType 1.
		ChatMsgEntity chat1 = new ChatMsgEntity();
		chat1.setNtype(R.raw.baluobo);
		chat1.setTitle("拔萝卜");
		chat1.setMessTime(97);
		chat1.setSubType(1);
		chatlist.add(chat1);
		
		ChatMsgEntity chat2 = new ChatMsgEntity();
		chat2.setTitle("虫儿飞");
		chat2.setNtype(R.raw.chongerfei);
		chat2.setMessTime(97);
		chat2.setSubType(1);
		chatlist.add(chat2);
		
		ChatMsgEntity chat3 = new ChatMsgEntity();
		chat3.setTitle("公鸡、母鸡和小鸡");
		chat3.setNtype(R.raw.gongjihemuji);
		chat3.setMessTime(61);
		chat3.setSubType(1);
		chatlist.add(chat3);
		
		ChatMsgEntity chat4 = new ChatMsgEntity();
		chat4.setTitle("快乐的小鱼");
		chat4.setNtype(R.raw.kuailedexiaoyu);
		chat4.setMessTime(82);
		chat4.setSubType(1);
		chatlist.add(chat4);
		
		ChatMsgEntity chat5 = new ChatMsgEntity();
		chat5.setTitle("两只老虎");
		chat5.setNtype(R.raw.liangzhilaohu);
		chat5.setMessTime(93);
		chat5.setSubType(1);
		chatlist.add(chat5);
		
		ChatMsgEntity chat6 = new ChatMsgEntity();
		chat6.setTitle("拍拍手");
		chat6.setNtype(R.raw.paipaishou);
		chat6.setMessTime(70);
		chat6.setSubType(1);
		chatlist.add(chat6);
		
		ChatMsgEntity chat7 = new ChatMsgEntity();
		chat7.setTitle("亲亲我");
		chat7.setNtype(R.raw.qingqingwo);
		chat7.setMessTime(79);
		chat7.setSubType(1);
		chatlist.add(chat7);
		
		ChatMsgEntity chat8 = new ChatMsgEntity();
		chat8.setTitle("数鸭子");
		chat8.setNtype(R.raw.shuyazi);
		chat8.setMessTime(77);
		chat8.setSubType(1);
		chatlist.add(chat8);
		
		ChatMsgEntity chat9 = new ChatMsgEntity();
		chat9.setTitle("蜗牛与黄鹂鸟");
		chat9.setNtype(R.raw.woniu);
		chat9.setMessTime(148);
		chat9.setSubType(1);
		chatlist.add(chat9);
		
		ChatMsgEntity chat10 = new ChatMsgEntity();
		chat10.setTitle("一闪一闪亮晶晶");
		chat10.setNtype(R.raw.yishanyishanliangjingjing);
		chat10.setMessTime(75);
		chat10.setSubType(1);
		chatlist.add(chat10);
		
		ChatMsgEntity chat11 = new ChatMsgEntity();
		chat11.setTitle("左手右手");
		chat11.setNtype(R.raw.zuoshouyoushou);
		chat11.setMessTime(162);
		chat11.setSubType(1);
		chatlist.add(chat11);
		
		// Entries chat12 to chat17 are the six clips of subType 2, and their place in the list is
		// the order in which they are inserted.
		ChatMsgEntity chat12 = new ChatMsgEntity();
		chat12.setTitle("把手洗干净");
		chat12.setNtype(R.raw.bashouxiganjing);
		chat12.setMessTime(102);
		chat12.setSubType(2);
		chatlist.add(chat12);
		
		ChatMsgEntity chat13 = new ChatMsgEntity();
		chat13.setTitle("不老实的小脚丫");
		chat13.setNtype(R.raw.bulaoshidexiaojiaoya);
		chat13.setMessTime(98);
		chat13.setSubType(2);
		chatlist.add(chat13);
		
		ChatMsgEntity chat14 = new ChatMsgEntity();
		chat14.setTitle("多吃青菜漂漂亮");
		chat14.setNtype(R.raw.duochiqingcai);
		chat14.setMessTime(76);
		chat14.setSubType(2);
		chatlist.add(chat14);
		
		ChatMsgEntity chat15 = new ChatMsgEntity();
		chat15.setTitle("我会用筷子了");
		chat15.setNtype(R.raw.wohuiyongkuaizile);
		chat15.setMessTime(93);
		chat15.setSubType(2);
		chatlist.add(chat15);
		
		ChatMsgEntity chat16 = new ChatMsgEntity();
		chat16.setTitle("用餐好习惯");
		chat16.setNtype(R.raw.yongcanhaoxiguan);
		chat16.setMessTime(62);
		chat16.setSubType(2);
		chatlist.add(chat16);
		
		ChatMsgEntity chat17 = new ChatMsgEntity();
		chat17.setTitle("自己收拾玩具");
		chat17.setNtype(R.raw.zijishoushiwanju);
		chat17.setMessTime(64);
		chat17.setSubType(2);
		chatlist.add(chat17);
		
		// Entries chat18 to chat25 are the eight clips of subType 3, making 11 + 6 + 8 = 25 in
		// all.
		ChatMsgEntity chat18 = new ChatMsgEntity();
		chat18.setTitle("春晓");
		chat18.setNtype(R.raw.chunxiao);
		chat18.setMessTime(165);
		chat18.setSubType(3);
		chatlist.add(chat18);
		
		ChatMsgEntity chat19 = new ChatMsgEntity();
		chat19.setTitle("登鹳雀楼");
		chat19.setNtype(R.raw.denghuangquelou);
		chat19.setMessTime(22);
		chat19.setSubType(3);
		chatlist.add(chat19);
		
		ChatMsgEntity chat20 = new ChatMsgEntity();
		chat20.setTitle("静夜思");
		chat20.setNtype(R.raw.jingyesi);
		chat20.setMessTime(23);
		chat20.setSubType(3);
		chatlist.add(chat20);
		
		ChatMsgEntity chat21 = new ChatMsgEntity();
		chat21.setTitle("悯农");
		chat21.setNtype(R.raw.minong);
		chat21.setMessTime(24);
		chat21.setSubType(3);
		chatlist.add(chat21);
		
		ChatMsgEntity chat22 = new ChatMsgEntity();
		chat22.setTitle("望庐山瀑布");
		chat22.setNtype(R.raw.wanglushanpupu);
		chat22.setMessTime(22);
		chat22.setSubType(3);
		chatlist.add(chat22);
		
		ChatMsgEntity chat23 = new ChatMsgEntity();
		chat23.setTitle("咏鹅");
		chat23.setNtype(R.raw.yonge);
		chat23.setMessTime(18);
		chat23.setSubType(3);
		chatlist.add(chat23);
		
		ChatMsgEntity chat24 = new ChatMsgEntity();
		chat24.setTitle("游子吟");
		chat24.setNtype(R.raw.youzhilin);
		chat24.setMessTime(23);
		chat24.setSubType(3);
		chatlist.add(chat24);
		
		ChatMsgEntity chat25 = new ChatMsgEntity();
		chat25.setTitle("早发白帝城");
		chat25.setNtype(R.raw.zaofabaidicheng);
		chat25.setMessTime(22);
		chat25.setSubType(3);
		chatlist.add(chat25);
		
		
		// This runs on the same thread, so every clip has been copied and inserted before run
		// returns.
		setAudio(chatlist,context);

	}
	
	/**
	 * The phone and the CollectBean instance are fetched once and reused for every clip, so all
	 * inserted entries carry the same phone value.
	 */
	public void setAudio(List<ChatMsgEntity> audiolist, Context context){
		String phone = GainToken.GetPhone(context);
		CollectBean bean = CollectBean.getInstance(context);
		
		// Walks the list in order with one copy and one insert per entry, so an empty list inserts
		// nothing.
		for (int i = 0; i < audiolist.size(); i++) {
			
			//本地音频地址
			String path = FileHelp.copyDataBase(audiolist.get(i).getNtype(), context);
			// A new entity is built instead of storing the template, so the raw resource id in
			// Ntype is not carried over. The stored entry's message field holds the copied file's
			// path instead.
			ChatMsgEntity entity = new ChatMsgEntity();
			entity.setTitle(audiolist.get(i).getTitle());	 //标题名称
			entity.setMessage(path);   //本地地址
			entity.setPhone(phone);
			entity.setMessTime(audiolist.get(i).getMessTime());  	// 音频时长
			entity.setSubType(audiolist.get(i).getSubType());    	//类型：1：儿歌；2：教育；3：古诗
			
			// Each entity is stored right after its file copy, so the list of 25 entries means 25
			// copies and 25 inserts.
			bean.insert(entity);
		}
	}
}
