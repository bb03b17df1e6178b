/*
 * Saves, deletes and lists collected chat messages in the SQLite table "shoucan_message", opened
 * through the shared DatabaseHelper. insert writes a ChatMsgEntity as one row. The message text
 * goes into the messageURL column, and query reads it back from there. deleteAll removes rows by
 * that same column. getInstance lazily creates one shared instance, but the constructor is public,
 * so callers can also create separate ones.
 */
package cn.tornerio.kido.bean;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.tornerio.kido.db.DatabaseHelper;
import cn.tornerio.kido.entity.ChatMsgEntity;

import java.util.LinkedList;

public class CollectBean {

    /**
     * Holds the instance made by the first getInstance call; the Context given on later calls is
     * ignored.
     */
    private static CollectBean collectBean = null;

    public static CollectBean getInstance(Context context) {
        if (collectBean == null) {
            collectBean = new CollectBean(context);
        }

        return collectBean;
    }

    public CollectBean(Context context) {
        dbHelper = DatabaseHelper.instance(context);
    }

    private DatabaseHelper dbHelper;

    /**
     * Returns the new row id from SQLiteDatabase.insert, which is -1 if the insert fails.
     */
    public long insert(ChatMsgEntity msgE) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();

        cv.put("title", msgE.getTitle());
        cv.put("nType", msgE.getNtype());
        cv.put("imageResour", msgE.getImageResour());
        cv.put("title", msgE.getTitle());
        cv.put("imageUrl", msgE.getImageUrl());
        cv.put("phone", msgE.getPhone());
        cv.put("subType", msgE.getSubType());
        cv.put("messageURL", msgE.getMessage());
        cv.put("messTime", msgE.getMessTime());
        long number = db.insert("shoucan_message", null, cv);

        return number;
    }

    /**
     * Deletes every row whose messageURL equals the given message text, so duplicate collected
     * messages all go at once; returns the number removed, 0 if none matched.
     */
    public int deleteAll(String messageURL) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int number = db.delete("shoucan_message", "messageURL = ? ", new String[] {
                messageURL
        });

        return number;
    }

    public LinkedList<ChatMsgEntity> query(String phone) {

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // The phone value is bound as a parameter, and rows come back sorted by subType in
        // ascending order.
        Cursor cursor = db.rawQuery("select * from "
                + "shoucan_message" + " where phone = ? ORDER BY subType ASC", new String[] {
                phone
        });
        LinkedList<ChatMsgEntity> lt = new LinkedList<ChatMsgEntity>();
        while (cursor.moveToNext()) {

            String title = cursor.getString(cursor.getColumnIndex("title"));
            int subType = cursor.getInt(cursor.getColumnIndex("subType"));
            String messageURL = cursor.getString(cursor.getColumnIndex("messageURL"));
            int messTime = cursor.getInt(cursor.getColumnIndex("messTime"));
            String phones = cursor.getString(cursor.getColumnIndex("phone"));
            String imageUrl = cursor.getString(cursor.getColumnIndex("imageUrl"));
            int imageResour = cursor.getInt(cursor.getColumnIndex("imageResour"));
            int nType = cursor.getInt(cursor.getColumnIndex("nType"));

            ChatMsgEntity chat = new ChatMsgEntity();
            chat.setTitle(title);
            chat.setImageUrl(imageUrl);
            chat.setSubType(subType);
            // The messageURL column is mapped back to the entity's message, the reverse of insert.
            chat.setMessage(messageURL);
            chat.setMessTime(messTime);
            chat.setImageResour(imageResour);
            chat.setNtype(nType);
            chat.setPhone(phones);

            lt.add(chat);
        }

        // The cursor is closed once every row has been copied; an empty result returns an empty
        // list.
        cursor.close();
        return lt;
    }
}
