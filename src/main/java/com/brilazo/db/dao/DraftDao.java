/*
 * Stores the drafts the user has not sent yet in the SQLite table DBHelper.TABLE_DRAFT, and every
 * call gets its database from the single DBHelper instance. Writes go through toValues, which maps
 * a Draft to every column except id. Because id is left out, update never changes it and insert
 * leaves it to the table. queryAllDraft reads every column back into new Draft objects and
 * queryCount counts the rows. Each query opens and closes its own cursor, so the methods can be
 * called in any order.
 */
package com.brilazo.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.brilazo.beans.Draft;
import com.brilazo.db.DBHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes the draft box (table draft).
 */
public class DraftDao {

	/**
	 * 保存草稿, 返回新草稿的id
	 */
	public static long insert(Draft draft) {
		SQLiteDatabase db = DBHelper.getInstance().getWritableDatabase();
		// Returns the new row id, or -1 when SQLite refuses the row, as SQLiteDatabase.insert
		// does.
		return db.insert(DBHelper.TABLE_DRAFT, null, toValues(draft));
	}

	/**
	 * 按id更新草稿, 返回更新的行数
	 */
	public static int update(Draft draft) {
		SQLiteDatabase db = DBHelper.getInstance().getWritableDatabase();
		// Every column from toValues is written, so a null field in the draft clears the stored
		// value; a result of 0 means no draft had that id.
		return db.update(DBHelper.TABLE_DRAFT, toValues(draft), "id = ?",
				new String[] { String.valueOf(draft.getId()) });
	}

	/**
	 * 按id删除草稿, 返回删除的行数
	 */
	public static int delete(int id) {
		SQLiteDatabase db = DBHelper.getInstance().getWritableDatabase();
		return db.delete(DBHelper.TABLE_DRAFT, "id = ?",
				new String[] { String.valueOf(id) });
	}

	/**
	 * 全部草稿, 最新的在前; 每次返回新的列表
	 */
	public static List<Draft> queryAllDraft() {
		List<Draft> drafts = new ArrayList<Draft>();
		SQLiteDatabase db = DBHelper.getInstance().getReadableDatabase();
		// Drafts are sorted by add_time, newest first, and among equal times the higher id comes
		// first.
		Cursor cursor = db.query(DBHelper.TABLE_DRAFT, null, null, null, null,
				null, "add_time DESC, id DESC");
		try {
			while (cursor.moveToNext()) {
				Draft draft = new Draft();
				draft.setId(cursor.getInt(cursor.getColumnIndex("id")));
				draft.setAddTime(cursor.getLong(cursor.getColumnIndex("add_time")));
				draft.setContentText(cursor.getString(cursor
						.getColumnIndex("content_text")));
				draft.setAttachmentType(cursor.getInt(cursor
						.getColumnIndex("attachment_type")));
				draft.setLocationX(cursor.getDouble(cursor
						.getColumnIndex("location_x")));
				draft.setLocationY(cursor.getDouble(cursor
						.getColumnIndex("location_y")));
				draft.setPictureUrl(cursor.getString(cursor
						.getColumnIndex("picture_url")));
				draft.setVoiceUrl(cursor.getString(cursor
						.getColumnIndex("voice_url")));
				draft.setShareUrl(cursor.getString(cursor
						.getColumnIndex("share_url")));
				draft.setActivityId(cursor.getInt(cursor
						.getColumnIndex("activity_id")));
				draft.setActivityName(cursor.getString(cursor
						.getColumnIndex("activity_name")));
				draft.setErrorReason(cursor.getString(cursor
						.getColumnIndex("error_reason")));
				drafts.add(draft);
			}
		} finally {
			// Closed in finally so the cursor is released even if a column read throws.
			cursor.close();
		}
		return drafts;
	}

	/**
	 * 草稿数量
	 */
	public static int queryCount() {
		SQLiteDatabase db = DBHelper.getInstance().getReadableDatabase();
		Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM "
				+ DBHelper.TABLE_DRAFT, null);
		try {
			// COUNT(*) always yields one row; the 0 fallback covers only a cursor that has no row.
			return cursor.moveToFirst() ? cursor.getInt(0) : 0;
		} finally {
			cursor.close();
		}
	}

	private static ContentValues toValues(Draft draft) {
		ContentValues values = new ContentValues();
		values.put("add_time", draft.getAddTime());
		values.put("content_text", draft.getContentText());
		values.put("attachment_type", draft.getAttachmentType());
		values.put("location_x", draft.getLocationX());
		values.put("location_y", draft.getLocationY());
		values.put("picture_url", draft.getPictureUrl());
		values.put("voice_url", draft.getVoiceUrl());
		values.put("share_url", draft.getShareUrl());
		values.put("activity_id", draft.getActivityId());
		values.put("activity_name", draft.getActivityName());
		values.put("error_reason", draft.getErrorReason());
		return values;
	}
}
