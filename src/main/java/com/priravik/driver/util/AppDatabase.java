/*
 * Stores received push messages in a local SQLite database and lets callers insert, list, confirm
 * and delete them by message id. One instance per process, built on the application context, backs
 * every call, and every method uses the writable database. The class also creates and drops a maps
 * table but does not read or write it here. Any schema version change drops both tables and
 * recreates them empty, so stored pushes are lost on upgrade.
 */
package com.priravik.driver.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.priravik.driver.push.PushMessage;
import com.priravik.driver.push.PushParams;

import java.util.ArrayList;
import java.util.List;

public class AppDatabase extends SQLiteOpenHelper {

	private Context context;
	private static AppDatabase instance;

	private AppDatabase(Context context) {
		super(context, "database.td", null, 6);
		this.context = context;
	}

	/**
	 * Synchronized so that concurrent first calls create only one helper; it keeps the application
	 * context rather than the caller's.
	 */
	public static synchronized AppDatabase getInstance(Context context) {
		if (instance == null) {
			instance = new AppDatabase(context.getApplicationContext());
		}
		return instance;
	}

	/**
	 * Reads columns by position, so it relies on SELECT * returning them in the order onCreate
	 * declares: id, text, order id, date, type, confirmed flag, params JSON. An SQLiteException is
	 * swallowed and the rows read so far are returned, possibly none.
	 */
	private List<PushMessage> queryPushes(String query) {
		final List<PushMessage> result = new ArrayList<PushMessage>();
		try {
			SQLiteDatabase db = getWritableDatabase();
			Cursor cursor = db.rawQuery(query, null);
			if (cursor != null && cursor.moveToFirst()) {
				do {
					String id = cursor.getString(0);
					String text = cursor.getString(1);
					String uOrderId = cursor.getString(2);
					long date = cursor.getLong(3);
					String messageType = cursor.getString(4);
					// Any positive stored value counts as confirmed.
					boolean isConfirmed = cursor.getInt(5) > 0;
					PushParams params = PushParams.fromJson(cursor.getString(6));
					result.add(new PushMessage(id, date, text, uOrderId, messageType, params, isConfirmed));
				} while (cursor.moveToNext());
			}
			if (cursor != null)
				cursor.close();
		} catch (SQLiteException ignored) {}
		return result;
	}

	/**
	 * Any error is swallowed; on success both tables end up recreated and empty.
	 */
	public void dropTables() {
		try {
			SQLiteDatabase db = getWritableDatabase();
			db.execSQL("DROP TABLE IF EXISTS pushTable");
			db.execSQL("DROP TABLE IF EXISTS mapsTable");
			onCreate(db);
		} catch (Exception ignored) {}
	}

	public void insertPush(PushMessage message) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("messageid", message.getMessageId());
		values.put("message", message.getText());
		values.put("orderid", message.getOrderId());
		values.put("messagetype", message.getMessageType());
		values.put("date", message.getReceivedAt());
		values.put("isConfirmed", message.isInvalid() ? 1 : 0);
		values.put("params", message.getParamsJson());
		db.insert("pushTable", null, values);
	}

	public void deleteById(String id) {
		if (TextUtils.isEmpty(id)) return;
		SQLiteDatabase db = getWritableDatabase();
		db.delete("pushTable", "messageid = ?", new String[] {id});
	}

	/**
	 * Builds one placeholder per id so the values are bound rather than spliced into the SQL.
	 * Three ids give "messageid IN (?,?,?)". A null or empty list does nothing.
	 */
	public void deleteByIds(List<String> ids) {
		if (CollectionUtils.isEmpty(ids)) return;
		SQLiteDatabase db = getWritableDatabase();
		StringBuilder placeholders = new StringBuilder();
		for (int i = 0; i < ids.size(); i++) {
			if (i > 0) placeholders.append(",");
			placeholders.append("?");
		}
		db.delete(
				"pushTable",
				"messageid" + String.format(" IN (%s)", placeholders),
				ids.toArray(new String[ids.size()]));
	}

	public List<PushMessage> getAllPushes() {
		return queryPushes("SELECT * FROM pushTable");
	}

	public void markConfirmed(PushMessage message) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("isConfirmed", message.isInvalid());
		db.update("pushTable", values, "messageid = ?", new String[] { String.valueOf(message.getMessageId()) });
	}

	public List<PushMessage> getUnconfirmed() {
		// In SQL, <> never matches NULL, so rows whose isConfirmed is NULL are not returned.
		return queryPushes("SELECT * FROM pushTable WHERE isConfirmed <> 1");
	}

	/**
	 * Marks as confirmed (stored as 1) each row whose type is neither DRV_PREDV value and whose
	 * params is NULL. Rows with a NULL messagetype fail the <> tests and are left unchanged.
	 */
	public void confirmPendingNonPredv() {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues contentValues = new ContentValues();
		contentValues.put("isConfirmed", true);
		db.update("pushTable", contentValues,
                "messagetype <> ? AND messagetype <> ? AND params IS NULL",
                new String[] { "DRV_PREDV1", "DRV_PREDV2" });
	}

	/**
	 * Uses the same condition as getUnconfirmed, so rows with a NULL isConfirmed are kept.
	 */
	public void deleteUnconfirmed() {
		SQLiteDatabase db = getWritableDatabase();
		db.delete("pushTable", "isConfirmed <> 1", null);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(
                "CREATE TABLE pushTable(" +
                            "messageid TEXT KEY," +
                            "message TEXT," +
                            "orderid TEXT," +
                            "date INTEGER," +
                            "messagetype TEXT," +
                            "isConfirmed INTEGER," +
                            "params TEXT DEFAULT NULL)");
		db.execSQL(
                "CREATE TABLE mapsTable(" +
                            "ID TEXT KEY," +
                            "Name TEXT," +
                            "Directory TEXT," +
                            "FileName TEXT," +
                            "Url TEXT," +
                            "Size INTEGER," +
                            "progress INTEGER," +
                            "paused BLOB," +
                            "locked BLOB)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS pushTable");
        db.execSQL("DROP TABLE IF EXISTS mapsTable");
        onCreate(db);
	}

}
