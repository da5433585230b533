/*
 * Supplies word suggestions from the dictionaries to the system search box. On creation, and again
 * on any query while nothing is loaded, it loads client state and opens a bundle with one text
 * translator filling all three listener slots. A suggestion query lowercases the text after
 * search_suggest_query and fills a cursor with matching words, their translations and intent data,
 * first from the default dictionary and then from its pair. A shortcut refresh query returns null,
 * and insert, update and delete change nothing.
 */
package com.evrivo.collins.english_russian.gem;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.text.SpannableStringBuilder;

import com.evrivo.engine.sldExceptionInternal;
import com.evrivo.engine.sldExceptionResource;
import com.evrivo.engine.sldStr;
import com.evrivo.engine.sldTranslatorListener;
import com.evrivo.flash.TranslatorToText;

public class SearchProvider extends ContentProvider
{
	// deskriptor authority provider
	public static String AUTHORITY = "com.evrivo.collins.english_russian.gem";

	private static final int SEARCH_SUGGEST = 0;
	private static final int SHORTCUT_REFRESH = 1;

	/**
	 * Bare and slash-suffixed paths map to the same code, so a URI with or without query text
	 * matches.
	 */
	private static final UriMatcher sURIMatcher = buildUriMatcher();

	/**
	 * At most 20 rows per dictionary; MAX_CHARS is passed to TranslatorToText.getInstance.
	 */
	private static final int MAX_WORD = 20;
	private static final int MAX_CHARS = 50;

	private Dictionary dictionary;
	TranslatorToText instance;
	boolean isLoaded;

	// columns
	private static final String[] COLUMNS = { "_id", SearchManager.SUGGEST_COLUMN_TEXT_1, SearchManager.SUGGEST_COLUMN_TEXT_2, SearchManager.SUGGEST_COLUMN_INTENT_DATA, SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID };

	public SearchProvider()
	{
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		return 0;
	}

	@Override
	public String getType(Uri uri)
	{
		switch (sURIMatcher.match(uri))
		{
			case SEARCH_SUGGEST:

				return SearchManager.SUGGEST_MIME_TYPE;
			case SHORTCUT_REFRESH:

				return SearchManager.SHORTCUT_MIME_TYPE;
		}
		throw new IllegalArgumentException("Unknown URL " + uri);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		return null;
	}

	@Override
	public boolean onCreate()
	{
		init();
		return true;

	}

	private void init()
	{
		instance = TranslatorToText.getInstance(getContext(), MAX_CHARS);
		// The same translator receives every translation, so after translateWord its text holds
		// the latest result.
		sldTranslatorListener[] translations = { instance, instance, instance };

		if (!ClientState.isLaunch())
		{
			ClientState.loadFromXml(Start.getPreferences(getContext()));

		}

		StartThread source = new StartThread(getContext(), translations);
		// run is called directly, so the bundle opens before init returns; a null bundle leaves
		// isLoaded false, and query retries init.
		source.run();
		bundle = source.getBundle();
		isLoaded = bundle != null;
		if (isLoaded)
		{
			dictionary = bundle.getDefault();
		}

	}

	private static UriMatcher buildUriMatcher()
	{
		UriMatcher urimatcher = new UriMatcher(UriMatcher.NO_MATCH);
		urimatcher.addURI(AUTHORITY, "search_suggest_query", SEARCH_SUGGEST);
		urimatcher.addURI(AUTHORITY, "search_suggest_query/*", SEARCH_SUGGEST);
		urimatcher.addURI(AUTHORITY, "search_suggest_shortcut", SHORTCUT_REFRESH);
		urimatcher.addURI(AUTHORITY, "search_suggest_shortcut/*", SHORTCUT_REFRESH);
		return urimatcher;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		if (!isLoaded)
		{
			init();
		}

		Cursor cursor = null;
		switch (sURIMatcher.match(uri))
		{
			case SEARCH_SUGGEST:
				String query = null;
				// Example: a URI ending search_suggest_query/Tea gives the query tea; with no text
				// segment the query is null and the cursor comes back empty.
				if (uri.getPathSegments().size() > 1)
					query = uri.getLastPathSegment().toLowerCase();
				cursor = getMatches(query);
				break;
			case SHORTCUT_REFRESH:
				if (uri.getPathSegments().size() > 1)
					uri.getLastPathSegment();
				break;
			default:
				throw new IllegalArgumentException("Unknown URL " + uri);
		}
		return cursor;

	}

	/**
	 * Synchronized because every row is translated through the one shared translator.
	 */
	private synchronized Cursor getMatches(String query)
	{
		MatrixCursor cursor = new MatrixCursor(COLUMNS);
		if (isLoaded && query != null)
		{

			putWordToCursor(query, cursor, dictionary);
			if (dictionary.hasPair())
				putWordToCursor(query, cursor, dictionary.getPair());

		}
		return cursor;
	}

	Bundle bundle;

	private void putWordToCursor(String query, MatrixCursor cursor, Dictionary d)
	{
		int id = d.getId();
		try
		{
			// The trailing * turns the filter into a prefix match; the filtered dictionary
			// supplies the words, while d does the translating.
			Dictionary filtered = d.getPatternFilter(query + "*");
			int N = filtered.getNumberOfWords();
			N = Math.min(N, MAX_WORD);

			if (N >= 1)
			{
				// up to 20 words found
				putToCursor(cursor, d, filtered, 0, id);

				// Both strings get a NUL terminator for strWCmp. If the first match equals the
				// query, only that row is added; for example, query tea with first match teacher
				// adds rows up to MAX_WORD.
				if (sldStr.strWCmp((filtered.getWord(0) + "\0").toCharArray(), (query + "\0").toCharArray()) != 0)
				{
					for (int i = 1; i < N; ++i)
					{
						putToCursor(cursor, d, filtered, i, id);
					}
				}
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Maps the filtered word back to its index in the full dictionary, translates it there and
	 * reads the text from the shared translator; row ids are positions, so the paired dictionary's
	 * rows restart at 0.
	 */
	private void putToCursor(MatrixCursor cursor, Dictionary d, Dictionary filtered, int i, int id) throws sldExceptionResource, sldExceptionInternal
	{

		String word = filtered.getWord(i);
		int index = d.getWordIndex(word);
		d.translateWord(index);
		SpannableStringBuilder defSpanned = instance.getTranslationText();

		cursor.addRow(new Object[] { String.valueOf(i), word + " (" + d.getDirection().getShortForm() + ")",
				defSpanned, Uri.encode(word), id });

	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		return 0;
	}

}
