/*
 * Opens the app's SQLite database through SQLiteOpenHelper, which calls onCreate once when the
 * file does not yet exist and onOpen on every open. Callers can share one helper through
 * instance(), or build their own with another name or version; all constructors end in the
 * four-argument super call.
 */
package cn.tornerio.kido.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the "tornerio_sole" database and creates all of its tables the first time the database file
 * is created.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	
	// Database version
	private final static int VERSION = 1;
	/**
	 * Cached helper returned by instance(). It keeps whichever Context was passed on the first
	 * call, and later contexts are ignored.
	 */
	private static DatabaseHelper helper;
	public static DatabaseHelper instance(Context context) {
		if (helper == null) {
			helper = new DatabaseHelper(context);
		}
		return helper;
	}
	
	public DatabaseHelper(Context context, String name,
			CursorFactory factory, int version) {
		super(context, name, factory, version);
	}
	
	public DatabaseHelper(Context context) {
		// Uses the fixed file name and VERSION, so every helper built this way opens the same
		// database file.
		this(context, "tornerio_sole", VERSION);
	}
	
	public DatabaseHelper(Context context, String name, int version) {
		// Passes a null CursorFactory, so queries use SQLite's default cursors.
		this(context, name, null, version);
	}

	// Class methods
	@Override
	public void onCreate(SQLiteDatabase db) {
//			创建表
		db.execSQL("create table sole_users(id integer primary key autoincrement,phone text ,userId text, nickname varchar(20), identity varchar(120), headImg varchar(500),birthday varchar(30),gourpId varchar(50),isOwner real,gourpName varchar(30),description varchar(2000));");
		// Each of the seven tables gets an autoincrement integer id and a phone text column.
		db.execSQL("create table sys_message(id integer primary key autoincrement, userId varchar(50), messageId varchar(50), hreadImage varchar(500),nickName varchar(30),actions varchar(50),isConsent real,groupName varchar(30),groupId varchar(50),phone text);");
		db.execSQL("create table audio_message(id integer primary key autoincrement,audioId text,messageId text, name text,userId text, groupId text, audiodate text,audioTime real, messageURL text,messTime real,isReading real,isComMeg real,phone text,textSystem text,imageUrl text);");
		db.execSQL("create table group_message(id integer primary key autoincrement,groupId text,deviceId text, groupName text, headImg text, birthday text, description text,phone text,volume real,interval real);");
		db.execSQL("create table news_message(id integer primary key autoincrement,phone text,title text,subType text,url text, type text, content text, create_date text,is_collected real,file_name text,length real);");
		db.execSQL("create table shoucan_message(id integer primary key autoincrement,subType real,imageUrl text,title text,messageURL text,messTime real,nType real,imageResour real,phone text);");   
		db.execSQL("create table user_First(id integer primary key autoincrement,phone text);");   
		
		
	}

	/**
	 * Makes no schema changes, so raising VERSION alone alters no existing table.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}
	
	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
	};
}
