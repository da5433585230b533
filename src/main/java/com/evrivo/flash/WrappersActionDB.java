/*
 * Wraps a flashcard content provider behind a singleton that holds a ContentResolver, so
 * createInstance must run before any static method that calls getInstance(). Tags, tag links and
 * facts are inserted through provider URIs, cards are rewritten either partly or whole, and a
 * single row is read back into a CardFact. Counts and random picks send complete SQL strings
 * through the raw-query URI. A random pick first counts the matching rows, then selects one _id at
 * offset abs(random()) % count, and getFactId loads that row.
 */
package com.evrivo.flash;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;

public class WrappersActionDB {
	/**
	 * Set only by the first createInstance call; getInstance returns null before then.
	 */
	private static WrappersActionDB instance;
	private ContentResolver mContentResolver;
	private ContextWrapper mContext;

	/**
	 * Column order used by card queries, and also the source of the column-name set that the Uri
	 * overload of updateCard checks against.
	 */
	public static final String[] PROJECTION = { "_id",
			"expression", "expression_uri",
			"expression_sound_uri", "definition",
			"definition_uri", "definition_sound_uri",
			"created", "factId",
			"ease", "type",
			"due", "due_cram",
			"answerAgain", "answerBad",
			"answerGood", "answerEasy",
			"lastAnswer", "dueAnswer" };

	public static final String[] PROJECTION_TAG2FACT = {
			"_id", "tag_id",
			"fact_id" };

	public static final String[] PROJECTION_TAG = { "_id",
			"name" };

	public static final String[] PROJECTION_DECK = { "_id",
			"lastTest" };

	private static HashSet<String> columns = new HashSet<String>(Arrays
			.asList(PROJECTION));

	private WrappersActionDB(final ContextWrapper context) {
		mContext = context;
		mContentResolver = new ContextWrapper(mContext).getContentResolver();
	}

	public static WrappersActionDB getInstance() {
		return instance;
	}

	/**
	 * Only the first call builds the instance, so later contexts are not stored, but
	 * refrechAutority runs on every call with the context passed in.
	 */
	public static synchronized void createInstance(final ContextWrapper context) {
		if (instance == null) {
			instance = new WrappersActionDB(context);
		}
		FlashCardsDB.CardsDB.refrechAutority(context);
	}

	private static String url(Uri uri) {
		return uri == null ? null : uri.toString();
	}

	private static Uri uri(String url) {
		return url == null ? null : Uri.parse(url);
	}

	/**
	 * Finds an existing tag by exact name and returns the tags URI with that _id appended, so
	 * repeated names reuse one row. Otherwise it inserts the tag and returns the URI from the
	 * provider. The cursor is closed on both paths before any insert.
	 */
	public static Uri insertTagRecord(String tag) {
		ContentValues values = new ContentValues();
		values.put("name", tag);
		Cursor tags = getInstance().mContentResolver.query(
				FlashCardsDB.CardsDB.CONTENT_TAGS_URI, PROJECTION_TAG,
				"name=?", new String[] { tag }, null);
		Uri uri;
		if (tags.getCount() > 0) {
			tags.moveToFirst();
			long id = tags.getLong(0);
			tags.close();
			uri = ContentUris.withAppendedId(FlashCardsDB.CardsDB.CONTENT_TAGS_URI, id);

		} else {
			tags.close();
			uri = getInstance().mContentResolver.insert(
					FlashCardsDB.CardsDB.CONTENT_TAGS_URI, values);
		}
		return uri;
	}

	public static Uri insertFact2TagRecord(long factId, long tagId) {
		ContentValues values = new ContentValues();
		values.put("fact_id", factId);
		values.put("tag_id", tagId);
		return getInstance().mContentResolver.insert(
				FlashCardsDB.CardsDB.CONTENT_CARD_TAGS_URI, values);
	}

	/**
	 * Returns the third path segment, or the empty string when the path has fewer than three.
	 * Segments a, b, 12 give "12".
	 */
	public static String getAppendedId(Uri uri) {
		String id = "";
		try {
			id = uri.getPathSegments().get(2);
		} catch (IndexOutOfBoundsException e) {
		}
		return id;
	}

	/**
	 * Only the six content columns are put, and no scheduling column is set here.
	 */
	public static Uri insertFactRecord(CardFact cf) {
		ContentValues values = new ContentValues();
		values.put("expression", cf.expr.getText());
		values.put("expression_uri", url(cf.expr.getTextUri()));
		values.put("expression_sound_uri", url(cf.expr
				.getSoundUri()));
		values.put("definition", cf.definition.getText());
		values.put("definition_uri",
				url(cf.definition.getTextUri()));
		values.put("definition_sound_uri",
				url(cf.definition.getSoundUri()));
		return getInstance().mContentResolver.insert(FlashCardsDB.CardsDB.CONTENT_URI,
				values);
	}

	/**
	 * Writes only when the column is in PROJECTION and ends in "_uri", which holds for the four
	 * text and sound URI columns. Any other name returns 0 without a provider call, and a null
	 * data argument stores null.
	 */
	public static int updateCard(long id, Uri data, String column, Integer type) {
		int update = 0;
		if (column != null && columns.contains(column)) {
			if (column.endsWith("_uri")) {
				ContentValues values = new ContentValues();
				values.put(column, url(data));
				if(type != null)
					values.put("type", type);
				Uri uri = ContentUris.withAppendedId(FlashCardsDB.CardsDB.CONTENT_URI, id);
				update = getInstance().mContentResolver.update(uri, values,
						null, null);
				
			}
		}
		return update;
	}

	/**
	 * Replaces content and resets all nine scheduling columns to 0, so the edited card restarts. A
	 * null expr or def leaves its columns untouched because putEntry returns early.
	 */
	public static int updateCard(long id, CardFact.EntryItem expr, CardFact.EntryItem def, Integer type) {
			ContentValues values = new ContentValues();
			putEntry(values, expr, "expression");
			putEntry(values, def, "definition");
			if(type != null) values.put("type", type);
				values.put("due", 0);
				values.put("due_cram", 0);
				values.put("ease", 0);
				values.put("answerAgain", 0);
				values.put("answerBad", 0);
				values.put("answerGood", 0);
				values.put("answerEasy", 0);
				values.put("lastAnswer", 0);
				values.put("dueAnswer", 0);
			Uri uri = ContentUris.withAppendedId(FlashCardsDB.CardsDB.CONTENT_URI, id);
			return getInstance().mContentResolver.update(uri, values,
					null, null);
	}
	
	/**
	 * Plain text sets the text column and nulls the matching _uri column; otherwise a non-null
	 * text URI sets the URI and nulls the text, so at most one of the pair holds a value. A
	 * missing sound URI leaves the stored one in place.
	 */
	private static void putEntry(ContentValues values,
			CardFact.EntryItem entry, String key) {
		if(entry == null) return;
		if(entry.isPlainText()) {
			values.put(key, entry.getText());
			values.putNull(key + "_uri");
			
		}else
		if(entry.getTextUri() != null){
			values.put(key + "_uri", url(entry.getTextUri()));
			values.putNull(key);
		}
		if(entry.getSoundUri() != null){
			values.put(key+"_sound_uri", url(entry.getSoundUri()));
		}
		
	}



	/**
	 * Rewrites every column, including factId, on the row whose _id is card.factId, so both values
	 * must be the same number.
	 */
	public static int updateCard(CardFact card) {
		
			ContentValues values = new ContentValues();
			values.put("expression", card.expr.getText());
			values.put("definition", card.definition.getText());
			values.put("expression_uri", url(card.expr.getTextUri()));
			values.put("definition_uri", url(card.definition.getTextUri()));
			values.put("expression_sound_uri", url(card.expr.getSoundUri()));
			values.put("definition_sound_uri", url(card.definition.getSoundUri()));
			values.put("due", card.due);
			values.put("due_cram", card.dueCram);
			values.put("type", card.type);
			values.put("ease", card.ease);
			values.put("answerAgain", card.answerAgain);
			values.put("answerBad", card.answerBad);
			values.put("answerGood", card.answerGood);
			values.put("answerEasy", card.answerEasy);
			values.put("lastAnswer", card.lastAnswer);
			values.put("dueAnswer", card.dueAnswer);
			values.put("factId", card.factId);
			Uri uri = ContentUris.withAppendedId(FlashCardsDB.CardsDB.CONTENT_URI, card.factId);
			return getInstance().mContentResolver.update(uri, values, null,
					null);
	}

	/**
	 * Returns null when the query throws or finds no row; a returned cursor is always closed.
	 */
	public static CardFact getFactId(long id) {
		CardFact cf = null;
		Uri uri = ContentUris.withAppendedId(FlashCardsDB.CardsDB.CONTENT_URI, id);
		Cursor cursor = null;
		try {
			cursor = getInstance().mContentResolver.query(uri, PROJECTION,
					null, null, null);
		} catch (Exception e) {
		}
		// A query that throws leaves cursor null, so the method returns null.
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			cf = new CardFact();
			// factId comes from the row's own column, not from the id argument.
			cf.factId = cursor.getLong(cursor
					.getColumnIndex("factId"));
			cf.setExpr(getEntry(cursor,
					"expression"));
			cf.setDefinition(getEntry(cursor,
					"definition"));
			
			cf.ease = getFloat(cursor, "ease");
			cf.type = getInt(cursor, "type");
			cf.due = getFloat(cursor, "due");
			cf.dueCram = getFloat(cursor, "due_cram");
			cf.answerAgain = getInt(cursor, "answerAgain");
			cf.answerBad = getInt(cursor, "answerBad");
			cf.answerGood = getInt(cursor, "answerGood");
			cf.answerEasy = getInt(cursor, "answerEasy");
			cf.lastAnswer = getInt(cursor, "lastAnswer");
			cf.dueAnswer = getInt(cursor, "dueAnswer");
		}
		if (cursor != null)
			cursor.close();
		return cf;
	}

	/**
	 * A null text column means the entry is stored as a text URI. For example, text null with
	 * expression_uri set builds the entry from that URI and the sound URI.
	 */
	public static CardFact.EntryItem getEntry(Cursor res, String name) {
		String text = getString(res,name);
		if(text == null){
			return new CardFact.EntryItem(uri(getString(res,name + "_uri")), uri(getString(res, name+"_sound_uri")));
		}
			return new CardFact.EntryItem(text, uri(getString(res, name+"_sound_uri")));
	}

	
	/**
	 * The name must be in the cursor's projection for getColumnIndex to find it.
	 */
	public static String getString(Cursor res, String name){
		return res.getString(res.getColumnIndex(name));
	}
	
	public static int getInt(Cursor res, String name){
		return res.getInt(res.getColumnIndex(name));
	}
	
	public static float getFloat(Cursor res, String name){
		return res.getFloat(res.getColumnIndex(name));
	}


	public static synchronized long getCountFact() {
		return getCount("select count(*) from cards");
	}

	/**
	 * Takes the first activity that resolves a fixed action and builds an authority from its
	 * package name, so package x.y gives "x.y.FlashCardsDB". The result is null when no activity
	 * matches.
	 */
	public static String getAutorityFlashCards(Context ctx) {
		List<ResolveInfo> list = ctx.getPackageManager()
				.queryIntentActivities(new Intent("com.paragon.all_flash.action.RUN"), 0);
		String result = null;
		if(list.size() > 0){
			ResolveInfo info = list.get(0);
			result = info.activityInfo.packageName+".FlashCardsDB";
		}
		
		return result;
	}

	/**
	 * Returns seconds since local midnight: at 13:05:10 this is 13*3600+5*60+10 = 47110.
	 */
	public static long getSecBeginDay() {
		final Calendar mCalendar = Calendar.getInstance();
		return mCalendar.get(Calendar.HOUR_OF_DAY)* 60 * 60
				+ mCalendar.get(Calendar.MINUTE)* 60
				+ mCalendar.get(Calendar.SECOND);
	}

	public static long getEndOfDay() {
		// Adds the seconds left in an 86400-second day, as milliseconds, to now. At 13:05:10 that
		// is (86400-47110)*1000 = 39,290,000 ms, which gives the coming midnight.
		return System.currentTimeMillis() + (24 * 60 * 60 - getSecBeginDay())
				* 1000L;
	}

	/**
	 * The selection argument is a whole SQL statement for the raw-query URI, and the result is the
	 * first column of the first row.
	 */
	private static long getCount(final String selection) {
		final Cursor c = getInstance().mContentResolver.query(
				FlashCardsDB.CardsDB.CONTENT_RAW_QUERY, null, selection, null, null);
		return getFirstLong(c);
	}
	/**
	 * Yields 0 for a null or empty cursor or any exception, and the finally block closes a
	 * non-null cursor in every case.
	 */
	public static long getFirstLong(Cursor c) {
		long count = 0L;
		try {
			if (c != null && c.getCount() > 0) {
				c.moveToFirst();
				count = c.getLong(0);
			}

		} catch (Exception e) {
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return count;
	}

	// Escapes double quotes for use inside a double-quoted SQL literal
	private static String escape(Object value) {
		// For example, a"b becomes a""b, so the value cannot end the literal early.
		return String.valueOf(value).replace("\"", "\"\"");
	}
	
	/**
	 * Counts rows that match type and all six content columns exactly. Null fields use IS NULL,
	 * because "= NULL" never matches in SQL. An entry with text "cat" and no URIs needs expression
	 * = "cat", and both URI columns must be NULL.
	 */
	public static boolean findInCards(CardFact cf) {
		CardFact.EntryItem expr = cf.expr;
		CardFact.EntryItem def = cf.definition;
		
		StringBuilder where = new StringBuilder("select count(*) from cards where type = ").append(cf.type);
		where.append(expr.getText() != null ? " and expression = \""+ escape(expr.getText()) + "\"" : " and expression is NULL");
		where.append(expr.getTextUri() != null ? " and expression_uri = \""+ escape(expr.getTextUri()) + "\"" : " and expression_uri is NULL");
		where.append(expr.getSoundUri() != null ? " and expression_sound_uri = \""+ escape(expr.getSoundUri()) + "\"" : " and expression_sound_uri is NULL");
		where.append(def.getText() != null ? " and definition = \""+ escape(def.getText()) + "\"" : " and definition is NULL");
		where.append(def.getTextUri() != null ? " and definition_uri = \""+ escape(def.getTextUri()) + "\"" : " and definition_uri is NULL");
		where.append(def.getSoundUri() != null ? " and definition_sound_uri = \""+ escape(def.getSoundUri()) + "\"" : " and definition_sound_uri is NULL");
		return getCount(where.toString()) > 0;
		
	}


	// The query selects a single _id, which is then loaded as a card
	private static CardFact getRandomCard(String qwere) {
		// Here getCount returns the selected _id rather than a count, or 0 when no row comes back,
		// and that value is passed to getFactId.
		return getFactId(getCount(qwere));
	}

	/**
	 * Counts cards due by the coming midnight with due > 0, ease 0 and type 0. definition_uri must
	 * contain langTo as a substring, or langFrom when it is nonzero. With langTo 5 and langFrom 0,
	 * the filter is like '%5%'.
	 */
	public static Long getCountForRandomNewCardToDay(int langTo, int langFrom) {
		return getCount("select count(*) from cards where "
				+ "due <=" + getEndOfDay()
				+ " and due > 0 and ease = 0 and type = 0 and (definition_uri"
				+ " like '%" + langTo + "%'" + (langFrom != 0 ? " or definition_uri like '%" + langFrom + "%'" : "") + ")");		
	}

	/**
	 * The inner query repeats the count's filter, and the outer query skips abs(random()) % count
	 * rows and keeps one. With a count of 7, the offset is 0 to 6. The count is taken by a
	 * separate query before this one runs.
	 */
	public static CardFact getRandomNewCardToDay(int langTo, int langFrom) {
		return getRandomCard("select _id from (select * from cards"
				+ " cards where due <=" + getEndOfDay()
				+ " and due > 0 and ease = 0 and type = 0 and (definition_uri"
				+ " like '%" + langTo + "%'" + (langFrom != 0 ? " or definition_uri like '%" + langFrom + "%'" : "") + ")) limit (abs(random()) % "+getCountForRandomNewCardToDay(langTo, langFrom)+"),1");
	}
	/**
	 * Same as the new-card count, except lastAnswer < 3 replaces ease = 0.
	 */
	public static long getCountForRandomHardCardToDay(int langTo, int langFrom) {
			return getCount("select count(*) from cards where "
					+ "due <=" + getEndOfDay()
					+ " and due > 0 and lastAnswer < 3 and type = 0 and (definition_uri"
					+ " like '%" + langTo + "%'" + (langFrom != 0 ? " or definition_uri like '%" + langFrom + "%'" : "") + ")");
	}

	/**
	 * Random pick among today's cards with lastAnswer < 3, using the offset scheme of
	 * getRandomNewCardToDay.
	 */
	public static CardFact getRandomHardCardToDay(int langTo, int langFrom) {
		return getRandomCard("select _id from (select * from cards"
				+ " cards where due <=" + getEndOfDay()
				+ " and due > 0 and lastAnswer < 3 and type = 0 and (definition_uri"
				+ " like '%" + langTo + "%'" + (langFrom != 0 ? " or definition_uri like '%" + langFrom + "%'" : "") + ")) limit (abs(random()) % "+getCountForRandomHardCardToDay(langTo, langFrom)+"),1");
	}

	/**
	 * Same filter as the new-card count for today, but with no due condition, so it counts every
	 * unanswered card.
	 */
	public static Long getCountForRandonNewCardTotal(int langTo, int langFrom) {
	
			return getCount("select count(*) from cards"
					+ " where ease = 0 and type = 0 and (definition_uri"
					+ " like '%" + langTo + "%'" + (langFrom != 0 ? " or definition_uri like '%" + langFrom + "%'" : "") + ")");
	}

	/**
	 * Random pick over all cards with ease 0, with no due limit.
	 */
	public static CardFact getRandomNewCard(int langTo, int langFrom) {
		return getRandomCard("select _id from (select * from cards"
				+ " cards where ease = 0 and type = 0 and (definition_uri"
					+ " like '%" + langTo + "%'" + (langFrom != 0 ? " or definition_uri like '%" + langFrom + "%'" : "") + ")) limit (abs(random()) % "+getCountForRandonNewCardTotal(langTo, langFrom)+"),1");
	}

	/**
	 * Counts all type-0 cards with lastAnswer < 3 for the language filter, whatever their due
	 * time.
	 */
	public static long getCountForRandomHardCardTotal(int langTo, int langFrom) {
			return getCount("select count(*) from cards where "
					+ "lastAnswer < 3 and type = 0 and (definition_uri"
					+ " like '%" + langTo + "%'" + (langFrom != 0 ? " or definition_uri like '%" + langFrom + "%'" : "") + ")");

	}

	/**
	 * Random pick among those cards, offset by abs(random()) modulo that count.
	 */
	public static CardFact getRandomHardCard(int langTo, int langFrom) {
		return getRandomCard("select _id from (select * from cards"
				+ " cards where lastAnswer < 3 and type = 0 and (definition_uri"
					+ " like '%" + langTo + "%'" + (langFrom != 0 ? " or definition_uri like '%" + langFrom + "%'" : "") + ")) limit (abs(random()) % "+getCountForRandomHardCardTotal(langTo, langFrom)+"),1");
	}
}
