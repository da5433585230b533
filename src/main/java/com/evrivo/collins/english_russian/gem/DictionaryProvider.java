/*
 * Serves dictionary translations through a content provider: a query on a "dict" URI names a
 * dictionary by its last path segment and a word by its "id" query parameter, and gets back one
 * row holding the translation as HTML and as plain text. Setup builds the translation listeners,
 * loads saved client settings on first launch, and opens the dictionary bundle through
 * StartThread. The bundle is static and is rebuilt whenever external storage is mounted. Each
 * translation goes through the shared ClientState: doTranslate sets the translated item, asks the
 * dictionary to translate, then reads the output back from ClientState.translation.
 */
package com.evrivo.collins.english_russian.gem;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.BaseColumns;
import android.view.WindowManager;

import com.evrivo.engine.sldTranslatorListener;

import java.util.HashMap;
import java.util.List;

public class DictionaryProvider extends ContentProvider {
	public static String AUTHORITY = "com.evrivo.collins.english_russian.gem.dict";

	private Dictionary dictionary;
	private static final int GET_WORD = 0;
	private static final int SHORTCUT_REFRESH = 1;
	private static final int MAX_CHARS = 50;
	private static final int MAX_WORD = 20;

	/**
	 * Row layout of every cursor this provider returns: the word id, the HTML result and the
	 * plain-text result, in that order.
	 */
	private static final String[] COLUMNS = new String[] {
		BaseColumns._ID,		
		DictPath.RESULT_HTML,
		DictPath.RESULT_TXT
	};
	private static final UriMatcher sURIMatcher = buildUriMatcher();
	/**
	 * Static, so all provider instances share it; each value holds the HTML result at index 0 and
	 * the text result at index 1.
	 */
	private static HashMap<Uri, CharSequence[]> cacheDictionary =
				new HashMap<Uri, CharSequence[]>();
	
	private static final int COUNT_CACHE = 20; 
	private TranslatorFlashCards instance;
	private sldTranslatorListener[] translations;
	private static HandlerThread thread;
	private static Bundle bundle;
    /**
     * Starts the background thread whose looper init later hands to the ServiceHandler; the field
     * is static, so each new provider replaces it.
     */
    public DictionaryProvider() {
    	super();
		thread = new HandlerThread("ServiceCacheWord");
		thread.start();
	}
    // Looper
	private volatile Looper mServiceLooper;

	// Handler
	private volatile ServiceHandler mServiceHandler;
	
    /**
     * Both "dict" and "dict/<anything>" map to GET_WORD; any other URI gives NO_MATCH, which makes
     * getType and query throw.
     */
    private static UriMatcher buildUriMatcher() {
        final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        final String authority = AUTHORITY;

        matcher.addURI(authority, DictPath.DICT_WORD_URI_PATH, GET_WORD);
        matcher.addURI(authority, DictPath.DICT_WORD_URI_PATH+"/*",GET_WORD);

        return matcher;
    }
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		switch (sURIMatcher.match(uri)) {
		case GET_WORD:
			return DictPath.CONTENT_TYPE;
		
		default:
			throw new IllegalArgumentException("Unknown URL " + uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public boolean onCreate() {
		init();
		return true;
	}
	
	private void doInit(){
		instance = new TranslatorFlashCards(getContext());
		// Slots 0 and 2 hold the same TranslatorFlashCards object, and slot 1 the page builder for
		// trial and demo dictionaries.
		translations = new sldTranslatorListener[3];
		translations[0] = instance;
		translations[1] = new FormattedTextData(getContext());
		translations[2] = instance;

		ClientState.setTranslations(translations[0],
				translations[1]);

		// Saved preferences, display width and the phonetic renderer are set up only when the
		// client has not been launched yet.
		if (!ClientState.isLaunch()) {

			ClientState.loadFromXml(Start.getPreferences(getContext()));

			ClientState.setWebWidth(getWidth());
			PhoneticRenderer.createRenderer(getContext());

		}
		StartThread source = new StartThread(
				getContext(), 
				  translations);
		// run() is called directly, so the bundle loads on the calling thread and is ready before
		// the next line reads it.
		source.run();
		// doInit also runs when storage is mounted, so the previous bundle is closed before being
		// replaced.
		if (bundle != null)
			bundle.close();
		bundle = source.getBundle();
		
	}
	private int getWidth() {
		final WindowManager wm = (WindowManager) getContext()
				.getSystemService(Context.WINDOW_SERVICE);
		return wm.getDefaultDisplay().getWidth();
	}
	private void init() {
		doInit();
		
		mServiceLooper = thread.getLooper();
		mServiceHandler = new ServiceHandler(mServiceLooper);
		registerExternalStorageListener();
	}
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		// A failed or missing load is retried on each query until the bundle exists.
		if(bundle == null){
			init();
		}
		Cursor result = null;

		switch (sURIMatcher.match(uri)) {
		case SHORTCUT_REFRESH:
			final List<String> segments = uri.getPathSegments();

			if (segments.size() > 1) {
				final String query = uri.getLastPathSegment();
			}
			break;
		case GET_WORD:
			result = getTranslations(uri);
			break;
		default:
			throw new IllegalArgumentException("Unknown URL " + uri);
		}
		return result;
	}
	private Cursor getTranslations(Uri uri) {
		// The cursor is always returned, and stays empty when there is no bundle or URI.
		MatrixCursor cursor = new MatrixCursor(COLUMNS); 
		if(bundle != null && uri!=null){
			doTranslate(uri, cursor);
		}
		return cursor;
	}
	/**
	 * Translates the word named by the URI into the cursor; a URI that is already cached gives its
	 * cached row.
	 */
	public synchronized void doTranslate(Uri textUri, MatrixCursor cursor) {
		if(!cacheDictionary.containsKey(textUri) && bundle!=null){
			ClientState.setTranslationTitleVisible(false);
			// For a URI ending in "/dict/3?id=42", dictId is 3 and wordId is 42; both parts must
			// parse as integers.
			int dictId = Integer.parseInt(textUri.getLastPathSegment());
			int wordId = Integer.parseInt(textUri.getQueryParameter("id"));
			Dictionary dict = bundle.get(dictId);
			WordItem word =  dict.fillItem(null, wordId, false);
			// This must come before translateWord, because TranslatorFlashCards.getCurrentDict
			// finds its dictionary from the translated item.
			ClientState.setTranslatedItem(word);
			try {
				dict.translateWord(wordId);
				if (ClientState.isRegistered()) {
					// Results are cached only while ClientState reports the client as registered.
					cacheDictionary.put(textUri, new CharSequence[] {
							ClientState.translation.getHtmlResult(),
							ClientState.translation.getResult() });
					// Past twenty entries, one entry is dropped: whichever key the HashMap
					// iterator yields first, which need not be the oldest.
					if (cacheDictionary.size() > COUNT_CACHE) {
						cacheDictionary.remove(cacheDictionary.keySet()
								.iterator().next());
					}
				} 
				putToCursor(cursor, wordId);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (cacheDictionary.containsKey(textUri)) {
			CharSequence[] cached = cacheDictionary.get(textUri);
			// The id is parsed and printed again, so a parameter "042" is written to the row as
			// "42".
			cursor.addRow(new Object[] { String.valueOf(Integer.parseInt(textUri.getQueryParameter("id"))),
					cached[0].toString(), cached[1].toString() });
		}
	}
	private void putToCursor(MatrixCursor cursor, final int id) {
		final CharSequence result_html = ClientState.translation.getHtmlResult();
		final CharSequence result_txt = ClientState.translation.getResult();
		cursor.addRow(new Object[] { String.valueOf(id),
				result_html.toString(), result_txt.toString() });
	}
	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		
		return 0;
	}
	private BroadcastReceiver mSDCardMountEventReceiver = null;
	private void registerExternalStorageListener() {
		if (mSDCardMountEventReceiver == null) {
			mSDCardMountEventReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					String action = intent.getAction();
					// Eject needs no action; mount reloads the bundle through doInit.
					if (action.equals(Intent.ACTION_MEDIA_EJECT)) {

					} else if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
						doInit();
					}
				}
			};
			IntentFilter iFilter = new IntentFilter();
			iFilter.addAction(Intent.ACTION_MEDIA_EJECT);
			iFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
			// Media intents carry a file URI, so the filter must name the "file" scheme to match
			// them.
			iFilter.addDataScheme("file");
			getContext().registerReceiver(mSDCardMountEventReceiver, iFilter);
		}
	}
	 final class DictPath {
		 public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
	         + "/vnd.paragon.dcit";
		 public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
	         + "/vnd.paragon.dict";
		 public static final String RESULT_HTML = "html";
		 public static final String RESULT_TXT = "text";
		 public static final String DICT_WORD_URI_PATH = "dict";
		 public static final String WORD = "word";
	 }
	  private final class ServiceHandler extends Handler {
			public ServiceHandler(Looper looper) {
				super(looper);
			}
	  }
  	/**
  	 * Besides looking up the word's dictionary in the shared bundle, it applies the word's filter
  	 * state to that dictionary; a null word gives null.
  	 */
  	public static Dictionary getDictionary(WordItem word){
		
  		Dictionary dictionary;
  		if(word == null){
  			dictionary = null;
  		}else{
  			dictionary = bundle.get(word.getDictId());
  			dictionary.setFilterState(word);
  		}
  		return dictionary; 
	}
  		
	private class TranslatorFlashCards extends Translation{

		public TranslatorFlashCards(Context ctx) {
			
			super(ctx);
		}
		
		/**
		 * Resolves the dictionary from the item doTranslate stored in ClientState, so it follows
		 * whichever word is being translated.
		 */
		@Override
		protected Dictionary getCurrentDict() {
			return DictionaryProvider.getDictionary(ClientState
					.getTranslatedItem());
		}
		
	}
}
