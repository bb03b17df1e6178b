/*
 * Keeps one long-lived TCP connection to the chat server inside an Android Service and handles the
 * server's push messages, one JSON object per line. connect() opens the socket on a background
 * thread and starts a reader thread, then sends an auth line with the stored token; the reader
 * posts each received line to the main-thread handler `handle` as message 1. `handle` dispatches
 * on the "action" field to handlers that acknowledge the messageId, update the local user, group,
 * audio and system-notice stores, raise sound or vibration, and broadcast intents so screens
 * refresh. HTTP lookups started by those handlers report back to `handle` under codes 11, 12, 13,
 * 15 and 20. A separate 15-second heartbeat on `mHandler` reconnects when there is no connection
 * and drops a connection that has gone quiet.
 */
package cn.tornerio.kido.service;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;

import cn.tornerio.kido.activity.MicShowActivity;
import cn.tornerio.kido.activity.YuDouApp;
import cn.tornerio.kido.bean.AudioBean;
import cn.tornerio.kido.bean.AudioTasckBin;
import cn.tornerio.kido.bean.ConverstationBean;
import cn.tornerio.kido.bean.GainToken;
import cn.tornerio.kido.bean.GroupBean;
import cn.tornerio.kido.bean.GroupMembershipHttp;
import cn.tornerio.kido.bean.SystemMessageBean;
import cn.tornerio.kido.bean.UserBean;
import cn.tornerio.kido.entity.ChatMsgEntity;
import cn.tornerio.kido.entity.GroupMessaging;
import cn.tornerio.kido.entity.SystemMessage;
import cn.tornerio.kido.entity.User;
import cn.tornerio.kido.util.Constant;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.UnknownHostException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SocketService extends Service {
    public boolean isSocketServerStarted = false;
    private static String IP = Constant.SOCKET_HOST;
    private static int DK = Constant.SOCKET_PORT;
    private Socket socketClient;
    private PrintWriter out;
    private BufferedReader in;
    /**
     * Set in init; getInstant returns null until onCreate has run.
     */
    private static SocketService service;
    /**
     * Heartbeat period in milliseconds; it is also the delay before the first beat after onCreate.
     */
    private  static final long HEART_BEAT_RATE = 15*1000;
    boolean bo=true;
    /**
     * The no-argument Handler binds to the creating thread's looper, so heartbeats run on the
     * service's main thread.
     */
    private Handler mHandler = new Handler();
    static int i=0;
    int IsSucu=0;
    boolean isSuccess;
    int k=0;
    private Vibrator mVibrator;
    public static long index=0;
    /**
     * Counts heartbeats sent since the last line was received; read() resets it on the reader
     * thread and the heartbeat raises it on the main thread.
     */
    private int noResponseTime;
    /**
     * token goes into the auth line and the HTTP calls and is replaced in case 20 after a
     * re-login; phone and pwd are kept for that re-login.
     */
    private String token,phone,pwd;
    private AudioBean audioBean;
    private UserBean userBean;
    private SystemMessageBean systemBean;
    private GroupBean groupBean;
    private NetworkConnectChangedReceiver.INetworkConnect work;
    /**
     * Written by invite_result and group_user_add before their HTTP lookup starts, and read by
     * addDB when the reply arrives as message 15 or 11, so a second lookup started before the
     * first reply overwrites it.
     */
    String addPhone;
    /**
     * Set in case 12 from the fetched group and read in case 13 when the member list for that
     * group arrives.
     */
    String groupId;
    /**
     * Each tick with a connection either sends a heartbeat or drops the link. Any received line
     * resets the counter. With no replies, tick one sends and sets 1, tick two sends and sets 2,
     * tick three disconnects, and the tick after that finds no socket and reconnects.
     */
    private Runnable heartBeatRunnable = new Runnable() {
        @Override
        public void run() {
            if(isConnect()){
                if(noResponseTime >= 2){
                    // 无响应次数达到2次,主动断掉Socket
                    disConnect();
                    noResponseTime = 0;
                }else{
                    noResponseTime ++;
                    long currenTime = System.currentTimeMillis();
                    String heartbeatJson = "{\"action\":\"heartbeat\",\"timestamp\":\""+currenTime+"\"}";
                    if(out != null){
                        out.println(heartbeatJson);
                        out.flush();
                    }
                }
            }else{// 未连接则重连
                Log.i("Mytest","连接不上？");
                reConnect();
            }
            // The runnable always re-posts itself, so the cycle only stops when onDestroy removes
            // it.
            mHandler.postDelayed(this, HEART_BEAT_RATE);
        }
    };

    /**
     * Loads the store singletons and saved credentials that connect() and the handlers use later,
     * then registers a network callback so a connectivity change forces reConnect().
     */
    private void init(){
        service = this;
        systemBean=SystemMessageBean.getInstance(getApplicationContext());
        audioBean=AudioBean.getInstance(getApplicationContext());
        groupBean=GroupBean.getInstance(getApplicationContext());
        userBean= UserBean.getInstance(getApplicationContext());
        phone= GainToken.GetPhone(getApplicationContext());
        pwd= GainToken.getUser(getApplicationContext(),"pwd");
        token= GainToken.Get(getApplicationContext(), "token");
        work=new NetworkConnectChangedReceiver.INetworkConnect() {
            @Override
            public void reSocketConnect() {
                Log.i("Mytest","Socket从接口进入----------->");
                reConnect();
            }
        };
        NetworkConnectChangedReceiver.setINetWork(work);
    }
    public static SocketService getInstant(){
        return service;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // init must run before connecting because the auth line built in connect() uses the token
        // it loads.
        init();
        //连接Socket
        new Thread(new Runnable() {
            @Override
            public void run() {
                connect();
            }
        }).start();
        // 每隔15s像服务器发送心跳包
        mHandler.postDelayed(heartBeatRunnable, HEART_BEAT_RATE);
    }
    // socket连接
    public void connect(){
        // Opens the socket and builds its reader before taking the lock. The slow network work
        // therefore does not hold the monitor, and only the field swap is serialized between
        // overlapping connect calls.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                   Log.i("Mytest", "Socket准备开启------------>");
                    // A failed connect is only printed. The fields stay as they were, so the next
                    // heartbeat tick finds no connection and retries.
                    Socket socket = new Socket(IP, DK);
                    final BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
                    synchronized (SocketService.this) {
                        if (socketClient != null) socketClient.close();   // 重连重叠时关掉先前的Socket，其读线程随之结束
                        socketClient = socket;
                        in = reader;
                        out = new PrintWriter(socketClient.getOutputStream(), true);// 自动flush
                    }
                    Log.i("Mytest", "Socket开启成功------------>");
                    // The reader thread gets this connection's own reader, not the field, so a
                    // later connect replacing `in` does not redirect it.
                    new Thread() {
                        @Override
                        public void run() {
                            read(reader);
                        }
                    }.start();
                    String auth="{\"action\":\"auth\",\"token\":\""+token+"\"}";  //token: 连接服务器需要验证token
                    // Resets the alert gate: until myRun runs 15 seconds later, vibrateAlert plays
                    // at most once, so messages delivered right after login give one alert instead
                    // of a burst.
                    isJin=true;
                    isBox=true;
                    handle.postDelayed(myRun, 15000);
                    // The reader thread is already running when auth is sent, so the server's
                    // reply to it is not missed.
                    sendMsg(auth);
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Socket.isConnected stays true after the peer closes the link. A silent drop is therefore
     * caught only by the heartbeat counter, while disConnect() nulls the field so this returns
     * false.
     */
    public boolean isConnect(){
        return socketClient ==null?false: socketClient.isConnected();
    }
    /**
     * When there is no writer the line is silently dropped. PrintWriter also does not throw on
     * write errors, so a send never reports failure to callers.
     */
    public void sendMsg(String json){
        // 认证消息含token，不写入日志
        Log.i("Mytest","Socket发送----->"+(json!=null&&json.contains("\"token\"")?"{\"action\":\"auth\"}":json));
        if(out!=null){
            out.println(json);
            out.flush();
        }
    }

    /**
     * Closing first lets the old reader thread end before the new connection replaces the fields.
     */
    public void reConnect(){
        disConnect();
        connect();
    }

    // 只读本连接的reader：另一线程断开、清空in后，readLine抛出异常而退出
    private void read(BufferedReader in){
        String line = null;
        Log.i("Mytest", "Socket准备读取数据------------>");
        if (in != null) {
            try {
                line = in.readLine();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        while(line != null){
            // Any incoming line, heartbeat reply or push message, proves the link is alive.
            noResponseTime =0;
            Log.i("Mytest","socket接收-------》"+line);
            handle.sendMessage(handle.obtainMessage(1,line));
            if (in != null) {
                try {
                    line = in.readLine();
                } catch (IOException e) {
                    e.printStackTrace();
                    break;
                }
            }
        }
    }
    /**
     * Closes the writer, reader and socket in that order and nulls each field, so sendMsg and
     * isConnect treat the service as disconnected until the next connect.
     */
    public void disConnect(){
        try {
            if(out != null){
                out.close();
                out = null;
            }
            if(in != null){
                in.close();
                in = null;
            }
            if(socketClient != null){
                socketClient.close();
                socketClient = null;
            }
            Log.i("Mytest","关闭Socket");

        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    //{"messageId":"55349", "code":0/1, "msg":"succ'或'fail"}
    public void sendSuccess(String messageId){
        String json="{\"messageId\":\""+messageId+"\",\"code\":0,\"msg\":\"success\"}";
        sendMsg(json);
    }

    //录音 	  {"action":"message","contentModel":"Audio","userId"  "111111111111","groupId":"输入群号","timestamp":"输入毫秒数参数","messageId":"5","content":"输入录音id"}

    //contentModel==Audio	接收录音文件音频	content=录音文件id 语音数据需传输到终端 读取文件音频数据——录音集合bean
    public void getChatMsgEntity(JSONObject object ){    //保存数据   集合
        ChatMsgEntity cme=new ChatMsgEntity();
        UserBean be=UserBean.getInstance(this);
        String phone= GainToken.Get(getApplicationContext(), "phone");
        User owner=be.query(phone);
        if(owner.getGourpId()==null||"".equals(owner.getGourpId()))return;

        try {
            // The timestamp arrives as a string of epoch milliseconds; timeToString formats it as
            // yyyy-MM-dd HH:mm:ss in the default time zone.
            long time=Long.parseLong(object.getString("timestamp"));
            String str=timeToString(time);
            String userId=object.getString("userId");
            String groupId=object.getString("groupId");
            User user=new User();
            // A sender id of exactly 12 characters takes its head image from the stored group
            // record; any other length is looked up as a member by id.
            if(userId.length()!=12){
                UserBean beans =new UserBean(this);
                user=beans.queryId(userId);
            }else{
                GroupBean gourp=GroupBean.getInstance(this);
               GroupMessaging groupMes= gourp.query();
               user.setHeadImg(groupMes.getGroupPath());
            }
           cme.setAudiodate(str);
           cme.setUser(user);
           cme.setAudioTime(time);
           cme.setImageUrl(user.getHeadImg());
           cme.setMessageId(object.getString("messageId"));
           cme.setPhone(phone);
           cme.setGroupId(groupId);
           String content= object.getString("content");
           cme.setIsReading(0);
            // isComMeg 0 marks a received audio entry, while getMsgMes uses 2 for system text
            // lines.
            cme.setIsComMeg(0);
            AudioTasckBin.loadDownAudio(cme,content,handle);    //  下载音频  和  图片
           /*

            *action' : 消息动作, 邀请，申请，等等
                'messageId' : 消息id
                'userId' : 用从id
                'nickname' : 用户昵称
                'headImg' : 用户头像
                'groupId' : 群Id
                'phone' : 用户电话
                'groupName' : 群名称
                'result' : 结果
                'isConsent' : 是否同意
            */

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    //群通知的类，保存下来
    public SystemMessage getSystemMess(JSONObject object){
        String phone= GainToken.Get(getApplicationContext(), "phone");
        SystemMessage mes=new SystemMessage();
        try {
            mes.setNickName(object.getString("nickname"));
            mes.setAction(object.getString("action"));
            mes.setUserId(object.getString("userId"));
            mes.setPhone(phone);
            mes.setMessageId(object.getString("messageId"));
            mes.setGroupId(object.getString("groupId"));
            mes.setHreadImage(object.getString("headImg"));
            mes.setIsConsent(0);     //0 false   1 true
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mes;
    }
    //保存是否听过机器人说话
    public void isReading(JSONObject ob){
        try {
            Log.i("Mytest","机器人看过语音来Socket了");
            sendSuccess(ob.getString("messageId"));
            String audioId =ob.getString("audioId");
            audioBean.updateIsReading(3,audioId);
            MsgBoartRead(audioId,21);    //{"action":"msgread", "audioId":"Ayyyyyyyyyyy", "messageId":"gggggggggggggggg"}
        }catch (Exception e){

        }
    }

    // 退出本群，加入本群，退出群
    public ChatMsgEntity getMsgMes(JSONObject ob ,String str){
        ChatMsgEntity chat= null;
        try {
            String nickName= ob.getString("nickname");
            chat=new ChatMsgEntity();
            chat.setTextSystem(nickName+str);
            chat.setIsComMeg(2);
            chat.setAudiodate(MicShowActivity.now());
            chat.setPhone(phone);
        } catch (Exception e) {
        }
        return chat;
    }


    /**
     * Broadcasts on action test2; callers here pass 1 after a system notice is stored so its
     * unread badge refreshes.
     */
    public void IntentBroat(int type){
        Intent intent=new Intent();
        intent.putExtra("boat",type);
        intent.setAction("android.intent.action.test2");
        getApplicationContext().sendBroadcast(intent);
    }
    //更新缩略图
    public void MsgBoartshowDown(int type){
        Intent intent=new Intent();
        intent.putExtra("boat",type);
        intent.setAction("android.intent.action.test5");
        sendBroadcast(intent);
    }

    //更新界面
    public void MsgBoart(ChatMsgEntity cm,int type){
        Intent intent=new Intent();
        intent.putExtra("boat",type);
        if(cm!=null){
            Bundle mBundle = new Bundle();
            mBundle.putSerializable("cm", cm);
            intent.putExtras(mBundle);
        }
        intent.setAction("android.intent.action.test");
        sendBroadcast(intent);
    }

    //通知机器人看过语音
    public void MsgBoartRead(String audioId,int type){
        Intent intent=new Intent();
        intent.putExtra("boat",type);
        Bundle mBundle = new Bundle();
        mBundle.putString("audioId", audioId);
        intent.putExtras(mBundle);
        intent.setAction("android.intent.action.test");
        sendBroadcast(intent);
    }

    //震动、声音
    private Runnable myRun = new Runnable() {
        public void run() {
            isJin=true;
            isBox=false;
        }
    };
    boolean isJin=true;
    boolean isBox=true;
    /**
     * Each setting read as 0 enables its part. ts_type 0 allows any alert, bt_type 0 vibrates for
     * 200 ms, and vc_type 0 plays the default notification sound. While isBox is true the first
     * call clears isJin, so later calls do nothing until myRun sets it again.
     */
    public void vibrateAlert(){
        long ts_type = GainToken.GetLong(getApplicationContext(), "ts_type");   //ts_type  0  全开     1   震动
        if(ts_type==0){
            if(isJin){
                if(isBox){
                     isJin=false;
                }
                long vc_type = GainToken.GetLong(getApplicationContext(), "vc_type");  // vc 0  声音   1  静音
                long bt_type = GainToken.GetLong(getApplicationContext(), "bt_type");
                if(bt_type==0){
                    mVibrator = (Vibrator) getApplication().getSystemService(VIBRATOR_SERVICE);
                    mVibrator.vibrate(200);
                }
                if(vc_type==0){
                    Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
                    r.play();
                }

            }
         }

     }
    //保存用户数据   更新  userBean  更新  ---- 加入本群
    public  User addDB(JSONObject json){
        UserBean bean=UserBean.getInstance(getApplicationContext());
        User us=bean.query(phone);         //自己设备的主人
        User user=new User();
        try {
           int code= json.getInt("code");
           if(code==0){
            String gourp= json.getString("group");
               new JSONObject(gourp);
               user.setPhone(addPhone);
               user.setGourpId(us.getGourpId());
               user.setUserId(json.getString("userId"));
               user.setNickname(json.getString("nickname"));
               user.setIdentity(json.getString("identity"));
               user.setHeadImg(json.getString("headImg"));
               user.setBirthday(json.getString("birthday"));
               user.setIsOwner(false);
               bean.insert(user); //插入
           }
        } catch (JSONException e) {
            e.printStackTrace();
        }
       return user;
    }

    //将群成员信息存入数据库 返回对象
    public List<User> addGroupDB(String json,String groupId){
        List<User> list=new ArrayList<>();
        try {
           JSONObject object= new JSONObject(json);
           int code=object.getInt("code");
            if(code==0){
                String users=object.getString("users");
                JSONArray array=new JSONArray(users);
                for (int i = 0; i <array.length() ; i++) {
                    JSONObject ob= array.getJSONObject(i);
                    User user=new User();
                    user.setGourpId(groupId);
                    user.setPhone(ob.getString("phone"));
                    user.setUserId(ob.getString("userId"));
                    user.setNickname(ob.getString("nickname"));
                    user.setHeadImg(ob.getString("headImg"));
                    user.setIsOwner(ob.getBoolean("isOwner"));
                    user.setIdentity(ob.getString("identity"));
                    user.setBirthday(ob.getString("birthday"));
                    userBean.insert(user);
                    list.add(user);
                }
                    return  list;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return  list;
    }


    //邀请
    private void invite(final JSONObject ob){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    sendSuccess(ob.getString("messageId"));
                    SystemMessage mes=getSystemMess(ob);
                    mes.setGroupName(ob.getString("groupName"));
                    boolean bo=systemBean.insert(mes);
                    if(YuDouApp.Instance().isSystemMessagesClosed()){
                        vibrateAlert();            //作通知
                        if(!bo){      //没有插入
                            if(YuDouApp.Instance().getUnReadSys()==0){
                                YuDouApp.Instance().setUnReadSys(1);
                                YuDouApp.Instance().addUnMessage();    // 重复的数量+
                            }
                        }else{
                            YuDouApp.Instance().addUnReadSys();
                            YuDouApp.Instance().addUnMessage();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                IntentBroat(1);
            }
        }).start();
    }
    /**
     * With no group stored locally the message is dropped without an acknowledgement; otherwise
     * the acknowledgement and entry building run off the main thread.
     */
    private void speech(final JSONObject ob){
        GroupMessaging group=groupBean.query();
        if(group!=null){
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        sendSuccess(ob.getString("messageId"));
                        getChatMsgEntity(ob);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }
    //踢掉
    private void kicked(JSONObject ob){
        try {
            sendSuccess(ob.getString("messageId"));
            audioBean.deletePhone(phone);        //删除录音数据    音频文件？
            userBean.notDeletePhone(phone);
            groupBean.delete();              //  删除群数据
            SystemMessage mes=getSystemMess(ob);
            mes.setGroupName(ob.getString("groupName"));
            systemBean.insert(mes);     //本地通知保存
            isMessBool();
            IntentBroat(1);    //通知广播 显示系统消息未读个数
            MsgBoart(null,5);    //刷新界面
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Counts and alerts only while the system-message screen is closed.
     */
    public void isMessBool(){
        if(YuDouApp.Instance().isSystemMessagesClosed()){
            vibrateAlert();
            YuDouApp.Instance().addUnReadSys();
            YuDouApp.Instance().addUnMessage();
        }
    }

    //邀请完成结果
    private void invite_result(JSONObject ob){
        try {
            sendSuccess(ob.getString("messageId"));
            GroupMessaging group=groupBean.query();
            SystemMessage mes=new SystemMessage();
            int result= ob.getInt("result");
            if(result==0){   // 0 成功   1 失败
                addPhone=ob.getString("phone");
                UserBean.getInvitesUser(addPhone,token,handle,15);      //将群成员插入数据库 plus  群成员发通知
                mes.setIsConsent(0);
            }else{
                mes.setIsConsent(1);     // 0  false 未处理    1  true 处理
            }
            mes.setNickName(ob.getString("nickname"));
            mes.setAction(ob.getString("action"));
            mes.setGroupName(group.getGroupName());
            mes.setPhone(phone);
            mes.setMessageId(ob.getString("messageId"));
            mes.setGroupId(group.getGroupId());
            mes.setHreadImage(ob.getString("headImg"));
            systemBean.insert(mes);             //  邀请结果保存
            isMessBool();
            IntentBroat(1);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    //申请
    private void apply(JSONObject ob){
        try {
            sendSuccess(ob.getString("messageId"));
        }catch (JSONException e) {
            e.printStackTrace();
        }
        SystemMessage mes=getSystemMess(ob);
        boolean bo=systemBean.insert(mes);
        if(YuDouApp.Instance().isSystemMessagesClosed()){
            vibrateAlert();
            if(!bo){      //没有插入
                if(YuDouApp.Instance().getUnReadSys()==0){
                    YuDouApp.Instance().setUnReadSys(1);
                }
            }else{
                YuDouApp.Instance().addUnReadSys();
                YuDouApp.Instance().addUnMessage();
            }
        }
        IntentBroat(1);
    }
    //退出
    private void quit(JSONObject ob){
        try {
            sendSuccess(ob.getString("messageId"));
            String userId=ob.getString("userId");
            GroupMessaging group=groupBean.query();
            if(group!=null){
                ChatMsgEntity chat= getMsgMes(ob,"退出本群");
                audioBean.insertMes(chat);                     //更新语音表  退出群
                MsgBoart(chat,3);
                if(YuDouApp.Instance().isChatClosed()){
                    YuDouApp.Instance().addUnreadMsg();             //未读消息
                    vibrateAlert();
                }
                MsgBoartshowDown(1);    //更新缩略图(群通知标的那个)
            }
            audioBean.delete(userId,phone);
            userBean.delete(userId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes the files behind the audio paths that queryNotShou returns for this phone, skipping
     * null or empty paths, then deletes this phone's audio rows.
     */
    public void clearMes(){
          AudioBean audioBean=AudioBean.getInstance(this);
          List<String > mlist= audioBean.queryNotShou(phone);  //没听过的语音
         for (String path : mlist) {
             if (path != null &&!"".equals(path)){
                 File file = new File(path);
                 if (file.exists()) {
                   Constant.deleteFile(file);
                  }
             }
         }
          audioBean.deletePhone(phone);
    }
    // 审批结果
    private void apply_result(JSONObject ob){
        try {
            clearMes();     //清理自己系统消息，语音消息
            sendSuccess(ob.getString("messageId"));
            SystemMessage mes=new SystemMessage();
            int result= ob.getInt("result");  // 0同意 ? 1拒绝
            if(result==0){
                String groupPhone=ob.getString("phone");
                GroupMembershipHttp.getGroupMessaging(groupPhone,token, handle,12);      //本群信息
                mes.setIsConsent(0);
            }else{
                mes.setIsConsent(1);
            }
            mes.setAction(ob.getString("action"));
            mes.setPhone(phone);
            mes.setNickName(ob.getString("nickname"));
            mes.setHreadImage(ob.getString("headImg"));
            mes.setMessageId(ob.getString("messageId"));
            systemBean.insert(mes);
            isMessBool();
            IntentBroat(1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /*    group_user_add':有用户加入该群,'messageId' : 消息id,'userId' //加入群的用户id,'nickname' : 用户昵称,'headImg' : 用户头像,'groupId' : 群Id,'phone' : 用户电话*/
    //有人加到你的群
    private void group_user_add(JSONObject ob){
        try {
            sendSuccess(ob.getString("messageId"));
            addPhone=ob.getString("phone");
            UserBean.getInvitesUser(addPhone,token,handle,11);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
/*    {
        "action": "group_user_quit",
            "messageId" : "消息id",
            "userId" : "用从id",			//退出群的用户id
            "nickname" : "用户昵称",			//用户昵称
            "headImg" : "用户头像",
            "groupId" : "群Id",
            "phone" : "用户电话"
    }*/
    //有人退出了你的群
    private void group_user_quit(JSONObject ob){
        try {
            sendSuccess(ob.getString("messageId"));
            GroupMessaging group=groupBean.query();
            if(group!=null){
                ChatMsgEntity chat= getMsgMes(ob,"退出本群");
                audioBean.insertMes(chat);                     //更新语音表  退出群
                if(YuDouApp.Instance().isChatClosed()){
                    YuDouApp.Instance().addUnreadMsg();             //未读消息
                    vibrateAlert();
                }
                MsgBoart(chat, 3);
                MsgBoartshowDown(1);     //更新缩略图(群通知标的那个)
            }
           String userPhone=ob.getString("phone");
            String userId=ob.getString("userId");
            audioBean.delete(userId,phone);
            userBean.deletePhone(userPhone);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /*
    { "action": "group_dissolve", "groupId": "群Id",'messageId' : 消息id,'nickname' : 用户昵称,'phone' : 用户电话}
    */
    //群主把群解掉了
    private void group_dissolve(JSONObject ob){
        try {
            sendSuccess(ob.getString("messageId"));
            SystemMessage mes=new SystemMessage();
            mes.setAction(ob.getString("action"));
            mes.setIsConsent(0);
            mes.setGroupName(ob.optString("groupName"));
            mes.setPhone(phone);
            mes.setHreadImage(ob.optString("headImg"));
            mes.setNickName(ob.getString("nickname"));
            mes.setMessageId(ob.getString("messageId"));
            systemBean.insert(mes);     //库存
            isMessBool();
            IntentBroat(1);    //通知广播 显示系统消息未读个数
            userBean.notDeletePhone(phone); //成员删除
            groupBean.delete();             //群信息删除
            audioBean.deletePhone(phone);   //录音集合，与录音文件
            YuDouApp.Instance().setUnReadMsg(0);  //未读语音录音未处理数量归0
            MsgBoart(null, 5);   // 5 刷新
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Runs on the main thread: case 1 carries socket lines, and the other codes carry results
     * posted by the HTTP helpers and the audio loader.
     */
    Handler handle=new Handler(){
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 1:
                    try {
                        String str= (String) msg.obj;
                        Log.i("Mytest","Scoket接收到的数据------------>"+msg.obj);
                        // A null or literal "null" line is treated as a dead connection.
                        if(str==null||"null".equals(str)){
                            disConnect();
                            break;
                        }
                        JSONObject ob=new JSONObject(str);
                        // Position 0 holds the opening brace, so indexOf is above 0 whenever the
                        // text "action" appears. A line without it is treated as a status reply
                        // that carries a code.
                        if(ob.toString().indexOf("action")>0){
                            String action= ob.getString("action");
                            // While the app is in the background, every non-heartbeat action
                            // raises the pending count and updates the notification. The first
                            // message after returning to the foreground resets the count and
                            // cancels notification id 0.
                            if(!"heartbeat".equals(action)&&!isAppOnForeground()){    //"heartbeat"不显示通知
                                isAppOnForeg=1;
                                YuDouApp.Instance().addUnNocation();      //未处理的  数量 + 1
                                long count=YuDouApp.Instance().getUnNocationRead();  //未处理的  数量 l
                                MyPushMessageReceiver.showNotification(getApplicationContext(), count);  //增加通知
                            }else if(isAppOnForeg==1&&isAppOnForeground()){         //true 为前台运行
                                isAppOnForeg=0;
                                YuDouApp.Instance().setUnNocationRead(0);
                                NotificationManager nm = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
                                nm.cancel(0);     //取消通知
                            }
                            if(action.equals("invite")){      //邀请通知
                                invite(ob);
                            }else if(action.equals("message")){    //接受  语音文件
                                speech(ob);
                            }else if(action.equals("kicked")){
                                Log.i("Mytest", "socket接收---被踢》");
                                kicked(ob);
                            }else if(action.equals("invite_result")){
                                invite_result(ob);
                            }else if(action.equals("apply")){
                                apply(ob);
                            }else if(action.equals("quit")){
                                quit(ob);
                            }else if(action.equals("apply_result")){
                                apply_result(ob);
                            }else if(action.equals("group_user_add")){
                                group_user_add(ob);
                            }else if(action.equals("group_user_quit")){
                                group_user_quit(ob);
                            }else if(action.equals("group_dissolve")){
                                group_dissolve(ob);
                            }else if(action.equals("read")){
                                isReading(ob);
                            }
                            break;
                        }else{
                            // These two codes trigger a re-login whose new token comes back as
                            // message 20.
                            if(ob.getInt("code")==50001||ob.getInt("code")==40008){
                                GainToken.againLogin(phone, pwd, handle,getApplicationContext(),20);
                            }
                        }
                    } catch (Exception e) {
                        // Any parse or handler error, including a status reply without "code",
                        // drops the connection; the heartbeat reconnects later.
                        disConnect();
                    }
                    break;
                case 2:
                    // Stores a finished audio entry, alerts while the chat screen is closed, and
                    // broadcasts it as type 3.
                    AudioBean bean=AudioBean.getInstance(getApplicationContext());
                    ChatMsgEntity cm= (ChatMsgEntity) msg.obj;
                    bean.insert(cm);
                    if(YuDouApp.Instance().isChatClosed()){
                        YuDouApp.Instance().addUnreadMsg();             //未读语音消息
                        vibrateAlert();    //声音 or 震动 ---》取决于设置
                    }
                    MsgBoart(cm,3);      //语音通知
                    break;
                case 11:       //加入本群消息通知
                    try {
                        // Reply to the lookup started by group_user_add; the member is stored, and
                        // a chat line is added only if a group is stored.
                        JSONObject ob=new JSONObject((String) msg.obj);
                        addDB(ob);
                        if(groupBean.query()!=null){
                            ChatMsgEntity chat= getMsgMes(ob, "加入本群");
                            audioBean.insertMes(chat);
                            MsgBoart(chat,3);
                            if(YuDouApp.Instance().isChatClosed()){
                                YuDouApp.Instance().addUnreadMsg();             //未读消息
                                vibrateAlert();
                            }
                            MsgBoartshowDown(1);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case 12: // 获取群信息
                    // Stores the approved group, then asks for its members with `this` handler so
                    // the reply arrives as case 13.
                    GroupMessaging group=GroupMembershipHttp.getGroup((JSONObject)msg.obj);
                    groupId=group.getGroupId();
                    groupBean.insert(group);
                    ConverstationBean.getGroupUser(token, groupId, this, 13);
                    break;
                case 13:    // 申请通过  后  插入 群成员
                    addGroupDB((String)msg.obj,groupId);
                    MsgBoart(null, 5);
                    break;
                case 15:     //被邀请的永久群成员
                    try {
                        JSONObject obs=new JSONObject((String) msg.obj);
                        addDB(obs);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case 20:
                    // Saves the re-login token and reconnects so the new auth line uses it.
                    token=(String) msg.obj;
                    GainToken.Sava(getApplicationContext(),"token", token);
                    reConnect();
                    break;
                default:
                    // Any unrecognised code also starts a re-login.
                    GainToken.againLogin(phone, pwd, handle,getApplicationContext(),20);
                    break;
            }
        }
    };
    /**
     * A new formatter on each call, because callers run on worker threads and SimpleDateFormat
     * must not be shared across threads.
     */
    private String timeToString(Long millisecond){
        SimpleDateFormat sdf= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Timestamp ts = new Timestamp(millisecond);
        return sdf.format(ts);
    }

    @Override
    public void onDestroy() {
        NetworkConnectChangedReceiver.clearINetWork();
        disConnect();
        Log.i("Mytest","服务关闭");
        mHandler.removeCallbacks(heartBeatRunnable);
        mHandler=null;
    }

    /**
     * 1 while a background notification is showing, so the foreground branch above knows to cancel
     * it.
     */
    int isAppOnForeg;
    /**
     * Compares the package of the top activity in the most recent task with this app's package; an
     * empty task list counts as background.
     */
    public boolean isAppOnForeground() {
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        if (activityManager == null || activityManager.getRunningTasks(1).isEmpty())
            return false;
        ComponentName componentName = activityManager.getRunningTasks(1).get(0).topActivity;
        return componentName.getPackageName().equals(getApplicationContext().getPackageName());
    }
}
