/*
 * Local store for user profile rows in the SQLite table sole_users, plus static entry points that
 * start background profile requests. Each read or write method opens the database through
 * DatabaseHelper.instance and maps the same ten columns to and from User. insert first removes any
 * row with the same phone, so phone behaves like a key for rows written there. getInvitesUser and
 * getInvitesId each start a new thread for a request task, whose callback reports back through the
 * given Handler.
 */
package cn.tornerio.kido.bean;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.util.Log;

import cn.tornerio.kido.db.DatabaseHelper;
import cn.tornerio.kido.entity.User;

import java.util.LinkedList;

public class UserBean {
	/**
	 * Shared instance built on the first getInstance call; later calls return it and ignore their
	 * Context argument.
	 */
	static UserBean userBean;
	private DatabaseHelper dbHelper;
	public UserBean(Context context){
		dbHelper = DatabaseHelper.instance(context);
	}
	public static UserBean getInstance(Context context){
		if (userBean == null) {
			userBean = new UserBean(context);
		}
		return userBean;
	}
	/**
	 * count(*) always yields exactly one row, so moveToFirst followed by getLong(0) is valid even
	 * when nothing matches, and then it returns 0.
	 */
	public int isFind(String phone){
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String sql = "select count(*) from sole_users where phone = ?";
		Cursor cursor = db.rawQuery(sql,new String[]{phone});
		cursor.moveToFirst();
		int count = (int) cursor.getLong(0);
		cursor.close();
		return count;
	}
	//添加用户
	public long insert(User user){
		
		
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues contentValues = new ContentValues();
		
		// Deleting earlier rows for this phone turns the insert into a replace. For example,
		// inserting phone P twice leaves one row holding the second User's values, under a new row
		// id.
		int i = isFind(user.getPhone());
		if (i != 0) {
			deletePhone(user.getPhone());
		}
		
		contentValues.put("phone", user.getPhone());
		contentValues.put("userId", user.getUserId());
		contentValues.put("nickname", user.getNickname());
		contentValues.put("identity", user.getIdentity());
		contentValues.put("headImg", user.getHeadImg());
		contentValues.put("birthday", user.getBirthday());
		contentValues.put("gourpId", user.getGourpId());
		// isOwner is stored as an int, and the query methods read it back with getInt.
		contentValues.put("isOwner", user.getIsOwnerInt());
		contentValues.put("gourpName", user.getGourpName());
		contentValues.put("description", user.getDescription());
		// Returns the new row id, or -1 if SQLite rejects the insert.
		return db.insert("sole_users", null, contentValues);
	}
	//清空sole_users的数据
	public int delete(){
		// A null where clause deletes every row; the return value is the number removed.
		int number = dbHelper.getWritableDatabase().delete("sole_users", null,null);
		return number;	
	}
	//按电话删除sole_users中的数据
	public int deletePhone(String phone){
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// SQLite accepts "==" as equality, so this matches the same rows as "phone = ?".
		int number = db.delete("sole_users","phone == ?",new String[]{phone});
		return number;
	}
	
	/**
	 * Removes every row except those with this phone, for example keeping only the current user,
	 * and returns how many were deleted.
	 */
	public int notDeletePhone(String phone){
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int number = db.delete("sole_users", "phone != ?", new String[]{phone});
		return number;
	}
	/**
	 * Deletes by userId rather than phone, and logs the count before returning it.
	 */
	public int delete(String userId){
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int i=db.delete("sole_users", "userId = ?", new String[]{userId});
		Log.i("Mytest", "user-delete--->"+i);
		return i;
		
		
	}
	
	//修改头像、昵称和身份，空值不修改
	public int updateHead(String path,String nickName,String status,String phone){
		// Only non-null, non-empty arguments are added, so passing null or "" leaves that column
		// unchanged. SQLiteDatabase.update rejects empty ContentValues, so at least one of the
		// three must be non-empty.
		ContentValues contentValues = new ContentValues();
		
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		if (path!=null && !path.equals("")) {
			contentValues.put("headImg", path);
		}
		if (nickName!=null && !nickName.equals("")) {
			contentValues.put("nickname", nickName);
		}
		if (status!=null && !status.equals("")) {
			contentValues.put("identity", status);
		}
		// Returns the number of rows with this phone that were updated, 0 if none match.
		int number = db.update("sole_users", contentValues, "phone = ?", new String[]{phone});
		return number;
	}
	
	//修改群组名称和群组id
		public int updateGroupMes(String groupName,String gourpId,String phone){
			ContentValues contentValues = new ContentValues();
			
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			
			// Unlike updateHead, values are written without checks, so a null argument sets the
			// column to NULL.
			contentValues.put("gourpName", groupName);
			contentValues.put("gourpId", gourpId);
			
			int number = db.update("sole_users", contentValues, "phone = ?", new String[]{phone});
			return number;
		}
	/**
	 * Renames the group on every row whose gourpId matches, which may cover several users at once.
	 */
	public int updateGroupName(String groupName,String groupId){
		ContentValues contentValues = new ContentValues();
		
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		contentValues.put("gourpName", groupName);
		
		int number = db.update("sole_users", contentValues, "gourpId = ?", new String[]{groupId});
		return number;
	}	
	
	public int updateTime(String time,int id){
		ContentValues contentValues = new ContentValues();
		
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// String concatenation turns a null time into the text "null" in lasttime.
		contentValues.put("lasttime", time+"");
		
		// Matches on the table's row id (the column queryAll orders by), not on phone or userId.
		int number = db.update("sole_users", contentValues, "id=?", new String[]{id+""});
		return number;
	}
	//按电话查询一条用户数据
	public User query(String phone){
		
		// A null phone is replaced with "", so the query is still bound and normally matches
		// nothing.
		if (phone==null) {
			phone="";
		}
		
		User user = new User();
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery("select * from sole_users where phone = ?", new String[]{phone});
		// Only the first matching row is read. With no match, the method returns a new User with
		// its default field values, never null.
		if (cursor.moveToNext()){
			String mPhone = cursor.getString(cursor.getColumnIndex("phone"));
			String mUserId = cursor.getString(cursor.getColumnIndex("userId"));
			String mNickname = cursor.getString(cursor.getColumnIndex("nickname"));
			String mIdentity = cursor.getString(cursor.getColumnIndex("identity"));
			String mHeadImg = cursor.getString(cursor.getColumnIndex("headImg"));
			String mBirthday = cursor.getString(cursor.getColumnIndex("birthday"));
			String mGourpId = cursor.getString(cursor.getColumnIndex("gourpId"));
			int isOwner = cursor.getInt(cursor.getColumnIndex("isOwner"));
			String gourpName = cursor.getString(cursor.getColumnIndex("gourpName"));
			String description = cursor.getString(cursor.getColumnIndex("description"));
			user.setPhone(mPhone);
			user.setUserId(mUserId);
			user.setNickname(mNickname);
			user.setIdentity(mIdentity);
			user.setHeadImg(mHeadImg);
			user.setBirthday(mBirthday);
			user.setGourpId(mGourpId);
			user.setIsOwner(isOwner);
			user.setGourpName(gourpName);
			user.setDescription(description);
		}		
		cursor.close();
		return user;		
	}
	
	public User queryId(String userid){
		if (userid==null) {
			userid="";
		}
		User user = new User();
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery("select * from sole_users where userId = ?", new String[]{userid});
		// The loop writes into the same User on each row, so when several rows share a userId the
		// last row read wins.
		while (cursor.moveToNext()){
		    String mUserId = cursor.getString(cursor.getColumnIndex("userId"));
			String mPhone = cursor.getString(cursor.getColumnIndex("phone"));
			String mNickname = cursor.getString(cursor.getColumnIndex("nickname"));
			String mIdentity = cursor.getString(cursor.getColumnIndex("identity"));
			String mHeadImg = cursor.getString(cursor.getColumnIndex("headImg"));
			String mBirthday = cursor.getString(cursor.getColumnIndex("birthday"));
			String mGourpId = cursor.getString(cursor.getColumnIndex("gourpId"));
			int isOwner = cursor.getInt(cursor.getColumnIndex("isOwner"));
			String gourpName = cursor.getString(cursor.getColumnIndex("gourpName"));
			String description = cursor.getString(cursor.getColumnIndex("description"));
			user.setUserId(mUserId);
			user.setPhone(mPhone);
			user.setNickname(mNickname);
			user.setIdentity(mIdentity);
			user.setHeadImg(mHeadImg);
			user.setBirthday(mBirthday);
			user.setGourpId(mGourpId);
			user.setIsOwner(isOwner);
			user.setGourpName(gourpName);
			user.setDescription(description);
		}		
		cursor.close();
		return user;		
	}
	
public User queryGroupId(String groupId){
		
		if (groupId==null) {
			groupId="";
		}
		
		User user = new User();
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery("select * from sole_users where gourpId = ?", new String[]{groupId});
		// Several rows can share a group id. With no ORDER BY, which row's values end up in the
		// single returned User depends on SQLite's row order.
		while (cursor.moveToNext()){
			String mUserId = cursor.getString(cursor.getColumnIndex("userId"));
			String mPhone = cursor.getString(cursor.getColumnIndex("phone"));
			String mNickname = cursor.getString(cursor.getColumnIndex("nickname"));
			String mIdentity = cursor.getString(cursor.getColumnIndex("identity"));
			String mHeadImg = cursor.getString(cursor.getColumnIndex("headImg"));
			String mBirthday = cursor.getString(cursor.getColumnIndex("birthday"));
			String mGourpId = cursor.getString(cursor.getColumnIndex("gourpId"));
			int isOwner = cursor.getInt(cursor.getColumnIndex("isOwner"));
			String gourpName = cursor.getString(cursor.getColumnIndex("gourpName"));
			String description = cursor.getString(cursor.getColumnIndex("description"));
			user.setUserId(mUserId);
			user.setPhone(mPhone);
			user.setNickname(mNickname);
			user.setIdentity(mIdentity);
			user.setHeadImg(mHeadImg);
			user.setBirthday(mBirthday);
			user.setGourpId(mGourpId);
			user.setIsOwner(isOwner);
			user.setGourpName(gourpName);
			user.setDescription(description);
		}		
		cursor.close();
		return user;		
	}
	
	
	//查询所有
	public LinkedList<User> queryAll(){
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// Ordering by id lists rows in insertion order. Because insert deletes and re-adds, an
		// updated user moves to the end.
		Cursor cursor = db.rawQuery("select * from sole_users order by id asc", null);
		LinkedList<User> lt=new LinkedList<User>();
		User user=null;
		while (cursor.moveToNext()){
			// A fresh User for each row keeps the list elements distinct, unlike the single-object
			// query methods.
			user = new User();
			String mPhone = cursor.getString(cursor.getColumnIndex("phone"));
			String mUserId = cursor.getString(cursor.getColumnIndex("userId"));
			String mNickname = cursor.getString(cursor.getColumnIndex("nickname"));
			String mIdentity = cursor.getString(cursor.getColumnIndex("identity"));
			String mHeadImg = cursor.getString(cursor.getColumnIndex("headImg"));
			String mBirthday = cursor.getString(cursor.getColumnIndex("birthday"));
			String mGourpId = cursor.getString(cursor.getColumnIndex("gourpId"));
			int isOwner = cursor.getInt(cursor.getColumnIndex("isOwner"));
			String gourpName = cursor.getString(cursor.getColumnIndex("gourpName"));
			String description = cursor.getString(cursor.getColumnIndex("description"));
			user.setPhone(mPhone);
			user.setUserId(mUserId);
			user.setNickname(mNickname);
			user.setIdentity(mIdentity);
			user.setHeadImg(mHeadImg);
			user.setBirthday(mBirthday);
			user.setGourpId(mGourpId);
			user.setIsOwner(isOwner);
			user.setGourpName(gourpName);
			user.setDescription(description);
			lt.add(user);
		}
		cursor.close();
		return lt;		
	}
	/**
	 * 根据电话获取用户信息
	 * 
	 * */
	public static void getInvitesUser(String phone, String token,
			Handler handler,int type) {
		// Each call starts a new thread only to run the task. The result arrives later as a
		// Handler message whose what is type, 100, 11 or a server code.
		new Thread(new InvitesByPhoneTask(token, phone, handler,type)).start();
	}
	public static void getInvitesId(String token,
			Handler handler,int type) {
		// Same pattern for the token-only lookup, whose success message carries a JSONObject under
		// type.
		new Thread(new InvitesByIdTask( token,handler,type)).start();
	}
	
}
