// Stand-in for the flash-cards app that Start adds cards to (another program), written for this
// project: its card store, a provider over an in-memory SQLite database at PACKAGE +
// ".FlashCardsDB" (the authority WrappersActionDB derives from the package answering the RUN
// action). Paths: cards, cards/<id>, cards/tags[/<id>], cards/card_tags[/<id>], and
// cards/raw_query, which runs the SQL handed to it as the selection (with selectionArgs).
package com.evrivo.flash.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import java.util.List;

public class FlashCardsHostProvider extends ContentProvider {
	public static final String PACKAGE = "com.evrivo.flash.host";
	public static final String AUTHORITY = PACKAGE + ".FlashCardsDB";

	private SQLiteOpenHelper helper;

	@Override
	public boolean onCreate() {
		helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("create table cards (_id integer primary key autoincrement, expression text,"
						+ " expression_uri text, expression_sound_uri text, definition text, definition_uri text,"
						+ " definition_sound_uri text, created integer, modified integer, factId integer,"
						+ " ease real default 0, type integer default 0, due real default 0, due_cram real default 0,"
						+ " answerAgain integer default 0, answerBad integer default 0, answerGood integer default 0,"
						+ " answerEasy integer default 0, lastAnswer integer default 0, dueAnswer integer default 0)");
				db.execSQL("create table tags (_id integer primary key autoincrement, name text)");
				db.execSQL("create table card_tags (_id integer primary key autoincrement, tag_id integer, fact_id integer)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	private static String table(Uri uri) {
		List<String> s = uri.getPathSegments();
		if (s.isEmpty() || !s.get(0).equals("cards"))
			throw new IllegalArgumentException("Unknown URI " + uri);
		if (s.size() == 1 || id(uri) != null && s.size() == 2)
			return "cards";
		if (s.get(1).equals("tags") || s.get(1).equals("card_tags"))
			return s.get(1);
		throw new IllegalArgumentException("Unknown URI " + uri);
	}

	/** The row id closing the path, or null. */
	private static String id(Uri uri) {
		String last = uri.getLastPathSegment();
		return last != null && last.matches("\\d+") ? last : null;
	}

	private static String where(Uri uri, String selection) {
		if (id(uri) == null)
			return selection;
		return "_id=?" + (TextUtils.isEmpty(selection) ? "" : " and (" + selection + ")");
	}

	private static String[] args(Uri uri, String[] selectionArgs) {
		if (id(uri) == null)
			return selectionArgs;
		int n = selectionArgs == null ? 0 : selectionArgs.length;
		String[] result = new String[n + 1];
		result[0] = id(uri);
		if (n > 0)
			System.arraycopy(selectionArgs, 0, result, 1, n);
		return result;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteDatabase db = helper.getWritableDatabase();
		if ("raw_query".equals(uri.getLastPathSegment()))
			return db.rawQuery(selection, selectionArgs);
		return db.query(table(uri), projection, where(uri, selection), args(uri, selectionArgs), null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String table = table(uri);
		SQLiteDatabase db = helper.getWritableDatabase();
		ContentValues v = values == null ? new ContentValues() : new ContentValues(values);
		if (table.equals("cards")) {
			long now = System.currentTimeMillis();
			if (!v.containsKey("created"))
				v.put("created", now);
			v.put("modified", now);
		}
		long id = db.insert(table, null, v);
		if (id < 0)
			return null;
		if (table.equals("cards") && !v.containsKey("factId")) {
			ContentValues fact = new ContentValues();
			fact.put("factId", id);
			db.update(table, fact, "_id=?", new String[] { String.valueOf(id) });
		}
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		String table = table(uri);
		ContentValues v = new ContentValues(values);
		if (table.equals("cards"))
			v.put("modified", System.currentTimeMillis());
		return helper.getWritableDatabase().update(table, v, where(uri, selection), args(uri, selectionArgs));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return helper.getWritableDatabase().delete(table(uri), where(uri, selection), args(uri, selectionArgs));
	}

	@Override
	public String getType(Uri uri) {
		return (id(uri) == null ? "vnd.android.cursor.dir/" : "vnd.android.cursor.item/") + table(uri);
	}
}
